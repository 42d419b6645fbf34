/*
 * Keeps events in SQLite across three tables: transport contexts, events that point to a context
 * by context_id, and metadata rows that point to an event by event_id. Writes and reads run as
 * Mapper work given the database, through inTransaction. findContextId finds a context's row id
 * from its backend name and priority, reading the cursor through tryWithCursor.
 */
package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import builders.Record
import listeners.Mapper
import transport.DispatchContext

interface EventStore

interface Provider {
    fun get(): Any?
}

/**
 * The id is the events row _id, kept with the context and the Record read from that row.
 */
class StoredEvent(val id: Long, val context: DispatchContext, val event: Record)

class MetadataEntry(val name: String, val value: String)

/**
 * Events by transport context, with their metadata, in the store's own SQLite database.
 */
class SqlEventStore(context: Context, val config: Config) :
    SQLiteOpenHelper(context, "events.db", null, 1), EventStore {

    class Config(val loadBatchSize: Int)

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * A context row is found again by its backend_name and priority pair; no uniqueness is
         * declared on it.
         */
        db.execSQL(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL)"
        )
        /**
         * payload_encoding and code may be null: ChannelTask reads a null encoding as
         * DEFAULT_ENCODING and a null code as null, and inline defaults to 1.
         */
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, " +
                "transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL, " +
                "payload_encoding TEXT, payload BLOB NOT NULL, code INTEGER, inline BOOLEAN NOT NULL DEFAULT 1)"
        )
        /**
         * Each metadata row is one name and value for the event whose _id is event_id;
         * MetadataReader groups these rows by event.
         */
        db.execSQL(
            "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, value TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // Runs the work in one transaction and answers its result.
    fun inTransaction(work: Mapper): Any? {
        // If work.apply throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // work back and the exception propagates.
        val db = writableDatabase
        db.beginTransaction()
        try {
            val result = work.apply(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * Used when a Record or an events row gives no encoding.
         */
        const val DEFAULT_ENCODING = "proto"

        /**
         * Priority is bound as text, and SQLite's INTEGER affinity compares it as a number;
         * DispatchContext("b", 2) binds "b" and "2". No row gives null, otherwise the first row's
         * _id.
         */
        fun findContextId(db: SQLiteDatabase, context: DispatchContext): Long? =
            tryWithCursor(
                db.rawQuery(
                    "SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ?",
                    arrayOf(context.backendName, context.priority.toString())
                )
            ) { (it as Cursor).takeIf { it.moveToNext() }?.getLong(0) } as Long?

        // The cursor is closed whatever the reader does.
        fun tryWithCursor(cursor: Cursor, reader: Mapper): Any? =
            cursor.use { reader.apply(it) }
    }
}
