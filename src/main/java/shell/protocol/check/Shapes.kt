/*
 * Shape predicates that decide whether parsed JSON values have an expected form, returning false
 * or null instead of throwing so callers can chain them with &&. Base64url helpers decode key and
 * signature fields, and the canonical-JSON helpers turn CanonicalError into null. sigOk checks a
 * {body, by, sig} wrapper by recomputing the body's canonical bytes and verifying them under a key
 * whose kid must equal by. deviceSigOk first picks the phone's signing or round key, then
 * delegates to sigOk.
 */
package shell.protocol.check

import shell.protocol.crypto.Ecdsa
import shell.protocol.crypto.kidOf
import shell.protocol.crypto.P256
import shell.protocol.json.B64u
import shell.protocol.json.CanonicalError
import shell.protocol.json.canonicalBytes
import shell.protocol.json.hashOf
import shell.protocol.json.parseCanonical
import shell.protocol.json.sha256
import shell.protocol.json.Hex
import shell.protocol.json.JArr
import shell.protocol.json.JInt
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.JStr
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.str

/**
 * One DNS label of 1 to 63 characters (1 + up to 61 + 1): lowercase letters, digits and inner
 * hyphens, never starting or ending with a hyphen.
 */
private val HOST_LABEL = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

private val OBJECT_NAME = Regex("[A-Za-z0-9._-]{1,255}")

internal fun isObj(o: Json?): Boolean = o is JObj

/**
 * Sorted key lists are compared, so member order is ignored but any missing or extra key fails.
 */
internal fun exactKeys(o: Json?, vararg keys: String) = o is JObj && o.members.keys.sorted() == keys.sorted()

internal fun exactKeys(o: Json?, keys: Collection<String>) = o is JObj && o.members.keys.sorted() == keys.sorted()

/**
 * Zero passes; only negative values fail.
 */
internal fun isInt(n: Json?): Boolean = n is JInt && n.value >= 0

internal fun isText(s: Json?): Boolean = s is JStr && s.value.isNotEmpty()

internal fun isName(s: Json?): Boolean = s is JStr && Proto.NAME.matches(s.value)

/**
 * Needs at least two labels, each matching HOST_LABEL, at most 253 characters in all, and a last
 * label starting with a letter. So "a.b" passes, but "host.123", "a..b" and a single label fail.
 * first() is reached only after every label matched, so the last label is never empty there.
 */
internal fun isHostname(h: Json?): Boolean {
    if (h !is JStr || h.value.length > 253) return false
    val labels = h.value.split('.')
    return labels.size >= 2 && labels.all(HOST_LABEL::matches) && labels.last().first() in 'a'..'z'
}

/**
 * Accepts exactly RELEASE_LOCATION/id/name, where id passes Hex.isHex with 32 and name is 1 to 255
 * letters, digits, dots, underscores or hyphens, but not "." or "..". An extra segment or a
 * trailing slash makes rest.size exceed 2.
 */
internal fun isCapabilityUrl(u: Json?): Boolean {
    if (u !is JStr || !u.value.startsWith(Proto.RELEASE_LOCATION + "/")) return false
    val rest = u.value.substring(Proto.RELEASE_LOCATION.length + 1).split('/')
    val name = rest.getOrNull(1) ?: return false
    return rest.size == 2 && Hex.isHex(rest[0], 32) && OBJECT_NAME.matches(name)
        && name != "." && name != ".."
}

internal fun isOne(v: Json?): Boolean = v is JInt && v.value == 1L

internal fun hex8(s: Json?): Boolean = Hex.isHex(s.str, 8)

internal fun hex32(s: Json?): Boolean = Hex.isHex(s.str, 32)

internal fun hex40(s: Json?): Boolean = Hex.isHex(s.str, 40)

internal fun hex64(s: Json?): Boolean = Hex.isHex(s.str, 64)

internal fun bytesOf(s: Json?, length: Int? = null): ByteArray? = B64u.bytesOf(s, length)

internal fun isPoint(s: Json?): Boolean = P256.isPoint(bytesOf(s, 65))

internal fun kidOfB64(s: Json?): String? = bytesOf(s)?.let(::kidOf)

internal fun safeBytes(v: Json?): ByteArray? = v?.let { try { canonicalBytes(it) } catch (e: CanonicalError) { null } }

