@file:JvmName("TapKt")

package shell.protocol.make

import shell.protocol.crypto.Signer
import shell.protocol.crypto.kidOf
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.j
import shell.protocol.json.obj

/** The `{body, by, sig}` envelope: the body, the signer's key id, and the signature
 * over the body's canonical bytes. */
fun signed(signer: Signer, body: Json): Json = obj(
    "body" to body,
    "by" to kidOf(signer.public).j,
    "sig" to B64u.encode(signer.sign(canonicalBytes(body))).j,
)
