/*
 * Carries a string-to-string country map between Android components as a Parcelable. writeToParcel
 * flattens the map as an entry count followed by alternating key and value strings, and
 * CREATOR.createFromParcel reads that layout back in the same order.
 */
package com.soldarel.connect.model.user

import android.os.Parcel
import android.os.Parcelable

data class AddressCountriesResponse(
    val countries: HashMap<String, String> = hashMapOf()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(countries.size)
        countries.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AddressCountriesResponse> {
        override fun createFromParcel(parcel: Parcel): AddressCountriesResponse {
            val countriesSize = parcel.readInt()
            val countries = HashMap<String, String>(countriesSize)
            repeat(countriesSize) {
                // The index is evaluated before the assigned value, so the first string read
                // becomes the key and the second becomes its value, which matches the write order.
                countries[parcel.readString()] = parcel.readString()
            }
            return AddressCountriesResponse(countries)
        }

        override fun newArray(size: Int): Array<AddressCountriesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
