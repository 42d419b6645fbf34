/*
 * Implements many unrelated callback interfaces in one class, with the integer kind choosing which
 * behaviour an instance carries and two untyped slots, primary and secondary, holding that
 * behaviour's state. Each constructor fixes the kind and fills the slots. Each interface method
 * casts the slots back to the types its constructor stored, so a method only works on an instance
 * built by the matching constructor. Several constructors register the new instance, or a handler
 * wrapping it, as the target of a named message channel, so incoming messages later come back into
 * handleMessage and the reply paths. A few methods, findBackend, putAnnotation and
 * handleKeyboardState, lazily fill or cache a slot on first use and reuse it on later calls.
 */
package app.dispatch

import adapters.CallbackAdapter
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.sqlite.SQLiteDatabase
import android.os.BaseBundle
import android.os.Build
import android.os.Parcel
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import binary.ByteReply
import binary.Messenger
import binder.BinderProxy
import builders.RecordBuilder
import builders.Registry
import builders.ValueSource
import channels.ChannelTask
import channels.MessageChannel
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.location.LocationRequest
import compat.ApiHelper
import config.NamedConfig
import creation.ContextFactory
import editing.EditTextWatcher
import editing.WatcherEditableFactory
import eventstore.MetadataEntry
import eventstore.Provider
import eventstore.SqlEventStore
import eventstore.StoredEvent
import extras.ModelExtras
import features.ApiFeature
import flows.CatchSupport
import flows.SuspendRunner
import flows.UpstreamSource
import flows.ValueCollector
import guards.Queryable
import handlers.ErrorAction
import keyboard.KeyboardManager
import keyresponders.EmbedderResponder
import keys.KeyProto
import layout.LayoutCallback
import layout.LayoutConfig
import listeners.ListenerId
import listeners.Mapper
import location.ListenerTransport
import location.LocationService
import location.LocationServiceClient
import location.LocationUpdateRequest
import location.Parcels
import location.RequestOptions
import location.StatusCallback
import location.UpdateCallback
import location.UpdateRegistration
import apis.ListenerApi
import messaging.CallChannel
import messaging.DefaultCallCodec
import messaging.MessageHandler
import messaging.MessageReceiver
import messaging.MethodCallHandler
import messaging.Reply
import messaging.StandardCallCodec
import platform.ChannelHandler
import platform.ConfigEntry
import platform.IconBrightness
import platform.ReplyResult
import platform.UiMode
import platform.UiOverlay
import providers.Acceptor
import providers.ContextHolder
import readers.MetadataReader
import replies.ReplyHandler
import runtime.RuntimeInit
import state.SharedState
import state.StateOwner
import stores.ModelStore
import support.SupportInit
import tasks.TaskSource
import transport.DispatchContext
import widgets.TextField
import widgets.ValueBundle
import java.lang.annotation.Annotation
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Objects
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

