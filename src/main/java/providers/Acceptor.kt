package providers

import android.content.Context

interface Acceptor {
    fun accept(arg1: Any?, arg2: Any?)
}

class ContextHolder(val context: Context)
