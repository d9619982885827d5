/*
 * Runs ContentSync.sync against a private StubServer that serves a temp copy of the bundled
 * content, to check when a sync is refused and the old cache kept. publish rewrites files in that
 * folder and sets version.json, which sync compares with the stored content version. setUp points
 * littlescholars.content.url at the private hub and tearDown restores the earlier value, so the
 * shared server's setting survives these tests.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.stubs.StubServer
import com.lordavan.littlescholars.util.Prefs
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ContentSyncTest {
    /**
     * A getter, so every use reads the current application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var dir: File
    private lateinit var hub: StubServer
    /**
     * The property's earlier value; null means it was unset, and tearDown then clears it rather
     * than restoring it.
     */
    private var before: String? = null

    @Before fun setUp() {
        dir = Files.createTempDirectory("hub").toFile()
        File("src/main/assets/content").copyRecursively(dir)
        hub = StubServer(dir).start()
        before = System.getProperty("littlescholars.content.url")
        System.setProperty("littlescholars.content.url", hub.baseUrl)
    }

    @After fun tearDown() {
        if (before == null) System.clearProperty("littlescholars.content.url")
        else System.setProperty("littlescholars.content.url", before!!)
        hub.stop()
        dir.deleteRecursively()
    }

    private fun publish(version: String, name: String? = null, body: String? = null) {
        // body must be given whenever name is; the !! throws otherwise.
        if (name != null) File(dir, name).writeText(body!!)
        File(dir, "version.json").writeText(JSONObject().put("version", version).toString())
    }

    private fun sync() = runBlocking { ContentSync.sync(ctx) }
    private fun cached(name: String) = File(CurriculumRepo.cacheDir(ctx), name).readText()

    /** Same version with a cache pulls nothing; a broken subject file aborts and the old cache stays. */
    @Test
    fun sameVersionAndBrokenSubjectKeepTheCache() {
        publish("v1")
        // The first sync, with an empty cache, downloads v1 and reports true.
        assertTrue(sync())
        val math = cached("math.json")
        // math.json changes while the version stays v1. The false result and the unchanged cache
        // show that nothing is pulled when the versions match.
        publish("v1", "math.json", math.replace("Count 1 to 5", "Count 1 to 6"))
        assertFalse(sync())
        assertEquals(math, cached("math.json"))

        // science.json is replaced by a non-JSON body under a new version.
        publish("v2", "science.json", "<html>502 Bad Gateway</html>") // 20 topics left if skipped
        assertFalse(sync())
        assertEquals(math, cached("math.json"))
        // The stored version stays v1, so the next sync will try v2 again.
        assertEquals("v1", runBlocking { Prefs.contentVersion(ctx) })
    }

    /** An index without grades, or subjects holding fewer than 20 topics in all, is not written. */
    @Test
    fun indexWithoutGradesOrTooFewTopicsIsRejected() {
        val index = JSONObject(File(dir, "index.json").readText())
        // The same index, but with an empty grades array.
        publish("v1", "index.json", JSONObject(index.toString()).put("grades", JSONArray()).toString())
        assertFalse(sync())
        assertFalse(File(CurriculumRepo.cacheDir(ctx), "index.json").exists())

        val math = JSONObject(File(dir, "math.json").readText())
        val topics = math.getJSONArray("topics")
        // Removes topics from the end until only two remain in math.
        while (topics.length() > 2) topics.remove(topics.length() - 1) // 2 + 8 + 7 = 17 topics
        publish("v2", "index.json", index.toString())
        publish("v2", "math.json", math.toString())
        assertFalse(sync())
        // In both cases nothing is written, and index.json stays absent from the cache.
        assertFalse(File(CurriculumRepo.cacheDir(ctx), "index.json").exists())
    }
}
