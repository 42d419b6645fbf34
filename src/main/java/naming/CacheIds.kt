package naming

object CacheIds {
    // The text that log lines show for a cache id.
    fun describe(id: String): String = "Cache <$id>"
}
