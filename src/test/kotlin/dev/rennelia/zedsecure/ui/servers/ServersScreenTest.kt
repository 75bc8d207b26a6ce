/*
 * Drives the Servers and Subscriptions tabs of the full app the way a user does. Each test starts
 * the app on a fresh data folder through startOnServers. Servers come in through the TestPlatform
 * clipboard or file picker, or as subscription files that OutsideStub serves over HTTP. The test
 * then acts through the screen's ⋮ menu, the row menus, dialogs and touch drags. It checks the
 * result on screen and in the repository's profiles, subscriptions and activeId flows, polling
 * with waitUntil because those updates land asynchronously.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import dev.rennelia.zedsecure.ui.platform.PickedFile
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Servers and Subscriptions tabs as the shell shows them. */
class ServersScreenTest {
    private val two = "trojan://secret@127.0.0.1:1001?security=none#Alpha\nvless://11111111-2222-3333-4444-555555555555@127.0.0.1:1002?security=none#Beta"

    @Test
    fun pastedLinksShowInTheList() = runComposeUiTest {
        // The clipboard is filled before the app starts, so the menu's paste action reads these
        // two links.
        val platform = TestPlatform().apply { clipboard = two }
        startOnServers(platform)
        menu("Paste from clipboard")
        waitForText("Alpha")
        waitForText("Beta")
    }

    @Test
    fun subscriptionUpdateShowsServersAndUsage() = runComposeUiTest {
        // A temp folder of subscription files that the stub serves under /sub/; the names are
        // swapped to SubOne and SubTwo so the waits can only match servers that came from the
        // subscription.
        val subs = Files.createTempDirectory("zs-subs").toFile()
        subs.resolve("prov.txt").writeText(two.replace("Alpha", "SubOne").replace("Beta", "SubTwo"))
        OutsideStub(subs).use { stub ->
            val repository = startOnServers(TestPlatform())
            menu("Add subscription")
            type("Name", "Prov")
            type("URL", "http://127.0.0.1:${stub.port}/sub/prov.txt")
            click("OK")
            waitForText("SubOne")
            waitForText("SubTwo")
            // The provider card of its group tab shows the usage the stub sent.
            onAllNodesWithText("Prov", substring = true).onFirst().performClick()
            // The leading space keeps this from matching other text that merely contains "used".
            waitForText(" used")
            // serverCount counts both links from prov.txt, and single() also fails if more than
            // one subscription was stored.
            assertEquals(2, repository.subscriptions.value.single().serverCount)
        }
    }

    @Test
    fun subscriptionsTabAddsRenamesDisablesAndDeletes() = runComposeUiTest {
        val subs = Files.createTempDirectory("zs-subs").toFile()
        subs.resolve("tab.txt").writeText(two)
        OutsideStub(subs).use { stub ->
            val repository = startOnServers(TestPlatform(), tab = "Subscriptions")
            click("Add a subscription link")
            type("Name", "Tab")
            type("URL", "http://127.0.0.1:${stub.port}/sub/tab.txt")
            click("OK")
            waitForText("2 servers")
            waitForText(" used")
            onNode(hasContentDescription("Rename")).performClick()
            type("Name", "Renamed")
            click("OK")
            waitForText("Renamed")
            // onNode needs exactly one match, so this relies on the subscription's enable switch
            // being the only toggleable node on screen.
            onNode(isToggleable()).performClick()
            waitUntil(timeoutMillis = 5_000) { !repository.subscriptions.value.single().enabled }
            onNode(hasContentDescription("Delete")).performClick()
            click("Delete")
            // Deleting the subscription also removes the servers it brought, so both lists must
            // end up empty.
            waitUntil(timeoutMillis = 5_000) { repository.subscriptions.value.isEmpty() && repository.profiles.value.isEmpty() }
        }
    }

