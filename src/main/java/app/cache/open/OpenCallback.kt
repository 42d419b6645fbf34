package app.cache.open

import kotlinx.coroutines.flow.MutableStateFlow
import opening.OpenAttempt

/**
 * The opener settles the attempt through [state], which starts pending.
 */
class OpenCallback(val kind: Int) {
    val state = MutableStateFlow(OpenAttempt(false))
}
