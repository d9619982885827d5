// Stand-in for ML Kit's InputImage (not served here): the image's bytes, read through the content resolver.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri

class InputImage private constructor(val bytes: ByteArray) {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val stream = context.contentResolver.openInputStream(uri)
                ?: throw java.io.IOException("Cannot open $uri")
            // The bytes stay undecoded; ML Kit decodes them into a bitmap.
            return InputImage(stream.use { it.readBytes() })
        }
    }
}
