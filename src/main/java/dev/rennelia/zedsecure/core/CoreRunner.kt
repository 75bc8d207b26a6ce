/*
 * Starts a proxy core as a child process: writes its (already secured) JSON to a file only this
 * user can read in <dataDir>/run, and runs the core command from the settings ("xrayCommand",
 * default "xray run -config {config}"; "singBoxCommand", default "sing-box run -c {config}"),
 * with {config} standing for the file and the geo asset folder in the core's environment. The
 * file is removed when the process ends. Output and error come merged on the process's stdout.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.data.assets.GeoAssets
import dev.rennelia.zedsecure.platform.AppDirs
import dev.rennelia.zedsecure.platform.Endpoints
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/** Runs xray or sing-box with a config. */
object CoreRunner {

    private val counter = AtomicLong()

    /** The command line for [core] with [config]. */
    fun command(core: VpnManager.Core, config: File): List<String> {
        val template = if (core == VpnManager.Core.Xray) Endpoints.get("xrayCommand", "xray run -config {config}")
        else Endpoints.get("singBoxCommand", "sing-box run -c {config}")
        return template.trim().split(Regex("\\s+")).map { if (it == "{config}") config.absolutePath else it }
    }

    /**
     * Starts [core] with [json]; throws IOException when the command cannot run. [name] names the
     * config file.
     */
    fun start(core: VpnManager.Core, json: String, name: String = "${core.name.lowercase()}-${counter.incrementAndGet()}"): Process {
        val dir = File(AppDirs.data, "run").apply { mkdirs() }
        val file = File(dir, "$name.json")
        file.delete()
        file.createNewFile()
        // The file holds the local port's password: readable by this user only.
        file.setReadable(false, false); file.setReadable(true, true)
        file.setWritable(false, false); file.setWritable(true, true)
        file.writeText(json)
        val process = try {
            ProcessBuilder(command(core, file)).directory(dir).redirectErrorStream(true).also {
                val assets = GeoAssets.shared.dir.absolutePath
                it.environment()["XRAY_LOCATION_ASSET"] = assets
                it.environment()["V2RAY_LOCATION_ASSET"] = assets
            }.start()
        } catch (e: java.io.IOException) {
            file.delete()
            throw e
        }
        // The core is the program's child: it ends with the program, even when the window closes while connected.
        val stop = Thread(process::destroy)
        Runtime.getRuntime().addShutdownHook(stop)
        process.onExit().thenRun {
            file.delete()
            runCatching { Runtime.getRuntime().removeShutdownHook(stop) }
        }
        return process
    }
}
