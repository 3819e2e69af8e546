package com.soldarel.connect.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder

private val parcelGson: Gson = GsonBuilder().serializeNulls().create()

/**
 * Base of the models passed in intents and bundles: the parcel holds the model's JSON form (the same
 * Gson form the API uses), so nested objects and lists travel whole.
 */
abstract class JsonParcelable : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(parcelGson.toJson(this))
    }

    override fun describeContents(): Int {
        return 0
    }
}

/**
 * CREATOR of a [JsonParcelable] model: reads back the JSON that writeToParcel wrote.
 */
open class JsonCreator<T>(private val type: Class<T>) : Parcelable.Creator<T> {

    override fun createFromParcel(parcel: Parcel): T {
        return parcelGson.fromJson(parcel.readString(), type)
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<T?> {
        return java.lang.reflect.Array.newInstance(type, size) as Array<T?>
    }
}
