/*
 * Checks how a location update registration is written into a binder transaction. A dispatcher
 * with opcode 26 hands a request and listener to the client. The client makes one transaction on
 * the service, and the test reads the recorded parcel back in write order, since a Parcel has no
 * field names. A location_updates_with_callback feature at version 1 selects code 88 and a new
 * transport. Null features or version 0 select code 59 and reuse the transport already kept under
 * the listener's key.
 */
package location

import android.os.Parcel
import apis.ListenerApi
import app.dispatch.MessageDispatcher
import com.google.android.gms.location.LocationRequest
import features.ApiFeature
import listeners.ListenerHolder
import listeners.ListenerId
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LocationServiceStub
import tasks.TaskSource

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val stub = LocationServiceStub("location.LocationService")
    private val listener = Any()
    private val key = ListenerId(listener, "Listener")
    private val holder = ListenerHolder(listener, key)
    /**
     * The listener's type name and identity hash; both layouts carry this as a string.
     */
    private val tag = "Listener@" + System.identityHashCode(listener)

    // Registers through the dispatcher and answers the request that the stand-in received.
    private fun register(client: LocationServiceClient): Parcel {
        MessageDispatcher(26, LocationRequest(100, 5000), ListenerApi(holder)).accept(client, TaskSource())
        return stub.requests.last()
    }

    private fun client(features: Array<ApiFeature>?) = LocationServiceClient(LocationService(stub), features)

    @Test
    fun callbackFeatureSendsTheRequestWithANewTransport() {
        val client = client(arrayOf(ApiFeature("location_updates_with_callback", 1)))
        val previous = ListenerTransport(ListenerApi(holder))
        // Storing a previous transport lets the test check that it is sent as well and then
        // replaced in the map.
        client.transports[key] = previous
        val data = register(client)
        assertEquals(listOf(88), stub.codes)
        // Layout for code 88: two ints, then the old transport and the new one that the client now
        // keeps under the key, then a null binder before the tag.
        assertEquals(listOf(1, 2), listOf(data.readInt(), data.readInt()))
        assertSame(previous, data.readStrongBinder())
        val transport = data.readStrongBinder()
        assertSame(client.transports[key], transport)
        assertNotSame(previous, transport)
        assertNull(data.readStrongBinder())
        assertEquals(tag, data.readString())
        assertEquals(listOf(1, 100), listOf(data.readInt(), data.readInt()))
        assertEquals(5000L, data.readLong())
        assertTrue(data.readStrongBinder() is StatusCallback)
    }

    @Test
    fun otherwiseTheRegistrationReusesTheKeptTransport() {
        // Null features and a version 0 feature must both lead to the same code 59 layout.
        for (features in listOf(null, arrayOf(ApiFeature("location_updates_with_callback", 0)))) {
            val client = client(features)
            val kept = ListenerTransport(ListenerApi(ListenerHolder(listener, key)))
            client.transports[key] = kept
            val data = register(client)
            assertEquals(59, stub.codes.last())
            // The kept transport is reused, and its holder is switched to the holder from this
            // registration.
            assertSame(holder, kept.holder)
            assertEquals(listOf(1, 1, 1, 1, 100), List(5) { data.readInt() })
            assertEquals(5000L, data.readLong())
            assertNull(data.readString())
            assertEquals(listOf(false, false, false, false), List(4) { data.readBoolean() })
            // The Long.MAX_VALUE read must follow the four false flags. After it come a null
            // binder, the kept transport, another null binder, the update callback and the tag.
            assertEquals(Long.MAX_VALUE, data.readLong())
            assertNull(data.readStrongBinder())
            assertSame(kept, data.readStrongBinder())
            assertNull(data.readStrongBinder())
            assertTrue(data.readStrongBinder() is UpdateCallback)
            assertEquals(tag, data.readString())
        }
    }
}
