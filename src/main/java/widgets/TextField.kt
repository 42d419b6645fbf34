/*
 * An EditText subclass, plus a bundle whose content is its first value.
 */
package widgets

import android.content.Context
import android.widget.EditText

class TextField(context: Context) : EditText(context)

class ValueBundle(vararg val values: Any?) {
    val content: Any? get() = values[0]
}
