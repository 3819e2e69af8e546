/*
 * Parcels a string-to-string map of available languages as an entry count followed by key and
 * value strings, and rebuilds the map by reading them back in that order.
 */
package com.soldarel.connect.model.user

import android.os.Parcel
import android.os.Parcelable

data class AvailableLanguagesResponse(
        val available_languages: HashMap<String, String> = hashMapOf()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(available_languages.size)
        available_languages.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    /**
     * Returns 0 because the parcel holds only an int and strings, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AvailableLanguagesResponse> {
        override fun createFromParcel(parcel: Parcel): AvailableLanguagesResponse {
            val languagesSize = parcel.readInt()
            // The map is presized from the count, and a count of zero skips the loop and yields an
            // empty map.
            val available_languages = HashMap<String, String>(languagesSize)
            repeat(languagesSize) {
                available_languages[parcel.readString()] = parcel.readString()
            }
            return AvailableLanguagesResponse(available_languages)
        }

        override fun newArray(size: Int): Array<AvailableLanguagesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
