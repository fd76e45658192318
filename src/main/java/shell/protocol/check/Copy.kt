/*
 * Validates signed copy manifests and the ciphertext they describe, then opens that ciphertext for
 * one recipient and checks store receipts for an accepted copy. manifestShape is the structural
 * gate that both manifestNames and accept rely on. accept compares a new manifest against a
 * baseline, which is either the newest held copy or an announced older copy being restored, and
 * returns the body and head to keep. open unseals the content key from the caller's envelope and
 * decrypts the vault with associated data bound to the manifest's format, gen and prev. receipt
 * confirms that a store acknowledged exactly that gen and head.
 */
package shell.protocol.check

import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Kdf
import shell.protocol.crypto.Seal
import shell.protocol.crypto.kidOf
import shell.protocol.json.Hex
import shell.protocol.json.JArr
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.json.sha256
import shell.protocol.json.str

object Copy {
    class Announced(
        val commitment: String,
        val copyGen: Long,
        val copyHead: String,
        val drill: Boolean,
        val cancelled: Boolean,
        val until: Long,
    )

    class Held(val gen: Long, val head: String, val created: Long)

    class Accepted(val manifest: Json, val head: String, val restoredFrom: Announced?)

    /**
     * A generation-1 manifest must name Proto.ZERO_HEAD as prev, while later generations only need
     * a 64-hex prev; the chain link itself is checked in accept. Every recipients entry must pass
     * Seal.envelopeShape, and an empty list is rejected.
     */
    fun manifestShape(m: Json?): Boolean {
        val recipients = get(m, "recipients") as? JArr ?: return false
        val gen = get(m, "gen").n
        return gen != null &&
            exactKeys(
                m,
                "t",
                "v",
                "format",
                "gen",
                "prev",
                "created",
                "server",
                "anchors",
                "program",
                "ciphertext",
                "recipients",
            ) &&
            get(m, "t").str == "copy-manifest" &&
            isOne(get(m, "v")) &&
            isOne(get(m, "format")) &&
            isInt(get(m, "gen")) &&
            gen >= 1 &&
            hex64(get(m, "prev")) &&
            (gen > 1 || get(m, "prev").str == Proto.ZERO_HEAD) &&
            isInt(get(m, "created")) &&
            hex64(get(m, "server")) &&
            isInt(get(m, "anchors")) &&
            exactKeys(get(m, "program"), "version", "sha256") &&
            isInt(get(get(m, "program"), "version")) &&
            hex64(get(get(m, "program"), "sha256")) &&
            exactKeys(get(m, "ciphertext"), "sha256", "bytes") &&
            hex64(get(get(m, "ciphertext"), "sha256")) &&
            isInt(get(get(m, "ciphertext"), "bytes")) &&
            recipients.items.isNotEmpty() &&
            recipients.items.all { Seal.envelopeShape(it) }
    }

    /**
     * Builds the expected recipient list in order: one id per hardware anchor's piv key, then the
     * sheetB key last. With two hw entries the list is [hw0, hw1, sheetB]; an anchors value with
     * no hw list yields only [sheetB].
     */
    fun recipients(anchors: Json?): List<String?> =
        (get(anchors, "hw").list ?: emptyList()).map { kidOfB64(get(it, "piv")) } +
            kidOfB64(get(anchors, "sheetB"))

    /**
     * Checks that a signed wrapper names the given copy: the signature verifies under identity,
     * the body is well formed, and both the gen and the body hash equal the copy's gen and head.
     */
    fun manifestNames(w: Json?, copy: Json?, identity: ByteArray): Boolean =
        isObj(w) &&
            sigOk(w, identity) &&
            manifestShape(get(w, "body")) &&
            get(get(w, "body"), "gen").n == get(copy, "gen").n &&
            hashOf(get(w, "body")!!) == get(copy, "head").str

