package shell.protocol.wire

/**
 * The server answered and said no — a reply's `error` with its code and message. The call
 * succeeded on the wire, so the caller can act on the code rather than treating it as a
 * transport fault.
 */
class ServerRefused(val code: String, val why: String) : Exception("$code: $why")
