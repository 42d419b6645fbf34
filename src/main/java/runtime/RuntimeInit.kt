/*
 * Forwards ensure to SupportInit, which sets the shared state once.
 */
package runtime

import support.SupportInit

object RuntimeInit {
    fun ensure() = SupportInit.ensure()
}
