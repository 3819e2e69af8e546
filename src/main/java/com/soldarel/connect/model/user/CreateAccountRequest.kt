/*
 * Parcels a user together with a hash key string, writing the user's fields inline before the key.
 */
package com.soldarel.connect.model.user

import android.os.Parcel
import android.os.Parcelable

data class CreateAccountRequest(
        val user: User = User(),
        val hashkey: String = ""
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The user is written inline with no class name, so createFromParcel must call
        // User.CREATOR directly and read the user before hashkey.
        user.writeToParcel(parcel, 0)
        parcel.writeString(hashkey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CreateAccountRequest> {
        override fun createFromParcel(parcel: Parcel): CreateAccountRequest {
            return CreateAccountRequest(User.CREATOR.createFromParcel(parcel), parcel.readString())
        }

        override fun newArray(size: Int): Array<CreateAccountRequest?> {
            return arrayOfNulls(size)
        }
    }
}
