package shell.protocol.check

import shell.protocol.crypto.Seal
import shell.protocol.json.JArr
import shell.protocol.json.JBool
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.getJ
import shell.protocol.json.getList
import shell.protocol.json.getMembers
import shell.protocol.json.getStr
import shell.protocol.json.hashOf
import shell.protocol.json.obj

// Checks for the signed protocol documents. Each check runs signature, shape,
// bindings, freshness and floors one after another and answers with the body
// alone; the first failing condition decides which error is reported.
object Documents {

    private fun registryShape(r: Json?): Boolean {
        val arr = get(r, "targets") as? JArr ?: return false
        if (!exactKeys(r, "t", "v", "gen", "issued", "targets")) return false
        if (getStr(get(r, "t")) != "registry") return false
        if (!isOne(get(r, "v")) || !isInt(get(r, "gen")) || !isInt(get(r, "issued"))) return false
        for (t in arr.items) if (
            !exactKeys(t, "id", "kind", "attrs") ||
            !isName(get(t, "id")) || getStr(get(t, "id")) == "tower" ||
            getStr(get(t, "kind")) !in Proto.TARGET_KINDS ||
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
            val items = getList(get(body, "targets")) ?: emptyList()
            var ordered = true
            for (i in items.indices) {
                // A missing id compares as the empty string. Equal neighbours fail, so duplicates
                // are rejected along with disorder.
                if (i != 0 && (getStr(get(items[i - 1], "id")) ?: "") >= (getStr(get(items[i], "id")) ?: "")) {
                    ordered = false; break
                }
            }
            check(ordered, "registry-order")
        }
        return body!!
    }

    fun registry(w: Json?, identity: ByteArray, floor: Json?): String {
        val body = checkRegistry(w, identity)
        check(
            getN(get(body, "gen")) ?: -1L > (getN(get(floor, "gen")) ?: -1L) ||
                (getN(get(body, "gen")) == getN(get(floor, "gen")) &&
                    hashOf(body) == getStr(get(floor, "digest"))),
            "registry-generation"
        )
        return hashOf(body)
    }

    private fun argSpecOk(s: Json): Boolean {
        val type = getStr(get(s, "type"))
        if (!isObj(s) || type !in Proto.ARG_TYPES) return false
        val extra: List<String> = when (type) {
            "text" -> listOf("agent")
            "enum" -> listOf("values")
            "envelope" -> listOf("purpose")
            "device-keys" -> listOf("kinds")
            else -> emptyList()
        }
        // The !! is reached only after isObj has passed on the line above.
        val hasNullable = ("nullable" in getMembers(s)!!)
        // The allowed keys are type, the extra keys for that type, and nullable only when present.
        // nullable may only be true.
        if (!exactKeys(s, listOf("type") + extra + (if (hasNullable) listOf("nullable") else emptyList()))) return false
        if (hasNullable && get(s, "nullable") != getJ(true)) return false
        return when (type) {
            "enum" -> {
                val vals = getList(get(s, "values"))
                !(vals == null || vals.isEmpty() || vals.any { !isText(it) })
            }
            "envelope" -> getStr(get(s, "purpose")) in Seal.PURPOSES
            "device-keys" -> {
                val kinds = getList(get(s, "kinds"))
                !(kinds == null || kinds.isEmpty() || kinds.any { getStr(it) !in Proto.DEVICE_KINDS })
            }
            "text" -> get(s, "agent") is JBool
            else -> true
        }
    }

    private fun privateClassOk(o: Json): Boolean {
        // Only the private-approve class has further rules. Every other class passes here.
        if (getStr(get(o, "class")) != "private-approve") return true
        val name = getStr(get(o, "name"))
        if (name == null || !name.startsWith("private.")) return false
        if (get(o, "target") !is JNull || get(o, "value") !is JNull) return false
        val args = getMembers(get(o, "args")) ?: return false
        return args.values.all { getStr(get(it, "type")) in Proto.PRIVATE_ARG_TYPES }
    }

