// Stand-in for ML Kit text recognition (not served here): real OCR handed on to Debian's tesseract-ocr
// (the `tesseract` command reads the image's bytes and prints the text).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Only the whole text is kept; ML Kit's Text also gives blocks, lines and elements with boxes.
 */
class Text(val text: String)

class TextRecognizer internal constructor() : java.io.Closeable {
    fun process(image: InputImage): Task<Text> = Task {
        val input = File.createTempFile("ocr", ".img")
        try {
            input.writeBytes(image.bytes)
            val proc = ProcessBuilder("tesseract", input.path, "stdout").redirectErrorStream(false).start()
            val out = proc.inputStream.bufferedReader().readText()
            if (!proc.waitFor(60, TimeUnit.SECONDS) || proc.exitValue() != 0) {
                throw java.io.IOException("tesseract failed: " + proc.errorStream.bufferedReader().readText().trim())
            }
            Text(out)
        } finally {
            input.delete()
        }
    }

    // Each scan is its own tesseract process, so there is nothing left to release.
    override fun close() {}
}

object TextRecognition {
    @JvmStatic
    fun getClient(@Suppress("UNUSED_PARAMETER") options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
