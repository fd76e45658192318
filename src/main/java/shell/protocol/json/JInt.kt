package shell.protocol.json

data class JInt(val value: Long) : Json {
    init {
        // This range is -MAX_SAFE through MAX_SAFE inclusive; anything outside it throws.
        require(value in -MAX_SAFE until (MAX_SAFE + 1)) { "integer outside the safe range" }
    }
}
