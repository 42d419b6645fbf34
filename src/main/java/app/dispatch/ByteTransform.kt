/*
 * Declares a sized byte transform, and decodes Base64 text into bytes.
 */
package app.dispatch

import android.util.Base64

interface ByteTransform {
    fun transform(bytes: ByteArray, size: Int): ByteArray
}

object KeyDecoder {
    fun decode(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)
}
