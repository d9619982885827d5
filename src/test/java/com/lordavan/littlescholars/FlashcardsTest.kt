/*
 * Builds test photos with Java AWT and uses them to drive the AI Cards screen end to end. After an
 * arithmetic gate, a blank camera photo must give the unreadable-text message, while a gallery
 * photo with three printed sentences must give a three-card set whose first card blanks out a word
 * and shows that word on the back.
 */
package com.lordavan.littlescholars

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/** A white PNG with [lines] printed big and black (none: a blank photo). */
fun notesImage(vararg lines: String): File {
    // Height grows by 90 pixels per line over a 120-pixel base, so three lines make a 1400 by 390
    // image whose last baseline, at 110 + 2 × 90 = 290, still has room below it.
    val img = BufferedImage(1400, 120 + 90 * lines.size, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, img.width, img.height)
    g.color = Color.BLACK
    g.font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    lines.forEachIndexed { i, line -> g.drawString(line, 60, 110 + 90 * i) }
    g.dispose()
    return File(Files.createTempDirectory("photos").toFile(), "notes.png").also { ImageIO.write(img, "png", it) }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FlashcardsTest {
    @Test
    fun gateCameraAndGalleryMakeASetToStudy() = runComposeUiTest {
        val activity = startApp()
        onNodeWithText("AI Cards").performScrollTo().performClick()
        waitForText("What is 7 + 5 ?")
        // Twelve is the sum asked by the gate prompt, which opens the screen.
        onNodeWithText("12").performClick()

        // A blank photo from the camera: nothing to read.
        onNodeWithText("📷 Camera").performClick()
        answerPhotoIntents(activity, notesImage())
        waitForText("Couldn't read text. Try a clearer photo.")

        onNodeWithText("🖼️ Gallery").performClick()
        answerPhotoIntents(activity, notesImage("The sun is a star.", "Plants need water to grow.", "A spider has eight legs."))
        waitForText("3 cards")
        onNodeWithText("3 cards").performClick()
        waitForText("Card 1 of 3")
        onNodeWithText("The sun is a _____.").performClick()
        waitForText("ANSWER")
        onNodeWithText("star", ignoreCase = true).assertExists()
    }
}
