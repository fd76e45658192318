/*
 * Signals input rejected by canonical encoding or parsing; reason holds the bare cause without the
 * prefix.
 */
package shell.protocol.json

class CanonicalError(val reason: String) : Exception("not canonical: $reason")
