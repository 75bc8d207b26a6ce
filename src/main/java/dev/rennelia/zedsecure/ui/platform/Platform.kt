/*
 * What the screens ask of the machine they run on: links, the clipboard, picking and saving files,
 * short notices (toasts), installing an update, root rights, the DNS servers the system uses and
 * the scanner engines. Platform states the members the screens call; DesktopPlatform does each
 * job with the JVM's desktop services (java.awt.Desktop, the system clipboard, AWT file dialogs).
 * main creates one and provides it through LocalPlatform; toasts surface in the window's ToastHost.
 */
package dev.rennelia.zedsecure.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import dev.rennelia.zedsecure.data.update.UpdateInfo
import dev.rennelia.zedsecure.platform.hasAesGcmHardware
import dev.rennelia.zedsecure.scan.ScanBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import javax.swing.JFileChooser

/** A file the user picked: its name and contents. */
class PickedFile(val name: String, val bytes: ByteArray)

/** The services of the machine the app runs on, as the screens use them. */
abstract class Platform {
    /** True on a desktop or laptop (no touch-first motion effects). */
    abstract val isComputer: Boolean

    /** Whether the system can route single apps through the proxy. */
    abstract val supportsPerAppProxy: Boolean

    /** The DNS scanner engine, or null when none is installed. */
    abstract val dnsScanner: ScanBackend?

    /** The scanner engine run with root rights, or null when there is none. */
    abstract val rootScanner: ScanBackend?

    /** Toasts waiting to be shown by the window's ToastHost. */
    abstract val toasts: SharedFlow<String>

    /** Shows a short notice. */
    abstract fun toast(message: String)

    abstract fun copyToClipboard(text: String)

    /** The clipboard's text, or null when it holds none. */
    abstract fun readClipboard(): String?

    /** Opens a link in the system browser (or mail client for mailto:). */
    abstract fun openUri(uri: String)

    /** Lets the user pick a file and reads it; null when cancelled. */
    abstract suspend fun pickFileBytes(): PickedFile?

    /** Lets the user choose where to save [bytes] as [name]; false when cancelled or failed. */
    abstract suspend fun saveFile(name: String, mime: String, bytes: ByteArray): Boolean

    /** Hands files to the user: on the desktop they choose a folder and the files are saved there. */
    abstract suspend fun shareFiles(files: List<Pair<String, ByteArray>>)

    /** Downloads the update described by [info] and hands it to the system installer. */
    abstract suspend fun installUpdate(info: UpdateInfo, onProgress: (Float) -> Unit): Result<Unit>

    /** Whether the app runs with root rights. */
    abstract fun hasRoot(): Boolean

    /** The DNS servers the system resolver uses. */
    abstract fun systemDnsServers(): List<String>

    /** A label for the crypto backend the core will use. */
    abstract fun cryptoAcceleration(): String
}

/** The platform of the running window; main provides a DesktopPlatform. */
val LocalPlatform = staticCompositionLocalOf<Platform> { DesktopPlatform() }

/**
 * The desktop platform. [downloadDir] is where update packages are saved; [resolvConf] is read
 * for the system DNS servers.
 */
open class DesktopPlatform(
    override val dnsScanner: ScanBackend? = null,
    override val rootScanner: ScanBackend? = null,
    private val downloadDir: File = File(System.getProperty("user.home"), "Downloads"),
    private val resolvConf: File = File("/etc/resolv.conf"),
) : Platform() {
    override val isComputer: Boolean = true
    override val supportsPerAppProxy: Boolean = false

    private val pending = MutableSharedFlow<String>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val toasts: SharedFlow<String> = pending

    /** Used when the system clipboard is out of reach (no display). */
    private var localClipboard: String? = null

    override fun toast(message: String) {
        pending.tryEmit(message)
    }

    override fun copyToClipboard(text: String) {
        localClipboard = text
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    }

    override fun readClipboard(): String? =
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
        }.getOrNull() ?: localClipboard

    override fun openUri(uri: String) {
        val opened = runCatching {
            val desktop = Desktop.getDesktop()
            val target = URI(uri)
            if (target.scheme == "mailto" && desktop.isSupported(Desktop.Action.MAIL)) desktop.mail(target)
            else desktop.browse(target)
        }.isSuccess
        if (!opened) runCatching { ProcessBuilder("xdg-open", uri).start() }.onFailure { toast(uri) }
    }

    override suspend fun pickFileBytes(): PickedFile? {
        val file = chooseFile(FileDialog.LOAD, null) ?: return null
        return withContext(Dispatchers.IO) { PickedFile(file.name, file.readBytes()) }
    }

    override suspend fun saveFile(name: String, mime: String, bytes: ByteArray): Boolean {
        val file = chooseFile(FileDialog.SAVE, name) ?: return false
        return withContext(Dispatchers.IO) { runCatching { file.writeBytes(bytes) }.isSuccess }
    }

    override suspend fun shareFiles(files: List<Pair<String, ByteArray>>) {
        if (files.isEmpty()) return
        if (files.size == 1) {
            saveFile(files[0].first, "application/octet-stream", files[0].second)
            return
        }
        val dir = withContext(Dispatchers.Main) {
            if (GraphicsEnvironment.isHeadless()) return@withContext null
            val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
        } ?: return
        withContext(Dispatchers.IO) { files.forEach { (name, bytes) -> File(dir, name).writeBytes(bytes) } }
    }

    override suspend fun installUpdate(info: UpdateInfo, onProgress: (Float) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = info.downloadUrl ?: info.assets.values.firstOrNull()
                    ?: error("no download for ${info.versionName}")
                val conn = URI(url).toURL().openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                try {
                    if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
                    val total = conn.contentLengthLong
                    downloadDir.mkdirs()
                    val name = url.substringAfterLast('/').substringBefore('?').ifBlank { "zedsecure-${info.versionName}" }
                    val target = File(downloadDir, name)
                    conn.inputStream.use { input ->
                        target.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                            }
                        }
                    }
                    onProgress(1f)
                    // The system's installer for the package type takes over from here.
                    if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()) {
                        runCatching { Desktop.getDesktop().open(target) }
                    }
                } finally {
                    conn.disconnect()
                }
            }
        }

    override fun hasRoot(): Boolean = runCatching {
        val p = ProcessBuilder("id", "-u").redirectErrorStream(true).start()
        p.inputStream.bufferedReader().readText().trim() == "0"
    }.getOrDefault(false)

    override fun systemDnsServers(): List<String> = runCatching {
        resolvConf.readLines()
            .map { it.trim() }
            .filter { it.startsWith("nameserver") }
            .mapNotNull { it.split(Regex("\\s+")).getOrNull(1) }
            .distinct()
    }.getOrDefault(emptyList())

    override fun cryptoAcceleration(): String =
        if (hasAesGcmHardware()) "AES-GCM (hardware)" else "ChaCha20-Poly1305 (software)"

    /** Shows the AWT file dialog on the UI thread; null when cancelled or no display. */
    private suspend fun chooseFile(mode: Int, suggested: String?): File? = withContext(Dispatchers.Main) {
        if (GraphicsEnvironment.isHeadless()) return@withContext null
        val dialog = FileDialog(null as Frame?, "", mode)
        if (suggested != null) dialog.file = suggested
        dialog.isVisible = true
        val name = dialog.file ?: return@withContext null
        File(dialog.directory, name)
    }
}
