package shell.protocol.check

import shell.protocol.codes.Codes
import shell.protocol.crypto.kidOf
import shell.protocol.json.B64u
import shell.protocol.json.Hex
import shell.protocol.json.JBool
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.digestOf
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.str
import shell.protocol.json.hashOf
import shell.protocol.json.obj
import shell.protocol.json.sha256

// Restore checks: the release exchange and the signed announce / cancel / seen documents.
object Restore {
    class Exchanged(val sha256: String, val agree: Json, val tap: Long?, val drill: Boolean)

    // True when the release is older than the floor, or has the floor's version with another hash.
    private fun belowFloor(r: Json?, floor: Json?): Boolean {
        /**
         * Both documents must carry a version; a missing one throws here.
         */
        val rv = r.get("version").n!!
        val fv = floor.get("version").n!!
        /**
         * Example: with a floor at version 3, version 3 under a different hash is below it, and
         * version 4 never is.
         */
        return rv < fv || rv == fv && r.get("sha256").str != floor.get("sha256").str
    }

    // fetch body: every field matched against the cleared release, the code and the phone.
    private fun fetchOk(f: Json?, r: Json?, code: String?, phone: String, drill: Boolean) =
        exactKeys(f, "t", "v", "oneTime", "sha256", "version", "url", "phone", "drill") &&
            f.get("t").str == "restore-fetch" && isOne(f.get("v")) &&
            code != null && f.get("oneTime").str == code &&
            f.get("sha256").str == r.get("sha256").str &&
            f.get("version") == r.get("version") && f.get("url") == r.get("url") &&
            f.get("phone").str == phone && f.get("drill") == JBool(drill)

    class ExchangeState(val identity: ByteArray, val anchors: Json, val now: Long,
        val withdrawn: List<Json>, val safeFloor: Json, val heldRelease: Boolean,
        val program: Json, val phone: ByteArray, val drill: Boolean)

    // Without a release document the floor must be the held program itself, or version 0.
    private fun firstFloorOk(s: ExchangeState) =
        if (s.heldRelease) sameJson(s.safeFloor, s.program)
        else (s.safeFloor.get("version").n ?: -1) == 0L

    // Release stand-in for version 0 of the installed program.
    fun firstRelease(s: ExchangeState): Json {
        check((s.program.get("version").n ?: -1) == 0L && firstFloorOk(s), "restore-release-first")
        return obj(
            "product" to "safe".j, "version" to 0.j, "sha256" to (s.program.get("sha256") ?: JNull),
            "url" to JNull,
        )
    }

    // The signer key must hash to the code's commitment and must have signed the document.
    private fun committedSigner(w: Json?, sign: Json?, commitment: ByteArray?): Boolean {
        val key = bytesOf(sign, 65) ?: return false
        // The commitment is the first 16 bytes of SHA-256 over the 65-byte signer key.
        return commitment != null && sha256(key).copyOfRange(0, 16).contentEquals(commitment) && sigOk(w, key)
    }

    fun exchange(
        release: Json?, code: Json?, fetch: Json?, tap: Json?,
        sign: Json?, fetched: Json?, s: ExchangeState,
    ): Exchanged {
        // -- release --
        val r = if (release is JNull) firstRelease(s)
            else Documents.release(release, s.identity, s.anchors, s.now, s.withdrawn)
        check(r.get("product").str == "safe", "restore-release-product")

        // -- console code --
        val console = Codes.readConsoleCodeOrNull(code.str)
        // Null when the code does not read; fetchOk then fails because it requires a code.
        val oneTime = console?.let { Hex.encode(it.oneTime) }

        // -- fetch binding; a tap proof is required exactly when the release sits below a floor --
        check(fetchOk(fetch.get("body"), r, oneTime, B64u.encode(s.phone), s.drill),
            "restore-fetch-binding")
        check((release !is JNull && belowFloor(r, s.safeFloor) || belowFloor(r, s.program)) == (tap !is JNull),
            "restore-release-floor")
        // The tap must cover the exact fetch body. No counters are passed here.
        val t = if (tap is JNull) null else Proof.checkTap(tap, digestOf(fetch.get("body")!!), s.anchors, null)

        // -- signature + commitment --
        check(committedSigner(fetched, sign, console?.commitment), "restore-fetched-signature")
        val z = fetched.get("body")
        // `agree` must differ from the signing key. The phone is matched by its kid here, while
        // the fetch body carried its base64url encoding.
        check(exactKeys(z, "t", "v", "oneTime", "sha256", "agree", "phone", "drill") &&
            z.get("t").str == "restore-fetched" && isOne(z.get("v")) &&
            z.get("oneTime").str == oneTime && z.get("sha256").str == r.get("sha256").str &&
            isPoint(z.get("agree")) && z.get("agree").str != sign.str &&
            z.get("phone").str == kidOf(s.phone) && z.get("drill") == JBool(s.drill),
            "restore-fetched-binding")
        // Both values are present because the binding check above has passed.
        return Exchanged(r.get("sha256").str!!, z.get("agree")!!, t, s.drill)
    }

