package locking

import kotlinx.coroutines.sync.Mutex

/**
 * Serialises the blocks that CacheOpenCoroutine runs under its mutex.
 */
class CacheCoordinator {
    val mutex = Mutex()
}
