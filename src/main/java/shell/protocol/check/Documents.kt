/*
 * Validates the signed protocol documents: a target registry, an operation list reached through a
 * signed statement, releases, and floor-override documents that also serve as withdrawals. Each
 * document must pass sigOk for the given identity, and the kinds that name approvers are further
 * checked by Proof.checkProof against the anchors and a binding of their key fields. Floors hold,
 * per kind, an accepted version and hash: a document passes only if it is newer, or the same
 * version with the same hash, while an override moves a floor down. Withdrawn entries match on
 * kind, version and sha256 together. releaseDelivery combines these checks over a whole delivery,
 * repeating passes until the floors settle.
 */
package shell.protocol.check

import shell.protocol.crypto.Seal
import shell.protocol.json.JArr
import shell.protocol.json.JBool
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.members
import shell.protocol.json.str
import shell.protocol.json.hashOf
import shell.protocol.json.obj

// Checks for the signed protocol documents. Each check runs signature, shape,
// bindings, freshness and floors one after another and answers with the body
// alone; the first failing condition decides which error is reported.
object Documents {

    /**
     * True only for exactly the keys t, v, gen, issued and targets, with targets an array whose
     * entries each have exactly id, kind and attrs. Each id must pass isName and not be "tower",
     * each kind must come from Proto.TARGET_KINDS, and each attrs must be an object. An empty
     * targets array passes.
     */
    private fun registryShape(r: Json?): Boolean {
        val arr = get(r, "targets") as? JArr ?: return false
        if (!exactKeys(r, "t", "v", "gen", "issued", "targets")) return false
        if (get(r, "t").str != "registry") return false
        if (!isOne(get(r, "v")) || !isInt(get(r, "gen")) || !isInt(get(r, "issued"))) return false
        for (t in arr.items) if (
            !exactKeys(t, "id", "kind", "attrs") ||
            !isName(get(t, "id")) || get(t, "id").str == "tower" ||
            get(t, "kind").str !in Proto.TARGET_KINDS ||
            !isObj(get(t, "attrs"))
        ) return false
        return true
    }

    fun checkRegistry(w: Json?, identity: ByteArray): Json {
        check(sigOk(w, identity), "registry-signature")
        val body = get(w, "body")
        check(registryShape(body), "registry-shape")
        // ids strictly ascending: ordered and unique.
        run {
            val items = get(body, "targets").list ?: emptyList()
            var ordered = true
            for (i in items.indices) {
                // Compares ids as Kotlin strings, by UTF-16 code units, and ">=" also rejects
                // duplicates. Example: the ids "a", "b", "b" fail at index 2 because "b" >= "b".
                if (i != 0 && (get(items[i - 1], "id").str ?: "") >= (get(items[i], "id").str ?: "")) {
                    ordered = false; break
                }
            }
            check(ordered, "registry-order")
        }
        return body!!
    }

    /**
     * Accepts a registry whose gen is above the floor's gen, or equal to it with hashOf(body)
     * matching the floor's digest, and returns that hash. Example: against a floor at gen 7, gen 8
     * passes, gen 7 passes only for the same body, and gen 6 is refused. With no floor, the floor
     * side falls back to -1, so any gen of 0 or more passes.
     */
    fun registry(w: Json?, identity: ByteArray, floor: Json?): String {
        val body = checkRegistry(w, identity)
        // "?:" binds tighter than ">" in Kotlin, so each side falls back to -1 before the
        // comparison.
        check(
            get(body, "gen").n ?: -1L > (get(floor, "gen").n ?: -1L) ||
                (get(body, "gen").n == get(floor, "gen").n &&
                    hashOf(body) == get(floor, "digest").str),
            "registry-generation"
        )
        return hashOf(body)
    }

    /**
     * Validates one argument spec. It needs a type from Proto.ARG_TYPES and exactly the extra key
     * that type requires: agent, values, purpose or kinds, and none for other types. An optional
     * nullable key must be true when present. Example:
     * {"type":"enum","values":["a"],"nullable":true} passes, while the same spec fails with
     * "nullable": false or with "values": [].
     */
    private fun argSpecOk(s: Json): Boolean {
        val type = get(s, "type").str
        if (!isObj(s) || type !in Proto.ARG_TYPES) return false
        val extra: List<String> = when (type) {
            "text" -> listOf("agent")
            "enum" -> listOf("values")
            "envelope" -> listOf("purpose")
            "device-keys" -> listOf("kinds")
            else -> emptyList()
        }
        // members!! is reached only after the isObj check above, which returns false for a
        // non-object.
        val hasNullable = ("nullable" in s.members!!)
        if (!exactKeys(s, listOf("type") + extra + (if (hasNullable) listOf("nullable") else emptyList()))) return false
        if (hasNullable && get(s, "nullable") != true.j) return false
        // The enum values and the device-keys kinds must be non-empty lists, and text needs a
        // boolean agent.
        return when (type) {
            "enum" -> {
                val vals = get(s, "values").list
                !(vals == null || vals.isEmpty() || vals.any { !isText(it) })
            }
            "envelope" -> get(s, "purpose").str in Seal.PURPOSES
            "device-keys" -> {
                val kinds = get(s, "kinds").list
                !(kinds == null || kinds.isEmpty() || kinds.any { it.str !in Proto.DEVICE_KINDS })
            }
            "text" -> get(s, "agent") is JBool
            else -> true
        }
    }

