/*
 * Checks, under Robolectric, what MessageDispatcher does depending on which constructor built it.
 * Each test builds dispatchers directly. It then asserts on the casted primary and secondary
 * fields, on the objects passed in, or on shared static state. So the tests depend on the runtime
 * types those fields hold. The jobs covered include picking a transform by input size,
 * snapshotting config maps, grouping annotations by type, spacing gradient stops, routing flow
 * failures, resolving backends and wiring text views.
 */
package app.dispatch

import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import builders.ValueSource
import channels.ChannelTask
import com.google.android.datatransport.cct.CctBackendFactory
import config.NamedConfig
import creation.ContextFactory
import crypto.LargeInputTransform
import crypto.SmallInputTransform
import editing.WatcherEditableFactory
import flows.ValueCollector
import handlers.ErrorAction
import keys.KeyProto
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import platform.ChannelHandler
import providers.ContextHolder
import widgets.TextField

/**
 * Abstract subclass of the CCT factory, so findBackend gets a class name that loads but can't be
 * instantiated; that lookup is expected to return null.
 */
abstract class AbstractBackend : CctBackendFactory()

@RunWith(RobolectricTestRunner::class)
class DispatcherJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun valueJobsAnswerFromTheirFields() {
        // The two lambdas return different single bytes, so the output shows which transform ran.
        // A 64-byte input gets the small one's 1 and a 65-byte input gets the large one's 2, so
        // the switch lies between those sizes.
        val transforms = MessageDispatcher(0, LargeInputTransform { _, _ -> byteArrayOf(2) }, SmallInputTransform { _, _ -> byteArrayOf(1) })
        assertArrayEquals(byteArrayOf(1), transforms.transform(ByteArray(64), 0))
        assertArrayEquals(byteArrayOf(2), transforms.transform(ByteArray(65), 0))

        val task = ChannelTask(null, null, null, 0)
        // get() builds a ContextFactory from the holder's application and from the task the
        // ValueSource returns; assertSame checks that both are the very objects passed in.
        val factory = MessageDispatcher(0, object : ValueSource { override fun get() = task }, ContextHolder(app)).get() as ContextFactory
        assertSame(app, factory.context)
        assertSame(task, factory.task)

        val values = hashMapOf("a" to 1)
        val config = MessageDispatcher(0, values, "name").buildConfig()
        // Adding a key after buildConfig must not reach the config, so buildConfig keeps its own
        // copy of the values.
        values["b"] = 2
        assertEquals(mapOf("a" to 1), config.values)
        assertEquals(emptyMap<Any, Any>(), MessageDispatcher(0, "name").buildConfig().values)

        val annotations = MessageDispatcher(0)
        // Both test methods carry @Test, so putting two annotations of one type leaves a single
        // key, Test::class.java, in the map held in secondary.
        for (name in listOf("valueJobsAnswerFromTheirFields", "gradientsPairColorsWithStops")) {
            annotations.putAnnotation(javaClass.getMethod(name).getAnnotation(Test::class.java) as java.lang.annotation.Annotation)
        }
        assertEquals(listOf(Test::class.java), (annotations.secondary as Map<*, *>).keys.toList())

