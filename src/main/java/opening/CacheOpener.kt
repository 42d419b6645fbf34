package opening

import app.cache.open.OpenCallback
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.StateFlow
import store.CacheStore

/**
 * An attempt that is not settled is pending. A settled attempt that is not an OpenSuccess is a
 * failure.
 */
open class OpenAttempt(val settled: Boolean)

class OpenSuccess(val value: Any?) : OpenAttempt(true)

class OpenResult(val value: Any?, val handle: CacheHandle?)

class CacheHandleHolder(val handle: CacheHandle?)

class CacheHandle(val state: StateFlow<OpenAttempt>)

class CacheOptions(val create: Boolean)

/**
 * Holds the stores by id. An open settles on another thread through the callback.
 */
class CacheOpener {
    val stores = ConcurrentHashMap<String, CacheStore>()

    fun open(id: String, options: CacheOptions, callback: OpenCallback): CacheHandleHolder {
        if (id.isBlank()) {
            return CacheHandleHolder(null)
        }
        thread {
            val store = if (options.create) stores.getOrPut(id) { CacheStore() } else stores[id]
            callback.state.value = if (store != null) OpenSuccess(store) else OpenAttempt(true)
        }
        return CacheHandleHolder(CacheHandle(callback.state))
    }
}