    fun opListShape(l: Json?): Boolean {
        val arr = get(l, "ops") as? JArr ?: return false
        if (!exactKeys(l, "t", "v", "version", "ops")) return false
        if (getStr(get(l, "t")) != "op-list" || !isOne(get(l, "v")) || !isInt(get(l, "version"))) return false
        for ((i, op) in arr.items.withIndex()) {
            if (!exactKeys(op, "name", "class", "target", "args", "value", "card")) return false
            if (!isName(get(op, "name")) || getStr(get(op, "class")) !in Proto.CLASSES) return false
            // Op names must be strictly ascending, which also rejects duplicates.
            if (i != 0 && (getStr(get(arr.items[i - 1], "name")) ?: "") >= (getStr(get(op, "name")) ?: "")) return false
            if (get(op, "target") !is JNull && getStr(get(op, "target")) !in Proto.TARGET_KINDS) return false
            if (!isObj(get(op, "args"))) return false
            if (getMembers(get(op, "args"))!!.values.any { !argSpecOk(it) }) return false
            if (!valueSlotOk(get(op, "value"))) return false
            if (!exactKeys(get(op, "card"), "en") || !isText(get(get(op, "card"), "en"))) return false
            if (!privateClassOk(op)) return false
        }
        return true
    }

    private fun withdrawnIn(list: List<Json>, kind: String?, version: Long?, sha256: String?): Boolean =
        list.isNotEmpty() && list.any {
            getStr(get(it, "kind")) == kind &&
                getN(get(it, "version")) == version &&
                getStr(get(it, "sha256")) == sha256
        }

