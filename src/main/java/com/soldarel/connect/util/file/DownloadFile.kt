package com.soldarel.connect.util.file

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.soldarel.connect.R
import com.soldarel.connect.util.AppAndroidUtils
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads a file (a record, prescription or invoice) into the app's download folder in the
 * background and hands the saved file to the listener on the main thread.
 */
class DownloadFile(private val context: Context, private val listener: IpdfDownloadListener) {

    /** Called with the downloaded file. */
    interface IpdfDownloadListener {
        fun onPdfDownloadSuccess(file: File)
    }

    fun execute(url: String) {
        val handler = Handler(Looper.getMainLooper())
        executor.execute {
            try {
                val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
                folder.mkdirs()
                val name = url.substringBefore('?').substringAfterLast('/').ifEmpty { "download" }
                val file = File(folder, name)
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                handler.post { listener.onPdfDownloadSuccess(file) }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    AppAndroidUtils.showLongToastMessage(context.getString(R.string.error_something_went_wrong))
                }
            }
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
    }
}
