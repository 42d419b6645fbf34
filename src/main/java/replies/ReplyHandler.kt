/*
 * Declares a callback that receives one reply value of any type.
 */
package replies

interface ReplyHandler {
    fun handleReply(reply: Any?)
}
