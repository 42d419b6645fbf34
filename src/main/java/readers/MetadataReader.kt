package readers

import android.database.Cursor
import eventstore.MetadataEntry
import listeners.Mapper

/**
 * Reads event_id, name, value rows into the map from event id to its entries.
 */
class MetadataReader(private val map: MutableMap<Long, Set<MetadataEntry>>) : Mapper {
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        while (cursor.moveToNext()) {
            val id = cursor.getLong(0)
            map[id] = map[id].orEmpty() + MetadataEntry(cursor.getString(1), cursor.getString(2))
        }
        return null
    }
}
