/*
 * Imports (pasted text, a ZIP archive with links and an .ovpn file), a backup exported by
 * AppBackup restoring into a fresh repository, and the vault sealing chosen profiles into one
 * locked file each or one combined file that holds none of their links in plain text.
 */
package dev.rennelia.zedsecure.config

import dev.rennelia.zedsecure.crypto.Zsx
import dev.rennelia.zedsecure.crypto.ZsxSealRequest
import dev.rennelia.zedsecure.data.config.AppBackup
import dev.rennelia.zedsecure.data.config.ConfigArchive
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SettingsStore
import dev.rennelia.zedsecure.domain.model.AppDesign
import dev.rennelia.zedsecure.domain.model.SettingsBackup
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Each repository in these tests is built over its own new temp folder. Later assertions read the
 * profile list that earlier imports built, so the order of steps inside a test matters.
 */
class ImportBackupVaultTest {

    /**
     * The trojan link carries "secret-one", which the vault check searches for in the sealed file.
     * The shadowsocks user part is base64 of "method:password". The remarks One and Two become
     * profile names.
     */
    private val links = listOf(
        "trojan://secret-one@t1.example.com:443?sni=t1.example.com#One",
        "ss://" + java.util.Base64.getEncoder().encodeToString("aes-128-gcm:secret-two".toByteArray()) + "@5.6.7.8:8388#Two",
    )
    /**
     * The remote line gives the host and port checked on the imported Home profile:
     * vpn.example.com and 1194.
     */
    private val ovpn = "client\ndev tun\nproto udp\nremote vpn.example.com 1194\n<ca>\nMIIB\n</ca>\n"

    /**
     * Also points the global zedsecure.dataDir property at the new folder, so the most recent call
     * decides where code reading that property looks.
     */
    private fun fresh(): java.io.File = Files.createTempDirectory("zed-repo").toFile().also { System.setProperty("zedsecure.dataDir", it.path) }

    /**
     * use closes the ZipOutputStream before toByteArray runs, so the central directory is already
     * written and the bytes form a complete archive.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> files.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    @Test
    fun pastedArchiveAndOvpnImports(): Unit = runBlocking {
        val repository = ConfigRepository(fresh())
        // Two links, one per line, give PastedImport(2, 0), the same shape as the single HTTPS
        // proxy link below.
        assertEquals(ConfigRepository.PastedImport(2, 0), repository.importPasted(links.joinToString("\n")).getOrThrow())
        // An HTTPS proxy link (port, no path) is a server, not a subscription URL.
        assertEquals(ConfigRepository.PastedImport(1, 0), repository.importPasted("https://u:p@127.0.0.1:3128?sni=p.example.com#P").getOrThrow())
        // Text holding no link fails as a whole rather than succeeding with zero counts.
        assertTrue(repository.importPasted("nothing to see").isFailure)
        // The expected result counts one server, one OpenVPN profile and one skipped entry, so
        // only one of logo.png and notes.txt counts as skipped.
        val bytes = zip("subs/list.txt" to links.first(), "vpn/Home.ovpn" to ovpn, "logo.png" to "x", "notes.txt" to "hello")
        assertTrue(ConfigArchive.isZip(bytes))
        assertEquals(ConfigRepository.ArchiveImport(servers = 1, ovpn = 1, skipped = 1), repository.importArchive(ConfigArchive.entries(bytes)))
        assertTrue(repository.addOvpn(ovpn, "Work", "me", "pw").isSuccess)
        // A config holding only the client line, with no remote, fails.
        assertTrue(repository.addOvpn("client\n", "Bad", null, null).isFailure)
        // The archived vpn/Home.ovpn becomes a profile named Home, without folder or extension.
        val home = repository.profiles.value.first { it.name == "Home" }
        assertEquals(Triple("vpn.example.com", 1194, "OpenVPN"), Triple(home.address, home.port, home.transportLabel))
        // The stored OpenVPN password must not hold "pw" in plain text.
        assertFalse(repository.profiles.value.first { it.name == "Work" }.ovpnPass!!.contains("pw"))
        // Profiles keep import order and a duplicate link is kept: One appears once from the paste
        // and once from subs/list.txt.
        assertEquals(listOf("One", "Two", "P", "One", "Home", "Work"), repository.profiles.value.map { it.name })
    }

    @Test
    fun backupRestoresAndVaultSeals(): Unit = runBlocking {
        val source = ConfigRepository(fresh())
        source.importPasted(links.joinToString("\n")).getOrThrow()
        source.addSubscription("Sub", "http://127.0.0.1:9/sub")
        source.setActive(source.profiles.value.last().id)
        val settingsDir = fresh()
        val store = SettingsStore(settingsDir)
        store.update { it.copy(appDesign = AppDesign.Glass, blockAds = true) }
        val text = AppBackup.export(store.settings.value, source.subscriptions.value, source.profiles.value, source.activeId.value)

        // readBackup returns null for unreadable text, and !! turns that into a test failure.
        val backup = SettingsBackup.readBackup(text)!!
        val target = ConfigRepository(fresh())
        // Two profiles and one subscription were exported, matching RestoreResult(2, 1).
        assertEquals(ConfigRepository.RestoreResult(2, 1), target.restoreBackup(backup))
        assertEquals(source.profiles.value, target.profiles.value)
        assertEquals(source.activeId.value, target.activeId.value)
        assertEquals(AppDesign.Glass, SettingsBackup.read(text)?.appDesign)
        assertEquals(store.settings.value, SettingsStore(settingsDir).settings.value)

        val chosen = target.profiles.value
        val form = ZsxSealRequest(password = "correct horse", name = "")
        val each = target.lockedRequests(chosen, form, combine = false)
        // Without combine there is one request per profile, named after the profile plus .zsx.
        assertEquals(listOf("One.zsx", "Two.zsx"), each.map { it.second })
        val combined = target.lockedRequests(chosen, form, combine = true).single()
        val file = target.createLockedZsx(combined.first)
        // ISO_8859_1 maps each byte to exactly one char, so a substring search over the binary
        // file cannot fail on decoding.
        val raw = String(file, Charsets.ISO_8859_1)
        assertTrue(chosen.none { raw.contains(it.link) || raw.contains("secret-one") || raw.contains(it.name) })
        assertEquals(chosen.map { it.link }, Zsx.open(file, "correct horse").profiles.map { it.link })
        assertFails { Zsx.open(file, "wrong") }
        // Adding 1 to the last byte must make open fail, so the file's check covers at least its
        // final byte.
        assertFails { Zsx.open(file.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }, "correct horse") }
    }
}
