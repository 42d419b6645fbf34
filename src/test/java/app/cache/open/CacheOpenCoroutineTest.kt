/*
 * Checks the variants of CacheOpenCoroutine against a real coordinator, store, repository and
 * opener. Each variant is built with its arguments and then invoked with the runBlocking scope.
 * The mutex must stay held while the block's launched children run and be free after success,
 * failure or cancellation.
 */
package app.cache.open

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import locking.CacheCoordinator
import opening.CacheOpener
import opening.CacheOptions
import opening.OpenResult
import options.CacheMode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import store.CacheKey
import store.CacheRepository
import store.CacheStore

/**
 * Robolectric supplies the Android runtime, so log calls reach ShadowLog for the count at the end.
 */
@RunWith(RobolectricTestRunner::class)
class CacheOpenCoroutineTest {

    @Test
    fun blockHoldsTheLockUntilItsChildrenFinish() = runBlocking {
        val coordinator = CacheCoordinator()
        val held = ArrayList<Boolean>()
        val result = CacheOpenCoroutine(coordinator) {
            // The child yields before recording, so true means the lock outlived the block's own
            // return.
            launch { yield(); held.add(coordinator.mutex.isLocked) }
            "dropped"
        }(this)
        assertEquals(listOf(true), held)
        // The block's "dropped" result is discarded; this variant answers Unit.
        assertEquals(Unit, result)
        assertFalse(coordinator.mutex.isLocked)

        val failure = runCatching { CacheOpenCoroutine(coordinator) { error("boom") }(this) }.exceptionOrNull()
        assertEquals("boom", failure?.message)
        assertFalse(coordinator.mutex.isLocked)

        val cancelled = CoroutineScope(Job().apply { cancel() })
        assertThrows(CancellationException::class.java) {
            // With an already cancelled scope the block must not run, so held keeps its one entry.
            runBlocking { CacheOpenCoroutine(coordinator) { held.add(false) }(cancelled) }
        }
        assertEquals(listOf(true), held)
    }

    @Test
    fun writesReplaceOrMergeAndEachVariantAnswers() = runBlocking {
        val store = CacheStore()
        val repository = CacheRepository(store)
        val key = CacheKey("k")
        assertEquals(Unit, CacheOpenCoroutine(store, key, mapOf("a" to 1, "b" to 2), CacheMode.REPLACE)(this))
        // Trailing 1 answers the entry: {a=1, b=2} merged with {b=3} gives {a=1, b=3}.
        assertEquals(mapOf("a" to 1, "b" to 3), CacheOpenCoroutine(repository, mapOf("b" to 3), key, CacheMode.MERGE, 1)(this))
        // With no number it answers whether the entry changed; merging b=3 again leaves it equal,
        // so false.
        assertEquals(false, CacheOpenCoroutine(repository, mapOf("b" to 3), key, CacheMode.MERGE)(this))
        // Replacing with {c=4} differs from {a=1, b=3}, so true.
        assertEquals(true, CacheOpenCoroutine(repository, mapOf("c" to 4), key, CacheMode.REPLACE)(this))
        val written = CacheOpenCoroutine(
            repository,
            listOf(mapOf("x" to 1), mapOf("y" to 2)),
            listOf(CacheKey("other"), key),
            listOf(CacheMode.REPLACE, CacheMode.MERGE),
            3
        )(this)
        // Variant 3 writes the pairs in order: "other" becomes {x=1}, and k merges to {c=4, y=2}.
        assertEquals(listOf(mapOf("x" to 1), mapOf("c" to 4, "y" to 2)), written)
        assertEquals(mapOf("c" to 4, "y" to 2), store.entries[key])
    }

    @Test
    fun openAnswersTheStoreOnceTheAttemptSettles() = runBlocking {
        val opener = CacheOpener()
        val store = CacheStore()
        opener.stores["known"] = store
        val opened = CacheOpenCoroutine(opener, "known", CacheOptions(false))(this) as OpenResult
        assertSame(store, opened.value)
        assertNotNull(opened.handle)
        val created = CacheOpenCoroutine(opener, "new", CacheOptions(true))(this) as OpenResult
        assertSame(opener.stores["new"], created.value)

        // "missing" fails once the attempt settles, and a blank id fails at once; both answer null
        // value and handle.
        for (id in listOf("missing", " ")) {
            val failed = CacheOpenCoroutine(opener, id, CacheOptions(false))(this) as OpenResult
            assertNull(failed.value)
            assertNull(failed.handle)
        }
        // Each of the two failed opens must log one line starting "Failed to open".
        assertEquals(2, ShadowLog.getLogsForTag("CXCP").count { it.msg.startsWith("Failed to open") })
    }
}
