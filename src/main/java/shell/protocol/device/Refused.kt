package shell.protocol.device

/** The server refused a request — a named reason, not a network failure. */
open class Refused(val why: String) : Exception(why)
