/*
 * Covers the homework game generator at three levels: the UI path from typed notes to six playable
 * games, the client's fallback when the server cannot be reached, and the pure rules of
 * OfflinePack and GamePack.fromJson. The UI test reads the pack the app saved in Store and uses
 * its contents as the answer key, so every game is played perfectly except Swipe Cards, where one
 * card is missed on purpose. The fallback test points the homework URL property at a port that
 * refuses connections and restores it afterwards. The parsing test feeds a pack full of malformed
 * entries and checks exactly which survive.
 */
package com.lordavan.littlescholars

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.runComposeUiTest
import org.robolectric.RuntimeEnvironment
import com.lordavan.littlescholars.data.Store
import com.lordavan.littlescholars.homework.GameKind
import com.lordavan.littlescholars.homework.GamePack
import com.lordavan.littlescholars.homework.HomeworkClient
import com.lordavan.littlescholars.homework.OfflinePack
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeworkTest {
    /**
     * Four sentences of plain prose with repeated key words, enough for OfflinePack to build a
     * pack, as offlinePackRules checks.
     */
    private val notes = "The sun is a star at the centre of our solar system. Planets move around the sun in paths " +
        "called orbits. The Earth is the third planet from the sun. Jupiter is the biggest planet of all."

    @Test
    fun typedHomeworkMakesSixGames() = runComposeUiTest {
        val activity = startApp()
        // Clicks the first match, because a label such as Delete can be on both a button and its
        // confirmation dialog.
        fun tap(text: String) = onAllNodesWithText(text)[0].performScrollTo().performClick()
        onNodeWithText("Homework Helper").performScrollTo().performClick()
        waitForText("What is", substring = true)
        // The gate sum varies, so its text is read from the semantics tree and every number in it
        // is added; for example What is 4 + 9 gives 13, the option then tapped.
        val sum = onNodeWithText("What is", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        onNodeWithText(Regex("\\d+").findAll(sum).sumOf { it.value.toInt() }.toString()).performClick()
        onNodeWithText("Type it in").performClick()
        onNode(hasSetTextAction()).performTextInput(notes)
        onNodeWithText("Make my games!").performClick()
        waitForText("Made just for you")

        val store = Store(activity)
        val pack = GamePack.fromJson(store.packJson(store.listPacks().single().id)!!)
        // The typed notes must unlock every GameKind, in declaration order.
        assertEquals(GameKind.values().toList(), pack.availableGames)
        fun play(name: String, got: Int, total: Int = got, moves: () -> Unit) {
            onNodeWithText(name).performScrollTo().performClick()
            moves()
            waitForText("You got $got out of $total")
            onNodeWithText("Back to games").performScrollTo().performClick()
        }
        // The last item's button reads Finish instead of Next.
        fun next(i: Int, items: List<*>) = tap(if (i == items.lastIndex) "Finish" else "Next")
        // The first card swiped left comes back last; only first answers count.
        play("Swipe Cards", pack.cards.size - 1, pack.cards.size) {
            (pack.cards + pack.cards[0]).forEachIndexed { i, c ->
                onNodeWithText(c.front).performTouchInput { if (i == 0) swipeLeft() else swipeRight() }
                waitForIdle()
            }
        }
        play("Quiz Time", pack.quiz.size) { pack.quiz.forEachIndexed { i, q -> tap(q.options[q.answer]); next(i, pack.quiz) } }
        play("True or False", pack.truefalse.size) { pack.truefalse.forEachIndexed { i, t -> tap(if (t.answer) "True" else "False"); next(i, pack.truefalse) } }
        // Match by dragging each left chip onto its right side.
        play("Match Up", pack.match.size) {
            pack.match.forEach {
                val to = onNodeWithText(it.right).fetchSemanticsNode().boundsInRoot.center
                val chip = onNodeWithText(it.left)
                val from = chip.fetchSemanticsNode().boundsInRoot.center
                // The drag starts at the chip's centre and moves by the gap between the two
                // centres, so it ends on the right-hand item, over 400 ms.
                chip.performTouchInput { swipe(center, center + (to - from), 400) }
            }
        }
        play("Spell It", pack.spell.size) {
            // Each letter of the word is tapped as its uppercase key.
            pack.spell.forEachIndexed { i, s -> s.word.forEach { c -> tap(c.uppercase()) }; next(i, pack.spell) }
        }
        // Items are tapped in the pack's stored order, which is taken as the correct order before
        // Check.
        play("Put In Order", pack.order!!.items.size) { pack.order!!.items.forEach { tap(it) }; tap("Check"); tap("Finish") }
        assertTrue("homework_hero" in store.badges())

        // Leaves the games view for the pack list; the first Delete opens the confirmation and the
        // second confirms it.
        onNodeWithText("‹").performClick()
        tap("Delete")
        onNodeWithText("Delete this game pack?").assertExists()
        tap("Delete")
        waitForText("No game packs yet. Make your first one!")
        assertTrue(store.listPacks().isEmpty())
        store.close()
    }

    @Test
    fun serverDownGivesPhonePackAndThinTextFails() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val key = "littlescholars.homework.url"
        val before = System.getProperty(key)
        // Port 1 on loopback normally refuses connections, so the client has to fall back to the
        // on-device pack.
        System.setProperty(key, "http://127.0.0.1:1")
        try {
            val r = HomeworkClient.build(ctx, notes, "3", "en")
            assertEquals(HomeworkClient.Source.Offline, r.source)
            assertEquals("offline", r.pack.source)
            // Text too thin for an offline pack comes out as an IllegalStateException whose
            // message is the reason code.
            val e = assertThrows(IllegalStateException::class.java) { runBlocking { HomeworkClient.build(ctx, "Too short to play.", "3", "en") } }
            assertEquals("too-short", e.message)
        } finally {
            // Restores the property exactly, clearing it when it was unset, so later tests see the
            // original URL.
            if (before == null) System.clearProperty(key) else System.setProperty(key, before)
        }
    }

    @Test
    fun offlinePackRules() {
        assertTrue(OfflinePack.canBuild(notes))
        val p = OfflinePack.build(notes)
        // Sentences split at their ends, kept whole, in order.
        assertEquals(listOf("The sun is a star at the centre of our solar system.", "Planets move around the sun in paths called orbits.",
            "The Earth is the third planet from the sun.", "Jupiter is the biggest planet of all."), p.order!!.items)
        // Both titles checked in this test are the first four words of the first sentence.
        assertEquals("The sun is a", p.title)
        // The most frequent key word (3+ letters, no stop word) comes first.
        assertEquals("sun", p.spell.first().word)
        assertTrue(p.spell.first().clue.contains("______"))
        assertEquals(listOf("sun", "Earth", "Jupiter"), p.match.map { it.left })
        // The title drops the first sentence's end mark.
        assertEquals("Photosynthesis happens every day", OfflinePack.build("Photosynthesis happens every day. Green leaves catch the sunlight.").title)
        // Too little: one sentence, or sentences made only of stop words.
        assertFalse(OfflinePack.canBuild("Plants need water and light to grow."))
        assertFalse(OfflinePack.canBuild("What is that, and why was it there? They would have it that way."))
    }

    @Test
    fun fromJsonSanitisesAnUntrustedPack() {
        // Of this input only Sun/star, Q4 with its blank option dropped, the statement that has an
        // answer, the A pair, café and the three non-blank order items should survive, and the
        // blank title falls back to the default.
        val p = GamePack.fromJson("""{"title":" ","cards":[{"front":"F","back":" "},{"front":"Sun","back":"star"},7],
            "quiz":[{"q":"Q1","options":["a","b"],"answer":2},{"q":"Q2","options":["a"],"answer":0},{"q":"Q3","options":["a","b"]},
                    {"q":"Q4","options":["a","b"," "],"answer":1}],
            "truefalse":[{"s":"No answer"},{"s":"Hot sun","answer":false}],
            "match":[{"left":"A","right":"Same"},{"left":"B","right":"same"},{"left":"C","right":""}],
            "spell":[{"word":"ab"},{"word":"abcdefghij"},{"word":"two words"},{"word":"abc123"},{"word":"café"}],
            "order":{"items":["one"," ","two","three"]}}""")
        assertEquals("My Homework Game" to "ai", p.title to p.source)
        assertEquals(listOf("Sun" to "star"), p.cards.map { it.front to it.back })
        assertEquals("🃏", p.cards[0].emoji)
        assertEquals(listOf("Q4"), p.quiz.map { it.q })
        assertEquals(listOf("a", "b"), p.quiz[0].options)
        assertEquals(listOf(false), p.truefalse.map { it.answer })
        assertEquals(listOf("A"), p.match.map { it.left })
        assertEquals(listOf("café"), p.spell.map { it.word })
        assertEquals(listOf("one", "two", "three"), p.order!!.items)
        // Six games still count as available even though several lists are down to one entry.
        assertEquals(6, p.availableGames.size)
        // Serialising and parsing again must give an equal pack.
        assertEquals(p, GamePack.fromJson(p.toJson()))
        // With its blank item dropped only two order items remain, and the order game becomes
        // null, while three were enough above.
        assertNull(GamePack.fromJson("""{"order":{"items":["one","two"," "]}}""").order)
        // A top-level JSON array is rejected with JSONException.
        assertThrows(JSONException::class.java) { GamePack.fromJson("[1]") }
    }
}
