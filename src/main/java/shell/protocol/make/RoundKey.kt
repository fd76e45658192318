package shell.protocol.make

import shell.protocol.crypto.Signer
import shell.protocol.crypto.kidOf

/** The round key: a phone key labelled "round" whose signer must not be the device's own key. */
class RoundKey(signer: Signer, device: String) :
    PhoneKey("round", signer, device) {
    init {
        // The device is compared with the kid of the signer's public key. If they are equal,
        // construction throws IllegalArgumentException.
        require(kidOf(signer.public) != device) { "the round key is another key than the signing key" }
    }
}