    fun accept(
        manifest: Json?,
        ciphertext: ByteArray,
        identity: ByteArray,
        anchors: Json?,
        newest: Held,
        announced: List<Announced>,
        now: Long,
        handoff: Boolean,
    ): Accepted {
        check(sigOk(manifest, identity), "manifest-signature")
        val body = get(manifest, "body")
        // The manifest must also name this server, which is the id derived from the same identity
        // key that signed it.
        check(manifestShape(body) && get(body, "server").str == kidOf(identity), "manifest-shape")
        val head = hashOf(body!!)
        val gen = get(body, "gen").n!!
        val drill = announced.find { it.copyGen == gen && it.copyHead == head }
        // An announced older copy replaces the newest held one as the baseline for the checks below.
        val restored = drill != null && gen < newest.gen
        // A restore is only accepted once the announcement's until time has passed, the
        // announcement was neither a drill nor cancelled, and the newest held copy was created
        // before until.
        if (restored) {
            check(
                !drill!!.drill && !drill.cancelled && now >= drill.until && newest.created < drill.until,
                "copy-restore",
            )
        }
        val currentGen = if (restored) drill!!.copyGen else newest.gen
        val currentHead = if (restored) drill!!.copyHead else newest.head
        // Example with a baseline of gen 5 and head X: gen 4 fails, gen 5 must have head X, gen 6
        // must have prev X, and gen 7 or higher passes these three checks without a prev
        // comparison.
        check(gen >= currentGen, "copy-generation")
        check(gen != currentGen || head == currentHead, "copy-fork")
        check(gen != currentGen + 1 || get(body, "prev").str == currentHead, "copy-chain")
        // On handoff, a missing body anchors value becomes -1 and a missing anchors gen becomes
        // Long.MAX_VALUE, so either case fails the comparison.
        check(!handoff || (get(body, "anchors").n ?: -1L) >= (get(anchors, "gen").n ?: Long.MAX_VALUE), "handoff-anchors")
        check(
            Hex.encode(sha256(ciphertext)) == get(get(body, "ciphertext"), "sha256").str &&
                ciphertext.size.toLong() == get(get(body, "ciphertext"), "bytes").n,
            "copy-ciphertext",
        )
        val declared = get(body, "recipients").list!!.map { desc -> get(desc, "to").str }
        // List equality means the declared recipients must match in count and order, not only as a
        // set.
        check(declared == recipients(anchors), "copy-recipients")
        return Accepted(body, head, if (restored) drill else null)
    }

    class Opened(val contentKey: ByteArray, val vault: Json)

    fun open(m: Json, ciphertext: ByteArray, recipient: Agreement): Opened {
        /**
         * The envelope is chosen by matching its to field against the id of the caller's public
         * agreement key.
         */
        val envelope = get(m, "recipients").list!!.find { get(it, "to").str == kidOf(recipient.public) }
        val contentKey = Seal.open(envelope, recipient, "copy-key")
        /**
         * The envelope's aad must bind this manifest's gen and ciphertext hash. This keeps a
         * content key sealed for another copy from being used here.
         */
        check(
            sameJson(
                get(envelope, "aad"),
                obj(
                    "t" to "copy-key-aad".j,
                    "v" to 1.j,
                    "gen" to get(m, "gen")!!,
                    "ciphertext" to get(get(m, "ciphertext"), "sha256")!!,
                ),
            ) &&
                contentKey.size == 32,
            "copy-key-binding",
        )
        val aad =
            canonicalBytes(obj(
                "t" to "copy-aad".j,
                "v" to 1.j,
                "format" to get(m, "format")!!,
                "gen" to get(m, "gen")!!,
                "prev" to get(m, "prev")!!,
            ))
        /**
         * The content key is expanded with an empty salt under a fixed label before GCM opening.
         * The aad above covers format, gen and prev, so changing any of them makes authentication
         * fail.
         */
        val key = Seal.symmetricKeys(contentKey, ByteArray(0), "bridge/1/copy-content")
        val plain = Kdf.gcmOpen(key, aad, ciphertext)
        check(plain != null, "copy-content-auth")
        val vault = tryParse(plain)
        check(isObj(vault) && get(vault, "t").str == "vault" && isOne(get(vault, "v")), "copy-content-shape")
        return Opened(contentKey, vault ?: JNull)
    }

    /**
     * The store must not be marked lost, and the receipt must carry a device signature of kind
     * copy-receipt under the store's kind, sign key and round. Its body must name the store's
     * sign-key id and the exact gen and head.
     */
    fun receipt(w: Json?, store: Json?, gen: Long, head: String) {
        check(
            !markedLost(store) &&
                deviceSigOk(w, "copy-receipt", get(store, "kind").str, get(store, "sign"), get(store, "round")),
            "receipt-signature",
        )
        val body = get(w, "body")
        check(
            exactKeys(body, "t", "v", "store", "gen", "head", "at") &&
                get(body, "t").str == "copy-receipt" &&
                isOne(get(body, "v")) &&
                isInt(get(body, "at")) &&
                get(body, "store").str == kidOfB64(get(store, "sign")) &&
                get(body, "gen").n == gen &&
                get(body, "head").str == head,
            "receipt-binding",
        )
    }
}
