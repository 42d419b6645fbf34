package state

import messaging.MethodCallHandler

class SharedState

/**
 * Implemented by the app; receives the platform channel's calls.
 */
fun interface StateOwner : MethodCallHandler