    /**
     * Constrains only ops of class "private-approve" and passes every other op. Such an op needs a
     * name starting with "private.", JSON null for both target and value, and only argument types
     * from Proto.PRIVATE_ARG_TYPES. A null args members fails, while an empty args object passes.
     */
    private fun privateClassOk(o: Json): Boolean {
        if (get(o, "class").str != "private-approve") return true
        val name = get(o, "name").str
        if (name == null || !name.startsWith("private.")) return false
        if (get(o, "target") !is JNull || get(o, "value") !is JNull) return false
        val args = get(o, "args").members ?: return false
        return args.values.all { get(it, "type").str in Proto.PRIVATE_ARG_TYPES }
    }

    /**
     * The first op that breaks a rule ends the scan with false, and an empty ops array passes.
     */
    fun opListShape(l: Json?): Boolean {
        val arr = get(l, "ops") as? JArr ?: return false
        if (!exactKeys(l, "t", "v", "version", "ops")) return false
        if (get(l, "t").str != "op-list" || !isOne(get(l, "v")) || !isInt(get(l, "version"))) return false
        for ((i, op) in arr.items.withIndex()) {
            if (!exactKeys(op, "name", "class", "target", "args", "value", "card")) return false
            if (!isName(get(op, "name")) || get(op, "class").str !in Proto.CLASSES) return false
            // Names must be strictly ascending, so a repeated name fails as a duplicate and "b"
            // before "a" fails as out of order.
            if (i != 0 && (get(arr.items[i - 1], "name").str ?: "") >= (get(op, "name").str ?: "")) return false
            if (get(op, "target") !is JNull && get(op, "target").str !in Proto.TARGET_KINDS) return false
            if (!isObj(get(op, "args"))) return false
            // members!! follows the isObj check on the previous line.
            if (get(op, "args").members!!.values.any { !argSpecOk(it) }) return false
            if (!valueSlotOk(get(op, "value"))) return false
            // The card must hold exactly one key, en, and its value must be text.
            if (!exactKeys(get(op, "card"), "en") || !isText(get(get(op, "card"), "en"))) return false
            if (!privateClassOk(op)) return false
        }
        return true
    }

    /**
     * True when some entry matches kind, version and sha256 all at once. An entry matching only
     * two of the three does not count.
     */
    private fun withdrawnIn(list: List<Json>, kind: String?, version: Long?, sha256: String?): Boolean =
        list.isNotEmpty() && list.any {
            get(it, "kind").str == kind &&
                get(it, "version").n == version &&
                get(it, "sha256").str == sha256
        }

    /**
     * approvedBy is not checked here; opList leaves it to Proof.checkProof.
     */
    private fun opListStatementShape(s: Json?): Boolean =
        exactKeys(s, "t", "v", "version", "digest", "approvedBy") &&
            get(s, "t").str == "op-list-statement" &&
            isOne(get(s, "v")) && isInt(get(s, "version")) && hex64(get(s, "digest"))

    /**
     * Returns the statement's digest. The statement carries the version and digest, and the list
     * passes only if its shape holds, hashOf(list) equals that digest and its version equals the
     * statement's. The approval proof runs last, so it is reached only by a statement that passed
     * every other check.
     */
    fun opList(
        statement: Json?,
        list: Json?,
        identity: ByteArray,
        anchors: Json?,
        floor: Json?,
        withdrawn: List<Json>
    ): String {
        check(sigOk(statement, identity), "op-list-signature")
        val body = get(statement, "body")
        check(opListStatementShape(body), "op-list-statement-shape")
        // The list is bound to the statement twice, by hash and by version. A list with the right
        // hash under a different version still fails.
        check(
            opListShape(list) &&
                hashOf(list!!) == get(body, "digest").str &&
                get(list, "version").n == get(body, "version").n,
            "op-list-digest"
        )
        check(
            !withdrawnIn(withdrawn, "op-list", get(body, "version").n, get(body, "digest").str),
            "op-list-withdrawn"
        )
        // The floor stores the accepted hash under sha256, while the statement calls it digest.
        // Example: against a floor at version 4, version 5 passes, version 4 passes only with the
        // floor's hash, and version 3 is refused.
        check(
            get(body, "version").n ?: -1L > (get(floor, "version").n ?: -1L) ||
                (get(body, "version").n == get(floor, "version").n &&
                    get(body, "digest").str == get(floor, "sha256").str),
            "op-list-floor"
        )
        Proof.checkProof(
            get(body, "approvedBy"), anchors, "trust.op-list",
            obj("version" to get(body, "version")!!, "digest" to get(body, "digest")!!)
        )
        return get(body, "digest").str!!
    }

