package shell.app.papers

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import shell.protocol.check.Enrol
import shell.protocol.codes.Codes
import shell.protocol.crypto.P256
import shell.protocol.crypto.RecoveryPeer
import shell.protocol.device.Refused
import shell.protocol.json.B64u
import shell.protocol.json.Hex
import shell.protocol.json.canonicalBytes
import shell.protocol.json.j
import shell.protocol.json.obj

/**
 * The two recovery papers, Sheet B and Sheet A.
 *
 * - **Sheet B** — device: a P-256 device key.
 * - **Sheet A** — recovery: the recovery P-256 key + a knock ticket.
 *
 * The code read back is derived from the key itself, so it cannot drift
 * from what is stored.
 */
class Papers private constructor(
    private val sheetBKey: ByteArray?, // 32-byte scalar · null = committed sheet-B-lost
    private var sheetAKey: ByteArray?, // 32-byte recovery key · null = consumed or absent
    private val ticket: String?, //      hex recovery knock ticket · null without Sheet A
) {
    private var laidOut: ByteArray? = null // canonical Sheet A bytes, set by [layOut]
    private var readB = false
    private var gone = false

    /** The claim's contents. */
    class Claim(val sheetA: String, val sheetB: String, val recovery: String, val recoveryPeer: String)

    /** Sheet B's public key, base64url. */
    val sheetB: String? = sheetBKey?.let { B64u.encode(P256.publicOf(it)) }

    /** A committed sheet-B-lost: no Sheet B key is held. */
    val sheetBLost: Boolean get() = sheetBKey == null

    /** Sheet A's key is still held — until [sheetAKept] wipes it. */
    val sheetAWaits: Boolean get() = sheetAKey != null

    /**
     * Written down and checked back: Sheet B's read-back — or a committed
     * sheet-B-lost with no Sheet B — and no Sheet A key still held.
     */
    val readBack: Boolean get() = (sheetBKey == null || readB) && !sheetAWaits

    /** What enrolment verifies and pins. */
    @Throws(NoSuchAlgorithmException::class, Refused::class)
    fun claim(): Claim {
        live()
        val rk = sheetAKey ?: throw Refused("sheet-a-kept")
        return Claim(
            sheetA = B64u.encode(P256.publicOf(rk)),
            sheetB = sheetB ?: throw Refused("sheet-b-lost"),
            recovery = ticket!!,
            recoveryPeer = B64u.encode(RecoveryPeer.publicOf(rk)),
        )
    }

    /** The values filled into Sheet A alongside the key. */
    class Fill(val root: String, val identity: String, val addr: String, val wg: String, val lookup: String)

    /** Lay Sheet A out: build the sheet-A record from the stored key to
     *  canonical bytes. The key is not discarded here — [sheetAKept]
     *  wipes it. */
    fun layOut(fill: Fill) {
        live()
        val rk = sheetAKey ?: throw Refused("sheet-a-kept")
        val bytes = canonicalBytes(
            Enrol.sheetA(
                obj(
                    "t" to "sheet-a".j,
                    "v" to 1.j,
                    "ticket" to ticket!!.j,
                    "key" to B64u.encode(rk).j,
                    "root" to fill.root.j,
                    "identity" to fill.identity.j,
                    "addr" to fill.addr.j,
                    "wg" to fill.wg.j,
                    "lookup" to fill.lookup.j,
                ),
            ),
        )
        laidOut?.fill(0) // a re-render replaces the previous bytes
        laidOut = bytes
    }

    /** A copy of the canonical sheet-A bytes. Valid only after [layOut]. */
    @Throws(Refused::class)
    fun sheetA(): ByteArray {
        live()
        // A copy, so the caller's wipe leaves the laid-out bytes intact.
        return (laidOut ?: throw Refused("sheet-a-not-laid-out")).copyOf()
    }

    /** Drop any rendering of Sheet A and wipe its key. */
    fun sheetAKept() {
        // sheetAKept skips live(), so it still works after the papers are forgotten and is
        // harmless to repeat.
        sheetAKey?.fill(0)
        sheetAKey = null
        laidOut?.fill(0)
        laidOut = null
    }

    /** Sheet B code — derived from the key, never stored. */
    fun sheetBCode(): CharArray {
        live()
        val key = sheetBKey ?: throw Refused("sheet-b-lost")
        return Codes.sheetBCode(key).toCharArray()
    }

    /** Read Sheet B back: the typed code must decode to this key. The
     *  typed buffer is wiped either way. */
    @Throws(Refused::class)
    fun readBackB(typed: CharArray) {
        // live() and the sheet-B-lost check sit inside the try so the typed buffer is wiped on
        // those refusals too; only a decode error becomes "sheet-b-check".
        val summoned = try {
            live()
            if (sheetBKey == null) throw Refused("sheet-b-lost")
            Codes.readSheetBCode(typed)
        } catch (e: Codes.CodeError) {
            throw Refused("sheet-b-check")
        } finally {
            typed.fill('\u0000')
        }
        // The decoded key is wiped whether or not it matches, and readB is set only on a match.
        try {
            // constant-time comparison
            if (!MessageDigest.isEqual(summoned, sheetBKey!!)) throw Refused("sheet-b-read-back")
        } finally {
            summoned.fill(0)
        }
        readB = true
    }

    /**
     * The secrets for the store: `sheet-b` the device key, `sheet-a` the
     * recovery key followed by the ticket bytes; each present only when held.
     */
    @Throws(Refused::class)
    fun secrets(): Map<String, ByteArray> {
        live()
        // Gives the 32-byte key plus 16 ticket bytes, 48 in all (SHEET_A_SECRET), in a new array.
        // A non-null key always comes with a ticket from make or of, so ticket!! holds here.
        val a = sheetAKey?.plus(Hex.decode(ticket!!))
        // The copy lets the store wipe what it gets without zeroing the held key. An absent key
        // leaves its entry out of the map.
        val b = sheetBKey?.copyOf()
        return listOfNotNull(b?.let { "sheet-b" to it }, a?.let { "sheet-a" to it }).toMap()
    }

    /** Papers committed: wipe everything. Refused until [readBack] holds. */
    @Throws(Refused::class)
    fun forget() {
        // discardUnclaimed wipes without this check. forget adds it.
        if (!readBack) throw Refused("papers-not-read-back")
        discardUnclaimed()
    }

    /** Wipe what the papers carry and go dead. */
    fun discardUnclaimed() {
        // The device key array stays referenced but zeroed. gone makes every later live() call
        // refuse, so it is not read again.
        sheetBKey?.fill(0)
        sheetAKept()
        gone = true
    }

    @Throws(Refused::class)
    private fun live() {
        if (gone) throw Refused("papers-forgotten")
    }

    companion object {
        /** A stored Sheet A secret: RK(32) ‖ ticket(16). */
        const val SHEET_A_SECRET = 32 + 16

        /** Mint both papers: fresh device and recovery keys, a fresh
         *  knock ticket. */
        fun make(random: SecureRandom = SecureRandom()): Papers =
            Papers(scalar(random), scalar(random), Hex.encode(ByteArray(16).also(random::nextBytes)))

        /** Reopen the stored pair, checking each key is a valid scalar.
         *  A committed sheet-B-lost hands sheetB null. */
        @Throws(Refused::class)
        fun of(sheetB: ByteArray?, sheetA: ByteArray?): Papers {
            // A stored device key must be exactly 32 bytes and a scalar in 1..n-1.
            if (sheetB != null && (sheetB.size != 32 || !sheetB.inRange())) throw Refused("papers-wrap")
            // Without Sheet A there is no ticket either, so claim and layOut refuse with
            // "sheet-a-kept".
            if (sheetA == null) return Papers(sheetB?.copyOf(), null, null)
            if (sheetA.size != SHEET_A_SECRET) throw Refused("papers-wrap")
            // The key is copied out so the caller's buffer is never held. Bytes 32..48 are the
            // ticket, re-encoded as 32 hex characters.
            val rk = sheetA.copyOfRange(0, 32)
            if (!rk.inRange()) {
                rk.fill(0) // a refused unwrap wipes its plaintext
                throw Refused("papers-wrap")
            }
            return Papers(sheetB?.copyOf(), rk, Hex.encode(sheetA.copyOfRange(32, 48)))
        }

        /**
         * Zero and values at or above the group order n are not valid private keys.
         */
        private fun ByteArray.inRange(): Boolean = P256.unsigned(this).let { it.signum() > 0 && it < P256.N }

        // Draws until a valid P-256 scalar comes up, wiping rejected draws.
        private fun scalar(random: SecureRandom): ByteArray {
            // Redrawing instead of reducing mod n keeps the scalar uniform over 1..n-1.
            while (true) {
                val d = ByteArray(32).also(random::nextBytes)
                if (d.inRange()) return d
                d.fill(0)
            }
        }
    }
}