internal fun safeHash(v: Json?): String? = v?.let { try { hashOf(it) } catch (e: CanonicalError) { null } }

/**
 * Equal only when both values canonicalize to identical bytes; a null or non-canonical value never
 * equals anything, even itself.
 */
internal fun sameJson(a: Json?, b: Json?): Boolean {
    val ab = safeBytes(a) ?: return false
    val bb = safeBytes(b) ?: return false
    return ab.contentEquals(bb)
}

internal fun tryParse(bytes: ByteArray?): Json? = bytes?.let { try { parseCanonical(it) } catch (e: CanonicalError) { null } }

/**
 * The by field must equal the kid of pub before any verification happens. The signed bytes come
 * from Proto.signedBytes over the body's canonical form plus the optional context.
 */
internal fun sigOk(w: Json?, pub: ByteArray?, context: String? = null): Boolean {
    if (!exactKeys(w, "body", "by", "sig") || pub == null || w.get("by").str != kidOf(pub)) return false
    val childCanon = safeBytes(w.get("body")) ?: return false
    val signature = bytesOf(w.get("sig")) ?: return false
    return Ecdsa.verify(pub, Proto.signedBytes(childCanon, context), signature)
}

/**
 * Non-phone devices verify with the 65-byte sign key and no context. Phones need a role found from
 * t and the body, and that role's context is passed on.
 */
internal fun deviceSigOk(w: Json?, t: String, kind: String?, sign: Json?, round: Json?): Boolean {
    if (kind != "phone") return sigOk(w, bytesOf(sign, 65))
    val role = Proto.roleOf(t, if (isObj(w)) w.get("body") else null) ?: return false
    // Phones sign some roles with the round key instead of the signing key.
    val key = if (Proto.ROLE_KEYS[role] == "round") round else sign
    return sigOk(w, bytesOf(key, 65), Proto.contextOf(role, t))
}

/**
 * A lost member with any non-null value marks the entry; a missing key or JSON null does not.
 */
internal fun markedLost(entry: Json?) =
    entry is JObj && entry.members["lost"].let { it != null && it !is JNull }

/**
 * A missing levels object, or an agree value outside Proto.HARDWARE_LEVELS, counts as weaker.
 */
internal fun isWeaker(levels: Json?): Boolean =
    !isObj(levels) || levels.get("agree").str !in Proto.HARDWARE_LEVELS

internal fun isWeakerPhone(listed: Json?, keystore: Json?): Boolean = isWeaker(listed) || isWeaker(keystore)

/**
 * to must be strictly after from, by at most max. With from 10 and max 5, to 15 passes, while to
 * 16 and to 10 fail.
 */
internal fun spanOk(from: Json?, to: Json?, max: Long): Boolean =
    isInt(from) && isInt(to) && (to as JInt).value > (from as JInt).value && to.value - from.value <= max

/**
 * Yields the first 16 bytes of SHA-256 over the decoded 65 bytes, or an empty array when decoding
 * fails.
 */
internal fun commitmentOf(b64: Json?): ByteArray =
    bytesOf(b64, 65)?.let(::sha256)?.copyOfRange(0, 16) ?: byteArrayOf()

internal fun copyFieldsOk(c: Json?): Boolean =
    exactKeys(c, "gen", "head") && isInt(c.get("gen")) && hex64(c.get("head"))

// Every flag must be allowed, and the flags must be in strictly ascending order.
internal fun flagsOk(flags: Json?, allowed: List<String>): Boolean {
    // A non-array fails and an empty array passes; the strict < makes duplicate flags fail.
    val items = (flags as? JArr)?.items ?: return false
    return items.withIndex().all { (i, item) ->
        item.str in allowed &&
            (i == 0 || (items[i - 1].str ?: "") < (item.str ?: ""))
    }
}

internal fun signedBody(w: Json?): Json? = if (isObj(w) && isObj(w.get("body"))) w.get("body") else null

/**
 * A null held accepts anything. Otherwise gen must be larger than the held gen, or equal to it
 * with the same hash. So re-sending the held item passes, but a different item at the same gen
 * fails, and a held entry without gen rejects everything.
 */
internal fun newestOk(held: Json?, gen: Long?, hash: String): Boolean =
    held == null || (gen != null && held.get("gen").n.let { it != null && (gen > it || (gen == it && hash == held.get("hash").str)) })
