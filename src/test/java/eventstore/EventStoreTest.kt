/*
 * Fills the event store's tables with raw SQL and checks that a query dispatcher returns only the
 * batch for its transport context, with every column and metadata row mapped back. Because rows
 * are written directly, the test depends on the table and column names. The 2 given to Config
 * bounds the batch: three events match context 1, but only two come back.
 */
package eventstore

import app.dispatch.MessageDispatcher
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import transport.DispatchContext
import widgets.ValueBundle

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {

    @Test
    fun queryEventsLoadsTheContextsBatchWithItsMetadata() {
        val store = SqlEventStore(RuntimeEnvironment.getApplication(), SqlEventStore.Config(2))
        val db = store.writableDatabase
        val context = "INSERT INTO transport_contexts (_id, backend_name, priority) VALUES (?, ?, ?)"
        // Two contexts at priority 0; only backend cct matches the DispatchContext queried below.
        db.execSQL(context, arrayOf<Any?>(1, "cct", 0))
        db.execSQL(context, arrayOf<Any?>(2, "other", 0))
        val event = "INSERT INTO events (_id, context_id, transport_name, timestamp_ms, uptime_ms, " +
            "payload_encoding, payload, code) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
        // Event 4 belongs to the other context, so neither it nor its metadata row c may show up
        // in the results.
        db.execSQL(event, arrayOf<Any?>(4, 2, "elsewhere", 1, 1, null, byteArrayOf(0), null))
        db.execSQL(event, arrayOf<Any?>(7, 1, "first", 10, 20, null, byteArrayOf(1), 3))
        // A null payload_encoding reads back as DEFAULT_ENCODING while json is kept as is; a null
        // code stays null.
        db.execSQL(event, arrayOf<Any?>(8, 1, "second", 11, 21, "json", byteArrayOf(2), null))
        // Third event of context 1, left out because the batch holds two.
        db.execSQL(event, arrayOf<Any?>(9, 1, "beyond the batch", 12, 22, null, byteArrayOf(3), null))
        val metadata = "INSERT INTO event_metadata (event_id, name, value) VALUES (?, ?, ?)"
        db.execSQL(metadata, arrayOf<Any?>(8, "a", "1"))
        db.execSQL(metadata, arrayOf<Any?>(8, "b", "2"))
        db.execSQL(metadata, arrayOf<Any?>(4, "c", "3"))

        val cct = DispatchContext("cct", 0)
        // Opcode 21 with a context and the store wrapped in a ValueBundle gives a query
        // dispatcher; the expected order is event 7, then event 8.
        val events = MessageDispatcher(21, cct, ValueBundle(store)).queryEvents().map { it as StoredEvent }
        assertEquals(listOf(7L, 8L), events.map { it.id })
        assertEquals(listOf(cct, cct), events.map { it.context })
        val records = events.map { it.event }
        assertEquals(listOf("first", "second"), records.map { it.transportName })
        assertEquals(listOf(10L to 20L, 11L to 21L), records.map { it.timestampMs to it.uptimeMs })
        assertEquals(listOf(SqlEventStore.DEFAULT_ENCODING, "json"), records.map { it.encoding })
        assertEquals(listOf(listOf<Byte>(1), listOf<Byte>(2)), records.map { it.payload.toList() })
        assertEquals(listOf(3, null), records.map { it.code })
        // Event 7 has no metadata rows, so it gets an empty map rather than null.
        assertEquals(listOf(emptyMap(), mapOf("a" to "1", "b" to "2")), records.map { it.metadata })

        // The same backend at priority 1 matches no context row, so the query returns an empty
        // list.
        assertEquals(emptyList<Any>(), MessageDispatcher(21, DispatchContext("cct", 1), ValueBundle(store)).queryEvents())
        store.close()
    }
}
