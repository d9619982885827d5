/*
 * Checks that PictureMatchRepo reads picture-match.json from the curriculum cache folder ahead of
 * the bundled file, and drops items and games it cannot show. restore deletes the cache and
 * reloads afterwards so other tests see the bundled games.
 */
package com.lordavan.littlescholars.content

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PictureMatchRepoTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val cache get() = File(CurriculumRepo.cacheDir(ctx).apply { mkdirs() }, "picture-match.json")

    @After fun restore() { cache.delete(); PictureMatchRepo.reload(ctx) }

    /** Items without an svg are skipped, games left without items dropped; the cache wins over the bundle. */
    @Test
    fun parsesCachedGamesThenFallsBackToTheBundle() {
        // a has an svg, b has none, and c's svg is blank. g2's only item lacks an svg, g3 has no
        // items and 7 is not an object.
        cache.writeText("""{"games": [
            {"id": "g1", "title": "G", "titleUr": "", "items": [
              {"id": "a", "term": "A", "svg": "<svg/>"}, {"id": "b", "term": "B"}, {"id": "c", "svg": " "}]},
            {"id": "g2", "items": [{"id": "x", "term": "X"}]},
            {"id": "g3"}, 7]}""")
        PictureMatchRepo.reload(ctx)
        assertEquals(listOf("g1"), PictureMatchRepo.games().map { it.id })
        val g1 = PictureMatchRepo.game("g1")!!
        assertEquals(listOf("a"), g1.items.map { it.id })
        // The empty titleUr and the missing termUr both read as null.
        assertNull(g1.titleUr); assertNull(g1.items.single().termUr)

        cache.delete(); PictureMatchRepo.reload(ctx)
        assertEquals(listOf("fruits", "animals", "shapes"), PictureMatchRepo.games().map { it.id })
        // Every bundled item carries inline SVG markup.
        PictureMatchRepo.games().flatMap { it.items }.forEach { assertTrue(it.svg.startsWith("<svg")) }
    }
}