    /**
     * The source needs a text repo, a 40-hex-digit commit and a base. A JSON null base always
     * passes, but a hex base is allowed only when the product is not "bundle".
     */
    private fun releaseSourceOk(r: Json?): Boolean {
        val source = get(r, "source")
        val base = get(source, "base")
        return exactKeys(source, "repo", "commit", "base") &&
            isText(get(source, "repo")) && hex40(get(source, "commit")) &&
            (base is JNull || (get(r, "product").str != "bundle" && hex40(base)))
    }

    /**
     * Products in Proto.LOCATED_PRODUCTS must carry a URL passing isCapabilityUrl, and all others
     * must carry JSON null there.
     */
    private fun releaseUrlOk(r: Json?): Boolean =
        if (get(r, "product").str in Proto.LOCATED_PRODUCTS) isCapabilityUrl(get(r, "url"))
        else get(r, "url") is JNull

    /**
     * signer is tied to the product: "android" needs a 64-hex-digit signer, and every other
     * product needs JSON null. approvedBy is only required as a key here; release and
     * releaseWaitOk check it.
     */
    private fun releaseShape(r: Json?): Boolean =
        exactKeys(r, "t", "v", "product", "version", "sha256", "size", "url", "signer", "source", "approved", "notBefore", "approvedBy") &&
            get(r, "t").str == "release" && isOne(get(r, "v")) &&
            get(r, "product").str in Proto.PRODUCTS &&
            isInt(get(r, "version")) && hex64(get(r, "sha256")) && isInt(get(r, "size")) &&
            releaseUrlOk(r) &&
            (if (get(r, "product").str == "android") hex64(get(r, "signer"))
            else get(r, "signer") is JNull) &&
            releaseSourceOk(r) && isInt(get(r, "approved")) && isInt(get(r, "notBefore"))

    /**
     * approved must equal the expires of approvedBy's approval, and notBefore may not precede
     * approved. Example: approved 1000 passes with notBefore 1000 or 1600, but notBefore 999
     * fails.
     */
    private fun releaseWaitOk(r: Json?): Boolean {
        val approvedBy = get(r, "approvedBy")
        if (!isObj(approvedBy) || !isObj(get(approvedBy, "approval"))) return false
        if (get(r, "approved").n != get(get(approvedBy, "approval"), "expires").n) return false
        return ((get(r, "notBefore").n ?: 0L) - (get(r, "approved").n ?: 0L)) >= 0L
    }

    /**
     * Returns the body without any floor check; releaseFloor does that separately.
     */
    fun release(w: Json?, identity: ByteArray, anchors: Json?, now: Long, withdrawn: List<Json>): Json {
        check(sigOk(w, identity), "release-signature")
        val body = get(w, "body")
        check(releaseShape(body), "release-shape")
        // A bundle carries no approval: approvedBy must be JSON null and notBefore must equal
        // approved, so no proof is checked.
        if (get(body, "product").str == "bundle") {
            check(get(body, "approvedBy") is JNull && get(body, "notBefore").n == get(body, "approved").n, "release-no-wait")
        } else {
            check(releaseWaitOk(body), "release-wait")
            val binding = run {
                val pairs = listOf(
                    "product" to get(body, "product"), "version" to get(body, "version"),
                    "sha256" to get(body, "sha256"), "size" to get(body, "size"),
                    "url" to get(body, "url"),
                    "commit" to get(get(body, "source"), "commit"),
                    "base" to get(get(body, "source"), "base"),
                    "signer" to get(body, "signer")
                )
                // Fields holding JSON null still count as present and are bound as null. Examples
                // are url for products outside Proto.LOCATED_PRODUCTS, or a null base. binding is
                // null only when get returns Kotlin null for some field.
                if (pairs.all { it.second != null }) JObj(pairs.associate { it.first to it.second!! }) else null
            }
            Proof.checkProof(get(body, "approvedBy"), anchors, "trust.release", binding)
        }
        // This check applies to bundles too. Example: with notBefore 1600, the release is refused
        // at now 1599 and accepted at 1600.
        check(now >= (get(body, "notBefore").n ?: Long.MAX_VALUE), "release-not-yet")
        // Because the match is on product, version and sha256, an entry does not match a different
        // hash under the same version.
        check(
            !withdrawnIn(withdrawn, get(body, "product").str, get(body, "version").n, get(body, "sha256").str),
            "release-withdrawn"
        )
        return body!!
    }

