package shell.protocol.check

import kotlin.math.min
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.json.JArr
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.JStr
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.json.str

/** Fetched tower results. Each message is signature-checked, shape-checked and bound to its
 *  request before the caller uses it; every failed step stops with its own check name. */
object Fetch {

    /** The only refusal code passed on to callers; any other code reads as null. */
    const val DEVICE_MARKED = "device-marked"

    /**
     * Lowercase letters, digits and hyphens, 1 to 64 characters. Diagnostic codes also allow dots.
     */
    private val CHECK_NAME = Regex("[a-z0-9-]{1,64}")
    private val DIAGNOSTIC_CODE = Regex("[a-z0-9.-]{1,64}")

    /** A delivery body is exactly this shape. "recovery" pins both bounds null; every other
     *  kind carries integer bounds. */
    private fun deliveryShape(d: Json?): Boolean {
        val arr = d["items"] as? JArr ?: return false
        // Recovery requires both bounds to be JSON null. Every other kind requires both to be
        // integers.
        val shapeOk = if (d["what"].str == "recovery") d["after"] is JNull && d["next"] is JNull
        else isInt(d["after"]) && isInt(d["next"])
        return exactKeys(d, "t", "v", "what", "to", "after", "next", "items", "at") &&
                d["t"].str == "delivery" && isOne(d["v"]) && d["what"].str in Proto.FETCH_KINDS &&
                hex64(d["to"]) && shapeOk &&
                arr.items.all { hex64(it) } &&
                isInt(d["at"])
    }

    /** Each item's hash, in order; null for an unhashable item. */
    private fun hashesOf(items: Json?): Json? = items.list?.let {
        JArr(it.map { i -> safeHash(i)?.let(::JStr) ?: JNull })
    }

    /** A signed delivery: the signature verifies under the anchors, the body is bound to the
     *  request (kind, tower, `after`, `next` not below `after` outside recovery, `at` no earlier
     *  than the request and no later than `now + 60 s`) and the item hashes match the items
     *  shipped, in order. */
    class Delivered(
        val what: String,
        val next: Long?,
        val itemHashes: Json,
        val items: List<Json>,
        val anchors: Json
    )

    /** @param fetch the request on the wire — the delivery's pins are checked against it.
     *  @param anchors the current anchors; an "anchors" delivery advances them item by item
     *         first, so the delivery is verified under the keys it installs.
     *  @return the decoded body plus the (possibly advanced) anchors. */
    fun delivery(
        w: Json?, items: Json?, fetch: Json, anchors: Json,
        identity: ByteArray, now: Long
    ): Delivered {
        /**
         * Each anchors item is passed to Anchors.accept against the anchors installed by the item
         * before it, so the chain advances one step at a time. The delivery signature below is
         * then checked under the last anchors installed.
         */
        var anchors = anchors
        if (fetch["what"].str == "anchors")
            for (wa in items.list.orEmpty()) {
                Anchors.accept(wa, anchors, identity)
                anchors = wa["anchors"]["body"]!!
            }
        check(sigOk(w, bytesOf(anchors["keys"]["sign"], 65)), "delivery-signature")
        val b = w["body"]
        check(deliveryShape(b), "delivery-shape")
        val at = b["at"].n!!; val recovery = b["what"].str == "recovery"
        /**
         * The reply must echo the request's kind and after, and its to must equal the request's
         * from. For example, with a request at 1,000 and now 5,000, at must lie in 1,000..65,000.
         * In recovery, next is null, so the next ≥ after test is skipped.
         */
        check(
            b["what"].str == fetch["what"].str && b["to"].str == fetch["from"].str &&
                b["after"].n == fetch["after"].n &&
                (recovery || b["next"].n!! >= b["after"].n!!) &&
                at >= fetch["at"].n!! && at <= now + Proto.SKEW_MS,
            "delivery-binding"
        )
        /**
         * An unhashable item yields JNull, which can never equal a hex64 entry, so any such item
         * fails this check.
         */
        check(sameJson(hashesOf(items), b["items"]), "delivery-items")
        return Delivered(b["what"].str!!, b["next"].n, b["items"]!!, items.list.orEmpty(), anchors)
    }

