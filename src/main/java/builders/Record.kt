/*
 * Holds one stored event as a Record and builds changed copies of it through RecordBuilder.
 */
package builders

import eventstore.SqlEventStore

/**
 * One stored event.
 */
data class Record(
    val transportName: String = "",
    val timestampMs: Long = 0,
    val uptimeMs: Long = 0,
    val encoding: String = SqlEventStore.DEFAULT_ENCODING,
    val payload: ByteArray = ByteArray(0),
    val code: Int? = null,
    val metadata: Map<String, String> = emptyMap()
) {
    fun toBuilder(): RecordBuilder = RecordBuilder(this)
}

class RecordBuilder(private val base: Record = Record()) {
    /**
     * The builder copies the base metadata, so addMetadata never changes the Record it started
     * from.
     */
    private val metadata = HashMap(base.metadata)

    fun addMetadata(name: String, value: String): RecordBuilder {
        metadata[name] = value
        return this
    }

    /**
     * The metadata is copied again, so later addMetadata calls leave an already built Record as it
     * was.
     */
    fun build(): Record = base.copy(metadata = HashMap(metadata))
}

class Registry

interface ValueSource {
    fun get(): Any?
}
