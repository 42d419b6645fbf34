/*
 * Runs one of several cache tasks as a coroutine body, chosen by a variant number that each
 * constructor fixes or, for variants 1 and 3, takes from the caller. Arguments sit in four untyped
 * slots that invoke casts back per branch, so each constructor's slot order must match its
 * branch's casts. Variants 1 to 3 return an awaited controller result, 0 and 4 return Unit, and
 * every other variant opens a handle and waits for its state.
 */
package app.cache.open

import android.util.Log
import flows.OpenStateFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import locking.CacheCoordinator
import naming.CacheIds
import opening.CacheHandle
import opening.CacheHandleHolder
import opening.CacheOpener
import opening.CacheOptions
import opening.OpenAttempt
import opening.OpenResult
import opening.OpenSuccess
import options.CacheMode
import store.CacheKey
import store.CacheRepository
import store.CacheStore

/**
 * Coroutine body shared by several callers; [variant] selects which task runs.
 */
class CacheOpenCoroutine private constructor(
    private val variant: Int,
    private val target: Any?,
    private val payload: Any?,
    private val detail: Any?,
    private val setting: Any?
) : suspend (CoroutineScope) -> Any? {

    /**
     * Variant 0 puts the block in the payload slot and the coordinator in the setting slot, where
     * branch 0 reads them.
     */
    constructor(coordinator: CacheCoordinator, block: suspend CoroutineScope.() -> Any?) :
        this(0, null, block, null, coordinator)

    // Used for variants 1 and 3.
    constructor(repository: CacheRepository, payload: Any?, detail: Any?, setting: Any?, variant: Int) :
        this(variant, repository, payload, detail, setting)

    constructor(repository: CacheRepository, map: Map<*, *>, key: CacheKey, mode: CacheMode) :
        this(2, repository, map, key, mode)

    /**
     * Variant 4 stores the key before the map, the reverse of variant 2, to match the casts in
     * branch 4.
     */
    constructor(store: CacheStore, key: CacheKey, map: Map<*, *>, mode: CacheMode) :
        this(4, store, key, map, mode)

    constructor(opener: CacheOpener, id: String, options: CacheOptions) :
        this(5, opener, id, null, options)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? = when (variant) {
        0 -> {
            // Throws if the scope is already cancelled, so a cancelled caller never waits on the
            // mutex.
            scope.coroutineContext.ensureActive()
            (setting as CacheCoordinator).mutex.withLock {
                // coroutineScope returns only after the block and every child it launches finish,
                // so the lock covers all of that work; the result is then dropped.
                coroutineScope(payload as suspend CoroutineScope.() -> Any?)
            }
            Unit
        }
        1 -> CacheRepository.controllerOf(target as CacheRepository)
            .requestAsync(payload as Map<*, *>, detail as CacheKey, setting as CacheMode)
            .await()
        2 -> CacheRepository.controllerOf(target as CacheRepository)
            .applyAsync(payload as Map<*, *>, detail as CacheKey, setting as CacheMode)
            .await()
        // Unlike variants 1 and 2, all three slots must hold lists here.
        3 -> CacheRepository.controllerOf(target as CacheRepository)
            .submitAsync(payload as List<*>, detail as List<*>, setting as List<*>)
            .await()
        4 -> {
            CacheStore.submit(target as CacheStore, payload as CacheKey, detail as Map<*, *>, setting as CacheMode)
                .await()
            Unit
        }
        else -> open(target as CacheOpener, payload as String, setting as CacheOptions)
    }

    // Opens the handle and waits for its state to settle.
    private suspend fun open(opener: CacheOpener, id: String, options: CacheOptions): OpenResult {
        val holder: CacheHandleHolder = opener.open(id, options, OpenCallback(6))
        val handle: CacheHandle? = holder.handle
        if (handle == null) {
            Log.e("CXCP", "Failed to open " + CacheIds.describe(id) + "!")
            return OpenResult(null, null)
        }
        // Suspends until the state flow emits a value the filter accepts; first throws if the flow
        // completes without one.
        val attempt: OpenAttempt = handle.state.first(OpenStateFilter(2, null, 4))
        // Any accepted state other than OpenSuccess gives the same empty result as a null handle.
        return if (attempt is OpenSuccess) {
            Log.i("CXCP", CacheIds.describe(id) + " opened successfully.")
            OpenResult(attempt.value, handle)
        } else {
            Log.e("CXCP", "Failed to open " + CacheIds.describe(id) + "!")
            OpenResult(null, null)
        }
    }
}
