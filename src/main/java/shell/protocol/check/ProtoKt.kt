@file:JvmName("ProtoKt")

package shell.protocol.check

import shell.protocol.json.JArr
import shell.protocol.json.JInt
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.str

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
