package shell.protocol.crypto

import shell.protocol.json.Hex
import shell.protocol.json.sha256

// Key identity: the kid names a public key by its SHA-256.

/** `hex(SHA256(pub))`. */
fun kidOf(pub: ByteArray): String = Hex.encode(sha256(pub))
