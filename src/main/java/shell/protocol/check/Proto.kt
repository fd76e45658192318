package shell.protocol.check

import shell.protocol.json.B64u
import shell.protocol.json.JArr
import shell.protocol.json.JInt
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.sha256
import shell.protocol.json.str

// The protocol's fixed vocabulary and limits, kept in one table so that
// every rule that uses a word refers to the same definition.
object Proto {
    // --- Every message ---
    const val SKEW_MS = 60_000L                // allowed clock skew

    // --- Timeouts and waits ---
    const val COMMAND_MS = 300_000L
    const val CONTACT_ASK_MS = 300_000L
    /**
     * 900,000 ms is 15 minutes, three times CONTACT_ASK_MS.
     */
    const val CONTACT_MS = 900_000L
    const val FETCH_MS = 300_000L
    /**
     * 600,000 ms is 10 minutes.
     */
    const val HANDOFF_WAIT_MS = 600_000L
    /**
     * 1,209,600,000 ms is 14 days.
     */
    const val RECOVERY_GRACE_MS = 1_209_600_000L
    /**
     * 259,200,000 ms is 3 days.
     */
    const val RECOVERY_WAIT_MS = 259_200_000L
    const val RELEASE_WAIT_MS = 0L
    const val SESSION_IDLE_MS = 300_000L
    const val TICKET_MS = 900_000L
    /**
     * Counted in seconds, unlike the millisecond values around it.
     */
    const val USER_AUTH_SECONDS = 30
    /**
     * 1,048,576 is 2^20.
     */
    const val RESTORE_SKIP = 1_048_576L

    // --- Relying party and locations ---
    const val ORIGIN = "https://bridge.invalid"
    const val RP_ID = "bridge.invalid"
    const val RELEASE_LOCATION = "https://dl.release.example"
    /**
     * The same word as the "tower" device kind.
     */
    const val TOWER_HOLDER = "tower"

    val CONTACT_WHATS = listOf("fetch", "ack")
    /**
     * 64 hex digits encode 32 zero bytes.
     */
    val ZERO_HEAD = "0".repeat(64)             // an all-zero 64-digit hex head

    // --- Requests ---
    val REQUEST_FLAGS = listOf(                // the closed list of request flags
        "allow-lists", "harness", "images", "logins", "migrations",
        "packages", "payments", "safe-server", "shells", "workflows")
    const val REQUEST_MS = 86_400_000L         // at most a day

    // --- Copy references ---
    val CLASSES = listOf("free", "pass", "money", "leak", "big", "tap", "private-approve")
    /**
     * Keys are "to" values, lists are the purposes allowed with them: "unlock" accepts
     * "unlock-vault", but "pin" accepts only "pin-new".
     */
    val VALUE_SLOTS = mapOf(                   // the valid (to, purpose) pairs
        "value" to listOf("value"),
        "unlock" to listOf("unlock", "unlock-vault"),
        "pin" to listOf("pin-new"))
    val UNLOCK_OPS = mapOf(                    // each purpose's own proof operation
        "unlock" to "safe.unlock", "unlock-vault" to "safe.unlock-hw")

    // --- Private operations: the private. prefix is reserved ---
    val ARG_TYPES = listOf(                    // the closed argument vocabulary
        "text", "int", "enum", "hash", "id", "target", "device-keys", "commit", "envelope")
    /**
     * ARG_TYPES without target, device-keys and envelope.
     */
    val PRIVATE_ARG_TYPES = listOf("text", "int", "enum", "hash", "id", "commit")
    val TARGET_KINDS = listOf("box", "service", "repo", "project", "provider")
    /**
     * A lowercase letter, then at most 63 more, so names run from 1 to 64 characters.
     */
    val NAME = Regex("[a-z][a-z0-9.-]{0,63}")

    // --- Devices ---
    val DEVICE_KINDS = listOf("phone", "pc", "tower", "reviewer")
    /**
     * Test with flags and FLAG_UP; other bits do not affect this one.
     */
    const val FLAG_UP = 1                      // bit 0 of the flags field
    val ATTEST_LEVELS = listOf("software", "tee", "strongbox")
    /**
     * ATTEST_LEVELS without "software".
     */
    val HARDWARE_LEVELS = listOf("tee", "strongbox")

