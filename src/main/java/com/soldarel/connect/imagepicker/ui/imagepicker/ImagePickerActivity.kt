/*
 * Starts the system picker once and turns its reply into the result of this activity. onCreate
 * opens ACTION_GET_CONTENT. onActivityResult collects the picked uris, shows the limit message
 * when too many came back, keeps at most maxSize of them, resolves each uri to a path with
 * AppFileUtils.getRealPath and returns the non-empty ones as Image entries.
 */
package com.soldarel.connect.imagepicker.ui.imagepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.model.Image
import com.soldarel.connect.util.file.AppFileUtils

/**
 * Has the system picker choose the images, copies them into the app's cache and returns them as
 * [Image]s (extra [Config.EXTRA_IMAGES]). More than the allowed number shows the limit message and
 * keeps the first ones.
 */
class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the picker is already open and its result still
        // arrives here, so launching again would open a second picker.
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Multiple choice is asked for only when more than one image is allowed; with the
            // default limit of 1 the picker hands back a single uri.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSize() > 1)
            startActivityForResult(intent, Config.RC_PICK_IMAGES)
        }
    }

    /**
     * A caller that passes no limit gets 1.
     */
    private fun maxSize() = intent.getIntExtra(Config.EXTRA_MAX_SIZE, 1)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != Config.RC_PICK_IMAGES) return
        // A cancelled pick or a reply without data ends with RESULT_CANCELED and no images extra.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val uris = ArrayList<Uri>()
        val clipData = data.clipData
        // A multiple pick arrives in clipData, while a single one may only set data, so both
        // places are read.
        if (clipData != null) {
            for (i in 0 until clipData.itemCount) uris.add(clipData.getItemAt(i).uri)
        } else {
            data.data?.let { uris.add(it) }
        }
        // Example: with a limit of 3 and 5 images picked, the message is shown if one was given,
        // and the first 3 are kept.
        if (uris.size > maxSize()) {
            val message = intent.getStringExtra(Config.EXTRA_LIMIT_MESSAGE)
            if (!message.isNullOrEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        val images = ArrayList<Image>()
        // The id is the uri's index among the kept ones, so a uri whose path comes back empty
        // leaves a gap in the ids, e.g. 0 and 2.
        uris.take(maxSize()).forEachIndexed { index, uri ->
            val path = AppFileUtils.getRealPath(this, uri)
            if (path.isNotEmpty()) images.add(Image(index.toLong(), path.substringAfterLast('/'), path))
        }
        // This is still RESULT_OK when no path resolved, and then the list is empty.
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra(Config.EXTRA_IMAGES, images))
        finish()
    }
}
