package channels

import app.dispatch.MessageDispatcher
import binary.Messenger
import messaging.MessageEncoder
import messaging.MessageReceiver

/**
 * A channel of plain messages. Setting a receiver registers a kind-23 dispatcher for it.
 */
class MessageChannel(private val messenger: Messenger, val name: String, val codec: MessageEncoder) {
    fun setMessageHandler(receiver: MessageReceiver?) {
        messenger.setMessageHandler(name, receiver?.let { MessageDispatcher(23, this, it) })
    }
}
