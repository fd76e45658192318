/*
 * Checks an incoming sealed card, which carries a signed operation request plus its challenge and
 * reviews, against the receiver's local state, and returns what was accepted. `receive` runs the
 * checks in a fixed order: it walks anchor links to the current anchors, opens and shape-checks
 * the card, and then tests the request's signature, sequence, binding, expiry, op list, registry
 * and operation spec. It then runs the extra checks for anchor changes and device enrolment, then
 * the reviews, then the copy generation. Each failed check is reported with its own tag string
 * through `check`, and the helpers above `receive` are pure predicates over `Json` values.
 */
package shell.protocol.check

import shell.protocol.codes.Codes
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.json.Hex
import shell.protocol.json.JArr
import shell.protocol.json.JNull
import shell.protocol.json.JStr
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.members
import shell.protocol.json.obj
import shell.protocol.json.str

object Card {
    /**
     * Allowed top-level key names for each device kind; `deviceKeysOk` accepts a key object only
     * if its key set equals one of these lists exactly.
     */
    private val KEY_SETS = mapOf(
        "phone" to listOf("sign", "agree", "wg"),
        "pc" to listOf("sign", "agree", "wg"),
        "tower" to listOf("sign", "wg"),
        "reviewer" to listOf("sign"),
    )

    /** Keys must exactly match the key set of one of the kinds; agree and wg are checked only when present. */
    fun deviceKeysOk(k: Json?, kinds: List<String>): Boolean {
        // The keys pass if at least one of the allowed kinds matches; a kind missing from
        // `KEY_SETS` never matches.
        if (kinds.none { kind -> KEY_SETS[kind]?.let { exactKeys(k, it) } == true }) return false
        val members = k.members!!
        return isPoint(k["sign"]) &&
            (!members.containsKey("agree") || isPoint(k["agree"])) &&
            (!members.containsKey("wg") || bytesOf(k["wg"], 32) != null)
    }

    /**
     * An explicit null is accepted only when the spec marks the argument nullable; otherwise the
     * spec's `type` selects the test, and a missing or unknown type rejects.
     */
    private fun argOk(spec: Json, value: Json?, op: Json?): Boolean = when {
        value is JNull -> spec["nullable"] == true.j
        else -> when (spec["type"].str ?: return false) {
            "commit" -> hex40(value)
            "id" -> hex32(value)
            "int" -> isInt(value)
            "text" -> isText(value)
            "enum" -> spec["values"].list?.any { it == value } == true
            "envelope" -> Seal.envelopeShape(value) && value["p"].str == spec["purpose"].str
            "device-keys" -> deviceKeysOk(value, spec["kinds"].list?.mapNotNull { it.str } ?: emptyList())
            "target" -> value == op["target"]
            "hash" -> hex64(value)
            else -> false
        }
    }

    /**
     * A request matches only when class and value agree with the spec, the target rule holds, both
     * sides name the same argument keys, and every argument passes its spec.
     */
    internal fun opMatches(spec: Json?, request: Json, registry: Json): Boolean {
        if (spec == null || spec["class"].str != request["op"]["class"].str ||
            !sameJson(spec["value"], request["value"])
        ) return false
        val target = request["op"]["target"]
        // A spec with a null target requires a null request target; otherwise the registry must
        // list a target with that id whose kind equals the spec's target string.
        val targetOk = if (spec["target"] is JNull) target is JNull else {
            registry["targets"].list?.any { t ->
                t["id"] == target && t["kind"].str == spec["target"].str
            } == true
        }
        val specArgs = spec["args"].members ?: return false
        val requestArgs = request["op"]["args"].members ?: return false
        // Comparing sorted key lists makes an extra argument fail as surely as a missing one.
        val same = requestArgs.keys.sorted() == specArgs.keys.sorted()
        return targetOk && same && specArgs.all { (key, s) -> argOk(s, requestArgs[key], request["op"]) }
    }

    /**
     * Only values whose `to` is "unlock" are restricted, and their op name must be the one
     * `Proto.UNLOCK_OPS` maps the purpose to; every other value passes.
     */
    private fun unlockReleaseOk(request: Json): Boolean {
        val value = request["value"]
        if (value is JNull || value["to"].str != "unlock") return true
        return Proto.UNLOCK_OPS[value["purpose"].str] == request["op"]["name"].str
    }

    /**
     * The proposed anchors must be signed under `identity`, well formed, at the generation given
     * in the args, and hash to the args' `anchors` string.
     */
    private fun proposedOk(w: Json?, args: Json?, identity: ByteArray): Boolean =
        isObj(w) && sigOk(w, identity) && anchorsShape(w["body"]) &&
            w["body"]["gen"].n == args["gen"].n && args["gen"] != null &&
            hashOf(w["body"]!!) == args["anchors"].str

    private fun pcKeysShape(b: Json?): Boolean =
        exactKeys(b, "t", "v", "keys", "name") && b["t"].str == "pc-keys" && isOne(b["v"]) &&
            deviceKeysOk(b["keys"], listOf("pc")) && isText(b["name"])

