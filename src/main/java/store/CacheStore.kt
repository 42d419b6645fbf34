package store

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import options.CacheMode

data class CacheKey(val name: String)

/**
 * In-memory entries; every write holds the store's lock.
 */
class CacheStore {
    val entries = HashMap<CacheKey, Map<*, *>>()

    companion object {
        /**
         * Writes the map by mode and completes with the entry as it stands after the write.
         */
        fun submit(store: CacheStore, key: CacheKey, map: Map<*, *>, mode: CacheMode): Deferred<Map<*, *>> =
            synchronized(store) {
                val entry = HashMap<Any?, Any?>()
                if (mode == CacheMode.MERGE) {
                    store.entries[key]?.let { entry.putAll(it) }
                }
                entry.putAll(map)
                store.entries[key] = entry
                CompletableDeferred(entry)
            }
    }
}
