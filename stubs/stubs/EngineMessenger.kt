// Stand-in for the engine on the other side of the channels, which is not rebuilt here: it keeps
// the handler that each channel registers and delivers a message to it.
package stubs

import binary.Messenger
import java.nio.ByteBuffer
import messaging.MessageHandler

class EngineMessenger : Messenger {
    private val handlers = HashMap<String, MessageHandler>()

    override fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // Delivers the message and answers the handler's reply, or null where no handler is set.
    fun send(channel: String, message: ByteBuffer?): ByteBuffer? {
        var answer: ByteBuffer? = null
        handlers[channel]?.handleMessage(message) { answer = it }
        return answer
    }
}
