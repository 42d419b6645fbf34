/*
 * Gives out the ListenerHolder it was built with, unchanged.
 */
package apis

import listeners.ListenerHolder

class ListenerApi(private val holder: ListenerHolder) {
    fun listenerHolder(): ListenerHolder = holder
}
