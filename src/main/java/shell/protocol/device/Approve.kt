package shell.protocol.device

import shell.protocol.check.Proto
import shell.protocol.check.Unlock
import shell.protocol.check.challengeShape
import shell.protocol.check.n
import shell.protocol.check.kidOfB64
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.ScalarKey
import shell.protocol.crypto.Seal
import shell.protocol.json.B64u
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.list
import shell.protocol.json.members
import shell.protocol.json.str
import shell.protocol.json.hashOf
import shell.protocol.make.Approval
import shell.protocol.make.Ask
import shell.protocol.make.OwnerKey
import shell.protocol.make.Tapper
import shell.protocol.make.utf8

object Approve {

    /** Whether this phone holds an unlock secret it may use: none (or the
     * phone is weaker than the published `keystore`), a stale one, or a
     * current one. */
    enum class OwnSecret { NONE, STALE, CURRENT }

    /**
     * Weaker wins over stale: a weaker phone reports NONE even while holding a share.
     */
    fun ownSecret(state: DeviceState, keystore: Json?): OwnSecret =
        if (state.share == null || state.weaker(keystore)) OwnSecret.NONE
        else if (state.share.stale) OwnSecret.STALE else OwnSecret.CURRENT

    /** Fold one closed exchange back into the device's state and return the
     * new state. Approved cards leave and their waits are settled; declined
     * cards leave silently; a `pin-wrong` swaps the card's held challenge
     * for the fresh one, so a retry passes the held-challenge check. The
     * fresh challenge must name the same request and expire no later than
     * the request itself. */
    fun answered(state: DeviceState, request: String, reply: Json): DeviceState {
        // An unheld request is refused before the reply status is read.
        val card = state.card(request) ?: throw Refused("not-held")
        return when (get(reply, "status").str) {
            "approved" -> Waits.cancelled(Waits.approved(state.without(request), card), card)
            "declined" -> state.without(request)
            "pin-wrong" -> {
                val retry = get(reply, "challenge")
                // No fresh challenge means no retry, so the card is dropped.
                if (retry is JNull) {
                    return state.without(request)
                }
                val expires = get(get(card, "request"), "expires").n!!
                val consistent = challengeShape(retry) &&
                    get(retry, "request").str == request &&
                    get(retry, "expires").n!! <= expires
                if (!consistent) throw Refused("retry-challenge")
                // Cards are matched by the hash of their request, so every held copy gets the new
                // challenge.
                val replaced = state.cards.map { held ->
                    if (hashOf(get(held, "request")!!) != request) held
                    else JObj(held.members!! + ("challenge" to retry!!))
                }
                state.copy(cards = replaced)
            }
            else -> throw Refused("reply")
        }
    }

    /** Drop the held cards whose challenge has expired at `now`; a card
     * without an expiry counts as expired. */
    fun live(state: DeviceState, now: Long): DeviceState =
        state.copy(cards = state.cards.filter { now < (get(get(it, "challenge"), "expires").n ?: 0L) })

    /** A recipient this phone can speak for: a hardware remote's key id and
     * name, or the sheet's key id with no name. */
    data class Recipient(val kid: String, val name: String?)

    /** The recipients this phone can speak for: each named remote (by its
     * public `piv`), then the sheet. */
    fun recipients(anchors: Json): List<Recipient> =
        (get(anchors, "hw").list ?: emptyList())
            .map { Recipient(kidOfB64(get(it, "piv"))!!, get(it, "name").str!!) } +
            Recipient(kidOfB64(get(anchors, "sheetB"))!!, null)

    /** The device side of asking for the button: ask for the recipient the
     * requester picked, or refuse when it isn't one this phone knows. */
    fun askUnlockHw(key: OwnerKey, anchors: Json, recipient: String, at: Long): Json {
        // The sheet counts as a recipient too, so its key id is accepted.
        if (recipients(anchors).none { it.kid == recipient }) throw Refused("recipient")
        return Ask.unlockHw(key, recipient, at)
    }

