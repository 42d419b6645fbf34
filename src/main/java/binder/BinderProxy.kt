package binder

import android.os.IBinder
import android.os.Parcel

/**
 * Sends transactions to a remote binder under the interface [descriptor].
 */
open class BinderProxy(private val remote: IBinder, private val descriptor: String) {

    // A parcel that starts with the interface token.
    fun obtainData(): Parcel {
        val data = Parcel.obtain()
        data.writeInterfaceToken(descriptor)
        return data
    }

    // Sends the data, reads the reply's exception and recycles both parcels.
    fun transact(code: Int, data: Parcel) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