    /**
     * Fails with release-floor unless r is newer than the floor, or the same version with the same
     * sha256. Example: against the floor {version 5, sha256 X}, version 6 passes, version 5 passes
     * only with X, and version 4 fails. With no floor, any version of 0 or more passes.
     */
    fun releaseFloor(r: Json, floor: Json?) {
        check(
            get(r, "version").n ?: -1L > (get(floor, "version").n ?: -1L) ||
                (get(r, "version").n == get(floor, "version").n &&
                    get(r, "sha256").str == get(floor, "sha256").str),
            "release-floor"
        )
    }

    /**
     * kind is "op-list" or a product. from names the version and hash being left, and version and
     * sha256 name the target.
     */
    private fun overrideShape(o: Json?): Boolean =
        exactKeys(o, "t", "v", "kind", "from", "version", "sha256", "approvedBy") &&
            get(o, "t").str == "floor-override" && isOne(get(o, "v")) &&
            get(o, "kind").str in (listOf("op-list") + Proto.PRODUCTS) &&
            exactKeys(get(o, "from"), "version", "sha256") &&
            isInt(get(get(o, "from"), "version")) && hex64(get(get(o, "from"), "sha256")) &&
            isInt(get(o, "version")) && hex64(get(o, "sha256"))

    // Checks a floor-override document and answers with its body; atFloor
    // also binds its "from" to the current floor of its kind.
    private fun checkOverride(w: Json?, identity: ByteArray, anchors: Json?, withdrawn: List<Json>, floors: Json?, atFloor: Boolean): Json {
        check(sigOk(w, identity), "override-signature")
        val body = get(w, "body")
        check(overrideShape(body), "override-shape")
        // The floor is looked up under the override's kind and compared with sameJson. An override
        // whose from no longer equals that floor is refused.
        if (atFloor) check(sameJson(get(body, "from"), get(floors, get(body, "kind").str ?: "")), "override-from")
        // The target must lie strictly below from, and missing numbers fall back so the check
        // fails. Example: from version 5 allows target 4 but refuses 5 or 6.
        check((get(body, "version").n ?: Long.MAX_VALUE) < (get(get(body, "from"), "version").n ?: -1L), "override-lower")
        // The target must not itself be withdrawn, while the from version is the one that
        // withdrawnOf yields for withdrawal.
        check(
            !withdrawnIn(withdrawn, get(body, "kind").str, get(body, "version").n, get(body, "sha256").str),
            "override-withdrawn"
        )
        Proof.checkProof(
            get(body, "approvedBy"), anchors, "trust.floor-back",
            obj(
                "kind" to get(body, "kind")!!,
                "fromVersion" to get(get(body, "from"), "version")!!,
                "fromSha256" to get(get(body, "from"), "sha256")!!,
                "version" to get(body, "version")!!,
                "sha256" to get(body, "sha256")!!
            )
        )
        return body!!
    }

    /**
     * Also pins from to floors, so the override applies only to the floor it names.
     */
    fun floorOverride(w: Json?, identity: ByteArray, anchors: Json?, floors: Json, withdrawn: List<Json>): Json =
        checkOverride(w, identity, anchors, withdrawn, floors, true)

    /**
     * Passes null floors with atFloor false, so from is compared with no floor. Signature, shape,
     * a lower target, the withdrawal check and the proof still apply.
     */
    fun withdrawal(w: Json?, identity: ByteArray, anchors: Json?, withdrawn: List<Json>): Json =
        checkOverride(w, identity, anchors, withdrawn, null, false)

    // The entry a checkOverride body withdraws: its kind at the "from" version.
    fun withdrawnOf(o: Json): Json = obj(
        "kind" to get(o, "kind")!!,
        "version" to get(get(o, "from"), "version")!!,
        "sha256" to get(get(o, "from"), "sha256")!!
    )

