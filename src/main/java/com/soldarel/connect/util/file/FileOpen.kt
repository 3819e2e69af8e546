/*
 * Opens a local file in an external viewer through a content uri and reports by toast when no app
 * can handle it.
 */
package com.soldarel.connect.util.file

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.soldarel.connect.R
import com.soldarel.connect.util.AppAndroidUtils
import java.io.File

/**
 * Opens a local file in a viewer app chosen by its type, shared through the app's FileProvider
 * (authority "<package>.provider").
 */
object FileOpen {

    fun openFile(context: Context, file: File) {
        // The file must lie under a path the provider declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        val mimeType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, mimeType)
        // The read grant lets the viewer open the content uri, and NEW_TASK allows starting from a
        // non-activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppAndroidUtils.showLongToastMessage(context.getString(R.string.cannot_open_this_file))
        }
    }
}
