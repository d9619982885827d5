/*
 * Checks how CurriculumRepo loads content: the bundled split files with a course matrix and
 * per-grade names, a cache folder that wins only when it is usable, and a single curriculum.json
 * read from a hand-built asset package. CurriculumRepo holds the loaded content globally, so each
 * test reloads first, and restoreBundled deletes the cache and reloads afterwards to leave the
 * bundled content for later tests.
 */
package com.lordavan.littlescholars.content

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.lordavan.littlescholars.ui.Lang
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class CurriculumRepoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val grades = """[{"id":"g1","name":"Grade 1","nameUr":"","short":"G1","emoji":"✏️"}]"""
    private val subjects = """[{"id":"math","name":"Maths","nameUr":"","emoji":"🔢"},{"id":"art","name":"Art","nameUr":"","emoji":"🎨"}]"""
    private val tf = """{"type":"truefalse","prompt":"p","hint":"h","answer":true}"""
    private val badMcq = """{"type":"mcq","prompt":"bad","hint":"h","answer":0}""" // no options
    /** Seven g1 maths topics; the fourth has only a malformed activity and is dropped. */
    private val topics = JSONArray((1..7).map { i ->
        JSONObject("""{"id":"t$i","grade":"g1","subject":"math","title":"T$i","note":"n",
            "activities":[${if (i == 4) badMcq else "$badMcq,$tf"}]}""")
    })

    /**
     * Turns a mixed list of Subject and ModuleInfo into comparable strings: a subject becomes its
     * id, and a module becomes its topic ids joined with ", ".
     */
    private fun ids(l: List<Any>) = l.map { (it as? Subject)?.id ?: (it as ModuleInfo).topicIds.joinToString() }

    @After fun restoreBundled() { CurriculumRepo.cacheDir(app).deleteRecursively(); CurriculumRepo.reload(app) }

    @Test
    fun bundledSplitContentWithMatrixModulesAndOverride() {
        CurriculumRepo.reload(app)
        assertEquals(7, CurriculumRepo.grades().size)
        // The matrix offers "pg" only math and english, in that order.
        assertEquals(listOf("math", "english"), ids(CurriculumRepo.offeredSubjects("pg")))
        assertEquals(3, CurriculumRepo.offeredSubjects("g9").size) // not in the matrix: every subject
        // The same subject has a grade-specific name in g1 and its plain name in g2.
        assertEquals("English Reading", CurriculumRepo.displayName("english", "g1", Lang.EN))
        assertEquals("English", CurriculumRepo.displayName("english", "g2", Lang.EN))
        assertEquals("انگریزی", CurriculumRepo.displayName("english", "g2", Lang.UR))
        val math = CurriculumRepo.courseFor("g1", "math")
        // The course id is built as grade_subject, and the modules come back in this order.
        assertEquals("g1_math" to listOf("Numbers", "Add and Take Away"), math.id to math.modules.map { it.title })
        assertEquals("2.1", CurriculumRepo.lessonRef("g1_math_4")?.label)
        assertEquals(listOf("g1_english_u1"), CurriculumRepo.modulesFor("g1", "english").map { it.id })
        assertEquals("1.2", CurriculumRepo.lessonRef("g1_english_2")?.label)
    }

    @Test
    fun cacheDirWinsWhenUsableAndSkipsMalformedActivities() {
        // mkdirs creates the cache folder if it does not exist yet.
        val dir = CurriculumRepo.cacheDir(app).apply { mkdirs() }
        File(dir, "index.json").writeText("""{"grades":$grades,"subjects":$subjects}""")
        File(dir, "math.json").writeText(JSONObject().put("topics", topics).toString())
        CurriculumRepo.reload(app)
        assertEquals(listOf("g1"), CurriculumRepo.grades().map { it.id })
        // With no courses.json in the cache, every subject in the index is offered, in index
        // order.
        assertEquals(listOf("math", "art"), ids(CurriculumRepo.offeredSubjects("g1"))) // no courses.json
        assertEquals("Maths", CurriculumRepo.displayName("math", "g1", Lang.EN))
        // t4's only activity is the malformed MCQ, so the whole topic is dropped.
        assertNull(CurriculumRepo.topicById("t4"))
        // t1 keeps only its true/false activity.
        assertEquals(1, CurriculumRepo.topicById("t1")!!.activities.size)
        // The six surviving topics are split into a module of five and a module of one; t4 appears
        // in neither.
        assertEquals(listOf("t1, t2, t3, t5, t6", "t7"), ids(CurriculumRepo.modulesFor("g1", "math")))
        // t7 is the first lesson of the second module, which gives the label "2.1".
        assertEquals("2.1", CurriculumRepo.lessonRef("t7")?.label)
        // art is offered even though no topics file exists for it, so its count is 0.
        assertEquals(0, CurriculumRepo.topicCount("g1", "art"))
        // An index without subjects is not usable: the bundled content loads instead.
        File(dir, "index.json").writeText("""{"grades":$grades,"subjects":[]}""")
        CurriculumRepo.reload(app)
        assertEquals(7, CurriculumRepo.grades().size)
    }

    @Test
    fun singleCurriculumJsonWithoutIndex() {
        // A temp zip laid out like an APK, holding only assets/content/curriculum.json, so no
        // index.json exists.
        val apk = File.createTempFile("content", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("assets/content/curriculum.json"))
            z.write("""{"grades":$grades,"subjects":$subjects,"topics":$topics}""".toByteArray())
        }
        // AssetManager's no-argument constructor and addAssetPath are reached by reflection to
        // build an AssetManager over that zip.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // The wrapper overrides only getAssets; everything else still comes from the application.
        CurriculumRepo.reload(object : ContextWrapper(app) { override fun getAssets() = assets })
        assertEquals(listOf("g1"), CurriculumRepo.grades().map { it.id })
        // Six topics, because t4 is dropped here too.
        assertEquals(6, CurriculumRepo.topicCount("g1", "math"))
        assertEquals(2, CurriculumRepo.offeredSubjects("g1").size)
    }
}