    // --- Signatures ---
    // Topic -> the role whose key a valid signature must verify against.
    // Round-signed objects are marked `round`.
    val SIGN_ROLES = mapOf(
        "approval" to "owner", "command" to "owner", "device-ask" to "owner",
        "enrol" to "owner", "recover" to "owner", "restore-announce" to "owner",
        "restore-cancel" to "owner", "restore-fetch" to "owner", "restore-handoff" to "owner",
        "session-open" to "owner", "setup-ask" to "owner", "setup-claim" to "owner",
        "contact-ask" to "round", "copy-receipt" to "round", "fetch" to "round",
        "recover-status" to "round", "restore-seen" to "round", "session-end" to "round")
    /**
     * roleOf checks this list before SIGN_ROLES, so a named command here is checked against the
     * round key instead of the owner key.
     */
    val ROUND_COMMANDS = listOf("fork.report")  // round-verified despite the command topic
    /**
     * Owner signatures verify against the sign key, round signatures against the round key.
     */
    val ROLE_KEYS = mapOf("owner" to "sign", "round" to "round") // key purpose per role

    // The signing role for a topic; round commands override the command topic.
    fun roleOf(t: String, body: Json?): String? {
        // Only the command topic reads the body; every other topic's role comes from SIGN_ROLES
        // alone.
        if (t == "command" && ROUND_COMMANDS.contains(body["name"].str)) return "round"
        return SIGN_ROLES[t]
    }

    /**
     * For example, role "owner" and topic "approval" give "bridge/1/sig/owner/approval".
     */
    fun contextOf(role: String, t: String): String = "bridge/1/sig/$role/$t"

    // Signed bytes are the context, a zero byte, then the canonical bytes;
    // without a context the canonical bytes are signed as they are.
    fun signedBytes(canonical: ByteArray, context: String?): ByteArray {
        if (context == null) return canonical
        // The zero byte ends the context, so the same canonical bytes signed under different
        // topics or roles never produce the same signed bytes.
        return context.toByteArray(Charsets.UTF_8) + byteArrayOf(0) + canonical
    }

    // --- The map and trust ---
    const val PRIVATE_PREFIX = "private."
    val PRODUCTS = listOf("bundle", "android", "pc", "safe")
    /**
     * A subset of PRODUCTS.
     */
    val LOCATED_PRODUCTS = listOf("android", "safe")  // artifacts that carry a location
    val TOWER_FLAGS = listOf("new-addresses", "new-packages", "scrambled-code")
    /**
     * Each review role maps to a DEVICE_KINDS entry.
     */
    val REVIEW_ROLES = mapOf("tower" to "tower", "control-room" to "reviewer")

    // --- Protocol fetch kinds ---
    val FETCH_KINDS = listOf("anchors", "cards", "copy", "devices",
        "diagnostics", "ledger", "op-list", "recovery", "registry", "release", "reviews", "share")

    // --- Anchors ---
    val ANCHOR_KEYS = listOf("sign", "unlock", "pin", "inbox", "value", "lease")

    // The WebAuthn client data for an assertion over the given digest.
    fun clientDataFor(digest: ByteArray): ByteArray =
        ("{\"type\":\"webauthn.get\",\"challenge\":\"" + B64u.encode(digest) +
            "\",\"origin\":\"$ORIGIN\",\"crossOrigin\":false}").toByteArray(Charsets.UTF_8)

    /** SHA-256 of RP_ID. */
    val RP_HASH = sha256(RP_ID.toByteArray(Charsets.UTF_8))
}

/**
 * An explicit JNull means no slot; anything else must be exactly {to, purpose} with a pair listed
 * in VALUE_SLOTS.
 */
fun valueSlotOk(v: Json?): Boolean {
    if (v is JNull) return true
    return exactKeys(v, "to", "purpose")
        && Proto.VALUE_SLOTS[v["to"].str]?.contains(v["purpose"].str) == true
}

