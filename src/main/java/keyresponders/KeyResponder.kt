package keyresponders

interface KeyResponder

/**
 * Keeps the keys that are down, physical key to logical key.
 */
class EmbedderResponder : KeyResponder {
    val pressedKeys: MutableMap<Long, Long> = HashMap()
}