    /** The done record: signed under [identity], shaped, and carrying exactly the expected
     *  device, ticket and start. Returns the record's hash and its `from`. */
    class Statement(val done: String, val from: String)

    fun recoveryStatement(
        w: Json?, identity: ByteArray, device: String, ticket: String, start: String
    ): Statement {
        /**
         * The record is verified under the caller's identity key, not under the anchors. The
         * device, ticket and start checks then fail separately under their own names.
         */
        check(sigOk(w, identity), "recovery-done-signature")
        val b = w["body"]
        check(Anchors.recoveryDoneShape(b), "recovery-done-shape")
        check(b["device"].str == device, "recovery-done-device")
        check(b["ticket"].str == ticket, "recovery-done-ticket")
        check(b["start"].str == start, "recovery-done-start")
        return Statement(hashOf(b!!), b["from"].str!!)
    }

    /** An in-band refusal — exactly `{refused, code}` with a valid check name; anything else is
     *  not a refusal. [code] is [DEVICE_MARKED] or null. */
    class Refusal(val check: String, val code: String?)

    fun refusal(answer: Json?): Refusal? {
        if (!exactKeys(answer, "refused", "code")) return null
        val check = answer["refused"].str?.takeIf { CHECK_NAME.matches(it) } ?: return null
        val c = answer["code"]
        if (c !is JNull && c !is JStr) return null
        /**
         * A non-string code is not a refusal at all. A string code other than DEVICE_MARKED is
         * kept as a refusal with a null code.
         */
        return Refusal(check, c.str?.takeIf { it == DEVICE_MARKED })
    }

    /** The reconstructed head: [body] when it verifies; [restored] true when the restore
     *  reference moved and its announcement is due; [unseen] the record of a running wait on a
     *  withheld head; [deferred] the record of a first-seen unannounced restore. */
    class Head(
        val body: Json,
        val restored: Boolean,
        val unseen: Json?,
        val deferred: Json?
    )

