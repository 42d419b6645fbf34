package listeners

fun interface Mapper {
    fun apply(arg1: Any?): Any?
}

class ListenerHolder(val listener: Any?, val key: Any?)

/**
 * Equal listeners of one type share a key.
 */
data class ListenerId(val listener: Any?, val type: String)
