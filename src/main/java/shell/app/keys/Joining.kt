package shell.app.keys

import shell.protocol.check.Enrol
import shell.protocol.crypto.RecoveryPeer
import shell.protocol.crypto.ScalarKey
import shell.protocol.json.Hex
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str
import shell.protocol.make.Challenge
import shell.protocol.make.EnrolMake
import shell.protocol.make.SetupMake

/**
 * Makes the phone's signed records for joining a tree: enrolment, recovery
 * from sheet A, and first setup. Each creates the phone's keys under the
 * record's challenge. The owner prompt arrives as a function, so the records
 * can be made with a fake one in tests.
 */
class Joining(
    private val keys: PhoneKeys,
    /** Whether the keys already on this phone belong to an enrolment. */
    private val held: () -> Boolean,
    /** Handed to [PhoneKeys.owner] when the owner key signs. */
    private val prompt: () -> Boolean
) {
    /** The phone is already enrolled: forget it before it joins again. */
    class Enrolled : Exception("this phone is enrolled: it is forgotten before it joins again")

    /**
     * The lock lives in the companion, so it is shared by every Joining in the process, not just
     * this one.
     */
    companion object {
        /** Serialises key creation, so two makings cannot race. */
        private val MAKING = Any()
    }

    /** Creates the phone's keys under `challenge`, unless existing keys
     *  still belong to an enrolment, in which case [Enrolled] is thrown and
     *  the keys stay untouched. */
    private fun create(challenge: ByteArray) = synchronized(MAKING) {
        // Keys that exist but belong to no enrolment are replaced by the new ones; only keys of an
        // enrolment stop the making.
        if (keys.exists() && held()) throw Enrolled()
        keys.create(challenge)
    }

    /** The phone's device record: its key set, name and attestation. */
    private fun phone(name: String, wg: ByteArray): EnrolMake.Device = EnrolMake.Device(
        "phone",
        keys.keySet(wg),
        name,
        keys.attestation()
    )

    /** Signs the enrolment submission for [joined], after creating the
     *  phone's keys under its ticket. */
    fun enrol(
        joined: Enrol.Joined,
        name: String,
        wg: ByteArray,
        at: Long
    ): Json {
        // A ticket without a string id throws here, before any key is created.
        val id = joined.ticket.get("id").str!!
        create(Challenge.ticket(id))
        return EnrolMake.submission(keys.owner(prompt), id, phone(name, wg), at, joined.secret)
    }

    /** Signs a recovery from the bytes of sheet A. */
    fun recover(sheetA: ByteArray, name: String, at: Long, wg: () -> ByteArray): Recovered =
        recover(sheetA, name, at, wg, SheetABytes::read)

    /** Reads sheet A with [read], creates the phone's keys under the
     *  sheet's ticket and signs the recovery. The sheet's key and the
     *  given bytes are zeroed on every exit. */
    internal fun recover(
        sheetA: ByteArray,
        name: String,
        at: Long,
        wg: () -> ByteArray,
        read: (ByteArray) -> SheetABytes.Read
    ): Recovered {
        // Kept outside the try so the finally can zero it; it stays null when reading fails, and
        // then only the given bytes are zeroed.
        var key: ByteArray? = null
        return try {
            val read = read(sheetA)
            key = read.key
            val ticket = read.sheet.get("ticket").str!!
            create(Challenge.ticket(ticket))
            Recovered(
                EnrolMake.recover(keys.owner(prompt), ScalarKey(read.key), ticket, phone(name, wg()), at),
                read.sheet,
                RecoveryPeer.privateOf(read.key)
            )
        } finally {
            // The recovery peer's key in the result is not zeroed here; the caller releases it
            // with clear.
            key?.fill(0)
            sheetA.fill(0)
        }
    }

    /** The signed recovery record, the sheet it came from and the
     *  recovery peer's private key. */
    class Recovered(val recovery: Json, val sheetA: Json, val peer: ByteArray) {
        /**
         * Only the peer key is zeroed; the recovery and the sheet stay readable.
         */
        fun clear() = peer.fill(0)
    }

    /** Creates the phone's keys under the setup code's challenge and signs
     *  the setup ask; [keep] receives the ask before the lock is let go. */
    fun setupAsk(code: String, person: String, keep: (Json) -> Unit): Json = synchronized(MAKING) {
        // create takes the same lock again; JVM monitors are reentrant, so this does not deadlock.
        // Holding it across keep means no other making can replace the keys before the ask is
        // stored.
        val challenge = Challenge.firstSetup(code)
        create(challenge)
        val ask = SetupMake.ask(keys.owner(prompt), Hex.encode(challenge), person)
        keep(ask)
        ask
    }

    /** The phone's record for setup: its key set, name and attestation. */
    fun setupPhone(name: String, wg: ByteArray): Json = obj(
        "keys" to keys.keySet(wg),
        "name" to name.j,
        "attestation" to keys.attestation()
    )

}
