package shell.protocol.make

import shell.protocol.crypto.Signer
import shell.protocol.crypto.kidOf

/** The owner-role phone key; its device id is the kid of its public key. */
class OwnerKey(signer: Signer) : PhoneKey("owner", signer, kidOf(signer.public))
