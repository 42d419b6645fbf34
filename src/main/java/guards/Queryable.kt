/*
 * Declares a type whose events can be queried as an iterable.
 */
package guards

interface Queryable {
    fun queryEvents(): Iterable<*>
}