// Which behaviour an instance carries is selected by [kind].
class MessageDispatcher(
    @JvmField
    val kind: Int
) :
    ByteTransform,
    Acceptor,
    Mapper,
    ReplyHandler,
    Queryable,
    MethodCallHandler,
    MessageHandler,
    Provider,
    Reply,
    SuspendRunner {

    /**
     * First state slot; its type depends on kind, and every method casts it without checking, so
     * it must hold what the matching constructor put there.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second state slot, cast by each method just like primary; findBackend and putAnnotation
     * treat null as "not built yet" and fill it on first call.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Stores only primary and leaves secondary null, for behaviours that need a single value.
     */
    constructor(kind: Int, primary: Any?) : this(kind) {
        secondary = null
        this.primary = primary
    }

    /**
     * The arguments come as secondary then primary, which is the reverse of the field order;
     * handleMessage relies on this when it builds MessageDispatcher(22, this, reply), so this ends
     * up in secondary and reply in primary.
     */
    constructor(kind: Int, secondary: Any?, primary: Any?) : this(kind) {
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Puts first into primary and second into secondary; queryEvents uses this form to pass a
     * store and a context on to apply.
     */
    constructor(
        first: Any?,
        second: Any?,
        kind: Int,
        flag: Boolean,
    ) : this(kind) {
        primary = first
        secondary = second
    }

    /**
     * Kind 9 keeps the builder in primary next to a fresh Registry, and makes sure SupportInit has
     * run before the instance is used; createDefault goes through here.
     */
    constructor(builder: RecordBuilder) : this(9) {
        secondary = Registry()
        primary = builder
        SupportInit.ensure()
    }

    /**
     * Kind 10 mirrors the builder constructor but holds a ChannelTask and ensures RuntimeInit
     * instead.
     */
    constructor(task: ChannelTask) : this(10) {
        secondary = Registry()
        primary = task
        RuntimeInit.ensure()
    }

    /**
     * Kind 27 points the handler's target at a CallbackAdapter wrapping this instance, so the
     * handler's calls reach this object through the adapter rather than directly.
     */
    constructor(owner: StateOwner, handler: ChannelHandler) : this(27) {
        primary = owner
        secondary = handler
        handler.target = CallbackAdapter(5, this)
    }

    /**
     * Kind 12 is the shape handleKeyboardState expects: the handler in secondary and a map in
     * primary, which starts empty and is returned when no keyboard manager is attached.
     */
    constructor(handler: ChannelHandler) : this(12) {
        secondary = handler
        primary = HashMap<Any, Any>()
    }

    /**
     * Kind 28 pairs a lock with an insertion-ordered map, so entries come back in the order they
     * were added.
     */
    constructor() : this(28) {
        primary = ReentrantLock()
        secondary = LinkedHashMap<Any, Any>()
    }

    /**
     * Kind 18 keeps the view and input manager and makes this instance the handler's target.
     */
    constructor(
        view: View,
        manager: InputMethodManager,
        handler: ChannelHandler,
    ) : this(18) {
        // The extra view setup only runs on API 33 and later; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiHelper.prepareView(view)
        }
        secondary = view
        primary = manager
        handler.target = this
    }

    /**
     * Kind 3 keeps only the factory and the default extras; the store argument is not stored.
     */
    constructor(
        store: ModelStore,
        factory: ViewModelProvider.Factory,
        defaultCreationExtras: ModelExtras,
    ) : this(3) {
        primary = factory
        secondary = defaultCreationExtras
    }

    /**
     * Builds the channel for the chosen kind, keeps it in primary and installs a ChannelHandler
     * that wraps this instance, so calls arriving on that channel are forwarded here.
     */
    constructor(messenger: Messenger, kind: Int) : this(kind) {
        // Kinds 14 and 17 select their own channel names; any other kind falls through to the
        // localization channel.
        when (kind) {
            14 -> {
                val handler = ChannelHandler(5, this)
                val channel = CallChannel(messenger, "flutter/platform", DefaultCallCodec.INSTANCE)
                primary = channel
                channel.setHandler(handler)
            }

            17 -> {
                val handler = ChannelHandler(14, this)
                val channel = CallChannel(messenger, "flutter/textinput", DefaultCallCodec.INSTANCE)
                primary = channel
                channel.setHandler(handler)
            }

            else -> {
                val handler = ChannelHandler(2, this)
                val channel = CallChannel(messenger, "flutter/localization", DefaultCallCodec.INSTANCE)
                primary = channel
                channel.setHandler(handler)
            }
        }
    }

    /**
     * Kind 15 keeps only the package manager; the channel is not stored, and the handler built
     * around this instance is set on it.
     */
    constructor(messenger: Messenger, manager: PackageManager) : this(15) {
        val handler = ChannelHandler(8, this)
        primary = manager
        CallChannel(messenger, "flutter/processtext", StandardCallCodec.INSTANCE).setHandler(handler)
    }

    /**
     * Kind 1 pairs a layout config in primary with its callback in secondary.
     */
    constructor(config: LayoutConfig, callback: LayoutCallback) : this(1) {
        primary = config
        secondary = callback
    }

    /**
     * Kind 19 stores a gradient as parallel arrays, colours in primary and stop positions in
     * secondary, both as long as colors.
     */
    constructor(colors: ArrayList<*>, stops: ArrayList<*>) : this(19) {
        val size = colors.size
        val colorValues = IntArray(size)
        val stopValues = FloatArray(size)
        // stops must have at least as many entries as colors, or indexing throws; extra stops are
        // ignored. Each element is unboxed by cast, so a non-Int colour or non-Float stop throws
        // ClassCastException.
        for (i in 0 until size) {
            colorValues[i] = colors[i] as Int
            stopValues[i] = stops[i] as Float
        }
        primary = colorValues
        secondary = stopValues
    }

    /**
     * Two colours get evenly spaced stops at 0 and 1.
     */
    constructor(color1: Int, color2: Int) : this(19) {
        primary = intArrayOf(color1, color2)
        secondary = floatArrayOf(0f, 1f)
    }

    /**
     * Three colours get stops 0, 0.5 and 1, putting the middle colour halfway.
     */
    constructor(color1: Int, color2: Int, color3: Int) : this(19) {
        primary = intArrayOf(color1, color2, color3)
        secondary = floatArrayOf(0f, 0.5f, 1f)
    }

    /**
     * Kind 2 attaches a text watcher to the field and makes the field use one process-wide
     * editable factory.
     */
    constructor(textField: TextField) : this(2) {
        primary = textField
        val watcher = EditTextWatcher(textField)
        secondary = watcher
        textField.addTextChangedListener(watcher)
        // Double-checked creation: the unlocked check skips the lock once the factory exists, and
        // the second check under the lock stops two threads from each building one.
        if (WatcherEditableFactory.instance == null) {
            synchronized(WatcherEditableFactory.LOCK) {
                if (WatcherEditableFactory.instance == null) {
                    val factory = WatcherEditableFactory()
                    try {
                        // Loads the class without initializing it; if loading fails the catch
                        // below swallows the error and the factory is still published.
                        WatcherEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            WatcherEditableFactory::class.java.classLoader
                        )
                    } catch (e: Throwable) {
                        // the watcher class stays unset when it cannot be loaded
                    }
                    // Assigned only after watcherClass is set, so another thread that sees a
                    // non-null instance also sees the class lookup already attempted.
                    WatcherEditableFactory.instance = factory
                }
            }
        }
        // Every field built this way shares the same factory instance.
        textField.setEditableFactory(WatcherEditableFactory.instance)
    }

    /**
     * Chooses the implementation by the array's length, not by size: a 64-byte array goes to the
     * primary transform and a 65-byte one to the secondary.
     */
    override fun transform(bytes: ByteArray, size: Int): ByteArray {
        return if (bytes.size <= 64) {
            (primary as crypto.SmallInputTransform).compute(bytes, size)
        } else {
            (secondary as crypto.LargeInputTransform).compute(bytes, size)
        }
    }

    /**
     * Registers location updates for the listener held by the API, reusing or replacing the
     * client's transport for that listener and reporting the outcome through the task source.
     */
    override fun accept(target: Any?, completion: Any?) {
        val taskSource = completion as TaskSource
        val client = target as LocationServiceClient
        val api = primary as ListenerApi
        val locationRequest = secondary as LocationRequest
        val holder = api.listenerHolder()
        // Throws if the holder has no key, because the key indexes the client's transport map.
        val key: ListenerId = Objects.requireNonNull<ListenerId>(holder.key as ListenerId?)

        // Callback-style registration is used only when the client reports the named feature at
        // version 1 or higher; a null feature list or a missing feature means the older
        // registration.
        val features = client.features()
        var supportsCallback = false
        if (features != null) {
            var feature: ApiFeature? = null
            for (candidate in features) {
                if ("location_updates_with_callback" == candidate.name) {
                    feature = candidate
                    break
                }
            }
            if (feature != null && feature.version() >= 1L) {
                supportsCallback = true
            }
        }

        // Lookup, reuse or replacement of the transport and the remote call all happen under the
        // map's lock, so two registrations for one key cannot interleave.
        synchronized(client.transports) {
            var existing = client.transports.get(key)
            val transport: ListenerTransport
            // Without callback support an existing transport is reused with the new holder and
            // existing is cleared; with support a new transport replaces the entry and the old one
            // stays in existing.
            if (existing != null && !supportsCallback) {
                existing.setHolder(holder)
                transport = existing
                existing = null
            } else {
                transport = ListenerTransport(api)
                client.transports.put(key, transport)
            }

            // The callback path passes the old transport, if any, along with the new one in the
            // update request, and reports status through a StatusCallback bound to the task
            // source.
            if (supportsCallback) {
                val service: BinderProxy = client.service() as LocationService
                // The tag joins the key's type and the listener's identity hash, for example
                // "T@12345", so it depends on the listener object, not on its equality.
                val listenerTag = "${key.type}@${System.identityHashCode(key.listener)}"
                val updateRequest = LocationUpdateRequest(2, existing, transport, null, listenerTag)
                val statusCallback = StatusCallback(null, taskSource)
                val parcel: Parcel = service.obtainData()
                Parcels.writeTyped(parcel, updateRequest)
                Parcels.writeTyped(parcel, locationRequest)
                parcel.writeStrongBinder(statusCallback)
                service.transact(88, parcel)
            } else {
                // The older path wraps the request in RequestOptions and completes the task
                // through an UpdateCallback tied to the transport.
                val service: BinderProxy = client.service() as LocationService
                val options = RequestOptions(
                    locationRequest, null, false,
                    false,
                    false, false,
                    Long.MAX_VALUE
                )
                val updateCallback = UpdateCallback(taskSource, transport)
                val listenerTag = "${key.type}@${System.identityHashCode(key.listener)}"
                val registration = UpdateRegistration(1, options, null, transport, null, updateCallback, listenerTag)
                val parcel: Parcel = service.obtainData()
                Parcels.writeTyped(parcel, registration)
                service.transact(59, parcel)
            }
        }
    }

    /**
     * Loads the stored events for one context from the given database and attaches each event's
     * metadata rows, returning them in query order.
     */
    override fun apply(input: Any?): Any? {
        val store = primary as SqlEventStore
        val context = secondary as DispatchContext
        val database = input as SQLiteDatabase
        val events = ArrayList<StoredEvent>()
        // With no matching context id the event query is skipped, events stays empty and the
        // metadata query below runs with an empty id list.
        val contextId = SqlEventStore.findContextId(database, context)
        // Reads at most loadBatchSize rows; the ChannelTask appends each row's event to events.
        if (contextId != null) {
            SqlEventStore.tryWithCursor(
                database.query(
                    "events",
                    arrayOf(
                        "_id",
                        "transport_name",
                        "timestamp_ms",
                        "uptime_ms",
                        "payload_encoding",
                        "payload",
                        "code",
                        "inline"
                    ),
                    "context_id = ?",
                    arrayOf(contextId.toString()),
                    null,
                    null,
                    null,
                    store.config.loadBatchSize.toString()
                ),
                ChannelTask(
                    store,
                    events,
                    context,
                    22
                )
            )
        }
        val metadata = HashMap<Long, Set<MetadataEntry>>()
        // selects the metadata of every loaded event
        val selection = StringBuilder("event_id IN (")
        // Builds a comma-separated id list, for example ids 3 and 7 give "event_id IN (3,7)"; the
        // comma is skipped after the last id.
        for (i in 0 until events.size) {
            selection.append(events[i].id)
            if (i < events.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        // MetadataReader groups the returned rows into metadata by event id.
        SqlEventStore.tryWithCursor(
            database.query(
                "event_metadata",
                arrayOf("event_id", "name", "value"),
                selection.toString(),
                null,
                null,
                null,
                null
            ),
            MetadataReader(
                metadata
            )
        )

        // A list iterator is used so each event can be replaced in place, keeping the original
        // order.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val stored = iterator.next()
            val id = stored.id
            // Events with no metadata rows are returned unchanged.
            if (!metadata.containsKey(id)) {
                continue
            }
            val builder = stored.event.toBuilder()
            for (entry in metadata[id]!!) {
                builder.addMetadata(entry.name, entry.value)
            }
            // Rebuilds the event with all its metadata added and keeps the same id and context.
            iterator.set(StoredEvent(id, stored.context, builder.build()))
        }
        return events
    }

    /**
     * Kind 16 removes its config entry from the task's queue. Any other kind is the reply side of
     * a basic message: primary is the caller's ByteReply and secondary is the receiving kind-23
     * dispatcher, whose channel codec encodes the reply before sending it.
     */
    override fun handleReply(reply: Any?) {
        when (kind) {
            16 -> {
                val task = secondary as ChannelTask
                val queue = task.target as ConcurrentLinkedQueue<Any>
                val entry = primary as ConfigEntry
                queue.remove(entry)
                if (!queue.isEmpty()) {
                    Log.e(
                        "SettingsChannel",
                        "The queue becomes empty after removing config generation " + entry.generation
                    )
                }
            }

            else -> {
                (primary as ByteReply).reply(
                    ((secondary as MessageDispatcher).secondary as MessageChannel).codec
                        .encode(reply)
                )
            }
        }
    }

    /**
     * Runs apply inside a store transaction by passing a dispatcher whose primary and secondary
     * hold the store and context that apply casts.
     */
    override fun queryEvents(): Iterable<*> {
        val bundle = primary as ValueBundle
        val context = secondary as DispatchContext
        val store = bundle.content as SqlEventStore
        return store.inTransaction(MessageDispatcher(store, context, 20, false)) as Iterable<*>
    }

    /**
     * Decodes an incoming binary message with the channel in secondary and passes it to the
     * receiver or handler in primary, replying on their behalf when they throw a RuntimeException.
     */
    override fun handleMessage(message: ByteBuffer?, reply: ByteReply) {
        when (kind) {
            // Kind 23 is a basic message channel: the receiver gets the decoded value and a
            // kind-22 dispatcher that routes its answer back through handleReply.
            23 -> {
                val messageChannel = secondary as MessageChannel
                try {
                    (primary as MessageReceiver).onMessage(
                        messageChannel.codec.decode(message),
                        MessageDispatcher(22, this, reply)
                    )
                } catch (e: RuntimeException) {
                    // After logging, a null reply is sent so the sender is still answered.
                    Log.e("BasicMessageChannel#" + messageChannel.name, "Failed to handle message", e)
                    reply.reply(null)
                }
            }

            else -> {
                // Other kinds treat the message as a method call and pass a ReplyResult wrapping
                // this instance and reply.
                val callChannel = secondary as CallChannel
                val codec = callChannel.codec
                // Decoding runs before the try, so a malformed call is not turned into an error
                // reply.
                val call = codec.decodeCall(message)
                try {
                    (primary as MethodCallHandler).handleKeyboardState(call, ReplyResult(1, this, reply))
                } catch (e: RuntimeException) {
                    // The exception's message and stack trace are encoded as an error reply.
                    Log.e("MethodChannel#" + callChannel.name, "Failed to handle method call", e)
                    reply.reply(codec.encodeError(e.message, Log.getStackTraceString(e)))
                }
            }
        }
    }

    /**
     * Builds a ContextFactory from the holder's context and the value that the source currently
     * supplies, which must be a ChannelTask.
     */
    override fun get(): Any? {
        val context = (primary as ContextHolder).context
        val source = (secondary as ValueSource).get()
        return ContextFactory(context, source as ChannelTask)
    }

    /**
     * Reads one key from secondary whether it holds a Map or a JSONObject; a null secondary gives
     * null, opt returns null for a missing key, and any other type throws ClassCastException.
     */
    fun lookup(key: String): Any? {
        val value = secondary ?: return null
        if (value is Map<*, *>) {
            return value[key]
        }
        if (value !is JSONObject) {
            throw ClassCastException()
        }
        return value.opt(key)
    }

    /**
     * Builds a NamedConfig from the name in primary and the map in secondary; a null map yields an
     * empty map.
     */
    fun buildConfig(): NamedConfig {
        val name = primary as String
        // The values are copied before being wrapped as read-only, so later changes to secondary
        // do not show in the config.
        val values = secondary as HashMap<*, *>?
        return NamedConfig(
            name,
            if (values == null) Collections.EMPTY_MAP else Collections.unmodifiableMap(HashMap<Any?, Any?>(values))
        )
    }

    fun createViewModel(modelClass: Class<*>, key: String): ViewModel {
        throw NullPointerException()
    }

    /**
     * Collects from the upstream source; if collection ends with an error, the ErrorAction in
     * secondary gets both the collector and that error.
     */
    override suspend fun runSuspend(collector: ValueCollector) {
        val source = primary as UpstreamSource
        // A null result means the upstream finished without error, so the error action is skipped.
        val error = CatchSupport.catchFrom(source, collector) ?: return
        (secondary as ErrorAction).onError(collector, error)
    }

    /**
     * Returns a new backend factory for name by looking up a class name in the app's manifest
     * metadata, or null when no entry exists or the class cannot be created.
     */
    fun findBackend(name: String): CctBackendFactory? {
        // The name-to-class map is built once and cached in secondary; even an empty map from a
        // failed lookup is kept, so the metadata is not read again.
        if (secondary == null) {
            val context = primary as Context
            var bundle: BaseBundle?
            try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java),
                        PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val backends: Map<*, *>
            if (bundle == null) {
                Log.w(
                    "BackendRegistry",
                    "Could not retrieve metadata, returning empty list of transport backends."
                )
                backends = Collections.EMPTY_MAP
            } else {
                val found = HashMap<String, String>()
                // Only string values under keys starting with "backend:" count; each
                // comma-separated name maps to the rest of the key, so "backend:pkg.Factory" with
                // value "cct, legacy" gives cct and legacy both mapped to pkg.Factory.
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val trimmed = part.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                // Empty parts such as those from "a,,b" are skipped; a name listed
                                // under two keys keeps whichever key the bundle yields last.
                                found[trimmed] = key.substring("backend:".length)
                            }
                        }
                    }
                }
                backends = found
            }
            secondary = backends
        }

        // An unknown name returns null without trying to load anything.
        val className = (secondary as Map<*, *>)[name] as String? ?: return null

        // Each call makes a new instance through the public no-argument constructor; the listed
        // reflection failures are logged and end in null.
        try {
            return Class.forName(className)
                .asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor()
                .newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Stores the annotation under its annotation type, creating the map on first use; a second
     * annotation of the same type replaces the first.
     */
    fun putAnnotation(annotation: Annotation) {
        if (secondary == null) {
            secondary = HashMap<Any, Any>()
        }
        (secondary as HashMap<Any, Any>)[annotation.annotationType()] = annotation
    }

    /**
     * Answers keyboard-state queries with the map of pressed keys, caching the last map in
     * primary.
     */
    override fun handleKeyboardState(call: MessageDispatcher, result: ReplyResult) {
        // With no keyboard manager attached, any call, whatever its method name, gets the map in
        // primary, which is the last state read or the initial empty map.
        val manager = (secondary as ChannelHandler).target as KeyboardManager?
        if (manager == null) {
            result.success(primary as Map<*, *>)
            return
        }

        // Only getKeyboardState is handled; every other method reports not implemented.
        if (call.primary as String != "getKeyboardState") {
            result.notImplemented()
            return
        }

        try {
            // The first responder must be an EmbedderResponder; its pressed keys are wrapped
            // read-only and kept in primary, so a later call without a manager returns this state.
            primary = Collections.unmodifiableMap(
                (manager.responders[0] as EmbedderResponder).pressedKeys
            )
        } catch (e: IllegalStateException) {
            result.error("error", e.message, null)
            return
        }
        result.success(primary as Map<*, *>)
    }

    companion object {

        @JvmField
        var sharedState: SharedState? = null

        /**
         * Turns a JSON array of overlay names into enum values, keeping only top and bottom
         * overlays and dropping any other value.
         */
        @JvmStatic
        fun overlays(dispatcher: MessageDispatcher, array: JSONArray): ArrayList<UiOverlay> {
            val result = ArrayList<UiOverlay>()
            for (i in 0 until array.length()) {
                when (UiOverlay.fromValue(array.getString(i))) {
                    UiOverlay.TOP_OVERLAYS -> result.add(UiOverlay.TOP_OVERLAYS)
                    UiOverlay.BOTTOM_OVERLAYS -> result.add(UiOverlay.BOTTOM_OVERLAYS)
                    else -> {}
                }
            }
            return result
        }

        /**
         * Maps a mode string to its enum value; any result other than the four listed falls back
         * to edge-to-edge.
         */
        @JvmStatic
        fun systemUiMode(dispatcher: MessageDispatcher, mode: String): UiMode {
            return when (UiMode.fromValue(mode)) {
                UiMode.LEAN_BACK -> UiMode.LEAN_BACK
                UiMode.IMMERSIVE -> UiMode.IMMERSIVE
                UiMode.IMMERSIVE_STICKY -> UiMode.IMMERSIVE_STICKY
                UiMode.EDGE_TO_EDGE -> UiMode.EDGE_TO_EDGE
                else -> UiMode.EDGE_TO_EDGE
            }
        }

        /**
         * Reads optional bar-style values from JSON; JSONObject.isNull is true for both a missing
         * key and an explicit null, and either case leaves the field null.
         */
        @JvmStatic
        fun systemBarStyle(dispatcher: MessageDispatcher, style: JSONObject): ValueBundle {
            val statusBarColor: Int? =
                if (!style.isNull("statusBarColor")) style.getInt("statusBarColor") else null
            val statusBarIconBrightness: IconBrightness? =
                if (!style.isNull("statusBarIconBrightness"))
                    IconBrightness.fromValue(style.getString("statusBarIconBrightness")) else null
            // The status bar contrast flag is read from the "systemStatusBarContrastEnforced" key,
            // while the status bar colour and brightness keys have no "system" prefix.
            val statusBarContrastEnforced: Boolean? =
                if (!style.isNull("systemStatusBarContrastEnforced"))
                    style.getBoolean("systemStatusBarContrastEnforced") else null
            val navigationBarColor: Int? =
                if (!style.isNull("systemNavigationBarColor")) style.getInt("systemNavigationBarColor") else null
            val navigationBarIconBrightness: IconBrightness? =
                if (!style.isNull("systemNavigationBarIconBrightness"))
                    IconBrightness.fromValue(style.getString("systemNavigationBarIconBrightness")) else null
            val navigationBarDividerColor: Int? =
                if (!style.isNull("systemNavigationBarDividerColor"))
                    style.getInt("systemNavigationBarDividerColor") else null
            val navigationBarContrastEnforced: Boolean? =
                if (!style.isNull("systemNavigationBarContrastEnforced"))
                    style.getBoolean("systemNavigationBarContrastEnforced") else null
            return ValueBundle(
                statusBarColor,
                statusBarIconBrightness,
                statusBarContrastEnforced,
                navigationBarColor,
                navigationBarIconBrightness,
                navigationBarDividerColor,
                navigationBarContrastEnforced
            )
        }

        /**
         * Builds a kind-0 dispatcher with the proto in secondary and the decoded key value in
         * primary.
         */
        @JvmStatic
        fun create(source: KeyProto): MessageDispatcher {
            return MessageDispatcher(0, source, KeyDecoder.decode(source.keyValue()))
        }

        /**
         * Packs text editing state into a map under the five keys shown, with the selection and
         * composing ranges given as base and extent offsets.
         */
        @JvmStatic
        fun editingStateMap(
            text: String,
            selectionBase: Int,
            selectionExtent: Int,
            composingBase: Int,
            composingExtent: Int,
        ): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            map["text"] = text
            map["selectionBase"] = selectionBase
            map["selectionExtent"] = selectionExtent
            map["composingBase"] = composingBase
            map["composingExtent"] = composingExtent
            return map
        }

        /**
         * A kind-9 dispatcher around a fresh RecordBuilder, which also ensures SupportInit has
         * run.
         */
        @JvmStatic
        fun createDefault(): MessageDispatcher {
            return MessageDispatcher(RecordBuilder())
        }
    }

}