    // The listed device whose key matches `kid`, provided its kind is one of `kinds`.
    private fun listed(devices: List<Json>, kid: Json?, kinds: List<String>) =
        devices.find { it.get("device").str != null && it.get("device").str == kid.str }
            ?.takeIf { it.get("kind").str in kinds }

    private fun listedSigOk(w: Json?, t: String, devices: List<Json>, kinds: List<String>) =
        listed(devices, w.get("body").get("device"), kinds).let {
            deviceSigOk(w, t, it.get("kind").str, it.get("sign"), it.get("round"))
        }

    private fun announceShape(a: Json?) = exactKeys(
        a, "t", "v", "device", "commitment", "release", "copy", "drill", "at", "until",
    ) && a.get("t").str == "restore-announce" && isOne(a.get("v")) &&
        hex64(a.get("device")) && hex32(a.get("commitment")) && hex64(a.get("release")) &&
        copyFieldsOk(a.get("copy")) && a.get("drill") is JBool &&
        isInt(a.get("at")) && isInt(a.get("until"))

    // Returns the parsed `restore-announce` body. `at` may lead `now` by at most one minute,
    // and `until` must be exactly ten minutes after `at` and still ahead of `now`.
    fun announce(w: Json?, devices: List<Json>, now: Long): Json {
        // The signer must be listed as a phone and not marked lost. This is checked before the
        // body shape.
        check(!markedLost(listed(devices, w.get("body").get("device"), listOf("phone"))) &&
                listedSigOk(w, "restore-announce", devices, listOf("phone")),
        "announce-signature")
        val b = w.get("body")
        check(announceShape(b), "announce-shape")
        val at = b.get("at").n!!
        val until = b.get("until").n!!
        // Example: with now = 1,000,000, `at` may be at most 1,060,000, `until` must equal `at` +
        // 600,000, and `until` must be above 1,000,000.
        check(at <= now + Proto.SKEW_MS &&
                until == at + Proto.HANDOFF_WAIT_MS && now < until, "announce-fresh")
        return b!!
    }

    // restore-cancel body: bound to the announce's hash and commitment, dated before its `until`.
    private fun cancelOk(c: Json?, announce: Json) = exactKeys(
        c, "t", "v", "announce", "restore", "device", "at",
    ) && c.get("t").str == "restore-cancel" && isOne(c.get("v")) &&
        c.get("announce").str == hashOf(announce) &&
        c.get("restore").str == announce.get("commitment").str &&
        isInt(c.get("at")) && c.get("at").n!! < announce.get("until").n!!

    class Cancelled(val body: Json, val tap: Long?)

    // Returns the cancel body and the result of its tap proof check.
    fun cancel(input: Json?, devices: List<Json>, announce: Json, anchors: Json,
               counters: Map<String, Long>): Cancelled {
        check(exactKeys(input, "cancel", "tap") && isObj(input.get("cancel")), "cancel-input")
        val c = input.get("cancel")
        check(!markedLost(listed(devices, c.get("body").get("device"), listOf("phone"))) &&
            listedSigOk(c, "restore-cancel", devices, listOf("phone")),
        "cancel-signature")
        val b = c.get("body")
        /**
         * The cancel is tied to this announce by its hash and commitment, and must be dated
         * strictly before its `until`.
         */
        check(cancelOk(b, announce), "cancel-binding")
        val t = input.get("tap")
        check(isObj(t), "cancel-tap")
        /**
         * The tap must cover the exact cancel body, and it is checked against the given counters.
         */
        return Cancelled(b!!, if (isObj(t)) Proof.checkTap(t, digestOf(b), anchors, counters) else null)
    }

    private fun seenShape(s: Json?) = exactKeys(s, "t", "v", "announce", "device", "at") &&
        s.get("t").str == "restore-seen" && isOne(s.get("v")) &&
        hex64(s.get("announce")) && hex64(s.get("device")) && isInt(s.get("at"))

    // restore-seen body: another device reports the announce before its `until`.
    fun seen(w: Json?, devices: List<Json>, announce: Json): Json {
        // Here a pc may also report, as well as a phone.
        check(!markedLost(listed(devices, w.get("body").get("device"), listOf("phone", "pc"))) &&
            listedSigOk(w, "restore-seen", devices, listOf("phone", "pc")), "seen-signature")
        val b = w.get("body")
        // The report must come from a device other than the announcer and be dated strictly before
        // the announce's `until`.
        check(seenShape(b) && b.get("announce").str == hashOf(announce) &&
            b.get("device").str != announce.get("device").str &&
            b.get("at").n!! < announce.get("until").n!!, "seen-binding")
        return b!!
    }
}
