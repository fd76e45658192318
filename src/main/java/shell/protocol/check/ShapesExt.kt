package shell.protocol.check

import shell.protocol.json.Json

// The Shapes and Proto helpers in the extension forms their callers use. A file of their own keeps
// them apart from the plain forms on the JVM.

@get:JvmName("isOneProperty") internal val Json?.isOne: Boolean get() = isOne(this)
@get:JvmName("isIntProperty") internal val Json?.isInt: Boolean get() = isInt(this)
@get:JvmName("isObjProperty") internal val Json?.isObj: Boolean get() = isObj(this)
@get:JvmName("isTextProperty") internal val Json?.isText: Boolean get() = isText(this)
@get:JvmName("isNameProperty") internal val Json?.isName: Boolean get() = isName(this)

internal fun Json?.isOne(): Boolean = isOne(this)
internal fun Json?.isInt(): Boolean = isInt(this)
internal fun Json?.isObj(): Boolean = isObj(this)
internal fun Json?.isText(): Boolean = isText(this)
internal fun Json?.isPoint(): Boolean = isPoint(this)
internal fun Json?.isHostname(): Boolean = isHostname(this)
internal fun Json?.hex32(): Boolean = hex32(this)
internal fun Json?.hex40(): Boolean = hex40(this)
internal fun Json?.hex64(): Boolean = hex64(this)
internal fun Json?.bytesOf(length: Int? = null): ByteArray? = bytesOf(this, length)
internal fun Json?.sigOk(pub: ByteArray?): Boolean = sigOk(this, pub)
internal fun Json?.sameJson(other: Json?): Boolean = sameJson(this, other)
internal fun Json?.exactKeys(vararg keys: String): Boolean = exactKeys(this, *keys)
internal fun Json?.exactKeys(keys: Collection<String>): Boolean = exactKeys(this, keys)
internal fun Json?.safeBytes(): ByteArray? = safeBytes(this)
internal fun Json?.safeHash(): String? = safeHash(this)
internal fun Json?.signedBody(): Json? = signedBody(this)
internal fun Json?.commitmentOf(): ByteArray = commitmentOf(this)
internal fun Json?.markedLost(): Boolean = markedLost(this)
internal fun Json?.kidOfB64(): String? = kidOfB64(this)
internal fun Json?.isWeaker(): Boolean = isWeaker(this)
internal fun ByteArray?.tryParse(): Json? = tryParse(this)
fun Json?.hwShape(): Boolean = hwShape(this)
fun List<Json>.hwDistinct(sheetB: Json?): Boolean = hwDistinct(this, sheetB)
