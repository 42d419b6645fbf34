/*
 * Declares an Editable factory whose companion holds a shared lock, one instance and a watcher
 * class, and a TextWatcher bound to a TextField whose three callbacks do nothing.
 */
package editing

import android.text.Editable
import android.text.TextWatcher
import widgets.TextField

class WatcherEditableFactory : Editable.Factory() {
    companion object {
        @JvmField
        val LOCK = Any()

        @JvmField
        var instance: WatcherEditableFactory? = null

        @JvmField
        var watcherClass: Class<*>? = null
    }
}

class EditTextWatcher(val textField: TextField) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
