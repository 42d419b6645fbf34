package messaging

import android.os.Parcel
import app.dispatch.MessageDispatcher
import binary.ByteReply
import binary.Messenger
import java.nio.ByteBuffer
import org.json.JSONObject
import org.json.JSONTokener
import platform.ReplyResult

interface MessageHandler {
    fun handleMessage(message: ByteBuffer?, reply: ByteReply)
}

fun interface MessageReceiver {
    fun onMessage(message: Any?, reply: Reply)
}

fun interface MethodCallHandler {
    fun handleKeyboardState(call: MessageDispatcher, result: ReplyResult)
}

interface Reply {
    fun handleReply(reply: Any?)
}

/**
 * Turns a channel's values into bytes and back. A success reply is [result], an error
 * [code, message, details], and not implemented an empty reply.
 */
interface MessageEncoder {
    fun encode(message: Any?): ByteBuffer?

    fun decode(message: ByteBuffer?): Any?

    /**
     * A call is a map holding "method" and "args". The method name goes to primary and the
     * arguments to secondary.
     */
    fun decodeCall(message: ByteBuffer?): MessageDispatcher {
        val envelope = MessageDispatcher(25, decode(message), null)
        return MessageDispatcher(25, envelope.lookup("args").takeIf { it != JSONObject.NULL }, envelope.lookup("method"))
    }

    fun encodeError(message: String?, details: Any?, code: String = "error"): ByteBuffer? =
        encode(listOf(code, message, details))
}

private fun ByteBuffer.remainingBytes(): ByteArray = ByteArray(remaining()).also { duplicate().get(it) }

/**
 * JSON text; arguments stay JSONObject or JSONArray and JSON null reads as null.
 */
class DefaultCallCodec private constructor() : MessageEncoder {
    override fun encode(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val json = JSONObject.wrap(message)
        val text = if (json is String) JSONObject.quote(json) else json.toString()
        return ByteBuffer.wrap(text.toByteArray())
    }

    override fun decode(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        return JSONTokener(String(message.remainingBytes())).nextValue().takeIf { it != JSONObject.NULL }
    }

    companion object {
        @JvmField
        val INSTANCE = DefaultCallCodec()
    }
}

/**
 * Values written with Parcel.writeValue; maps and lists come back as Map and List.
 */
class StandardCallCodec private constructor() : MessageEncoder {
    override fun encode(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val parcel = Parcel.obtain()
        try {
            parcel.writeValue(message)
            return ByteBuffer.wrap(parcel.marshall())
        } finally {
            parcel.recycle()
        }
    }

    override fun decode(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        val bytes = message.remainingBytes()
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            return parcel.readValue(javaClass.classLoader)
        } finally {
            parcel.recycle()
        }
    }

    companion object {
        @JvmField
        val INSTANCE = StandardCallCodec()
    }
}

/**
 * A channel of method calls. Setting a handler registers a dispatcher for it with the messenger.
 */
class CallChannel(private val messenger: Messenger, val name: String, val codec: MessageEncoder) {
    var handler: MethodCallHandler? = null
        private set

    fun setHandler(handler: MethodCallHandler?) {
        this.handler = handler
        messenger.setMessageHandler(name, handler?.let { MessageDispatcher(24, this, it) })
    }
}
