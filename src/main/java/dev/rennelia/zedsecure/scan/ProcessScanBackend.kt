/*
 * Runs the scanner as one child process per session and turns its stdout into batched JSON arrays.
 * start launches the process, writes the config to stdin and starts daemon threads that queue
 * stdout lines and discard stderr. poll reads that queue by handle from a synchronized map. stop
 * closes stdin, and free also drops the handle and destroys a process still running after two
 * seconds.
 */
package dev.rennelia.zedsecure.scan

import java.io.BufferedWriter
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * [ScanBackend] backed by a child process started from [command]. The config JSON is written to the
 * process's stdin as a single line, and every non-blank stdout line is queued as one event for poll().
 */
class ProcessScanBackend(private val command: List<String>) : ScanBackend {

    private class Run(val process: Process, val stdin: BufferedWriter) {
        val lines = LinkedBlockingQueue<String>()
        val ended = AtomicBoolean(false)
    }

    private val runs = HashMap<Long, Run>()
    private val ids = AtomicLong(1)

    override fun start(configJson: String): Long {
        val p = ProcessBuilder(command).redirectErrorStream(false).start()
        val stdin = p.outputStream.bufferedWriter()
        // Newlines become spaces so the config arrives as exactly one line, and flush sends it
        // before any output is awaited.
        stdin.write(configJson.replace('\n', ' ')); stdin.write("\n"); stdin.flush()
        val run = Run(p, stdin)

        // Drain stdout events.
        Thread({
            runCatching {
                p.inputStream.bufferedReader().useLines { seq -> seq.forEach { if (it.isNotBlank()) run.lines.put(it) } }
            }
            // Set once the reader finishes or fails, so poll can tell a finished session from a
            // quiet one.
            run.ended.set(true)
        }, "zedscan-root-out").apply { isDaemon = true }.start()

        // Drain stderr so a full pipe can't stall the scanner.
        Thread({ runCatching { p.errorStream.use { val b = ByteArray(4096); while (it.read(b) >= 0) {} } } },
            "zedscan-root-err").apply { isDaemon = true }.start()

        val h = ids.getAndIncrement()
        synchronized(runs) { runs[h] = run }
        return h
    }

    override fun poll(handle: Long, waitMs: Int): String? {
        val run = synchronized(runs) { runs[handle] } ?: return null
        val first = run.lines.poll(waitMs.toLong(), TimeUnit.MILLISECONDS)
            ?: return if (run.ended.get() && run.lines.isEmpty()) null else "[]"
        // A batch holds at most 4001 lines, the awaited one plus up to 4000 already queued; lines
        // a and b give [a,b], joined unquoted.
        val out = ArrayList<String>().apply { add(first); run.lines.drainTo(this, 4000) }
        return out.joinToString(prefix = "[", separator = ",", postfix = "]")
    }

    override fun stop(handle: Long) {
        val run = synchronized(runs) { runs[handle] } ?: return
        runCatching { run.stdin.close() }
    }

    override fun free(handle: Long) {
        val run = synchronized(runs) { runs.remove(handle) } ?: return
        runCatching { run.stdin.close() }
        // Give the process a moment to exit on its own before destroying it.
        if (!waitExit(run.process, 2000L)) runCatching { run.process.destroy() }
    }

    override fun countryGroups(geoipPath: String, codes: String): String? = super.countryGroups(geoipPath, codes)

    companion object {
        fun waitExit(p: Process, ms: Long): Boolean {
            val deadline = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < deadline) {
                // exitValue throws while the process runs, so success means it has exited.
                if (runCatching { p.exitValue() }.isSuccess) return true
                Thread.sleep(50)
            }
            runCatching { p.exitValue() }.also { return it.isSuccess }
        }

        /**
         * True when `su` grants uid 0, checked by running `su -c id` and looking for `uid=0` in its output.
         */
        fun hasRoot(su: String = "su"): Boolean = runCatching {
            val p = ProcessBuilder(su, "-c", "id").redirectErrorStream(true).start()
            val done = waitExit(p, 30_000)
            if (!done) {
                p.destroy()
                false
            } else {
                p.inputStream.bufferedReader().readText().contains("uid=0")
            }
        }.getOrDefault(false)
    }
}
