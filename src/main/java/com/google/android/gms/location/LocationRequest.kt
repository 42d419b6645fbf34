/*
 * Parcels a request as its priority int, then its interval long; readers must keep that order.
 */
package com.google.android.gms.location

import android.os.Parcel
import android.os.Parcelable

class LocationRequest(val priority: Int, val intervalMillis: Long) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(priority)
        dest.writeLong(intervalMillis)
    }

    override fun describeContents(): Int = 0
}