    /** @param announced the known announcements; a moved restore reference needs a matching one
     *         that is not a drill, not cancelled and past its `until`.
     *  @param paperWait when set and no [unseen] record exists, starts a 72 h wait.
     *  @param unseen the record of a running wait: restore + ends.
     *  @param locked whether a first-seen unannounced restore may be deferred.
     *  @param deferred the record of a deferred restore: restore + first.
     *  Fails with ledger-head-signature | -shape | -restore | -order | ledger-chain. */
    fun ledgerHead(
        w: Json?, links: Json?, anchors: Json, held: Json?,
        announced: List<Copy.Announced>, now: Long, paperWait: Long?, unseen: Json?, locked: Boolean,
        deferred: Json?
    ): Head {
        check(sigOk(w, bytesOf(anchors["keys"]["sign"], 65)), "ledger-head-signature")
        val b = w["body"]
        check(ledgerHeadShape(b), "ledger-head-shape")
        b!!
        // The restore reference moved against the held head.
        val forged = held != null && b["restore"] != held["restore"]
        val a = announced.firstOrNull { it.commitment == b["restore"].str }
        val resumed = deferred?.get("first").n
        /**
         * The wait ends 72 h (259,200,000 ms) after the earlier of paperWait and the deferral's
         * first sighting, or now when no deferral exists. For example, paperWait 10,000 with first
         * 4,000 gives ends 259,204,000. An existing unseen record is reused unchanged.
         */
        val wait = unseen ?: paperWait?.let { obj(
            "restore" to (deferred?.get("restore") ?: JNull),
            "ends" to (min(it, resumed ?: now) + 259_200_000L).j
        ) }
        val waitEnds = wait["ends"].n
        // A running wait keeps the held head, and the record keeps its other marks, such as a cancel.
        if (forged && a == null && b["restore"] !is JNull && waitEnds != null &&
            (wait["restore"] is JNull || wait["restore"] == b["restore"]) && now < waitEnds)
            return Head(held!!, false, JObj((wait as JObj).members + ("restore" to b["restore"]!!) + ("ends" to waitEnds.j)), null)
        // First sighting starts the deferral clock; a known deferral holds until 72 h have passed.
        if (forged && a == null && wait == null && locked && b["restore"] !is JNull) {
            val started = when {
                deferred == null -> obj("restore" to b["restore"]!!, "first" to now.j)
                deferred["restore"] == b["restore"] && now < resumed!! + 259_200_000L ->
                    obj("restore" to b["restore"]!!, "first" to resumed.j)
                else -> null
            }
            if (started != null) return Head(held!!, false, null, started)
        }
        val restored = forged
        /**
         * A moved restore needs an announcement for that commitment that is not a drill, not
         * cancelled, and whose until has passed.
         */
        if (forged) check(a != null && !a.drill && !a.cancelled && now >= a.until, "ledger-head-restore")
        // Without a restore, seq must advance over the held head, or stay equal with the same head.
        check(
            if (restored || held == null) true else
                b["seq"].n!! > held["seq"].n!! ||
                    (b["seq"].n == held["seq"].n && b["head"].str == held["head"].str),
            "ledger-head-order"
        )
        /**
         * After a restore the held head is dropped, so the new head is accepted only with an empty
         * link list.
         */
        check(chainOk(links, if (restored) null else held, b), "ledger-chain")
        return Head(b, restored, null, null)
    }

    /** Structural shape — seq ≥ 1, exact fields. */
    private fun ledgerHeadShape(h: Json?): Boolean =
        exactKeys(h, "t", "v", "seq", "head", "restore", "vault", "at") &&
                h["t"].str == "ledger-head" && isOne(h["v"]) && isInt(h["seq"]) && h["seq"].n!! >= 1L &&
                hex64(h["head"]) && (h["restore"] is JNull || hex32(h["restore"])) &&
                hex32(h["vault"]) && isInt(h["at"])

    /** The links continue the held head one seq at a time, each pointing at the previous hash,
     *  and the last one hashes to the new head. Without a held head no links are accepted. */
    private fun chainOk(links: Json?, held: Json?, h: Json): Boolean {
        val list = links.list
        val start = if (held == null) 0L else held["seq"].n!!
        // The link count must equal the seq gap. Held seq 5 and new seq 8 need exactly three links
        // with seqs 6, 7 and 8. Without a held head, links must be an empty list, and a missing
        // list fails.
        var p = list != null && list.size.toLong() == (if (held != null) h["seq"].n!! - start else 0L)
        var prev = held?.get("head").str
        var seqs = true; var chains = true
        for ((i, link) in (list ?: emptyList<Json>()).withIndex()) {
            p = p && ledgerLinkShape(link)
            seqs = seqs && isObj(link) && link["seq"].n == i + start + 1L
            chains = chains && isObj(link) &&
                    (if (prev == null) link["prev"] is JNull else link["prev"].str == prev)
            // Each link's hash becomes the prev that the next link must name. The hash of the last
            // link must equal the new head.
            prev = safeHash(link)
        }
        return p && seqs && chains && (held == null || prev == h["head"].str)
    }

    /** Structural shape of one ledger link. */
    private fun ledgerLinkShape(l: Json?): Boolean =
        exactKeys(l, "t", "v", "seq", "prev", "record") && l["t"].str == "ledger-link" &&
                isOne(l["v"]) && isInt(l["seq"]) &&
                hex64(l["prev"]) && hex64(l["record"])