    private fun opListStatementShape(s: Json?): Boolean =
        exactKeys(s, "t", "v", "version", "digest", "approvedBy") &&
            getStr(get(s, "t")) == "op-list-statement" &&
            isOne(get(s, "v")) && isInt(get(s, "version")) && hex64(get(s, "digest"))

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
        // The list must match the statement on both its hash and its version before anything else
        // about it is trusted.
        check(
            opListShape(list) &&
                hashOf(list!!) == getStr(get(body, "digest")) &&
                getN(get(list, "version")) == getN(get(body, "version")),
            "op-list-digest"
        )
        check(
            !withdrawnIn(withdrawn, "op-list", getN(get(body, "version")), getStr(get(body, "digest"))),
            "op-list-withdrawn"
        )
        check(
            getN(get(body, "version")) ?: -1L > (getN(get(floor, "version")) ?: -1L) ||
                (getN(get(body, "version")) == getN(get(floor, "version")) &&
                    getStr(get(body, "digest")) == getStr(get(floor, "sha256"))),
            "op-list-floor"
        )
        // The proof binds only version and digest. The list content is bound through the digest
        // checked above.
        Proof.checkProof(
            get(body, "approvedBy"), anchors, "trust.op-list",
            obj("version" to get(body, "version")!!, "digest" to get(body, "digest")!!)
        )
        return getStr(get(body, "digest"))!!
    }

    private fun releaseSourceOk(r: Json?): Boolean {
        val source = get(r, "source")
        val base = get(source, "base")
        return exactKeys(source, "repo", "commit", "base") &&
            isText(get(source, "repo")) && hex40(get(source, "commit")) &&
            (base is JNull || (getStr(get(r, "product")) != "bundle" && hex40(base)))
    }

    private fun releaseUrlOk(r: Json?): Boolean =
        if (getStr(get(r, "product")) in Proto.LOCATED_PRODUCTS) isCapabilityUrl(get(r, "url"))
        else get(r, "url") is JNull

    private fun releaseShape(r: Json?): Boolean =
        exactKeys(r, "t", "v", "product", "version", "sha256", "size", "url", "signer", "source", "approved", "notBefore", "approvedBy") &&
            getStr(get(r, "t")) == "release" && isOne(get(r, "v")) &&
            getStr(get(r, "product")) in Proto.PRODUCTS &&
            isInt(get(r, "version")) && hex64(get(r, "sha256")) && isInt(get(r, "size")) &&
            releaseUrlOk(r) &&
            (if (getStr(get(r, "product")) == "android") hex64(get(r, "signer"))
            else get(r, "signer") is JNull) &&
            releaseSourceOk(r) && isInt(get(r, "approved")) && isInt(get(r, "notBefore"))

    private fun releaseWaitOk(r: Json?): Boolean {
        val approvedBy = get(r, "approvedBy")
        if (!isObj(approvedBy) || !isObj(get(approvedBy, "approval"))) return false
        // approved must equal the approval's expiry, and notBefore may not come before it.
        if (getN(get(r, "approved")) != getN(get(get(approvedBy, "approval"), "expires"))) return false
        return ((getN(get(r, "notBefore")) ?: 0L) - (getN(get(r, "approved")) ?: 0L)) >= 0L
    }

    fun release(w: Json?, identity: ByteArray, anchors: Json?, now: Long, withdrawn: List<Json>): Json {
        check(sigOk(w, identity), "release-signature")
        val body = get(w, "body")
        check(releaseShape(body), "release-shape")
        if (getStr(get(body, "product")) == "bundle") {
            // A bundle carries no approval and no wait: notBefore must equal approved.
            check(get(body, "approvedBy") is JNull && getN(get(body, "notBefore")) == getN(get(body, "approved")), "release-no-wait")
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
                // The binding is null when any of its bound fields is missing.
                if (pairs.all { it.second != null }) JObj(pairs.associate { it.first to it.second!! }) else null
            }
            Proof.checkProof(get(body, "approvedBy"), anchors, "trust.release", binding)
        }
        // A missing notBefore counts as Long.MAX_VALUE, so the release is held back.
        check(now >= (getN(get(body, "notBefore")) ?: Long.MAX_VALUE), "release-not-yet")
        check(
            !withdrawnIn(withdrawn, getStr(get(body, "product")), getN(get(body, "version")), getStr(get(body, "sha256"))),
            "release-withdrawn"
        )
        return body!!
    }

    fun releaseFloor(r: Json, floor: Json?) {
        // A release at the floor version passes only with the floor's sha256. A lower version
        // always fails.
        check(
            getN(get(r, "version")) ?: -1L > (getN(get(floor, "version")) ?: -1L) ||
                (getN(get(r, "version")) == getN(get(floor, "version")) &&
                    getStr(get(r, "sha256")) == getStr(get(floor, "sha256"))),
            "release-floor"
        )
    }

    private fun overrideShape(o: Json?): Boolean =
        exactKeys(o, "t", "v", "kind", "from", "version", "sha256", "approvedBy") &&
            getStr(get(o, "t")) == "floor-override" && isOne(get(o, "v")) &&
            getStr(get(o, "kind")) in (listOf("op-list") + Proto.PRODUCTS) &&
            exactKeys(get(o, "from"), "version", "sha256") &&
            isInt(get(get(o, "from"), "version")) && hex64(get(get(o, "from"), "sha256")) &&
            isInt(get(o, "version")) && hex64(get(o, "sha256"))

    // Checks a floor-override document and answers with its body; atFloor
    // also binds its "from" to the current floor of its kind.
    private fun checkOverride(w: Json?, identity: ByteArray, anchors: Json?, withdrawn: List<Json>, floors: Json?, atFloor: Boolean): Json {
        check(sigOk(w, identity), "override-signature")
        val body = get(w, "body")
        check(overrideShape(body), "override-shape")
        // The "from" pair must equal the current floor of the same kind, for example {version 7,
        // sha256 X}. A withdrawal skips this binding.
        if (atFloor) check(sameJson(get(body, "from"), get(floors, getStr(get(body, "kind")) ?: "")), "override-from")
        // An override may only go down: from version 7 allows version 5, but not 7 or 9. A missing
        // version on either side fails this check.
        check((getN(get(body, "version")) ?: Long.MAX_VALUE) < (getN(get(get(body, "from"), "version")) ?: -1L), "override-lower")
        check(
            !withdrawnIn(withdrawn, getStr(get(body, "kind")), getN(get(body, "version")), getStr(get(body, "sha256"))),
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

    fun floorOverride(w: Json?, identity: ByteArray, anchors: Json?, floors: Json, withdrawn: List<Json>): Json =
        checkOverride(w, identity, anchors, withdrawn, floors, true)

    fun withdrawal(w: Json?, identity: ByteArray, anchors: Json?, withdrawn: List<Json>): Json =
        checkOverride(w, identity, anchors, withdrawn, null, false)

    // The entry a checkOverride body withdraws: its kind at the "from" version.
    fun withdrawnOf(o: Json): Json = obj(
        "kind" to get(o, "kind")!!,
        "version" to get(get(o, "from"), "version")!!,
        "sha256" to get(get(o, "from"), "sha256")!!
    )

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
        var floors0 = floors
        var withdrawn0 = withdrawn
        fun keep(w: Json) {
            // An entry is added only if no entry with the same kind, version and sha256 is already
            // there.
            if (!withdrawnIn(withdrawn0, getStr(get(w, "kind")), getN(get(w, "version")), getStr(get(w, "sha256")))) {
                withdrawn0 = withdrawn0 + w
            }
        }
        val (overrides, candidates) = items.partition {
            getStr(get(get(it, "body"), "t")) == "floor-override"
        }
        // A withdrawal rides ahead of everything: what it voids must not pass
        // on its way. Each override keeps the withdrawn list it was checked
        // against.
        val before = overrides.map { item ->
            val seen = withdrawn0
            try {
                keep(withdrawnOf(withdrawal(item, identity, anchors, seen)))
            } catch (_: CheckError) {
            }
            seen
        }
        // Releases newest first, then the overrides.
        val offered: List<Pair<Json, List<Json>?>> =
            candidates.sortedByDescending { getN(get(get(it, "body"), "version")) ?: -1L }
                .map { it to null } +
                overrides.zip(before)
        val ok = BooleanArray(offered.size)
        val why = arrayOfNulls<String>(offered.size)
        // Passes repeat until one leaves the floors as it found them; the last pass's items stand.
        while (true) {
            val taken = mutableListOf<Json>()
            var current = floors0
            for ((i, pair) in offered.withIndex()) {
                val (item, onWithdrawn) = pair
                try {
                    val w: Json
                    if (onWithdrawn == null) {
                        w = release(item, identity, anchors, now, withdrawn0)
                        val p = getStr(get(w, "product"))!!
                        releaseFloor(w, get(current, p))
                        // Products raised at install keep their floor here.
                        if (p !in raisedAtInstall) {
                            val cur = getMembers(current)!!
                            current = JObj(
                                cur + (p to obj("version" to get(w, "version")!!, "sha256" to get(w, "sha256")!!))
                            )
                        }
                    } else {
                        w = floorOverride(item, identity, anchors, current, onWithdrawn)
                        val members = getMembers(current)!!
                        val k = getStr(get(w, "kind"))!!
                        current = JObj(
                            members + (k to obj("version" to get(w, "version")!!, "sha256" to get(w, "sha256")!!))
                        )
                        // keep skips entries already present, so an entry added while building
                        // "before" is not added twice.
                        keep(withdrawnOf(w))
                    }
                    taken.add(w)
                    ok[i] = true
                } catch (e: CheckError) {
                    why[i] = e.check
                }
            }
            // ok is never reset between passes. An item that never passed threw in every pass, so
            // its why entry is set when refused is built.
            if (current == floors0) {
                val refused = offered.indices.filter { !ok[it] }.map { why[it]!! }
                return TakenDelivery(current, withdrawn0, taken, refused)
            }
            floors0 = current
        }
    }
}
