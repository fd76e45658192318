package shell.protocol.check

import shell.protocol.crypto.kidOf
import shell.protocol.json.JArr
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.json.str

object Anchors {

    /** No credential found in both hardware sets may change its public key or PIV entry; both sets must be present. */
    fun hwStable(held: Json?, next: Json?): Boolean {
        // A missing hardware list on either side fails.
        val hw = next["hw"] as? JArr ?: return false
        val old = held["hw"].list ?: return false
        // Only credentials present in both sets are compared; added or removed ones pass.
        return hw.items.all { n ->
            old.none { o ->
                o["fido"]["cred"].str == n["fido"]["cred"].str &&
                    (o["fido"]["pub"].str != n["fido"]["pub"].str || o["piv"].str != n["piv"].str)
            }
        }
    }

    private fun nextGeneration(a: Json, held: Json?, hash: String): Boolean {
        // Without held anchors there is no generation to follow, so an approved change is refused.
        if (held == null) return false
        val g = a["gen"].n
        val heldGen = held["gen"].n
        // Held gen 4 accepts gen 5, or gen 4 again only when the hash equals the held anchors'
        // hash; a missing held gen falls back to -2, so only -1 follows it.
        return (g != null && g == (heldGen ?: -2L) + 1) || (a["gen"].n == held["gen"].n && hashOf(held) == hash)
    }

    /**
     * Checks a received trust-anchors link against the held anchors and the server identity, and
     * returns the hash of the accepted anchors. Without an approval the anchors must equal the held
     * ones, if any. With one they must be the next generation (or the same generation with the held
     * hash), keep the held hardware credentials stable, and carry either a recovery proof or a proof
     * tapped by a credential that is already held.
     */
    fun accept(link: Json?, held: Json?, identity: ByteArray): String {
        check(sigOk(link["anchors"], identity), "anchors-signature")
        val a = link["anchors"]["body"]
        check(anchorsShape(a), "anchors-shape")
        check(kidOf(identity) == a["server"].str, "anchors-server")
        val hash = hashOf(a!!)
        // Only an explicit JNull counts as no approval.
        if (link["approvedBy"] is JNull) {
            // With nothing held, any correctly signed anchors are taken as the first.
            check(held == null || hashOf(held) == hash, "anchors-proof")
            return hash
        }
        check(nextGeneration(a, held, hash), "anchors-generation")
        check(hwStable(held, a), "anchors-hw-stable")
        val p = link["approvedBy"]
        if (exactKeys(p, "recovery", "done"))
            return checkRecoveryProof(p!!, a, hash, held!!, identity)
        // The proof binds gen and hash, so it cannot approve other anchors.
        Proof.checkProof(p, a, "trust.anchors", obj("gen" to a["gen"]!!, "anchors" to hash.j))
        // Matching the whole fido entry below means the tapped credential must also keep its
        // public key.
        val s = a["hw"].list?.firstOrNull { it["fido"]["cred"].str == p["tap"]["cred"].str }
        // The tapped credential must already be in the held hardware set; one that only the new
        // anchors add cannot approve them.
        check(held["hw"].list?.any { sameJson(it["fido"], s?.get("fido")) } == true, "anchors-tap-current")
        return hash
    }

    // Shape of the recovery half of a recovery proof, bound to these anchors.
    private fun recoveryAnchorsShape(r: Json?, a: Json, hash: String): Boolean =
        exactKeys(r, "t", "v", "ticket", "done", "gen", "anchors") &&
            r["t"].str == "recovery-anchors" && isOne(r["v"]) && hex32(r["ticket"]) &&
            hex64(r["done"]) && (r["gen"].n == a["gen"].n) &&
            r["anchors"].str == hash

    // Shape of the done half of a recovery proof.
    internal fun recoveryDoneShape(d: Json?): Boolean =
        exactKeys(d, "t", "v", "ticket", "start", "from", "device", "started", "ended") &&
            d["t"].str == "recovery-done" && isOne(d["v"]) && hex32(d["ticket"]) &&
            hex64(d["start"]) && hex64(d["from"]) && hex64(d["device"]) &&
            isInt(d["started"]) && isInt(d["ended"])

    /**
     * A recovery proof: the recovery half is signed by the held sheetA key and names these anchors;
     * the done half is signed by the server identity, spans at least three days, is the one the
     * recovery half names, carries the same ticket and starts from the held anchors.
     */
    private fun checkRecoveryProof(p: Json, a: Json, hash: String, held: Json, identity: ByteArray): String {
        // The held sheetA is used, so a sheetA that only the new anchors introduce cannot sign its
        // own recovery.
        check(sigOk(p["recovery"], bytesOf(held["sheetA"])), "recovery-signature")
        val r = p["recovery"]["body"]
        check(recoveryAnchorsShape(r, a, hash), "recovery-anchors")
        val d = p["done"]["body"]
        // 259 200 000 ms is three days.
        check(sigOk(p["done"], identity) && recoveryDoneShape(d) &&
            (d["ended"].n ?: 0L) - (d["started"].n ?: 0L) >= Proto.RECOVERY_WAIT_MS &&
            safeHash(d) == r["done"].str, "recovery-done")
        check(d["ticket"].str == r["ticket"].str, "recovery-ticket")
        // The recovery must start from exactly the held anchors.
        check(d["from"].str == hashOf(held), "recovery-from")
        return hash
    }

    /** What changes from the held anchors to the next: hardware added and removed, and the keys that differ. */
    fun change(held: Json, next: Json): Json {
        // Whole entries are compared, so an entry whose name changes is listed as both removed and
        // added.
        fun has(list: List<Json>, v: Json) = list.any { sameJson(it, v) }
        fun label(e: Json) = obj("name" to e["name"]!!, "cred" to e["fido"]["cred"]!!)

        val oldHw = held["hw"].list!!
        val newHw = next["hw"].list!!
        // A key absent on both sides compares equal and is not listed.
        val keys = Proto.ANCHOR_KEYS.filter { held["keys"][it].str != next["keys"][it].str } +
            listOf("sheetA", "sheetB").filter { held[it].str != next[it].str }
        return obj(
            "added" to JArr(newHw.filter { !has(oldHw, it) }.map { label(it) }),
            "removed" to JArr(oldHw.filter { !has(newHw, it) }.map { label(it) }),
            "keys" to JArr(keys.map { it.j }),
        )
    }
}
