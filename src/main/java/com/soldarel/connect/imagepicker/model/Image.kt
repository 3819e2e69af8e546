/*
 * A picked image (id, name and file path) that can travel in intents, as in the picker's result
 * list.
 */
package com.soldarel.connect.imagepicker.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A picked image, as a local file path.
 */
class Image(val id: Long, val name: String, val path: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(path)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Image> {
        override fun createFromParcel(parcel: Parcel): Image {
            // Reads the fields in the order writeToParcel writes them; a null string comes back as
            // empty.
            return Image(parcel.readLong(), parcel.readString() ?: "", parcel.readString() ?: "")
        }

        override fun newArray(size: Int): Array<Image?> = arrayOfNulls(size)
    }
}