    private fun cardShape(c: Json?): Boolean =
        exactKeys(c, "t", "v", "request", "challenge", "reviews") && c["t"].str == "card" &&
            isOne(c["v"]) && c["reviews"] is JArr

    private fun takesCommit(spec: Json?): Boolean {
        if (!isObj(spec)) return false
        val a = spec["args"].members ?: return false
        return a.values.any { it["type"].str == "commit" }
    }

    /**
     * Keeps the `REVIEW_ROLES` order, dropping each role whose device kind has no enrolled device.
     */
    private fun enrolledRoles(devices: List<Json>): List<String> = Proto.REVIEW_ROLES
        .mapNotNull { (role, kind) -> role.takeIf { devices.any { d -> d["kind"].str == kind } } }

    /**
     * "trust." operations need exactly one review per enrolled role, in that order; other
     * operations accept either a single tower review or no reviews, and no reviews only when the
     * spec takes no commit argument.
     */
    private fun reviewRolesOk(
        reviews: List<Json>, request: Json, spec: Json?, devices: List<Json>,
    ): Boolean {
        if (reviews.any { !isObj(it) || !isObj(it["body"]) }) return false
        val roles = reviews.map { it["body"]["role"] }
        if (roles.any { it == null }) return false
        val names = roles.map { it.str }
        val isTrust = request["op"]["name"].str!!.startsWith("trust.")
        return when {
            isTrust -> roles.all { it is JStr } && names == enrolledRoles(devices)
            roles.all { it is JStr } && names == listOf("tower") -> true
            else -> roles.isEmpty() && !takesCommit(spec)
        }
    }

    /**
     * Tower reviews may carry `Proto.TOWER_FLAGS`; every other role is checked against an empty
     * flag list.
     */
    private fun reviewShape(b: Json?): Boolean {
        val role = b["role"].str
        return exactKeys(b, "t", "v", "role", "request", "commit", "users", "flagged", "flags") &&
            b["t"].str == "review" && isOne(b["v"]) && role in Proto.REVIEW_ROLES &&
            hex64(b["request"]) && (b["commit"] is JNull || hex40(b["commit"])) &&
            isText(b["users"]) && isText(b["flagged"]) &&
            flagsOk(b["flags"], if (role == "tower") Proto.TOWER_FLAGS else emptyList())
    }

    /**
     * Returns the 65-byte sign key of the first device of that kind, or null when none exists or
     * the key does not decode.
     */
    fun kindKey(devices: List<Json>, kind: String): ByteArray? =
        devices.firstOrNull { it["kind"].str == kind }?.let { bytesOf(it["sign"], 65) }

    /**
     * The review is verified with the sign key of the device kind mapped from its role. It must
     * name the request's hash and repeat the request's commit argument, or be null when there is
     * none.
     */
    private fun checkReview(w: Json, request: Json, devices: List<Json>) {
        val kind = w["body"]["role"].str?.let { Proto.REVIEW_ROLES[it] }
        check(sigOk(w, kind?.let { kindKey(devices, it) }), "review-signature")
        check(reviewShape(w["body"]), "review-shape")
        val commit = request["op"]["args"]["commit"].str
        val wc = w["body"]["commit"]
        check(
            w["body"]["request"].str == hashOf(request) &&
                (if (commit == null) wc is JNull else wc.str == commit),
            "review-binding",
        )
    }

    /**
     * Local receiver state the card is checked against; `seen` holds the requests already accepted
     * from each signer.
     */
    class View(
        val identity: ByteArray,
        val anchors: Json,
        val agree: Agreement,
        val device: String,
        val now: Long,
        val opList: Json,
        val registry: Json,
        val copy: Json,
        val seen: List<Seen>,
        val devices: List<Json>,
    )

    data class Seen(val key: String, val seq: Long, val request: String)

    class Received(
        val request: Json,
        val requestHash: String,
        val signer: String,
        val challenge: Json,
        val reviews: List<Json>,
        val anchors: Json,
        val anchorsLinks: List<Json>,
        val copy: Json,
        val newerCopy: Json?,
        val change: Json?,
        val spec: Json?,
    )

