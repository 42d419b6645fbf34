package channels

import android.database.Cursor
import builders.Record
import eventstore.SqlEventStore
import eventstore.StoredEvent
import listeners.Mapper
import transport.DispatchContext

/**
 * For kind 22, reads an events cursor into StoredEvents of context [third], added to the list
 * [second]. [target] is the store, or the settings queue that a kind-16 dispatcher reads.
 */
class ChannelTask(val target: Any?, val second: Any?, val third: Any?, val kind: Int) : Mapper {

    @Suppress("UNCHECKED_CAST")
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        val events = second as MutableList<StoredEvent>
        while (cursor.moveToNext()) {
            val event = Record(
                cursor.getString(1),
                cursor.getLong(2),
                cursor.getLong(3),
                cursor.getString(4) ?: SqlEventStore.DEFAULT_ENCODING,
                cursor.getBlob(5),
                if (cursor.isNull(6)) null else cursor.getInt(6)
            )
            events.add(StoredEvent(cursor.getLong(0), third as DispatchContext, event))
        }
        return null
    }
}
