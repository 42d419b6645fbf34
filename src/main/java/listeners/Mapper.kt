package listeners

fun interface Mapper {
    fun apply(input: Any?): Any?
}

class ListenerHolder(val listener: Any?, val key: Any?)

/**
 * Equal listeners of one type share a key.
 */
data class ListenerId(val listener: Any?, val type: String)
