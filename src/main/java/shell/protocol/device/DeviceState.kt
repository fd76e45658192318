package shell.protocol.device

import shell.protocol.check.Card
import shell.protocol.check.Copy
import shell.protocol.check.Proof
import shell.protocol.check.Proto
import shell.protocol.check.isWeakerPhone
import shell.protocol.check.kidOfB64
import shell.protocol.check.exactKeys
import shell.protocol.json.JArr
import shell.protocol.json.JBool
import shell.protocol.json.JInt
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.JStr
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.hashOf
import shell.protocol.json.parseCanonical
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.members
import shell.protocol.json.str
import shell.protocol.json.obj

/**
 * A phone's whole saved state, stored and loaded as one canonical JSON
 * object through [bytes] and [fromBytes].
 *
 * A saved state whose shape is not the current one makes [fromBytes]
 * throw [Older].
 */
data class DeviceState(
    // ── Identity ──
    val identity: String,
    val root: String,
    val device: String,
    /** The anchor chain, oldest first; the last is the newest. */
    val anchors: List<Json>,

    // ── Cards ──
    /** Per-key sequence entries `{key, seq, request}`. */
    val seen: List<Card.Seen>,
    /** Held cards, looked up by the hash of their `request`. */
    val cards: List<Json>,

    // ── Copy ──
    /** The newest copy held, or `null`. */
    val newestCopy: Json?,
    /** Held announcements, typed by [announcements]. */
    val announced: List<Json>,

    // ── Document slots: `null` when none is held ──
    val ledger: Json?,
    val devices: Json?,
    val opList: Json?,
    val registry: Json?,
    /** Floors keyed by kind; see [withFloor]. */
    val floors: Json,
    val withdrawn: List<Json>,
    val releases: Json,

    // ── Pool ──
    val diagnostics: List<Json>,
    val share: Share?,

    // ── Observations ──
    val forks: List<String>,
    val reports: List<Json>,
    val receipts: List<Json>,
    val alarms: List<Alarm.Open>,

    // ── Counter progress ──
    /** Highest counted value per credential; see [counted]. */
    val counters: Map<String, Long>,

    val enrolled: Long,

    // ── Loose ends ──
    val unseen: Json? = null,
    val outbox: List<Json> = emptyList(),
    val pinWaits: List<Json> = emptyList(),
    /** A held deferral; see [deferring]. */
    val deferred: Json? = null,

    val parked: List<Json> = emptyList(),
) {
    /** Thrown by [fromBytes] for a saved state not in the current shape. */
    class Older : Exception("a state from an older app version")

    /** A wrapped share with its stale flag and vault. */
    data class Share(
        val wrapped: String,
        val stale: Boolean,
        val vault: String,
    ) {
        /**
         * The keys written here must match those read in of.
         */
        fun toJson(): Json = obj(
            "wrapped" to wrapped.j,
            "stale" to stale.j,
            "vault" to vault.j,
        )

        companion object {
            // Throws when stale is not a JSON boolean or when wrapped or vault is missing.
            fun of(j: Json) = Share(
                wrapped = j["wrapped"].str!!,
                stale = (j["stale"] as JBool).value,
                vault = j["vault"].str!!,
            )
        }
    }

    /** The highest-seq `seen` entry for [signKey], if any. */
    val newestSeen: Card.Seen?
        get() = seen.filter { it.key == signKey }.maxByOrNull { it.seq }

    /** The newest anchors — the chain's last. */
    val newestAnchors: Json
        get() = anchors.last()

    /** The kid of the newest anchors' signing key. */
    val signKey: String
        get() = kidOfB64(newestAnchors["keys"]["sign"])!!

    /** The held copy's position, generation `0` when none is held. */
    val heldCopy: Copy.Held
        get() = newestCopy?.let {
            // With no copy held, the fallback is generation 0, Proto.ZERO_HEAD and created 0.
            Copy.Held(
                gen = longOf(it["gen"]),
                head = it["head"].str!!,
                created = longOf(it["created"]),
            )
        } ?: Copy.Held(0L, Proto.ZERO_HEAD, 0L)

    /** The held copy's `gen` and `head`. */
    val copyFields: Json
        get() = obj(
            "gen" to heldCopy.gen.j,
            "head" to heldCopy.head.j,
        )

    /** Every announcement typed. */
    val announcements: List<Copy.Announced>
        get() = announced.map {
            // drill and cancelled are true only when the field equals JSON true; an absent field
            // or any other value reads as false.
            Copy.Announced(
                commitment = it["commitment"].str!!,
                copyGen = longOf(it["copy"]["gen"]),
                copyHead = it["copy"]["head"].str!!,
                drill = it["drill"] == true.j,
                cancelled = it["cancelled"] == true.j,
                until = longOf(it["until"]),
            )
        }

    /**
     * This phone's standing in the held devices document: unlisted when it
     * is not listed there as a phone, weaker when its levels fall short.
     */
    fun standing(keystore: Json?): Standing {
        val mine = devices?.get("devices").list?.find {
            // An entry for this device under any kind other than phone does not count, and the
            // first match wins when several entries are listed.
            it["device"].str == device && it["kind"].str == "phone"
        }
        // The unlisted case is tested first, so isWeakerPhone is only consulted with the levels of
        // a listed phone.
        return when {
            mine == null -> Standing.UNLISTED
            isWeakerPhone(mine["levels"], keystore) -> Standing.WEAKER
            else -> Standing.CHIP
        }
    }

    /** Whether the standing is anything but [Standing.CHIP]. */
    fun weaker(keystore: Json?): Boolean = standing(keystore) != Standing.CHIP

    /** Whether a deferral is held and not yet marked ended. */
    val deferring: Boolean
        get() = deferred != null && deferred["ended"] != true.j

    /** A copy with `floor` recorded under `kind`. */
    fun withFloor(kind: String, floor: Json): DeviceState =
        copy(floors = JObj(floors.members!! + (kind to floor)))

    /** The card whose request hashes to `request`, if held. */
    fun card(request: String): Json? =
        cards.find { hashOf(it["request"]!!) == request }

    /** A copy without the cards whose request hashes to `request`. */
    fun without(request: String): DeviceState =
        copy(cards = cards.filter { hashOf(it["request"]!!) != request })

    /** `body`'s `number` field as `gen` together with its hash, or `null` without a body. */
    fun heldOf(body: Json?, number: String = "gen"): Json? =
        body?.let {
            // The value is always stored under "gen", whatever field it came from: heldOf(body,
            // "seq") gives {gen: body.seq, hash}. It throws if body lacks that field.
            obj(
                "gen" to it[number]!!,
                "hash" to hashOf(it).j,
            )
        }

    /**
     * Records a tap's count for its credential when it rises above the last
     * one; a tap without a credential changes nothing.
     */
    fun counted(tap: Json?): DeviceState {
        // A tap whose cred is absent or not a string returns the same instance.
        val cred = tap["cred"].str ?: return this
        val counter = Proof.countOf(tap)
        val last = counters[cred]
        // Only a strictly higher count is recorded, and the first count for a credential always
        // is: with 5 held, a tap counting 5 or 3 returns this unchanged and one counting 7 stores
        // 7.
        return if (last == null || counter > last) copy(counters = counters + (cred to counter)) else this
    }

    /** Serialize for [bytes]. */
    fun toJson(): Json = obj(
        "identity" to identity.j,
        "root" to root.j,
        "device" to device.j,
        "anchors" to JArr(anchors),
        "seen" to JArr(seen.map {
            // These key names must match those read back into Card.Seen in fromBytes.
            obj(
                "key" to it.key.j,
                "seq" to it.seq.j,
                "request" to it.request.j,
            )
        }),
        "cards" to JArr(cards),
        "copy" to (newestCopy ?: JNull),
        "announced" to JArr(announced),
        "ledger" to (ledger ?: JNull),
        "devices" to (devices ?: JNull),
        "opList" to (opList ?: JNull),
        "registry" to (registry ?: JNull),
        "floors" to floors,
        "withdrawn" to JArr(withdrawn),
        "releases" to releases,
        "diagnostics" to JArr(diagnostics),
        "share" to (share?.toJson() ?: JNull),
        "forks" to JArr(forks.map { it.j }),
        "reports" to JArr(reports),
        "receipts" to JArr(receipts),
        "alarms" to JArr(alarms.map { it.toJson() }),
        "counters" to JObj(counters.mapValues { (_, v) -> v.j }),
        "enrolled" to enrolled.j,
        "unseen" to (unseen ?: JNull),
        "outbox" to JArr(outbox),
        "pinWaits" to JArr(pinWaits),
        "deferred" to (deferred ?: JNull),
        "parked" to JArr(parked),
    )

    /** The state's canonical bytes. */
    fun bytes(): ByteArray = canonicalBytes(toJson())

    /** A phone's standing; see [standing]. */
    enum class Standing { CHIP, WEAKER, UNLISTED }

    companion object {
        /**
         * These must be exactly the keys toJson writes, since fromBytes rejects any other key set.
         */
        private val FIELDS = arrayOf(
            "identity", "root", "device", "anchors", "seen", "cards", "copy", "announced",
            "ledger", "devices", "opList", "registry", "floors", "withdrawn", "releases",
            "diagnostics", "share", "forks", "reports", "receipts", "alarms", "counters",
            "enrolled", "unseen", "outbox", "pinWaits", "deferred", "parked",
        )

        /**
         * Anything other than a JInt, including null, throws a ClassCastException.
         */
        private fun longOf(j: Json?): Long = (j as JInt).value
        /**
         * Both an absent key and JSON null become Kotlin null, matching toJson writing JNull for
         * every empty slot.
         */
        private fun orNull(j: Json?): Json? =
            if (j == null || j is JNull) null else j

        /**
         * Restore from [bytes]'s output; throws [Older] unless the keys are
         * exactly [FIELDS], the queue fields are lists and `enrolled` is an integer.
         */
        fun fromBytes(bytes: ByteArray): DeviceState {
            val o = parseCanonical(bytes)
            fun reject(): Nothing = throw Older()
            // Any missing or extra key rejects the state as Older, so a new field must be added to
            // FIELDS, to toJson and to the constructor call below together, and every state saved
            // before then will load as Older.
            if (!exactKeys(o, *FIELDS)) reject()
            // The constructor defaults do not apply on load: toJson always writes these three as
            // arrays, so a null or non-list value here counts as the older shape.
            if (!listOf("outbox", "pinWaits", "parked").all { o[it].list != null }) reject()
            // Checked before longOf reads it, so a non-integer enrolled is reported as Older and not
            // as a cast failure.
            if (o["enrolled"] !is JInt) reject()
            // Past the three shape checks, a malformed value throws a NullPointerException or
            // ClassCastException from the !! and casts rather than Older.
            val identity = o["identity"].str!!
            val root = o["root"].str!!
            val device = o["device"].str!!
            val anchors = o["anchors"].list!!
            val seen = o["seen"].list!!.map {
                Card.Seen(
                    it["key"].str!!,
                    longOf(it["seq"]),
                    it["request"].str!!,
                )
            }
            val cards = o["cards"].list!!
            val newestCopy = orNull(o["copy"])
            val announced = o["announced"].list!!
            val ledger = orNull(o["ledger"])
            val devices = orNull(o["devices"])
            val opList = orNull(o["opList"])
            val registry = orNull(o["registry"])
            val floors = o["floors"]!!
            val withdrawn = o["withdrawn"].list!!
            val releases = o["releases"]!!
            val diagnostics = o["diagnostics"].list!!
            // A share is rebuilt only when the slot is not null.
            val share = orNull(o["share"])?.let(Share::of)
            val forks = o["forks"].list!!.map { (it as JStr).value }
            val reports = o["reports"].list!!
            val receipts = o["receipts"].list!!
            val alarms = o["alarms"].list!!.map { Alarm.Open.of(it) }
            // Every counter value must be an integer, or longOf throws.
            val counters = o["counters"].members!!.mapValues { (_, v) -> longOf(v) }
            // Arguments are positional and follow the constructor's order; ledger, devices, opList
            // and registry are all Json?, so swapping two of them still compiles.
            return DeviceState(
                identity,
                root,
                device,
                anchors,
                seen,
                cards,
                newestCopy,
                announced,
                ledger,
                devices,
                opList,
                registry,
                floors,
                withdrawn,
                releases,
                diagnostics,
                share,
                forks,
                reports,
                receipts,
                alarms,
                counters,
                longOf(o["enrolled"]),
                unseen = orNull(o["unseen"]),
                outbox = o["outbox"].list!!,
                pinWaits = o["pinWaits"].list!!,
                deferred = orNull(o["deferred"]),
                parked = o["parked"].list!!,
            )
        }

        /** A first-run state: everything but the given fields empty. */
        fun first(
            identity: String,
            root: String,
            device: String,
            anchors: List<Json>,
            enrolled: Long,
            counters: Map<String, Long>,
        ): DeviceState = DeviceState(
            identity = identity,
            root = root,
            device = device,
            anchors = anchors,
            seen = emptyList(),
            cards = emptyList(),
            newestCopy = null,
            announced = emptyList(),
            ledger = null,
            devices = null,
            opList = null,
            registry = null,
            floors = JObj(emptyMap()),
            withdrawn = emptyList(),
            releases = JObj(emptyMap()),
            diagnostics = emptyList(),
            share = null,
            forks = emptyList(),
            reports = emptyList(),
            receipts = emptyList(),
            alarms = emptyList(),
            counters = counters,
            enrolled = enrolled,
        )
    }
}

/** The held card as it sits in `cards`: what was received, with absent
 * parts as null. */
fun heldCard(r: Card.Received): Json = obj(
    "request" to r.request,
    "challenge" to r.challenge,
    "reviews" to JArr(r.reviews),
    "change" to (r.change ?: JNull),
    "spec" to (r.spec ?: JNull)
)