    /** What a request asks of the phone itself, read off the signed request:
     * a PIN unless the class is tap or private-approve, a tap for big/tap,
     * a local `value` when the request names a purpose, and a session for
     * private-approve. */
    data class Needs(val pin: Boolean, val tap: Boolean, val value: String?, val session: Boolean)

    fun needs(card: Json): Needs {
        val op = get(get(card, "request"), "op")
        val opClass = get(op, "class").str
        val valueSlot = get(get(card, "request"), "value")
        /**
         * Examples: big needs a PIN and a tap, tap needs only a tap, and private-approve needs
         * neither but must name a session.
         */
        return Needs(
            pin = opClass != "tap" && opClass != "private-approve",
            tap = opClass == "tap" || opClass == "big",
            value = if (valueSlot is JNull) null else get(valueSlot, "purpose").str,
            // private-approve runs inside a session, so the session must be named
            session = opClass == "private-approve"
        )
    }

    /** True for a tap request naming one of [LOCKED_OPS]. */
    fun answersLocked(card: Json): Boolean =
        get(get(get(card, "request"), "op"), "class").str == "tap" &&
            get(get(get(card, "request"), "op"), "name").str in LOCKED_OPS

    /** The recovery ops that [answersLocked] singles out. */
    val LOCKED_OPS = setOf("lockout.clear", "pin.forgot", "recovery.cancel")

    /** Count a tap answer into the state. */
    fun tapped(state: DeviceState, answer: Json): DeviceState = state.counted(get(answer, "tap"))

    /** The allowed PIN lengths. */
    val PIN_DIGITS = 4..12

    /** A PIN is only decimal digits, within [PIN_DIGITS] in length. */
    fun pinOk(pin: CharArray): Boolean =
        pin.size in PIN_DIGITS && pin.all { it in '0'..'9' }

    /** What the caller hands down when the request wants one; [clear] wipes
     * it. */
    sealed interface Value {
        fun clear()
        /** Typed by the operator (purpose `value`). */
        class Typed(val bytes: ByteArray) : Value {
            override fun clear() = bytes.fill(0)
        }
        /** The phone's own wrapped unlock secret (purpose `unlock`): `unwrap`
         * opens the stored wrap, and `keystore` is the published keystore
         * used for the weaker-phone check. */
        class StoredSecret(
            val unwrap: (ByteArray) -> ByteArray,
            val keystore: Json?
        ) : Value { override fun clear() {} }
        /** A hardware agreement key (purpose `unlock-vault`). */
        class HardwareKey(val key: Agreement) : Value {
            /**
             * Only a ScalarKey can be wiped; other agreement keys are left as they are.
             */
            override fun clear() = (key as? ScalarKey)?.clear() ?: Unit
        }
        /** The new PIN, typed on the phone (purpose `pin-new`). */
        class NewPin(val pin: CharArray) : Value {
            override fun clear() = pin.fill('\u0000')
        }
    }

    /** Decline one held request on this phone after the same checks as
     * [approve]. */
    fun decline(state: DeviceState, request: String, key: OwnerKey, now: Long, session: String?): Json {
        val card = answerable(state, request, key, now)
        return Approval.decline(get(card, "request")!!, get(card, "challenge")!!, key, session)
    }

