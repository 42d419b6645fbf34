/*
 * Declares a suspending callback given a collector and a thrown error.
 */
package handlers

import flows.ValueCollector

interface ErrorAction {
    suspend fun onError(collector: ValueCollector, error: Throwable)
}
