package channels

import android.database.Cursor
import builders.Record
import eventstore.SqlEventStore
import eventstore.StoredEvent
import listeners.Mapper
import transport.DispatchContext

/**
 * For kind 22, reads an events cursor into StoredEvents of [context], added to the list
 * [events]. [target] is the store, or the settings queue that a kind-16 dispatcher reads.
 */
class ChannelTask(val target: Any?, val events: Any?, val context: Any?, val kind: Int) : Mapper {

    @Suppress("UNCHECKED_CAST")
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        val eventList = events as MutableList<StoredEvent>
        while (cursor.moveToNext()) {
            val event = Record(
                cursor.getString(1),
                cursor.getLong(2),
                cursor.getLong(3),
                cursor.getString(4) ?: SqlEventStore.DEFAULT_ENCODING,
                cursor.getBlob(5),
                if (cursor.isNull(6)) null else cursor.getInt(6)
            )
            eventList.add(StoredEvent(cursor.getLong(0), context as DispatchContext, event))
        }
        return null
    }
}
