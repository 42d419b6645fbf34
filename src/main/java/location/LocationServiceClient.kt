/*
 * Carries location requests and listener registrations to the location service across a binder.
 * LocationServiceClient pairs the binder proxy with the features the service lists and keeps one
 * ListenerTransport for each ListenerId. LocationUpdateRequest, RequestOptions and
 * UpdateRegistration write their fields in a fixed order, with the transports and callbacks as
 * binders, and nest parcelables through Parcels.writeTyped, whose presence flag tells the reader
 * whether fields follow.
 */
package location

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import apis.ListenerApi
import binder.BinderProxy
import com.google.android.gms.location.LocationRequest
import features.ApiFeature
import listeners.ListenerHolder
import listeners.ListenerId
import tasks.TaskSource

/**
 * Every parcel from obtainData starts with the interface token "location.LocationService".
 */
class LocationService(remote: IBinder) : BinderProxy(remote, "location.LocationService")

/**
 * The location service with the features that it lists, and the transport kept for each
 * listener key.
 */
class LocationServiceClient(private val service: LocationService, private val features: Array<ApiFeature>?) {
    /**
     * Keyed by ListenerId, so an equal listener of the same type finds the transport already made
     * for it.
     */
    val transports = HashMap<ListenerId, ListenerTransport>()

    fun features(): Array<ApiFeature>? = features

    fun service(): BinderProxy = service
}

class ListenerTransport(api: ListenerApi) : Binder() {
    /**
     * Starts with the holder of the ListenerApi it was built from; setHolder replaces it later.
     */
    var holder: ListenerHolder = api.listenerHolder()
        private set

    fun setHolder(holder: ListenerHolder) {
        this.holder = holder
    }
}

class StatusCallback(val status: Any?, val task: TaskSource) : Binder()

class UpdateCallback(val task: TaskSource, val transport: ListenerTransport) : Binder()

object Parcels {
    // 0 for null, else 1 followed by the value.
    fun writeTyped(parcel: Parcel, value: Parcelable?) {
        // A reader must read the int flag first and read the value's fields only when it is 1.
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}

class LocationUpdateRequest(
    val type: Int,
    val previous: IBinder?,
    val transport: IBinder?,
    val callback: IBinder?,
    val tag: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order is the wire format: type, the three binders, then the tag.
        dest.writeInt(type)
        dest.writeStrongBinder(previous)
        dest.writeStrongBinder(transport)
        dest.writeStrongBinder(callback)
        dest.writeString(tag)
    }

    override fun describeContents(): Int = 0
}

class RequestOptions(
    val request: LocationRequest,
    val label: String?,
    val first: Boolean,
    val second: Boolean,
    val third: Boolean,
    val fourth: Boolean,
    val maxAgeMillis: Long
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The LocationRequest is nested behind a presence flag, then label, the four flags and the
        // max age follow.
        Parcels.writeTyped(dest, request)
        dest.writeString(label)
        dest.writeBoolean(first)
        dest.writeBoolean(second)
        dest.writeBoolean(third)
        dest.writeBoolean(fourth)
        dest.writeLong(maxAgeMillis)
    }

    override fun describeContents(): Int = 0
}

class UpdateRegistration(
    val type: Int,
    val options: RequestOptions,
    val previous: IBinder?,
    val transport: IBinder?,
    val callback: IBinder?,
    val updateCallback: IBinder?,
    val tag: String?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Options go behind a presence flag, between the type and the four binders.
        dest.writeInt(type)
        Parcels.writeTyped(dest, options)
        dest.writeStrongBinder(previous)
        dest.writeStrongBinder(transport)
        dest.writeStrongBinder(callback)
        dest.writeStrongBinder(updateCallback)
        dest.writeString(tag)
    }

    override fun describeContents(): Int = 0
}
