/*
 * Pairs a name with an untyped map of configuration values.
 */
package config

class NamedConfig(val name: String, val values: Map<*, *>)
