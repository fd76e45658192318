package shell.protocol.check

/**
 * Which gate fired.
 */
class CheckError(val check: String) : Exception("check failed: $check")
