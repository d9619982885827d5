/*
 * Checks that launching against a content hub with a higher version pulls and shows the hub's
 * topics instead of the bundled ones. The hub is a temporary copy of the bundled asset folder with
 * one extra Maths topic and a new version.json, served by StubServer and reached through a system
 * property. Afterwards the cached download is deleted and the three content repos reloaded, and
 * the finally block restores the property and removes the server and folder.
 */
package com.lordavan.littlescholars

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.lordavan.littlescholars.content.CurriculumRepo
import com.lordavan.littlescholars.content.ExploreRepo
import com.lordavan.littlescholars.content.PictureMatchRepo
import com.lordavan.littlescholars.stubs.StubServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContentUpdateTest {
    /** A hub holding a newer version that adds a Playgroup Maths topic: pulled at launch, shown in the subject. */
    @Test
    fun newerContentIsPulledAndShown() = runComposeUiTest {
        val dir = Files.createTempDirectory("hub").toFile()
        File("src/main/assets/content").copyRecursively(dir)
        val math = JSONObject(File(dir, "math.json").readText())
        // Clones the first topic through a JSON string round trip so the copy is independent, then
        // gives it a new id and the title the UI check waits for, and appends it.
        math.getJSONArray("topics").put(JSONObject(math.getJSONArray("topics").getJSONObject(0).toString())
            .put("id", "pg_math_new").put("title", "Count the Kites"))
        File(dir, "math.json").writeText(math.toString())
        File(dir, "version.json").writeText("""{"version":"2099.1"}""")
        val hub = StubServer(dir).start()
        stubServer.baseUrl
        val before = System.getProperty("littlescholars.content.url")
        System.setProperty("littlescholars.content.url", hub.baseUrl)
        try {
            val activity = startApp()
            onNodeWithText("Playgroup").performClick()
            onNodeWithText("Maths").performClick()
            waitForText("Count the Kites")
            // Back to the bundled content for the other tests sharing these singletons.
            CurriculumRepo.cacheDir(activity).deleteRecursively()
            CurriculumRepo.reload(activity); ExploreRepo.reload(activity); PictureMatchRepo.reload(activity)
        } finally {
            System.setProperty("littlescholars.content.url", before)
            hub.stop()
            dir.deleteRecursively()
        }
    }
}
