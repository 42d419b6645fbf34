/*
 * Pairs a feature name with a version, read through version().
 */
package features

class ApiFeature(val name: String, private val version: Long) {
    fun version(): Long = version
}