        // create keeps the proto itself as secondary and its key bytes, here -5 and -1, as
        // primary.
        val proto = KeyProto("+/8=")
        val key = MessageDispatcher.create(proto)
        assertArrayEquals(byteArrayOf(-5, -1), key.primary as ByteArray)
        assertSame(proto, key.secondary)
    }

    @Test
    fun gradientsPairColorsWithStops() {
        // Three stops for two colors: only as many stops as colors are kept, so 1f is dropped.
        val listed = MessageDispatcher(arrayListOf(1, 2), arrayListOf(0.25f, 0.75f, 1f))
        assertArrayEquals(intArrayOf(1, 2), listed.primary as IntArray)
        assertArrayEquals(floatArrayOf(0.25f, 0.75f), listed.secondary as FloatArray, 0f)
        // Without stops, colors are spread evenly from 0 to 1. Two colors give 0 and 1; three give
        // 0, 0.5 and 1.
        assertArrayEquals(floatArrayOf(0f, 1f), MessageDispatcher(1, 2).secondary as FloatArray, 0f)
        assertArrayEquals(floatArrayOf(0f, 0.5f, 1f), MessageDispatcher(1, 2, 3).secondary as FloatArray, 0f)
    }

    @Test
    fun runSuspendSeparatesUpstreamFromCollectorFailures() = runBlocking {
        val seen = ArrayList<Any?>()
        // Records only the message, so upstream failures show in seen as strings between the
        // emitted values.
        val onError = object : ErrorAction {
            override suspend fun onError(collector: ValueCollector, error: Throwable) {
                seen.add(error.message)
            }
        }
        val collector = FlowCollector<Any?> { seen.add(it) }
        // This flow emits 1 and then fails. runSuspend hands the failure to onError instead of
        // throwing, so the next line still runs.
        MessageDispatcher(0, onError, flow { emit(1); error("upstream") }).runSuspend(collector)
        MessageDispatcher(0, onError, flow { emit(2) }).runSuspend(collector)
        assertEquals(listOf(1, "upstream", 2), seen)
        // A failure thrown by the collector is not passed to onError: it propagates out of
        // runSuspend, and seen stays as it was.
        val failing = FlowCollector<Any?> { error("collector") }
        val thrown = runCatching { MessageDispatcher(0, onError, flow { emit(3) }).runSuspend(failing) }.exceptionOrNull()
        assertEquals("collector", thrown?.message)
        assertEquals(listOf(1, "upstream", 2), seen)
    }

    @Test
    fun findBackendReadsTheManifestsBackends() {
        val registry = MessageDispatcher(0, app)
        // Built on the application context, the registry resolves cct to a CctBackendFactory and
        // an unregistered name to null.
        assertTrue(registry.findBackend("cct") is CctBackendFactory)
        assertNull(registry.findBackend("unknown"))
        // Replacing secondary swaps the name-to-class map. A class that can't be loaded and one
        // that can't be instantiated both give null, and each writes one log under
        // BackendRegistry, hence the count of 2.
        registry.secondary = mapOf("missing" to "no.such.Backend", "abstract" to AbstractBackend::class.java.name)
        assertNull(registry.findBackend("missing"))
        assertNull(registry.findBackend("abstract"))
        assertEquals(2, ShadowLog.getLogsForTag("BackendRegistry").size)
    }

    @Test
    fun onlyTheFirstDispatcherSetsTheSharedState() {
        // Runs once with each kind of dispatcher created first, after clearing sharedState. Either
        // path must fill it when it is null, and later creations of both kinds must leave that
        // instance in place.
        for (first in listOf({ MessageDispatcher.createDefault() }, { MessageDispatcher(ChannelTask(null, null, null, 0)) })) {
            MessageDispatcher.sharedState = null
            first()
            val shared = MessageDispatcher.sharedState
            assertNotNull(shared)
            MessageDispatcher.createDefault()
            MessageDispatcher(ChannelTask(null, null, null, 0))
            assertSame(shared, MessageDispatcher.sharedState)
        }
    }

    @Test
    fun textFieldsGetTheirWatcherAndShareOneFactory() {
        // Two fields check that each gets its own watcher, taken from secondary, while both share
        // one WatcherEditableFactory instance.
        val fields = listOf(TextField(app), TextField(app))
        val watchers = fields.map { MessageDispatcher(it).secondary }
        val factory = WatcherEditableFactory.instance
        assertNotNull(factory)
        for ((field, watcher) in fields.zip(watchers)) {
            assertTrue((textViewField(field, "mListeners") as List<*>).contains(watcher))
            assertSame(factory, textViewField(field, "mEditableFactory"))
        }
    }

    /**
     * Reads a private TextView field by reflection so the test can see the listener list and the
     * editable factory directly.
     */
    private fun textViewField(view: TextView, name: String): Any? =
        TextView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)

    @Test
    fun textInputDispatcherPreparesTheViewAndBecomesTheTarget() {
        val view = TextField(app)
        // Handler code 14 starts with no target. Building the dispatcher must make it the target
        // and turn off auto handwriting on the view.
        val handler = ChannelHandler(14, null)
        val input = MessageDispatcher(view, app.getSystemService(InputMethodManager::class.java)!!, handler)
        assertFalse(view.isAutoHandwritingEnabled)
        assertSame(input, handler.target)
    }
}
