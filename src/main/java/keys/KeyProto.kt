package keys

/**
 * A key whose value is Base64 text.
 */
class KeyProto(private val keyValue: String) {
    fun keyValue(): String = keyValue
}