    /** Structural shape of a diagnostic body: seq ≥ 1, a short lowercase code, text words. */
    private fun diagnosticShape(d: Json?): Boolean =
        exactKeys(d, "t", "v", "seq", "at", "code", "words") &&
                d["t"].str == "diagnostic" && isOne(d["v"]) && isInt(d["seq"]) && d["seq"].n!! >= 1L &&
                isInt(d["at"]) && d["code"].str?.let { DIAGNOSTIC_CODE.matches(it) } == true &&
                isText(d["words"])

    /** The diagnostic envelope's exact AAD, bound to the device. */
    fun diagnosticAad(device: String): Json =
        obj("t" to "diagnostic-aad".j, "v" to 1.j, "device" to device.j)

    /** Open, binding-check, signature- and shape-check a diagnostic result.
     *  @param envelope the tower's encrypted result, as sent
     *  @param agree the agreement key that opens it
     *  @param device the holder's device id — the envelope's AAD must name exactly this device
     *  @param anchors the current anchors (keys.sign signs the record)
     *  Fails with diagnostic-binding | diagnostic-signature | diagnostic-shape. */
    fun diagnostic(envelope: Json?, agree: Agreement, device: String, anchors: Json): Json {
        // The AAD must equal the exact object from diagnosticAad, so an extra field or another
        // device fails the binding.
        val w = tryParse(Seal.open(envelope, agree, "diagnostic"))
        check(sameJson(envelope["aad"], diagnosticAad(device)), "diagnostic-binding")
        check(sigOk(w, bytesOf(anchors["keys"]["sign"], 65)), "diagnostic-signature")
        val b = w["body"]
        check(diagnosticShape(b), "diagnostic-shape")
        return b!!
    }

    /** One device entry: exact fields, a known kind, text person and name, a signing point whose
     *  key id is the device id, and kind-dependent levels, round and lost. */
    private fun entryShape(e: Json?): Boolean =
        exactKeys(e, "device", "kind", "person", "name", "sign", "round", "levels", "lost") &&
                e["kind"].str in Proto.DEVICE_KINDS && isText(e["person"]) && isText(e["name"]) &&
                isPoint(e["sign"]) && e["device"].str == kidOfB64(e["sign"]) &&
                levelsShape(e) && roundShape(e) && lostShape(e)

    /** A phone entry carries exactly the known sign/agree levels; any other entry `levels: null`. */
    private fun levelsShape(e: Json?): Boolean {
        val l = e["levels"]
        return if (e["kind"].str == "phone")
            exactKeys(l, "sign", "agree") && l["sign"].str in Proto.HARDWARE_LEVELS &&
                    l["agree"].str in Proto.ATTEST_LEVELS
        else l is JNull
    }

    /** Phone: a round point that is not the signing key; any other entry: null. */
    private fun roundShape(e: Json?): Boolean =
        if (e["kind"].str == "phone")
            /**
             * The round point is compared as a string with the signing point and must differ from
             * it.
             */
            isPoint(e["round"]) && e["round"].str != e["sign"].str
        else e["round"] is JNull

    /** Lost mark: null, or a phone entry's lost-device id. */
    private fun lostShape(e: Json?): Boolean =
        e["lost"] is JNull || e["kind"].str == "phone" && hex32(e["lost"])

    /** At most one entry of the given kind. */
    private fun atMostOne(devices: List<Json>, kind: String): Boolean =
        devices.count { e -> e["kind"].str == kind } <= 1

    /** `{restore, phones[]}` or null: superseded phones, each with its name, device ids strictly
     *  ascending and none of them among the live entries. */
    private fun supersededShape(s: Json?, devices: List<Json>): Boolean {
        if (s is JNull) return true
        val phones = s["phones"].list
        // Strict ordering rules out duplicate phones. A superseded phone may not also appear as a
        // live entry.
        return if (phones == null || !exactKeys(s, "restore", "phones") || !hex32(s["restore"])) false
        else phones.withIndex().all { (i, d) ->
            exactKeys(d, "device", "name") && hex64(d["device"]) && isText(d["name"]) &&
                (i == 0 || phones[i - 1]["device"].str!! < d["device"].str!!) &&
                devices.none { e -> e["device"].str == d["device"].str }
        }
    }

