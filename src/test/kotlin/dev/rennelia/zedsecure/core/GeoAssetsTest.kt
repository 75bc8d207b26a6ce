/*
 * The geo files download (GeoAutoFetch.fetchNow) from the source setting (the outside stand-in's
 * /geo/ folder) and their country codes are read back.
 */
package dev.rennelia.zedsecure.core

import dev.rennelia.zedsecure.data.assets.GeoAssets
import dev.rennelia.zedsecure.data.assets.GeoAutoFetch
import dev.rennelia.zedsecure.data.assets.GeoCodeReader
import dev.rennelia.zedsecure.domain.model.AppSettings
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

class GeoAssetsTest {

    @Test
    fun geoFilesDownloadAndTheirCodesAreRead() = runBlocking {
        // A fresh empty temporary folder, so no geo file is present before the download.
        val geo = GeoAssets(Files.createTempDirectory("geo").toFile())
        assertFalse(geo.allPresent())
        // The source is the outside server's /geo/ folder; fetchNow must report success.
        assertTrue(GeoAutoFetch.fetchNow(geo, AppSettings(geoFilesSource = "${standIns.outside.base}/geo/")))
        assertTrue(geo.allPresent())
        // The !! fails the test if the codes cannot be read from the downloaded files.
        val codes = GeoCodeReader.read(geo.dir)!!
        // containsAll checks only that these codes are present; other codes may appear too.
        assertTrue(codes.site.containsAll(listOf("IR", "CATEGORY-ADS-ALL")))
        assertTrue(codes.ip.containsAll(listOf("IR", "PRIVATE")))
    }

    companion object {
        /**
         * The class rule starts the outside server once for the class, which gives the source URL
         * its base.
         */
        @ClassRule @JvmField
        val standIns = CoreTestKit.StandIns()
    }
}
