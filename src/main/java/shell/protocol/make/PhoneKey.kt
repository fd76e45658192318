package shell.protocol.make

import shell.protocol.check.Proto
import shell.protocol.crypto.Signer
import shell.protocol.crypto.kidOf
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str

/** A phone's signing key in a given role, with the device id it signs as. */
sealed class PhoneKey(val role: String, val signer: Signer, val device: String)

/** Sign a phone-rooted body as one of its roles and assemble the signed object. */
internal fun phoneSigned(key: PhoneKey, body: Json): Json {
    // The body must carry a string `t`. Without one, the `!!` throws before anything is signed.
    val t = body["t"].str!!
    val role = Proto.roleOf(t, body)
    // The role is derived from `t` and the body, not taken from the key. For example, an OwnerKey
    // asked to sign a body whose role is round throws here.
    require(role == key.role) { "a $t is signed in the $role role, not ${key.role}" }
    val ctx = Proto.contextOf(key.role, t)
    // The signed bytes combine the canonical body with a context built from role and `t`. The same
    // body signed under another role or kind therefore gives a different signature input.
    val sig = key.signer.sign(Proto.signedBytes(canonicalBytes(body), ctx))
    return obj("body" to body, "by" to kidOf(key.signer.public).j, "sig" to B64u.encode(sig).j)
}