// The request's own envelope rules.
fun requestShape(b: Json?): Boolean {
    // All thirteen keys must be present and no others.
    if (!exactKeys(b, "t", "v", "id", "seq", "person", "origin", "created", "expires",
            "op", "registry", "value", "copy", "flags")) return false
    // The seq cast below runs only after isInt passes, through the short-circuit of ||.
    if (!flagsOk(b["flags"], Proto.REQUEST_FLAGS)) return false
    // Every listed field is required and closed.
    if (b["t"].str != "request" || !isOne(b["v"]) || !hex32(b["id"]) || !isInt(b["seq"])
        || (b["seq"] as JInt).value < 1 || !isText(b["person"])
        || !isInt(b["created"]) || !isInt(b["expires"])) return false
    val o = b["origin"]
    // Exactly one origin form: a 32-digit chat, a 64-digit device or a text rule; an object with
    // two keys matches none.
    val originOk = (exactKeys(o, "chat") && hex32(o["chat"]))
        || (exactKeys(o, "device") && hex64(o["device"]))
        || (exactKeys(o, "rule") && isText(o["rule"]))
    val op = b["op"]
    // The target may be JNull or text, but the key itself is still required.
    val opOk = exactKeys(op, "list", "name", "class", "target", "args")
        && hex64(op["list"]) && isText(op["name"]) && Proto.CLASSES.contains(op["class"].str)
        && (op["target"] is JNull || isText(op["target"])) && isObj(op["args"])
    val registry = b["registry"]
    return originOk && opOk && valueSlotOk(b["value"])
        && exactKeys(registry, "gen", "digest")
        && isInt(registry["gen"]) && hex64(registry["digest"])
        && copyFieldsOk(b["copy"])
}

// A secret-entry challenge.
fun challengeShape(c: Json?): Boolean =
    exactKeys(c, "t", "v", "request", "otn", "expires")
        && c["t"].str == "challenge" && isOne(c["v"])
        && hex64(c["request"]) && hex32(c["otn"]) && isInt(c["expires"])

// An approval message.
fun approvalShape(b: Json?): Boolean =
    exactKeys(b, "t", "v", "request", "requestId", "verdict", "device",
        "otn", "expires", "opList", "pin", "value", "session")
        && b["t"].str == "approval" && isOne(b["v"]) && hex64(b["request"])
        && hex32(b["requestId"])
        && (b["verdict"].str == "approve" || b["verdict"].str == "decline")
        && hex64(b["device"]) && hex32(b["otn"]) && isInt(b["expires"])
        && hex64(b["opList"])
        && (b["pin"] is JNull || hex64(b["pin"]))
        && (b["value"] is JNull || hex64(b["value"]))
        && (b["session"] is JNull || hex32(b["session"]))

// anchors.keys: exactly the anchor role keys, each an EC point.
fun anchorKeysOk(k: Json?): Boolean =
    exactKeys(k, Proto.ANCHOR_KEYS) && Proto.ANCHOR_KEYS.all { isPoint(k[it]) }

// One hardware record: exact shape, a credential of at least 16 bytes,
// and two EC points.
fun hwShape(h: Json?): Boolean {
    // Read before the shape checks, but used only after the fido object passed exactKeys.
    val cred = bytesOf(h["fido"]["cred"])
    return exactKeys(h, "name", "fido", "piv")
        && isText(h["name"])
        && exactKeys(h["fido"], "cred", "pub")
        && cred != null && cred.size >= 16
        && isPoint(h["fido"]["pub"]) && isPoint(h["piv"])
}

// Every hw entry has a distinct FIDO credential, FIDO key and PIV key,
// and no PIV key equals the sheet B key.
fun hwDistinct(hw: List<Json>, sheetB: Json?): Boolean =
    hw.map { it["fido"]["cred"].str }.toSet().size == hw.size
        && hw.map { it["fido"]["pub"].str }.toSet().size == hw.size
        && hw.map { it["piv"].str }.toSet().size == hw.size
        && hw.none { it["piv"].str == sheetB.str }

// The bundled anchors record.
fun anchorsShape(b: Json?): Boolean {
    if (!exactKeys(b, "t", "v", "gen", "issued", "server", "keys", "hw", "sheetA", "sheetB", "rp")) return false
    // Null when hw is not an array, which fails the check below.
    val hw = (b["hw"] as? JArr)?.items
    // The gen cast runs only after isInt passes; gen must be at least 1.
    return b["t"].str == "anchors" && isOne(b["v"])
        && isInt(b["gen"]) && (b["gen"] as JInt).value >= 1 && isInt(b["issued"])
        && hex64(b["server"]) && b["rp"].str == Proto.RP_ID
        && isPoint(b["sheetA"]) && isPoint(b["sheetB"])
        && hw != null && anchorKeysOk(b["keys"])
        && hw.isNotEmpty()
        && hw.all { hwShape(it) }
        && hwDistinct(hw, b["sheetB"])
}

/**
 * Null for anything that is not a JInt.
 */
val Json?.n: Long? get() = (this as? JInt)?.value
