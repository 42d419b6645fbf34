package adapters

import app.dispatch.MessageDispatcher
import messaging.MethodCallHandler
import platform.ReplyResult
import state.StateOwner

/**
 * Hands calls to the StateOwner in the dispatcher's primary.
 */
class CallbackAdapter(val kind: Int, private val dispatcher: MessageDispatcher) : MethodCallHandler {
    override fun handleKeyboardState(call: MessageDispatcher, result: ReplyResult) {
        (dispatcher.primary as StateOwner).handleKeyboardState(call, result)
    }
}
