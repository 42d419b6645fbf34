package options

/**
 * How a map is written to an entry: REPLACE makes the entry hold exactly the map, MERGE keeps the
 * names that the map does not hold.
 */
enum class CacheMode {
    REPLACE,
    MERGE
}
