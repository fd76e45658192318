/*
 * Validates the wire values of a setup exchange and returns checked bodies. offer() runs first;
 * its returned body is then the reference that first(), answer(), plan() and firstAnchors()
 * compare against, mostly through the identity, sign key, wg key and phone. first() returns a
 * First, whose kept() folds the accepted list, registry and request into DeviceState. Each failed
 * condition is reported through check() with a short setup-prefixed code.
 */
package shell.protocol.check

import shell.protocol.codes.Codes
import shell.protocol.crypto.kidOf
import shell.protocol.device.DeviceState
import shell.protocol.json.Hex
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.json.sha256
import shell.protocol.json.str

/**
 * Setup checks as pure functions over wire values: the offer, the first planning turn, the new device's
 * answer, and the pending first work. Every check throws on failure.
 */
object Setup {
    /**
     * Exact args and value the unlock-vault op must carry; first() compares them with sameJson, so
     * no extra or missing fields are accepted.
     */
    private val HW_UNLOCK_ARGS = obj("recipient" to obj("type" to "hash".j), "wrap" to obj("type" to "envelope".j, "purpose" to "vault-key".j))
    private val HW_UNLOCK_VALUE = obj("to" to "unlock".j, "purpose" to "unlock-vault".j)
    private val PIN_NEW_VALUE = obj("to" to "pin".j, "purpose" to "pin-new".j)
    private val CANCEL_ARGS = obj("pending" to obj("type" to "id".j))

    /**
     * The body must have exactly these keys, and wg must decode to 32 bytes.
     */
    private fun offerShape(o: Json?) = exactKeys(o, "t", "v", "identity", "keys", "wg", "oneTime", "phone", "at") &&
        o["t"].str == "setup-offer" && isOne(o["v"]) && isPoint(o["identity"]) && anchorKeysOk(o["keys"]) &&
        bytesOf(o["wg"], 32) != null && hex8(o["oneTime"]) && hex64(o["phone"]) && isInt(o["at"])

    /** The offer, signed by its identity, matching the console code's commitment and one-time value and this phone. */
    fun offer(w: Json?, code: Json?, phone: ByteArray): Json {
        // The signature is verified with the 65-byte identity read from the body itself, before
        // the shape check; the commitment check below then ties that identity to the console code.
        check(sigOk(w, bytesOf(w["body"]["identity"], 65)), "setup-offer-signature")
        val body = w["body"]
        check(offerShape(body), "setup-offer-shape")
        val identity = bytesOf(body["identity"], 65)!!
        val consoleCode = Codes.readConsoleCodeOrNull(code.str)
        // Passes only when the console code parses, its commitment equals the first 16 bytes of
        // SHA-256 over the identity, and its one-time bytes hex-encode to the body's oneTime
        // string.
        check(consoleCode != null && consoleCode.commitment.contentEquals(sha256(identity).copyOfRange(0, 16)) &&
            Hex.encode(consoleCode.oneTime) == body["oneTime"].str, "setup-commitment")
        // The offer must name this phone, compared as the kidOf string of the phone key.
        check(body["phone"].str == kidOf(phone), "setup-offer-phone")
        return body!!
    }

    /**
     * Result of first(); holds the checked parts so kept() can store them.
     */
    class First(
        val list: Json,             // the drawn operations list
        val registry: Json,
        val request: Json,          // the signed request
        val challenge: Json,
    ) {
        val requestBody: Json get() = request["body"]!!
        val version: Long get() = list["version"].n!!
        /**
         * Ids of registry targets whose kind is "box"; a missing targets list gives an empty
         * result, and targets without a string id are dropped.
         */
        val boxes: List<String> get() = (registry["targets"].list ?: emptyList()).filter { it["kind"].str == "box" }.mapNotNull { it["id"].str }

        /** Records the first request as seen, keeps the list and registry, and pins the op-list floor. */
        fun kept(state: DeviceState, offer: Json): DeviceState =
            state.copy(seen = state.seen + Card.Seen(kidOfB64(offer["keys"]["sign"])!!, requestBody["seq"].n!!, hashOf(requestBody)),
                opList = list, registry = registry)
                .withFloor("op-list", obj("version" to list["version"]!!, "sha256" to hashOf(list).j))
    }

