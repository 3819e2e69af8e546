// Stand-in for Matisse's MimeType: the kinds of media a pick may return, as MIME patterns for the system picker.
package com.zhihu.matisse

import java.util.EnumSet

enum class MimeType(val mimeTypeName: String) {
    IMAGE("image/*"),
    VIDEO("video/*");

    companion object {
        /** Images and videos. */
        fun ofAll(): Set<MimeType> = EnumSet.allOf(MimeType::class.java)
    }
}