    /** Pending phone entries: exactly `{ticket, name, kind, ends}`, tickets strictly ascending. */
    private fun pendingShape(p: Json?): Boolean {
        val states = p.list
        // An empty list passes. A missing list fails. Strict ordering rules out duplicate tickets.
        return states != null && states.withIndex().all { (i, s) ->
            exactKeys(s, "ticket", "name", "kind", "ends") && hex32(s["ticket"]) && isText(s["name"]) &&
                s["kind"].str == "phone" && isInt(s["ends"]) &&
                (i == 0 || states[i - 1]["ticket"].str!! < s["ticket"].str!!)
        }
    }

    /** The devices list: exact fields, gen ≥ 1, entries valid with device ids strictly
     *  ascending, at most one tower and one reviewer, valid pending and superseded parts. */
    private fun devicesShape(l: Json?): Boolean {
        // Strictly ascending device ids rule out duplicate entries. An empty devices list passes.
        val devices = l["devices"].list ?: return false
        return exactKeys(l, "t", "v", "gen", "owner", "devices", "pending", "superseded") &&
            l["t"].str == "devices" && isOne(l["v"]) && isInt(l["gen"]) &&
            l["gen"].n!! >= 1L && isText(l["owner"]) &&
            devices.withIndex().all { (i, e) ->
                entryShape(e) && (i == 0 || devices[i - 1]["device"].str!! < e["device"].str!!)
            } &&
            atMostOne(devices, "tower") && atMostOne(devices, "reviewer") &&
            pendingShape(l["pending"]) && supersededShape(l["superseded"], devices)
    }

    /** A signed list, verified; [held] is the caller's newest list or null, and the list must
     *  not be older than it.
     *  Fails with devices-signature | devices-shape | devices-generation. */
    fun devices(w: Json?, anchors: Json, held: Json?): Json {
        val l = signedList(w, anchors)
        // The list's generation and hash go to newestOk with the held list. With held null,
        // newestOk decides on the generation and hash alone.
        check(newestOk(held, l["gen"].n, hashOf(l)), "devices-generation")
        return l
    }

    private fun signedList(w: Json?, anchors: Json): Json {
        check(sigOk(w, bytesOf(anchors["keys"]["sign"], 65)), "devices-signature")
        val l = w["body"]
        check(devicesShape(l), "devices-shape")
        return l!!
    }

    /** A verified list plus the handoff it allows for the given phone. */
    class CopyList(val body: Json, val way: Handoff)

    enum class Handoff(val word: String?) { LIST("list"), PAPER("paper"), NONE(null) }

    /** A phone marked lost gets no handoff; the owner's own phone entry uses the list handoff;
     *  anything else — no entry, another kind, another person's phone — needs paper. */
    fun copyDevices(w: Json?, anchors: Json, phone: String): CopyList {
        val list = signedList(w, anchors)
        // devicesShape has already required devices to be a list.
        val entry = list["devices"].list!!.firstOrNull { e -> e["device"].str == phone }
        val way = when {
            // A lost mark wins even over the owner's own phone.
            entry != null && markedLost(entry) -> Handoff.NONE
            entry != null && entry["kind"].str == "phone" &&
                entry["person"] == list["owner"] -> Handoff.LIST
            else -> Handoff.PAPER
        }
        return CopyList(list, way)
    }

    /** Device ids of the phone entries whose levels are weaker, in list order. */
    fun weakerPhones(list: Json): List<String> =
        list["devices"].list.orEmpty()
            .filter { e -> e["kind"].str == "phone" && isWeaker(e["levels"]) }
            .map { e -> e["device"].str!! }
}