    /** Approve one held request on this phone and produce the signed reply.
     * Every refusal happens before anything is signed; the sourced value is
     * wiped afterwards unless the caller typed it. */
    fun approve(
        state: DeviceState,
        request: String,
        key: OwnerKey,
        pin: CharArray?,
        value: Value?,
        tapper: Tapper?,
        now: Long,
        session: String?,
        fresh: (String) -> Agreement = { Seal.fresh() }
    ): Json {
        val card = answerable(state, request, key, now)
        val needs = needs(card)
        if (needs.session && session == null) throw Refused("session-needed")
        // A PIN offered where none is needed is refused, not dropped.
        if (needs.pin && (pin == null || !pinOk(pin))) throw Refused("pin-format")
        if (!needs.pin && pin != null) throw Refused("pin-not-taken")
        // A tapper must be present exactly when a tap is needed.
        if (needs.tap != (tapper != null)) {
            throw Refused(if (needs.tap) "tap-needed" else "tap-not-taken")
        }
        // The value is sourced only after the PIN, tap and session checks pass, so a refused
        // request never unwraps the secret.
        val boxed = valueOf(state, card, needs.value, value)
        try {
            return Approval.approve(
                get(card, "request")!!, get(card, "challenge")!!, key, state.newestAnchors,
                pin, boxed, tapper, session, state.counters, fresh
            )
        } finally {
            // Typed hands back the caller's own array, so wiping it here would clear the caller's
            // buffer. Every other purpose yields an array made here, which is zeroed whether
            // signing returns or throws.
            if (value !is Value.Typed) boxed?.fill(0)
        }
    }

    /** The common checks every answer shares: our key, not lost, held, and
     * not expired. */
    private fun answerable(state: DeviceState, request: String, key: OwnerKey, now: Long): Json {
        if (key.device != state.device) throw Refused("not-this-phone")
        if (Waits.lostHere(state)) throw Refused("lost-here")
        val card = state.card(request) ?: throw Refused("not-held")
        // A challenge without an expiry is treated as not held.
        val expires = get(get(card, "challenge"), "expires").n ?: throw Refused("not-held")
        // Expiry is exclusive: with expires 500, now 500 is already refused.
        if (now >= expires) throw Refused("challenge-expired")
        return card
    }

    /** Source the value by purpose (`value`/`unlock`/`unlock-vault`/`pin-new`),
     * and only when the card names a purpose. No purpose, no value, either
     * direction. Only the unlock secret follows the weaker-phone rule. */
    private fun valueOf(state: DeviceState, card: Json, purpose: String?, value: Value?): ByteArray? {
        // No purpose means a supplied value is refused, not ignored.
        if (purpose == null) {
            if (value != null) throw Refused("value-not-taken")
            return null
        }
        val op = get(get(card, "request"), "op")
        if (value == null) throw Refused("value-needed")
        // Returned as is, not copied; see the finally in approve.
        if (purpose == "value" && value is Value.Typed) {
            if (value.bytes.isEmpty()) throw Refused("value-empty")
            return value.bytes
        }
        // Purpose, value kind and op name must all agree; any mismatch falls through to
        // value-source.
        if (purpose == "unlock" && value is Value.StoredSecret &&
            get(op, "name").str == Proto.UNLOCK_OPS["unlock"]
        ) {
            // The weaker-phone check comes before the share checks, so a weaker phone is refused
            // as such even when it holds a current share.
            if (state.weaker(value.keystore)) throw Refused("weaker-phone")
            val share = state.share ?: throw Refused("no-unlock-secret")
            if (share.stale) throw Refused("stale-unlock-secret")
            val wrapped = B64u.decode(share.wrapped)
            val secret = value.unwrap(wrapped)
            // An unwrapped secret must be exactly 32 bytes; a wrong-sized one is zeroed before the
            // refusal.
            if (secret.size != 32) {
                secret.fill(0)
                throw Refused("no-unlock-secret")
            }
            return secret
        }
        if (purpose == "unlock-vault" && value is Value.HardwareKey &&
            get(op, "name").str == Proto.UNLOCK_OPS["unlock-vault"]
        ) {
            return Unlock.vaultKey(get(get(op, "args"), "wrap"), get(get(op, "args"), "recipient"), value.key, state.newestAnchors)
        }
        if (purpose == "pin-new" && value is Value.NewPin) {
            if (!pinOk(value.pin)) throw Refused("pin-new-format")
            // PIN digits are ASCII, so a 4 to 12 digit PIN gives 4 to 12 bytes.
            return utf8(value.pin)
        }
        throw Refused("value-source")
    }

}
