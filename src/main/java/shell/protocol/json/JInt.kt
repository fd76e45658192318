/*
 * Integer node; a value outside ±MAX_SAFE makes construction throw IllegalArgumentException, not
 * CanonicalError.
 */
package shell.protocol.json

data class JInt(val value: Long) : Json {
    init {
        require(value in -MAX_SAFE..MAX_SAFE) { "integer outside the safe range" }
    }
}
