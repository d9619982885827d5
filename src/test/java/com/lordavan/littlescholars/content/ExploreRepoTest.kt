/*
 * Checks ExploreRepo's parsing of explore tracks and the order of the places it loads them from.
 * load writes JSON to explore.json in the curriculum cache folder and reloads; restore deletes
 * that file and reloads so later tests see the bundled tracks. The first test feeds deliberately
 * odd JSON to pin each fallback, and the second checks that the cache wins over the bundle and
 * that the bundled tracks hold together.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang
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
class ExploreRepoTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val cache get() = File(CurriculumRepo.cacheDir(ctx).apply { mkdirs() }, "explore.json")

    private fun load(json: String) { cache.writeText(json); ExploreRepo.reload(ctx) }

    @After fun restore() { cache.delete(); ExploreRepo.reload(ctx) }

    /** A non-object track is skipped; blank keys read as absent; mismatched Urdu options fall back. */
    @Test
    fun parsesTracksWithFallbacks() {
        // Each odd field pins a rule: blank strings in titleUr, tagline, label, blurb and fact
        // must all read as absent.
        load("""{"tracks": ["oops", {"id": "a", "title": "A", "titleUr": " ", "tagline": "",
            "next": {"id": "b", "label": ""},
            "levels": [{"id": "l1", "label": "L", "blurb": " ",
              "cards": [{"term": "T", "a": "Ans", "fact": ""}],
              "quiz": [{"q": "no options"},
                       {"q": "Q", "options": ["x", "y"], "optionsUr": ["ایکس"], "answer": 1},
                       {"q": "Q2", "options": ["p", "q"], "optionsUr": ["پ", "ق"]}]}]},
            {"id": "b", "title": "B"}]}""")
        assertEquals(listOf("a", "b"), ExploreRepo.tracks().map { it.id })
        val a = ExploreRepo.track("a")!!
        // The blank titleUr makes the Urdu title fall back to the English one.
        assertEquals("A", a.titleL(Lang.UR))
        assertNull(a.taglineL(Lang.EN))
        assertEquals("b", a.nextId); assertNull(a.nextLabelL(Lang.EN))
        val level = a.levels.single()
        assertNull(level.blurbL(Lang.UR))
        assertNull(level.cards.single().factL(Lang.UR))
        // There is no Urdu answer, so the Urdu view falls back to a.
        assertEquals("Ans", level.cards.single().aL(Lang.UR))
        // The quiz item without options is dropped, which leaves two.
        val (q, q2) = level.quiz
        assertEquals(2, level.quiz.size)
        // optionsUr has one entry for two options, so the Urdu view uses the English list; answer
        // 1 is kept.
        assertEquals(listOf("x", "y"), q.optionsL(Lang.UR)); assertEquals(1, q.answer)
        // A missing answer reads as 0.
        assertEquals(listOf("پ", "ق"), q2.optionsL(Lang.UR)); assertEquals(0, q2.answer)
        val b = ExploreRepo.track("b")!!
        // A track with only id and title gets no next track, the default color "violet" and no
        // levels.
        assertNull(b.nextId); assertEquals("violet", b.color); assertTrue(b.levels.isEmpty())
    }

    /** The cache wins over the bundled file; an unparsable cache gives no tracks; without one, the bundle. */
    @Test
    fun cachePreferredThenBundle() {
        load("""{"tracks": [{"id": "only", "title": "Only"}]}""")
        assertEquals(listOf("only"), ExploreRepo.tracks().map { it.id })
        load("{broken")
        // An unparsable cache gives an empty list, not a fallback to the bundle.
        assertTrue(ExploreRepo.tracks().isEmpty())
        cache.delete(); ExploreRepo.reload(ctx)
        val ids = ExploreRepo.tracks().map { it.id }
        assertEquals(listOf("computers", "internet", "ai"), ids)
        ExploreRepo.tracks().forEach { t ->
            assertTrue(t.nextId == null || t.nextId in ids)
            t.levels.flatMap { it.quiz }.forEach { assertTrue(it.answer in it.options.indices) }
        }
    }
}
