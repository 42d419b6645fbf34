package flows

import opening.OpenAttempt

/**
 * A predicate on open attempts; variant 4 lets settled attempts pass.
 */
class OpenStateFilter(
    private val arity: Int,
    private val completion: Any?,
    private val variant: Int
) : suspend (OpenAttempt) -> Boolean {

    override suspend fun invoke(attempt: OpenAttempt): Boolean = attempt.settled
}
