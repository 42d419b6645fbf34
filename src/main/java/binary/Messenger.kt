package binary

import java.nio.ByteBuffer
import messaging.MessageHandler

fun interface ByteReply {
    fun reply(reply: ByteBuffer?)
}

/**
 * The engine side of the channels: it delivers each channel's messages to the handler set for it.
 */
interface Messenger {
    fun setMessageHandler(channel: String, handler: MessageHandler?)
}
