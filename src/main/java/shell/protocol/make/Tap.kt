package shell.protocol.make

import shell.protocol.check.Proto
import shell.protocol.crypto.Signer
import shell.protocol.crypto.kidOf
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.json.sha256
import shell.protocol.json.str

/** Builds the records of hardware key taps. */
object Tap {
    fun clientData(digest: ByteArray): ByteArray = Proto.clientDataFor(digest)

    fun clientDataHash(digest: ByteArray): ByteArray = sha256(clientData(digest))

    /** The credentials listed under `hw`, in the order the list has them. */
    fun creds(anchors: Json): List<ByteArray> = anchors["hw"].list!!.map { B64u.decode(it["fido"]["cred"].str!!) }

    /** Taps for [digest], answered with any of [allow]: the digest goes in the
     * client data, and the answering key's assertion is built into the record. */
    fun over(digest: ByteArray, allow: List<ByteArray>, tapper: Tapper): Json {
        // The key signs the SHA-256 of the client data; the record keeps the full client data,
        // which carries the digest.
        val a = tapper.assert(allow, clientDataHash(digest))
        // An assertion by a credential outside [allow] throws IllegalArgumentException before any
        // record is built.
        require(allow.any { it.contentEquals(a.cred) }) { "the hardware key answered with a credential that was not asked for" }
        return obj(
            "cred" to B64u.encode(a.cred).j,
            "authData" to B64u.encode(a.authData).j,
            "clientData" to B64u.encode(clientData(digest)).j,
            "sig" to B64u.encode(a.sig).j,
        )
    }
}

/** The `{body, by, sig}` envelope: the body, the signer's key id, and the signature
 * over the body's canonical bytes. */
fun signed(signer: Signer, body: Json): Json = obj(
    "body" to body,
    "by" to kidOf(signer.public).j,
    "sig" to B64u.encode(signer.sign(canonicalBytes(body))).j,
)
