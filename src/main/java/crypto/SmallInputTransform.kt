/*
 * Two function interfaces of one shape: bytes and size in, bytes out.
 */
package crypto

fun interface SmallInputTransform {
    fun compute(bytes: ByteArray, size: Int): ByteArray
}

fun interface LargeInputTransform {
    fun compute(bytes: ByteArray, size: Int): ByteArray
}
