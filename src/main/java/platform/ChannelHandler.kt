/*
 * Encodes one call's reply and routes platform method calls by the handler's kind. ChannelHandler
 * takes the method name from the call's primary, answers kinds 8 and 14 itself, and passes kinds 5
 * and 2 to a target that is a MethodCallHandler together with the same ReplyResult, so that
 * handler answers. The three enums turn the wire strings for system UI overlays, modes and icon
 * brightness into constants.
 */
package platform

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.dispatch.MessageDispatcher
import binary.ByteReply
import messaging.CallChannel
import messaging.MethodCallHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reply to one call, encoded with the codec of the channel in the dispatcher's secondary.
 */
class ReplyResult(val kind: Int, private val dispatcher: MessageDispatcher, private val reply: ByteReply) {
    /**
     * Read again on each reply; the dispatcher's secondary must be a CallChannel, else the cast
     * throws.
     */
    private val codec get() = (dispatcher.secondary as CallChannel).codec

    /**
     * The result is wrapped in a one-element list, so success(5) encodes [5].
     */
    fun success(result: Any?) = reply.reply(codec.encode(listOf(result)))

    /**
     * encodeError takes the code last and encodes [code, message, details].
     */
    fun error(code: String, message: String?, details: Any?) = reply.reply(codec.encodeError(message, details, code))

    /**
     * A null reply, with no bytes, means not implemented.
     */
    fun notImplemented() = reply.reply(null)
}

class ConfigEntry(val generation: Int)

enum class UiOverlay(val value: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

    companion object {
        /**
         * Linear search over the constants; an unknown string gives null, "SystemUiOverlay.top"
         * gives TOP_OVERLAYS.
         */
        fun fromValue(value: String): UiOverlay? = entries.firstOrNull { it.value == value }
    }
}

enum class UiMode(val value: String) {
    LEAN_BACK("SystemUiMode.leanBack"),
    IMMERSIVE("SystemUiMode.immersive"),
    IMMERSIVE_STICKY("SystemUiMode.immersiveSticky"),
    EDGE_TO_EDGE("SystemUiMode.edgeToEdge");

    companion object {
        /**
         * "SystemUiMode.immersive" gives IMMERSIVE; any other unknown string gives null.
         */
        fun fromValue(value: String): UiMode? = entries.firstOrNull { it.value == value }
    }
}

enum class IconBrightness(val value: String) {
    DARK("Brightness.dark"),
    LIGHT("Brightness.light");

    companion object {
        /**
         * "Brightness.dark" gives DARK; an unknown string gives null.
         */
        fun fromValue(value: String): IconBrightness? = entries.firstOrNull { it.value == value }
    }
}

/**
 * The method handler of one channel; [kind] picks what it answers. Kind 8 answers the text
 * actions, kind 14 shows and hides the soft input of its kind-18 target, kinds 5 and 2 hand calls
 * to a target that is a MethodCallHandler, kind 5 after decoding the SystemChrome arguments.
 * Anything else answers not implemented.
 */
class ChannelHandler(val kind: Int, private val owner: MessageDispatcher?) : MethodCallHandler {
    /**
     * Set after construction; for kinds 5 and 2 it must be a MethodCallHandler, for kind 14 a
     * MessageDispatcher.
     */
    @JvmField
    var target: Any? = null

    override fun handleKeyboardState(call: MessageDispatcher, result: ReplyResult) {
        // The call's primary must be the method name as a String, else the cast throws.
        val method = call.primary as String
        // Null when the target is not a MethodCallHandler, which sends kinds 5 and 2 to
        // notImplemented.
        val handler = target as? MethodCallHandler
        when {
            kind == 8 && method == "ProcessText.queryTextActions" -> {
                // The owner's primary must be a PackageManager; a null owner fails the cast.
                val manager = owner?.primary as PackageManager
                val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                val actions = HashMap<String, String>()
                for (info in manager.queryIntentActivities(intent, 0)) {
                    // Keyed by activity class name, so two matches with one name keep only the
                    // later label.
                    actions[info.activityInfo.name] = info.loadLabel(manager).toString()
                }
                result.success(actions)
            }

            kind == 14 && (method == "TextInput.show" || method == "TextInput.hide") -> {
                // The kind-14 target holds the InputMethodManager in primary and the View in
                // secondary.
                val input = target as MessageDispatcher
                val view = input.secondary as View
                val manager = input.primary as InputMethodManager
                if (method == "TextInput.show") {
                    // The view takes focus first, as showSoftInput acts on the focused view.
                    view.requestFocus()
                    manager.showSoftInput(view, 0)
                } else {
                    manager.hideSoftInputFromWindow(view.applicationWindowToken, 0)
                }
                result.success(null)
            }

            // The forwarded call is a kind-25 dispatcher built from the decoded arguments and the
            // method name, in the argument order decodeCall uses.
            kind == 5 && handler != null -> handler.handleKeyboardState(MessageDispatcher(25, decodeArguments(call), method), result)

            // Kind 2 passes the call through unchanged.
            kind == 2 && handler != null -> handler.handleKeyboardState(call, result)

            else -> result.notImplemented()
        }
    }

    /**
     * Only the three SystemChrome methods convert their argument, which must be a JSONArray, a
     * String or a JSONObject; others pass on the raw argument.
     */
    private fun decodeArguments(call: MessageDispatcher): Any? = when (call.primary) {
        "SystemChrome.setEnabledSystemUIOverlays" -> MessageDispatcher.overlays(call, call.secondary as JSONArray)
        "SystemChrome.setEnabledSystemUIMode" -> MessageDispatcher.systemUiMode(call, call.secondary as String)
        "SystemChrome.setSystemUIOverlayStyle" -> MessageDispatcher.systemBarStyle(call, call.secondary as JSONObject)
        else -> call.secondary
    }
}
