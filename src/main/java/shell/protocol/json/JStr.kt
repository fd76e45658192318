package shell.protocol.json

/**
 * Any text, lone surrogates included: the parser can build them, and the encoder refuses them.
 */
data class JStr(val value: String) : Json
