package replies

interface ReplyHandler {
    fun handleReply(arg1: Any?)
}
