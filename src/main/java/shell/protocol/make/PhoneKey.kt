package shell.protocol.make

import shell.protocol.crypto.Signer

/** A phone's signing key in a given role, with the device id it signs as. */
sealed class PhoneKey(val role: String, val signer: Signer, val device: String)
