// Stand-in for the location service, a server that can't be had here: it checks the interface
// token, keeps each transaction's code and a copy of its request past the token (a parcel, since
// the binders that it carries can't be marshalled to bytes), and answers with no exception.
package stubs

import android.os.Binder
import android.os.Parcel

class LocationServiceStub(private val descriptor: String) : Binder() {
    val codes = ArrayList<Int>()
    val requests = ArrayList<Parcel>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(descriptor)
        codes.add(code)
        val request = Parcel.obtain()
        request.appendFrom(data, data.dataPosition(), data.dataAvail())
        request.setDataPosition(0)
        requests.add(request)
        reply?.writeNoException()
        return true
    }
}
