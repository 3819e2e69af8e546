package com.soldarel.connect.util.file

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * File helpers for picked documents.
 */
object AppFileUtils {

    /**
     * A local file path for a picked uri: the path itself for a file uri, otherwise a copy of the
     * content in the app's cache (under the document's own name); "" when it cannot be read.
     */
    fun getRealPath(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path ?: ""
        return try {
            val target = File(File(context.cacheDir, "picked").also { it.mkdirs() }, displayName(context, uri))
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
            } ?: return ""
            target.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private fun displayName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "picked_" + System.currentTimeMillis()
    }
}
