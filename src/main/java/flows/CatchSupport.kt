package flows

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

typealias UpstreamSource = Flow<Any?>

typealias ValueCollector = FlowCollector<Any?>

interface SuspendRunner {
    suspend fun runSuspend(collector: ValueCollector)
}

object CatchSupport {
    /**
     * Collects [source] into [collector]. What the source throws is returned, null when it finishes;
     * what the collector throws is rethrown.
     */
    suspend fun catchFrom(source: UpstreamSource, collector: ValueCollector): Throwable? {
        var fromCollector: Throwable? = null
        try {
            source.collect {
                try {
                    collector.emit(it)
                } catch (e: Throwable) {
                    fromCollector = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            if (e === fromCollector) {
                throw e
            }
            return e
        }
        return null
    }
}