    /**
     * The checks run in order, and each later check relies on values the earlier ones confirmed to
     * be present.
     */
    fun receive(
        links: List<Json>, envelope: Json?, manifest: Json?, proposed: Json?,
        code: Json?, view: View,
    ): Received {
        var anchors = view.anchors
        /**
         * Each link is accepted against the anchors built so far, so the request is verified under
         * the last anchors in the chain.
         */
        for (link in links) {
            Anchors.accept(link, anchors, view.identity)
            anchors = link["anchors"]["body"]!!
        }
        val card = tryParse(Seal.open(envelope, view.agree, "card"))
        check(cardShape(card), "card-shape")
        val request = card["request"]
        check(sigOk(request, bytesOf(anchors["keys"]["sign"], 65)), "card-request-signature")
        val body = request["body"]
        check(requestShape(body) && spanOk(body["created"], body["expires"], 86400000L), "card-request-shape")
        val h = hashOf(body!!)
        val seq = body["seq"].n!!
        /**
         * Example: if a signer has seen seq 3 and 5, seq 5 with another hash fails as a fork, seq
         * 5 with the same hash fails as seen, and seq 4 fails the order check.
         */
        val signed = view.seen.filter { it.key == request["by"].str }
        val atSeq = signed.filter { it.seq == seq }
        check(atSeq.all { it.request == h }, "card-sequence-fork")
        check(atSeq.isEmpty(), "card-sequence-seen")
        check(signed.all { it.seq < seq }, "card-sequence-order")
        /**
         * The AAD ties the envelope to this device and this exact request hash, so a card sealed
         * for another device or request fails here.
         */
        val expectedAad = obj(
            "t" to "card-aad".j, "v" to 1.j, "device" to view.device.j, "request" to h.j,
        )
        check(sameJson(envelope["aad"], expectedAad), "card-binding")
        val ch = card["challenge"]
        /**
         * The challenge must name this request and expire no later than it; a missing expiry
         * counts as `Long.MAX_VALUE` and so fails.
         */
        val challengeLiveEnough = challengeShape(ch) && ch["request"].str == h &&
            (ch["expires"].n ?: Long.MAX_VALUE) <= body["expires"].n!!
        check(challengeLiveEnough, "card-challenge")
        check(view.now < body["expires"].n!!, "card-expired")
        /**
         * The request must have been drawn under the receiver's exact op list and registry
         * generation and digest.
         */
        check(body["op"]["list"].str == hashOf(view.opList), "card-op-list")
        check(
            body["registry"]["gen"].n == view.registry["gen"].n &&
                body["registry"]["digest"].str == hashOf(view.registry),
            "card-registry",
        )
        val opName = body["op"]["name"].str!!
        val spec = view.opList["ops"].list?.firstOrNull { it["name"].str == opName }
        check(opMatches(spec, body, view.registry), "card-op")
        /**
         * A "trust.op-list" request may not propose the digest of the op list it was drawn under.
         */
        check(
            opName != "trust.op-list" || body["op"]["args"]["digest"].str != body["op"]["list"].str,
            "card-self-drawn",
        )
        check(unlockReleaseOk(body), "card-unlock")
        var change: Json? = null
        /**
         * An anchors change is accepted only with a valid proposed document that
         * `Anchors.hwStable` approves, and the resulting change is returned.
         */
        if (opName == "trust.anchors") {
            check(
                proposedOk(proposed, body["op"]["args"], view.identity) &&
                    Anchors.hwStable(anchors, proposed["body"]),
                "card-anchors-change",
            )
            change = Anchors.change(anchors, proposed["body"]!!)
        }
        /**
         * Enrolling a tower or reviewer needs a console code whose commitment matches the new sign
         * key and whose one-time value, in hex, equals the ticket argument.
         */
        if (opName == "device.add" && body["op"]["args"]["kind"].str in listOf("tower", "reviewer")) {
            val c = Codes.readConsoleCodeOrNull(code.str)
            val a = body["op"]["args"]
            check(
                c != null && c.commitment.contentEquals(commitmentOf(a["keys"]["sign"])) &&
                    Hex.encode(c.oneTime) == a["ticket"].str,
                "enrol-tower-code",
            )
        }
        /**
         * A pc enrolment code must decode to a pc-keys document whose keys and name are exactly
         * the request's arguments; an absent code parses as empty bytes.
         */
        if (opName == "device.add-pc") {
            val parsed = tryParse(bytesOf(code) ?: ByteArray(0))
            check(
                pcKeysShape(parsed) &&
                    sameJson(body["op"]["args"], obj("keys" to parsed["keys"]!!, "name" to parsed["name"]!!)),
                "enrol-pc-code",
            )
        }
        val reviews = card["reviews"].list!!
        check(reviewRolesOk(reviews, body, spec, view.devices), "card-reviews")
        reviews.forEach { checkReview(it, body, view.devices) }
        val copy = body["copy"]
        /**
         * At the same copy generation the head must match; a differing generation passes here.
         */
        check(
            copy["gen"].n != view.copy["gen"].n ||
                copy["head"].str == view.copy["head"].str,
            "card-copy-fork",
        )
        /**
         * Only a strictly newer copy generation needs its manifest checked, and only then are the
         * new copy and manifest returned in place of the view's copy.
         */
        val newerCopy = copy["gen"].n!! > view.copy["gen"].n!!
        if (newerCopy) {
            check(Copy.manifestNames(manifest, copy, view.identity), "card-copy-manifest")
        }
        return Received(
            body, h, request["by"].str!!, ch!!, reviews, anchors, links,
            if (newerCopy) copy!! else view.copy, if (newerCopy) manifest else null, change, spec,
        )
    }
}
