/*
 * Names a transport context by backend name and priority; equality compares both.
 */
package transport

data class DispatchContext(val backendName: String, val priority: Int)
