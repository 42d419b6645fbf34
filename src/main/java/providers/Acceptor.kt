/*
 * Declares a two-argument accept callback and a holder for an Android Context.
 */
package providers

import android.content.Context

interface Acceptor {
    fun accept(target: Any?, completion: Any?)
}

class ContextHolder(val context: Context)
