/*
 * Lets Robolectric tests stand in for the camera and gallery by answering the activity's next
 * pending for-result intent directly.
 */
package com.lordavan.littlescholars

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The device's camera and photo picker, as the host answers them: the intent that the app started
 * for a result gets the image file [image] (a photo "taken" into EXTRA_OUTPUT, or the picked file);
 * with no such file it is cancelled, as when the user backs out. Returns true when it answered one.
 */
fun answerPhotoIntents(activity: ComponentActivity, image: File): Boolean {
    val started = shadowOf(activity).nextStartedActivityForResult ?: return false
    val intent = started.intent
    // Mapping the action to null when the file is absent sends every such case to the cancel
    // branch, whatever was launched.
    when (if (image.isFile) intent.action else null) {
        MediaStore.ACTION_IMAGE_CAPTURE -> {
            @Suppress("DEPRECATION")
            val out = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            activity.contentResolver.openOutputStream(out)!!.use { it.write(image.readBytes()) }
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        }
        Intent.ACTION_GET_CONTENT ->
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        else -> shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
    }
    return true
}