    /**
     * floors and withdrawn are the state after the final pass, and taken holds the bodies that
     * passed in that pass. refused holds, for each item that passed in no pass, the name of the
     * check it failed in the last pass.
     */
    class TakenDelivery(
        val floors: Json,
        val withdrawn: List<Json>,
        val taken: List<Json>,
        val refused: List<String>
    )

    // Checks a delivery without applying it and returns what would become
    // true.
    fun releaseDelivery(
        items: List<Json>, identity: ByteArray, anchors: Json?, now: Long,
        floors: Json, withdrawn: List<Json>, raisedAtInstall: Set<String>
    ): TakenDelivery {
        // The floors each pass starts from, replaced by the pass's result until a pass changes
        // nothing.
        var keptFloors = floors
        // Grows only through keep, which skips an entry already present with the same kind,
        // version and sha256.
        var keptWithdrawn = withdrawn
        fun keep(w: Json) {
            if (!withdrawnIn(keptWithdrawn, get(w, "kind").str, get(w, "version").n, get(w, "sha256").str)) {
                keptWithdrawn = keptWithdrawn + w
            }
        }
        // Anything whose body's t is not "floor-override" is offered as a release and fails in
        // release if it is not one.
        val (overrides, candidates) = items.partition {
            get(get(it, "body"), "t").str == "floor-override"
        }
        // A withdrawal rides ahead of everything: what it voids must not pass
        // on its way. Each override keeps the withdrawn list it was checked
        // against.
        val before = overrides.map { item ->
            val seen = keptWithdrawn
            try {
                keep(withdrawnOf(withdrawal(item, identity, anchors, seen)))
            } catch (_: CheckError) {
            }
            // Checking each override against its own snapshot keeps withdrawals listed after it
            // from voiding it. Example: A moves v5 to v4 and a later B moves v4 to v3. B withdraws
            // v4, yet A, checked against the list from before B, is not refused as
            // override-withdrawn.
            seen
        }
        // Releases newest first, then the overrides.
        val offered: List<Pair<Json, List<Json>?>> =
            candidates.sortedByDescending { get(get(it, "body"), "version").n ?: -1L }
                .map { it to null } +
                overrides.zip(before)
        // These arrays persist across passes. ok marks items that passed in any pass, and why
        // holds each item's latest failure.
        val ok = BooleanArray(offered.size)
        val why = arrayOfNulls<String>(offered.size)
        // Passes repeat until one leaves the floors as it found them; the last pass's items stand.
        while (true) {
            val taken = mutableListOf<Json>()
            var current = keptFloors
            for ((i, pair) in offered.withIndex()) {
                val (item, onWithdrawn) = pair
                try {
                    val w: Json
                    if (onWithdrawn == null) {
                        // Releases are checked against the growing keptWithdrawn, not a snapshot.
                        w = release(item, identity, anchors, now, keptWithdrawn)
                        val p = get(w, "product").str!!
                        // Checked against current, so an older release of a product already raised
                        // in this pass fails here. For a product in raisedAtInstall, current stays
                        // put, so each of its releases newer than the floor passes.
                        releaseFloor(w, get(current, p))
                        // Products raised at install keep their floor here.
                        if (p !in raisedAtInstall) {
                            val cur = current.members!!
                            current = JObj(
                                cur + (p to obj("version" to get(w, "version")!!, "sha256" to get(w, "sha256")!!))
                            )
                        }
                    } else {
                        // from must equal current[kind], the floor after everything earlier in
                        // this pass. The target is checked against the override's own snapshot.
                        w = floorOverride(item, identity, anchors, current, onWithdrawn)
                        val members = current.members!!
                        val k = get(w, "kind").str!!
                        current = JObj(
                            members + (k to obj("version" to get(w, "version")!!, "sha256" to get(w, "sha256")!!))
                        )
                        // keep skips the entry when the pre-pass already added it.
                        keep(withdrawnOf(w))
                    }
                    taken.add(w)
                    ok[i] = true
                } catch (e: CheckError) {
                    why[i] = e.check
                }
            }
            // Stops at the first pass whose floors equal, by ==, those it started from. Example:
            // with an android floor at 3 and releases v5 and v4, pass 1 raises the floor to 5 and
            // v4 fails release-floor. Pass 2 starts at 5: v5 passes as the same version and hash,
            // and v4 fails again. The floors are then unchanged, so taken is [v5] and refused is
            // ["release-floor"].
            if (current == keptFloors) {
                // why[it]!! holds because an item whose ok is still false failed in every pass,
                // the last one included.
                val refused = offered.indices.filter { !ok[it] }.map { why[it]!! }
                return TakenDelivery(current, keptWithdrawn, taken, refused)
            }
            // The next pass starts from the floors this one reached.
            keptFloors = current
        }
    }
}
