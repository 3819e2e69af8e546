/*
 * Builds an image pick: chained setters fill a Config, start launches ImagePickerActivity for a
 * result, and the static helpers check and read that result. The builder is created from either an
 * activity or a fragment. Of the collected options, start sends only the size limit and the limit
 * message as extras, and the request code chooses which result the caller receives.
 */
package com.soldarel.connect.imagepicker.ui.imagepicker

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.soldarel.connect.imagepicker.model.Config
import com.soldarel.connect.imagepicker.model.Image

/**
 * Builder of an image pick. [start] opens [ImagePickerActivity] for a result with the request
 * code; the result's images are read with [getImages].
 */
class ImagePicker private constructor(private val activity: Activity?, private val fragment: Fragment?) {

    /**
     * Each builder has its own Config; every setter changes it and returns this builder for
     * chaining.
     */
    private val config = Config()

    fun setFolderMode(folderMode: Boolean) = apply { config.isFolderMode = folderMode }

    fun setFolderTitle(title: String) = apply { config.folderTitle = title }

    fun setRootDirectoryName(name: String) = apply { config.rootDirectoryName = name }

    fun setDirectoryName(name: String) = apply { config.directoryName = name }

    fun setMultipleMode(multipleMode: Boolean) = apply { config.isMultipleMode = multipleMode }

    fun setShowNumberIndicator(show: Boolean) = apply { config.isShowNumberIndicator = show }

    fun setMaxSize(maxSize: Int) = apply { config.maxSize = maxSize }

    fun setLimitMessage(message: String) = apply { config.limitMessage = message }

    fun setSelectedImages(images: ArrayList<Image>) = apply { config.selectedImages = images }

    fun setRequestCode(requestCode: Int) = apply { config.requestCode = requestCode }

    fun start() {
        // The activity from with(activity) comes first. Otherwise the fragment must be attached,
        // because requireActivity throws when it is not.
        val context = activity ?: fragment!!.requireActivity()
        val intent = Intent(context, ImagePickerActivity::class.java)
        // Outside multiple mode the limit sent is always 1; for example, setMaxSize(5) without
        // setMultipleMode(true) still sends 1.
        intent.putExtra(Config.EXTRA_MAX_SIZE, if (config.isMultipleMode) config.maxSize else 1)
        intent.putExtra(Config.EXTRA_LIMIT_MESSAGE, config.limitMessage)
        if (fragment != null) {
            // Starting from the fragment delivers the result to the fragment's onActivityResult
            // rather than only to its activity.
            fragment.startActivityForResult(intent, config.requestCode)
        } else {
            activity!!.startActivityForResult(intent, config.requestCode)
        }
    }

    companion object {
        fun with(activity: Activity): ImagePicker = ImagePicker(activity, null)

        fun with(fragment: Fragment): ImagePicker = ImagePicker(null, fragment)

        /** The images of a picker result; empty when there are none. */
        fun getImages(data: Intent?): ArrayList<Image> {
            // A null intent or a missing extra gives a new empty list.
            return data?.getParcelableArrayListExtra(Config.EXTRA_IMAGES) ?: ArrayList()
        }

        fun shouldHandleResult(requestCode: Int, resultCode: Int, data: Intent?, expectedRequestCode: Int): Boolean {
            // True only for the expected code together with RESULT_OK and a non-null intent, so a
            // cancelled pick or another request is ignored.
            return requestCode == expectedRequestCode && resultCode == Activity.RESULT_OK && data != null
        }
    }
}
