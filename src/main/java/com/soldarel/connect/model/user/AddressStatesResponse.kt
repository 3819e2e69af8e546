/*
 * Uses the same parcel layout as the country map, applied here to a string-to-string map of
 * states: an entry count, then each key followed by its value.
 */
package com.soldarel.connect.model.user

import android.os.Parcel
import android.os.Parcelable

data class AddressStatesResponse(
        val states: HashMap<String, String> = hashMapOf()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // For two entries the parcel holds 2, key, value, key, value, and createFromParcel relies
        // on that count to know how many pairs to read.
        parcel.writeInt(states.size)
        states.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AddressStatesResponse> {
        override fun createFromParcel(parcel: Parcel): AddressStatesResponse {
            val statesSize = parcel.readInt()
            val states = HashMap<String, String>(statesSize)
            repeat(statesSize) {
                states[parcel.readString()] = parcel.readString()
            }
            return AddressStatesResponse(states)
        }

        override fun newArray(size: Int): Array<AddressStatesResponse?> {
            return arrayOfNulls(size)
        }
    }
}