    @Test
    fun subscriptionDraggedDownLandsWhereItWasDropped() = runComposeUiTest {
        val repository = startOnServers(TestPlatform(), tab = "Subscriptions")
        // The subscriptions are added through the repository rather than the dialog; only their
        // names and stored order matter here.
        listOf("First", "Second", "Third").forEach { repository.addSubscription(it, "http://127.0.0.1:9/$it") }
        waitForText("Third")
        // The first handle dragged past the other two: stored [First, Second, Third] shows and stores [Second, Third, First].
        onAllNodesWithContentDescription("Reorder").onFirst().performTouchInput {
            down(center)
            // 40 moves of 10 px make 400 px down, far enough to pass both rows below; there is no
            // hold first, because the press starts on the Reorder handle itself.
            repeat(40) { moveBy(Offset(0f, 10f)); advanceEventTime(20) }
            up()
        }
        waitUntil(timeoutMillis = 5_000) { repository.subscriptions.value.map { it.name } == listOf("Second", "Third", "First") }
    }

    @Test
    fun renameReorderSortAndDelete() = runComposeUiTest {
        // A third link, Delta, joins the two, so the list holds Alpha, Beta and Delta in paste
        // order.
        val platform = TestPlatform().apply { clipboard = two + "\ntrojan://third@127.0.0.1:1003#Delta" }
        val repository = startOnServers(platform)
        menu("Paste from clipboard")
        waitForText("Delta")
        // rowMenu adds one to the index because the first Actions button belongs to the screen's
        // own menu, so row 0 is the Gamma row.
        rowMenu(0, "Rename")
        type("Name", "Gamma")
        click("OK")
        waitForText("Gamma")
        // A long press and a drag down moves the first server after the others, saved on drop.
        onAllNodesWithText("Gamma").onFirst().performTouchInput {
            down(center)
            // The 1000 ms hold before moving makes this a long press, which on a server row is
            // what starts the drag.
            advanceEventTime(1000)
            repeat(20) { moveBy(Offset(0f, 10f)); advanceEventTime(20) }
            up()
        }
        // Gamma moved from first to last, and the stored order follows the drop.
        waitUntil(timeoutMillis = 5_000) { repository.profiles.value.map { it.name } == listOf("Beta", "Delta", "Gamma") }
        // Sorting by ping puts the faster server first and a failed one last.
        val (beta, delta, gamma) = repository.profiles.value
        // A ping of -1 marks a failed server, the same value the TCP test below expects for a
        // closed port.
        repository.setPing(beta.id, -1, null)
        repository.setPing(delta.id, 200, null)
        repository.setPing(gamma.id, 20, null)
        menu("Sort by ping")
        // Gamma at 20 ms comes before Delta at 200 ms, and Beta's failed ping goes last.
        waitUntil(timeoutMillis = 5_000) { repository.profiles.value.map { it.name } == listOf("Gamma", "Delta", "Beta") }
        // After the sort, row 2 is Beta.
        rowMenu(2, "Delete")
        click("Delete")
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Beta").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Gamma", "Delta"), repository.profiles.value.map { it.name })
        // "Delete invalid" asks with the count of failed servers, then removes them.
        repository.setPing(delta.id, -1, null)
        menu("Delete invalid")
        waitForText("Delete 1 invalid servers?")
        click("Delete")
        waitUntil(timeoutMillis = 5_000) { repository.profiles.value.map { it.name } == listOf("Gamma") }
    }

    @Test
    fun fileImportTakesAZipAndAnOvpnWithItsLogin() = runComposeUiTest {
        val ovpn = "client\ndev tun\nproto udp\nremote 127.0.0.1 1194\n"
        // The zip holds a links file and an .ovpn in a subfolder; the .ovpn server is expected
        // under the name "home", its file name without folder or extension.
        val zip = java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.ZipOutputStream(out).use { z ->
                z.putNextEntry(java.util.zip.ZipEntry("links.txt")); z.write(two.toByteArray())
                z.putNextEntry(java.util.zip.ZipEntry("vpn/home.ovpn")); z.write(ovpn.toByteArray())
            }
        }.toByteArray()
        val platform = TestPlatform().apply { file = PickedFile("servers.zip", zip) }
        val repository = startOnServers(platform)
        menu("Import from file")
        waitUntil(timeoutMillis = 5_000) { repository.profiles.value.map { it.name }.containsAll(listOf("Alpha", "Beta", "home")) }
        // A lone .ovpn file brings up a login dialog before it is saved as "office".
        platform.file = PickedFile("office.ovpn", ovpn.toByteArray())
        menu("Import from file")
        type("Username", "user1")
        type("Password", "pass1")
        click("OK")
        waitForText("office")
        assertTrue(repository.profiles.value.single { it.name == "office" }.ovpn != null)
    }

    @Test
    fun serverResolversTakeTheSystemDnsAndSave() = runComposeUiTest {
        val repository = startOnServers(TestPlatform().apply { clipboard = two })
        menu("Paste from clipboard")
        waitForText("Beta")
        rowMenu(0, "DNS resolvers")
        type("Resolvers", "127.0.0.2")
        click("Add system DNS")
        waitForText("127.0.0.1:5353")
        click("OK")
        waitUntil(timeoutMillis = 5_000) { repository.profiles.value[0].resolvers == listOf("127.0.0.2", "127.0.0.1:5353") }
    }

    @Test
    fun tcpPingAllMeasuresOpenAndFailsClosedPorts() = runComposeUiTest {
        // A listener on a free loopback port stays open for the whole test, so the ping to it
        // connects.
        java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1")).use { open ->
            val closed = java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
            val links = "trojan://a@127.0.0.1:${open.localPort}#Open\ntrojan://b@127.0.0.1:$closed#Closed"
            val repository = startOnServers(TestPlatform().apply { clipboard = links })
            menu("Paste from clipboard")
            waitForText("Closed")
            menu("Test TCP ping")
            // Every profile gets a result, a time or -1, so a null means the ping has not finished
            // yet.
            waitUntil(timeoutMillis = 10_000) { repository.profiles.value.all { it.lastPingMs != null } }
            val (up, down) = repository.profiles.value
            assertTrue(up.lastPingMs!! > 0, "open port: ${up.lastPingMs}")
            assertEquals(-1, down.lastPingMs)
        }
    }

    @Test
    fun selectedServerIsActiveOnHome() = runComposeUiTest {
        val platform = TestPlatform().apply { clipboard = two }
        val repository = startOnServers(platform)
        menu("Paste from clipboard")
        waitForText("Beta")
        // Clicking a row makes that server the active one, which the Home tab then shows.
        onAllNodesWithText("Beta").onFirst().performClick()
        waitUntil(timeoutMillis = 5_000) { repository.activeId.value == repository.profiles.value.first { it.name == "Beta" }.id }
        openTab("Home")
        waitForText("Beta")
    }

    @Test
    fun singBoxFormSavesAServerThatParsesBack() = runComposeUiTest {
        val repository = startOnServers(TestPlatform())
        menu("sing-box server")
        type("Remark", "Tuic One")
        type("Address", "127.0.0.1")
        type("Port", "8443")
        type("UUID", "11111111-2222-3333-4444-555555555555")
        // The space in the password checks that the saved tuic link still parses back into a
        // server.
        type("Password", "pa ss")
        // Only a clickable node with this text is taken, and it is scrolled to because the form
        // can run past the visible area.
        onNode(hasText("Save") and hasClickAction()).performScrollTo().performClick()
        waitForText("Tuic One")
        val saved = repository.profiles.value.single()
        assertTrue(saved.link.startsWith("tuic://"), saved.link)
        assertEquals("127.0.0.1" to 8443, saved.address to saved.port)
    }

    @Test
    fun warpRegistrationAddsAServer() = runComposeUiTest {
        OutsideStub(Files.createTempDirectory("zs-none").toFile()).use { stub ->
            System.setProperty("zedsecure.warp", "http://127.0.0.1:${stub.port}/warp/v0a4471/reg")
            val repository = startOnServers(TestPlatform())
            menu("Cloudflare WARP")
            click("Register")
            waitUntil(timeoutMillis = 15_000) { repository.profiles.value.isNotEmpty() }
            waitForText(repository.profiles.value.single().name)
        }
    }
}
