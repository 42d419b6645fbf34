package support

import app.dispatch.MessageDispatcher
import state.SharedState

object SupportInit {
    // Only the first call sets the shared state; later calls keep it.
    fun ensure() {
        if (MessageDispatcher.sharedState == null) {
            MessageDispatcher.sharedState = SharedState()
        }
    }
}
