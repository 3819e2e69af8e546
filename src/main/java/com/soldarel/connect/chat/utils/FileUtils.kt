/*
 * Tells whether a picked path exists and whether it is a video.
 */
package com.soldarel.connect.chat.utils

import android.webkit.MimeTypeMap
import java.io.File

/**
 * Checks on files picked from the device.
 */
object FileUtils {
    private val videoExtensions = setOf("mp4", "3gp", "mkv", "webm", "mov", "avi", "m4v")

    fun isFileExists(path: String): Boolean = File(path).exists()

    fun isPickedVideo(path: String): Boolean {
        // Case is ignored: clip.MOV gives mov, which is in the set.
        val extension = path.substringAfterLast('.', "").lowercase()
        if (extension in videoExtensions) return true
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.startsWith("video") == true
    }
}
