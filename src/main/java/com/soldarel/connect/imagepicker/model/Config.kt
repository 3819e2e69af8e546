/*
 * Holds the options an ImagePicker builder collects, defaulting to a single pick of one image
 * under the DCIM root. It also holds the request code and the extra keys shared by the builder and
 * the picker result.
 */
package com.soldarel.connect.imagepicker.model

import android.os.Environment

/**
 * The settings of one image pick, and the keys the picker uses.
 */
class Config {
    var isFolderMode = false
    var folderTitle = ""
    var rootDirectoryName = ROOT_DIR_DCIM
    var directoryName = ""
    var isMultipleMode = false
    var isShowNumberIndicator = false
    var maxSize = 1
    var limitMessage = ""
    var selectedImages = ArrayList<Image>()
    var requestCode = RC_PICK_IMAGES

    companion object {
        const val RC_PICK_IMAGES = 100
        const val EXTRA_IMAGES = "ImagePickerImages"
        const val EXTRA_MAX_SIZE = "ImagePickerMaxSize"
        const val EXTRA_LIMIT_MESSAGE = "ImagePickerLimitMessage"
        /**
         * Read from Environment when the class loads, so it cannot be a const.
         */
        val ROOT_DIR_DCIM: String = Environment.DIRECTORY_DCIM
    }
}
