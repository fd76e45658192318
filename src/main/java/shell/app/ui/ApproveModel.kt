package shell.app.ui

import shell.app.R
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.device.Approve
import shell.protocol.device.CardText
import shell.protocol.device.DeviceState
import shell.protocol.device.Refused
import shell.protocol.json.Json
import shell.protocol.make.OwnerKey
import shell.protocol.make.Tapper

/**
 * What the approve screen shows for one card, and the answer it sends.
 */
class ApproveModel(
    private val card: Json,
    private val ownSecret: Approve.OwnSecret,
    private val session: String?,
    private val isLocked: () -> Boolean,
) {
    val text: CardText.Text?
    val unreadable: String?

    init {
        var read: CardText.Text? = null
        // Only CardText.Unreadable is caught and kept as its message; any other exception escapes
        // the constructor.
        val why = try {
            read = CardText.of(card)
            null
        } catch (e: CardText.Unreadable) {
            e.message
        }
        text = read
        unreadable = why
    }

    val needs: Approve.Needs = Approve.needs(card)

    /** The card's lines to show: class, target if any, and expiry, as string id and text. */
    fun details(time: (Long) -> String): List<Pair<Int, String>> {
        // An unreadable card shows no lines.
        val t = text ?: return emptyList()
        return listOfNotNull(
            R.string.card_class to t.cls,
            t.target?.let { R.string.card_target to it },
            R.string.card_expires to time(t.expires),
        )
    }

    enum class Step { PIN, VALUE, NEW_PIN, UNLOCK_KEY, TAP }

    /** What to ask for, in the order it is asked. */
    val steps: List<Step>
        get() = buildList {
            if (needs.pin) add(Step.PIN)
            // Values not listed here, such as "unlock", add no step: the stored secret is used
            // instead (see valueOf).
            when (needs.value) {
                null -> {}
                "value" -> add(Step.VALUE)
                "unlock-vault" -> add(Step.UNLOCK_KEY)
                "pin-new" -> add(Step.NEW_PIN)
            }
            if (needs.tap) add(Step.TAP)
        }

    /** Why the card cannot be approved here, if it cannot. */
    val noApprove: String?
        get() = when {
            // The order matters: locked wins over unreadable, and the unlock-secret checks are
            // reported only when neither applies.
            locked -> "locked"
            unreadable != null -> "unreadable"
            needs.value == "unlock" && ownSecret == Approve.OwnSecret.NONE -> "no-unlock-secret"
            needs.value == "unlock" && ownSecret == Approve.OwnSecret.STALE -> "stale-unlock-secret"
            else -> null
        }

    val noApproveWords: Int?
        get() = when (noApprove) {
            "no-unlock-secret" -> R.string.no_unlock_secret
            "stale-unlock-secret" -> R.string.stale_unlock_secret
            else -> null
        }

    /**
     * True only for a missing or stale stored unlock secret; locked and unreadable cards do not
     * offer it.
     */
    val offersUnlockHw: Boolean get() = noApproveWords != null

    /** Without a session, only cards that may be answered while locked can be answered. */
    val locked: Boolean get() = session == null && !Approve.answersLocked(card)

    /** A new PIN must be acceptable and typed the same twice. */
    fun newPinMatches(first: CharArray, again: CharArray): Boolean =
        Approve.pinOk(first) && first.contentEquals(again)

    /** For an unlock card the value is the stored secret, unwrapped only when it is used,
     *  and refused if the phone has locked by then. */
    fun valueOf(gathered: Approve.Value?, unwrap: (ByteArray) -> ByteArray, keystore: Json?): Approve.Value? =
        if (needs.value == "unlock")
            /**
             * isLocked is checked when the secret is unwrapped, not when the model is built, so a
             * phone locked in between gives PhoneLocked.
             */
            Approve.Value.StoredSecret({ wrapped -> if (isLocked()) throw PhoneLocked(); unwrap(wrapped) }, keystore)
        else gathered

    fun approve(
        state: DeviceState,
        request: String,
        key: OwnerKey,
        pin: CharArray?,
        gathered: Approve.Value?,
        tapper: Tapper?,
        unwrap: (ByteArray) -> ByteArray,
        keystore: Json?,
        now: Long,
        fresh: (String) -> Agreement = { Seal.fresh() },
    ): Json {
        // Refused here as well, whatever the caller shows.
        if (locked) throw Refused("locked")
        // For an unlock card, gathered is ignored and the stored secret is passed instead.
        return Approve.approve(state, request, key, pin, valueOf(gathered, unwrap, keystore), tapper, now, session, fresh)
    }

    fun decline(state: DeviceState, request: String, key: OwnerKey, now: Long): Json {
        // Same lock rule as approve: without a session, only cards answerable while locked may be
        // declined.
        if (locked) throw Refused("locked")
        return Approve.decline(state, request, key, now, session)
    }

    val names: String? get() = session

    /** Refused because the phone is locked when the stored secret is to be read. */
    class PhoneLocked : Refused("phone-locked")
}
