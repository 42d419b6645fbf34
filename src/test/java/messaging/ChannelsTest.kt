/*
 * Exercises the method and message channels end to end. Each dispatcher registers a handler with
 * the EngineMessenger. The call helper then encodes a method name and arguments, sends the bytes
 * on a channel name and decodes the reply. With the JSON codec, a success reply is a one-element
 * list, an error is a list of code, message and details, and an unhandled method gets null. The
 * tests follow calls into handlers, the input method and package managers, keyboard responders and
 * the decoders of system chrome values.
 */
package messaging

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.inputmethod.InputMethodManager
import app.dispatch.MessageDispatcher
import channels.ChannelTask
import channels.MessageChannel
import java.util.concurrent.ConcurrentLinkedQueue
import keyboard.KeyboardManager
import keyresponders.EmbedderResponder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import platform.ChannelHandler
import platform.ConfigEntry
import platform.IconBrightness
import platform.UiMode
import platform.UiOverlay
import state.StateOwner
import stubs.EngineMessenger
import widgets.TextField
import widgets.ValueBundle

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = EngineMessenger()
    private val json = DefaultCallCodec.INSTANCE

    /**
     * Builds the call envelope as a map of method and args. JSON is the default; tests that need
     * typed replies, such as Long map keys, pass the standard codec.
     */
    private fun call(channel: String, method: String, args: Any? = null, codec: MessageEncoder = json): Any? =
        codec.decode(messenger.send(channel, codec.encode(mapOf("method" to method, "args" to args))))

    /**
     * Reaches the channel handler that a dispatcher built from a messenger and a code registers,
     * so tests can set or share its target.
     */
    private fun handlerOf(dispatcher: MessageDispatcher) = (dispatcher.primary as CallChannel).handler as ChannelHandler

    @Test
    fun callsReachTheirHandlerAndRepliesAreEncoded() {
        val localization = MessageDispatcher(messenger, 3)
        // The call's name is in primary and its arguments in secondary.
        handlerOf(localization).target = MethodCallHandler { call, result ->
            when (call.primary) {
                "echo" -> result.success(call.secondary)
                "fail" -> result.error("E", "bad", null)
                "throw" -> throw IllegalStateException("thrown")
                else -> result.notImplemented()
            }
        }
        assertEquals("[\"hi\"]", call("flutter/localization", "echo", "hi").toString())
        assertEquals("[\"E\",\"bad\",null]", call("flutter/localization", "fail").toString())
        assertNull(call("flutter/localization", "other"))
        // A thrown exception turns into an error reply with code error, the exception's message,
        // and details that contain its class name.
        val thrown = call("flutter/localization", "throw") as JSONArray
        assertEquals(listOf("error", "thrown"), listOf(thrown[0], thrown[1]))
        assertTrue(thrown.getString(2).contains("IllegalStateException"))
    }

    @Test
    fun processTextAnswersTheTextActions() {
        val info = ResolveInfo()
        info.activityInfo = ActivityInfo().apply { name = "app.Translate"; packageName = "app" }
        info.nonLocalizedLabel = "Translate"
        val manager = app.packageManager
        // Registers a PROCESS_TEXT activity with Robolectric's package manager; the reply maps
        // that activity's name to its label.
        shadowOf(manager).addResolveInfoForIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info)
        MessageDispatcher(messenger, manager)
        val reply = call("flutter/processtext", "ProcessText.queryTextActions", codec = StandardCallCodec.INSTANCE)
        assertEquals(listOf(mapOf("app.Translate" to "Translate")), reply)
    }

    @Test
    fun textInputShowsAndHidesTheSoftInput() {
        val manager = app.getSystemService(InputMethodManager::class.java)!!
        // Code 17 builds the textinput channel handler, which the text input dispatcher takes over
        // as its target.
        MessageDispatcher(TextField(app), manager, handlerOf(MessageDispatcher(messenger, 17)))
        call("flutter/textinput", "TextInput.show")
        assertTrue(shadowOf(manager).isSoftInputVisible)
        call("flutter/textinput", "TextInput.hide")
        assertFalse(shadowOf(manager).isSoftInputVisible)
    }

    @Test
    fun systemChromeCallsReachTheOwnerDecoded() {
        val platform = MessageDispatcher(messenger, 14)
        // Before any owner is attached, the call still succeeds with a null result.
        assertNull(call("flutter/platform", "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersive"))
        val received = ArrayList<Any?>()
        // The owner records the decoded argument of each call it receives, in call order.
        MessageDispatcher(StateOwner { call, result -> received.add(call.secondary); result.success(null) }, handlerOf(platform))
        // The unknown name is dropped and the duplicate kept, so the decoded list is bottom, top,
        // bottom.
        val overlays = JSONArray(listOf("SystemUiOverlay.bottom", "other", "SystemUiOverlay.top", "SystemUiOverlay.bottom"))
        call("flutter/platform", "SystemChrome.setEnabledSystemUIOverlays", overlays)
        call("flutter/platform", "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersive")
        call("flutter/platform", "SystemChrome.setSystemUIOverlayStyle", JSONObject(mapOf("statusBarIconBrightness" to "Brightness.light")))
        assertEquals(listOf(UiOverlay.BOTTOM_OVERLAYS, UiOverlay.TOP_OVERLAYS, UiOverlay.BOTTOM_OVERLAYS), received[0])
        assertEquals(UiMode.IMMERSIVE, received[1])
        // The style decodes into a ValueBundle of seven values, and only the second, the status
        // bar icon brightness, is set here.
        assertEquals(listOf(null, IconBrightness.LIGHT, null, null, null, null, null), (received[2] as ValueBundle).values.toList())
    }

    @Test
    fun keyboardAnswersTheFirstRespondersPressedKeys() {
        val handler = ChannelHandler(12, null)
        val codec = StandardCallCodec.INSTANCE
        // The dispatcher around handler 12 answers keyboard state, with an empty map while the
        // handler has no target.
        CallChannel(messenger, "flutter/keyboard", codec).setHandler(MessageDispatcher(handler))
        assertEquals(listOf(emptyMap<Long, Long>()), call("flutter/keyboard", "getKeyboardState", codec = codec))
        handler.target = KeyboardManager(arrayOf(EmbedderResponder().apply { pressedKeys[4L] = 97L }))
        assertEquals(listOf(mapOf(4L to 97L)), call("flutter/keyboard", "getKeyboardState", codec = codec))
        assertNull(call("flutter/keyboard", "other", codec = codec))
    }

    @Test
    fun messageChannelRepliesThroughTheReceiver() {
        val channel = MessageChannel(messenger, "messages", json)
        channel.setMessageHandler { message, reply -> reply.handleReply("got $message") }
        assertEquals("got hi", json.decode(messenger.send("messages", json.encode("hi"))))
        // A handler that throws produces a null reply and one log under the channel's tag.
        channel.setMessageHandler { _, _ -> throw IllegalStateException() }
        assertNull(messenger.send("messages", json.encode("hi")))
        assertEquals(1, ShadowLog.getLogsForTag("BasicMessageChannel#messages").size)
    }

    @Test
    fun settingsReplyRemovesItsEntry() {
        val first = ConfigEntry(1)
        val second = ConfigEntry(2)
        val queue = ConcurrentLinkedQueue(listOf(first, second))
        // The task holds the queue of pending config entries, and a reply for an entry removes
        // that entry. Across both replies, exactly one log under SettingsChannel is expected.
        val task = ChannelTask(queue, null, null, 16)
        MessageDispatcher(16, task, first).handleReply(null)
        assertEquals(listOf(second), queue.toList())
        MessageDispatcher(16, task, second).handleReply(null)
        assertTrue(queue.isEmpty())
        assertEquals(1, ShadowLog.getLogsForTag("SettingsChannel").size)
    }

    @Test
    fun lookupAndTheDecodingHelpersFollowTheirRules() {
        // lookup reads a key from a Map or a JSONObject and gives null for a null argument; any
        // other argument type fails with ClassCastException.
        assertEquals(1, MessageDispatcher(25, mapOf("a" to 1), "m").lookup("a"))
        assertEquals(2, MessageDispatcher(25, JSONObject(mapOf("a" to 2)), "m").lookup("a"))
        assertNull(MessageDispatcher(25, null, "m").lookup("a"))
        assertThrows(ClassCastException::class.java) { MessageDispatcher(25, "text", "m").lookup("a") }
        val any = MessageDispatcher(25)
        // An unknown mode name falls back to EDGE_TO_EDGE rather than failing.
        assertEquals(UiMode.EDGE_TO_EDGE, MessageDispatcher.systemUiMode(any, "SystemUiMode.unknown"))
        val style = JSONObject("{\"statusBarColor\": 5, \"systemNavigationBarColor\": null}")
        // A JSON null for systemNavigationBarColor reads the same as an absent key: only
        // statusBarColor, the first value, is set.
        assertEquals(listOf(5, null, null, null, null, null, null), MessageDispatcher.systemBarStyle(any, style).values.toList())
        assertEquals(
            mapOf("text" to "ab", "selectionBase" to 1, "selectionExtent" to 2, "composingBase" to -1, "composingExtent" to -1),
            MessageDispatcher.editingStateMap("ab", 1, 2, -1, -1)
        )
    }
}
