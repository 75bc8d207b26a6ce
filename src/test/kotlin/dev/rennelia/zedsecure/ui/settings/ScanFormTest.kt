/*
 * Checks that ScanForm.request builds a scan request from a list stored in the repository's
 * extras, and returns a failed Result when the chosen source yields no targets.
 */
package dev.rennelia.zedsecure.ui.settings

import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.scan.ScanSpeed
import dev.rennelia.zedsecure.ui.platform.DesktopPlatform
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

/** The scan form resolves its targets from the chosen source and refuses a source with none. */
class ScanFormTest {
    @Test
    fun importedListBecomesTheTargetsAndAnEmptySourceIsRefused() = runBlocking {
        val repository = ConfigRepository(Files.createTempDirectory("zed-scan").toFile())
        repository.putExtra("dns_scan_import", "# my list\n1.1.1.1\n\n  9.9.9.9  \n1.1.1.1\n")
        val request = ScanForm(source = "import", speed = "Fast", port = 5353)
            .request(DesktopPlatform(), repository, emptyList(), emptyList()).getOrThrow()
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), request.targets)
        assertEquals(ScanSpeed.Fast.rate, request.rate)
        assertEquals(5353, request.port)
        // A ranges text holding only a comment counts as empty, so the Result fails with the
        // message "empty".
        val refused = ScanForm(source = "ranges", ranges = "# nothing yet\n").request(DesktopPlatform(), repository, emptyList(), emptyList())
        assertEquals("empty", refused.exceptionOrNull()?.message)
    }
}
