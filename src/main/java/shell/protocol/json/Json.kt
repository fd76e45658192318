package shell.protocol.json

/**
 * A JSON value, constrained to canonical JSON: strings are any Unicode
 * without lone surrogates; an integer has |n| <= 2^53 - 1; no NaN, Infinity,
 * or non-integral number; no floats at all.
 */
sealed interface Json

/** 2^53 - 1, the largest integer that survives a round-trip through a JSON number. */
const val MAX_SAFE = 9_007_199_254_740_991L

/**
 * A repeated key keeps its last value: obj("a" to 1.j, "a" to 2.j) holds a=2.
 */
fun obj(vararg members: Pair<String, Json>): JObj = JObj(linkedMapOf(*members))

fun arr(vararg items: Json): JArr = JArr(items.toList())

val String.j: JStr get() = JStr(this)

/**
 * Every Int lies within the safe range, so this never throws, whereas Long.j can.
 */
val Int.j: JInt get() = JInt(toLong())

val Long.j: JInt get() = JInt(this)

val Boolean.j: JBool get() = JBool(this)

/**
 * A null string becomes an explicit JNull value rather than an absent member.
 */
fun jsonOrNull(s: String?): Json = if (s == null) JNull else JStr(s)

/** Dynamic lookup by key. */
operator fun Json?.get(key: String): Json? = (this as? JObj)?.members?.get(key)

/** Dynamic lookup by index. */
operator fun Json?.get(index: Int): Json? = (this as? JArr)?.items?.getOrNull(index)

/** The string value, or `null` if this is not a string. */
val Json?.str: String? get() = (this as? JStr)?.value

/** The integer value, or `null` if this is not an integer. */
val Json?.long: Long? get() = (this as? JInt)?.value

/** The boolean value, or `null` if this is not a boolean. */
val Json?.bool: Boolean? get() = (this as? JBool)?.value

/** The array items, or `null` if this is not an array. */
val Json?.list: List<Json>? get() = (this as? JArr)?.items

/** The object members, or `null` if this is not an object. */
val Json?.members: Map<String, Json>? get() = (this as? JObj)?.members

/** True when the value is [JNull]. */
val Json?.isNull: Boolean get() = this is JNull

/** Lookup by key in the plain form that callers use; JvmName keeps it apart from the operator. */
@JvmName("getOf") fun get(o: Json?, key: String): Json? = o[key]