    /**
     * Anchors accepted by firstAnchors().
     */
    class Pinned(
        val identity: ByteArray,
        val root: String,           // hash of the signed anchors body
        val anchors: Json,          // the signed body
    )

    class Answered(val pinned: Pinned, val network: Json, val plan: NetworkPlan.Plan)

    /** The device's answer, checked against the offer and the claim. */
    fun answer(answer: Json, offer: Json, claim: Json): Answered {
        /**
         * Anchors are checked before the network plan; both are checked against the same offer.
         */
        val pinned = firstAnchors(answer["anchors"], offer, claim)
        val network = plan(answer["network"], offer)
        /**
         * NetworkPlan.read parses only the body that has already passed plan().
         */
        return Answered(pinned, network, NetworkPlan.read(network))
    }

    private fun wgKey(s: Json?) = bytesOf(s, 32) != null

    /**
     * Every nested object must match its exact key set; wg keys must decode to 32 bytes, and ports
     * must be integers.
     */
    private fun networkPlanShape(n: Json) =
        exactKeys(n, "t", "v", "address", "range", "hub", "safe", "room") && n["t"].str == "network" &&
            isOne(n["v"]) && isText(n["address"]) && isText(n["range"]) &&
            exactKeys(n["hub"], "wg", "endpoint", "address") && wgKey(n["hub"]["wg"]) &&
                isText(n["hub"]["endpoint"]) && isText(n["hub"]["address"]) &&
            exactKeys(n["safe"], "wg", "endpoint", "address", "host", "port") && wgKey(n["safe"]["wg"]) &&
                isText(n["safe"]["endpoint"]) && isText(n["safe"]["address"]) &&
                isText(n["safe"]["host"]) && isInt(n["safe"]["port"]) &&
            exactKeys(n["room"], "address", "port") && isText(n["room"]["address"]) && isInt(n["room"]["port"])

    /** The network plan, signed by the offer's identity; its safe wg key must be the offer's. */
    fun plan(w: Json?, offer: Json): Json {
        // An absent signed body becomes an empty object, so the shape check fails instead of a
        // null passing further.
        val body = signedBody(w) ?: JObj(emptyMap())
        // The plan's safe wg key must equal the offer's wg string exactly.
        check(sigOk(w, bytesOf(offer["identity"], 65)) && networkPlanShape(body) &&
            body["safe"]["wg"].str == offer["wg"].str, "setup-plan")
        return body
    }

