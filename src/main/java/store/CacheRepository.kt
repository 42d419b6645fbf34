package store

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import options.CacheMode

class CacheRepository(val store: CacheStore) {

    private val controller = Controller(store)

    /**
     * Every write goes through CacheStore.submit, whose deferreds are already complete.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    class Controller(private val store: CacheStore) {

        fun requestAsync(map: Map<*, *>, key: CacheKey, mode: CacheMode): Deferred<Map<*, *>> =
            CacheStore.submit(store, key, map, mode)

        // The entry is read and written under the store's lock, so no other write falls between.
        fun applyAsync(map: Map<*, *>, key: CacheKey, mode: CacheMode): Deferred<Boolean> =
            synchronized(store) {
                val before = store.entries[key]
                CompletableDeferred(requestAsync(map, key, mode).getCompleted() != before)
            }

        // The triples are paired by index and written in order.
        fun submitAsync(maps: List<*>, keys: List<*>, modes: List<*>): Deferred<List<Map<*, *>>> =
            CompletableDeferred(maps.indices.map {
                requestAsync(maps[it] as Map<*, *>, keys[it] as CacheKey, modes[it] as CacheMode).getCompleted()
            })
    }

    companion object {
        fun controllerOf(repository: CacheRepository): Controller = repository.controller
    }
}
