// Stand-in for Matisse, the media picker: forResult hands the pick to the system picker (ACTION_GET_CONTENT with the
// chosen MIME types, several items up to the selectable count when more than one may be selected), and obtainResult /
// obtainPathResult read its answer back (at most that count, as Matisse lets no more be picked), content URIs being
// copied into files in the app's cache.
@file:Suppress("UNUSED_PARAMETER")

package com.zhihu.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.zhihu.matisse.engine.ImageEngine
import java.io.File

class Matisse private constructor(private val activity: Activity) {

    fun choose(mimeTypes: Set<MimeType>) = SelectionCreator(activity, mimeTypes)

    /** The pick's settings; those the system picker has no notion of (count badges, orientation, scale, engine) are kept unused. */
    class SelectionCreator internal constructor(private val activity: Activity, private val mimeTypes: Set<MimeType>) {
        private var maxSelectable = 1

        fun countable(countable: Boolean) = this

        fun maxSelectable(max: Int) = apply { maxSelectable = max }

        fun restrictOrientation(orientation: Int) = this

        fun thumbnailScale(scale: Float) = this

        fun imageEngine(engine: ImageEngine) = this

        fun forResult(requestCode: Int) {
            val types = mimeTypes.map { it.mimeTypeName }.toTypedArray()
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (types.size == 1) types[0] else "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, types)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
            if (maxSelectable > 1) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxSelectable)
            selectable = maxSelectable
            activity.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        private var appContext: Context? = null
        private var selectable = 1

        fun from(activity: Activity): Matisse {
            appContext = activity.applicationContext
            return Matisse(activity)
        }

        /** The picked items: the clip data's URIs, else the single data URI. */
        fun obtainResult(data: Intent?): List<Uri> {
            val clip = data?.clipData ?: return listOfNotNull(data?.data)
            return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }.take(selectable)
        }

        /** The picked items as file paths; content URIs are copied into the cache under their display names. */
        fun obtainPathResult(data: Intent?): List<String> {
            val paths = ArrayList<String>()
            obtainResult(data).forEachIndexed { i, uri ->
                if (uri.scheme == "file") uri.path?.let { paths.add(it) } else copyToCache(uri, i)?.let { paths.add(it) }
            }
            return paths
        }

        private fun copyToCache(uri: Uri, index: Int): String? {
            val context = appContext ?: return null
            val resolver = context.contentResolver
            // A provider that cannot name the item (Robolectric's resolver throws) leaves a name from the MIME type.
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull() ?: "pick_$index." + (MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri)) ?: "bin")
            val file = File(File(context.cacheDir, "matisse").apply { mkdirs() }, name)
            val input = resolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            return file.absolutePath
        }
    }
}