    /** The first move: the op list, registry, signed request and challenge, each checked against the offer. */
    fun first(f: Json?, offer: Json, person: String): First {
        check(exactKeys(f, "list", "registry", "request", "challenge"), "setup-first-shape")
        val request = f["request"]
        check(sigOk(request, bytesOf(offer["keys"]["sign"], 65)), "setup-first-signature")
        val body = request["body"]
        // spanOk limits the request's created-to-expires span to 24 * 3600 * 1000 = 86,400,000 ms.
        check(requestShape(body) && spanOk(body["created"], body["expires"], 24 * 3600 * 1000L), "setup-first-request")
        // This must be the first request under the offer's sign key, so seq must be 1.
        check(body!!["seq"].n == 1L, "setup-first-number")
        check(sameJson(body["origin"], obj("device" to offer["phone"]!!)) && body["person"].str == person, "setup-first-origin")
        val list = f["list"]
        check(Documents.opListShape(list) && list["version"].n == 1L, "setup-first-list")
        // The unlock op is found under the name Proto.UNLOCK_OPS maps from "unlock-vault", and it
        // must be untargeted money-class with the fixed args and value.
        val unlockOp = opNamed(list!!, Proto.UNLOCK_OPS["unlock-vault"]!!)
        check(unlockOp != null && unlockOp["class"].str == "money" && unlockOp["target"] is JNull &&
            sameJson(unlockOp["args"], HW_UNLOCK_ARGS) && sameJson(unlockOp["value"], HW_UNLOCK_VALUE), "setup-first-unlock")
        // The list must also carry the lockout-clear, PIN-forgot and recovery-cancel exits as
        // untargeted tap ops.
        check(tapExitOk(list, "lockout.clear", JNull) &&
            tapExitOk(list, "pin.forgot", PIN_NEW_VALUE) &&
            cancelExitOk(list), "setup-first-exits")
        val identity = bytesOf(offer["identity"], 65)!!
        val registry = Documents.checkRegistry(f["registry"], identity)
        // The request must reference generation 1 with the digest of the registry just checked,
        // and the registry itself must be generation 1.
        check(sameJson(body["registry"], obj("gen" to 1.j, "digest" to hashOf(registry).j)) && registry["gen"].n == 1L,
            "setup-first-registry")
        val op = opNamed(list, "trust.op-list")
        // The request must approve trust.op-list as a big op whose args bind this list's version
        // and hash.
        check(body["op"]["name"].str == "trust.op-list" && op["class"].str == "big" &&
            Card.opMatches(op, body, registry) &&
            sameJson(body["op"]["args"], obj("version" to list["version"]!!, "digest" to hashOf(list).j)),
            "setup-first-op")
        // The request must have been drawn against this exact list.
        check(body["op"]["list"].str == hashOf(list), "setup-first-drawn")
        val challenge = f["challenge"]
        // The challenge must point at the hash of the request body and must not expire after the
        // request does.
        check(challengeShape(challenge) && challenge["request"].str == hashOf(body) &&
            challenge["expires"].n!! <= body["expires"].n!!, "setup-first-challenge")
        return First(list, registry, f["request"]!!, challenge!!)
    }

    /**
     * Returns the first op with that name, or null when there is no ops list or no match.
     */
    private fun opNamed(list: Json, name: String) = list["ops"].list?.firstOrNull { it["name"].str == name }

    /**
     * Passes when any entry matches; a missing ops list gives false.
     */
    private fun tapExitOk(list: Json, name: String, value: Json) =
        list["ops"].list?.any { it["name"].str == name && it["class"].str == "tap" &&
            it["target"] is JNull && sameJson(it["args"], JObj(emptyMap())) && sameJson(it["value"], value) } == true

    /**
     * The cancel exit needs a pending id argument and a null value.
     */
    private fun cancelExitOk(list: Json) =
        list["ops"].list?.any { it["name"].str == "recovery.cancel" && it["class"].str == "tap" &&
            it["target"] is JNull && sameJson(it["args"], CANCEL_ARGS) && it["value"] is JNull } == true

    /**
     * The anchors, signed by the offer's identity, at generation 1, carrying the offer's keys and the
     * claim's hw and sheets. The root is the hash of the signed body.
     */
    fun firstAnchors(w: Json?, offer: Json, claim: Json): Pinned {
        val identity = bytesOf(offer["identity"], 65)!!
        val body = signedBody(w) ?: JObj(emptyMap())
        // Anchors must be generation 1, name the identity's kid as server, and copy the offer's
        // keys and the claim's hw, sheetA and sheetB.
        check(sigOk(w, identity) && anchorsShape(body) && body["gen"].n == 1L &&
            body["server"].str == kidOf(identity) && sameJson(body["keys"], offer["keys"]) &&
            sameJson(body["hw"], claim["hw"]) && body["sheetA"].str == claim["sheetA"].str &&
            body["sheetB"].str == claim["sheetB"].str, "setup-anchors")
        // The root is hashOf over the signed body, not over the outer wrapper.
        return Pinned(identity, hashOf(body), body)
    }
}
