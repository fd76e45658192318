package shell.app.keys

import java.io.File
import shell.protocol.check.Proto
import shell.protocol.check.bytesOf
import shell.protocol.check.exactKeys
import shell.protocol.check.isObj
import shell.protocol.check.isOne
import shell.protocol.device.FileStateStore
import shell.protocol.device.RecoveryFetch
import shell.protocol.device.Refused
import shell.protocol.json.CanonicalError
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.str
import shell.protocol.json.obj
import shell.protocol.json.parseCanonical

/** Recovery state kept in files across launches: the wait record, the
 *  wrapped peer key, a cancellation marker and a pending redemption. */
class RecoveryWaits(private val files: File) {
    /** The recovery wait record. */
    private val file = File(files, FILE)
    private val store = FileStateStore(file)

    /** The peer key, kept wrapped. */
    private val peerFile = File(files, PEER)
    private val peerStore = FileStateStore(peerFile)

    /** Marker left when a recovery was cancelled. */
    private val cancelledFile = File(files, CANCELLED)

    /** A completed recovery whose redemption is still pending. */
    private val pendingFile = File(files, PENDING)
    private val pendingStore = FileStateStore(pendingFile)

    /**
     * Either file means a recovery is in progress. The cancellation marker does not count here.
     */
    fun held(): Boolean = file.exists() || pendingFile.exists()

    fun load(): RecoveryWait? = store.read()?.let { RecoveryWait.read(it) }

    fun save(w: RecoveryWait) { store.write(w.bytes()) }

    /** Keeps the wrapped peer key, then the pending record; a failure
     *  removes both. */
    fun pend(made: Joining.Recovered, wrap: PeerWrap) {
        try {
            // The peer key is written before the pending record, so [pending] never finds a record
            // that was written without its key.
            keepPeer(wrap, made.peer)
            val bytes = canonicalBytes(obj(
                "t" to "recovery-pending".j,
                "v" to 1.j,
                "recovery" to made.recovery,
                "sheetA" to made.sheetA,
            ))
            pendingStore.write(bytes)
        } catch (e: Exception) {
            delete(PENDING, PEER)
            throw e
        }
    }

    fun pendingHeld(): Boolean = pendingFile.exists()

    /** Reads the pending record: null when there is no file, [Refused] when
     *  the file does not read as a pending record this store wrote. */
    fun pendingStart(): Pending? {
        val bytes = pendingStore.read() ?: return null
        val body = try { parseCanonical(bytes) } catch (e: CanonicalError) {
            throw Refused("recovery-pending")
        }
        // Only the exact shape written by [pend] is accepted, and the
        // sheet's key must be blank.
        if (!exactKeys(body, *arrayOf("t", "v", "recovery", "sheetA"))
            || get(body, "t").str != "recovery-pending"
            || !isOne(get(body, "v"))
            || !isObj(get(body, "recovery"))
            || !isObj(get(body, "sheetA"))
            || bytesOf(get(get(body, "sheetA"), "key"), 32)?.all { it == 0.toByte() } != true
        ) throw Refused("recovery-pending")
        val recovery = get(body, "recovery")!!
        val sheetA = get(body, "sheetA")!!
        // A failure of any type while building the record is reported as the same refusal.
        val record = try { RecoveryFetch.Record.of(recovery, sheetA, null) }
            catch (e: Exception) { throw Refused("recovery-pending") }
        return Pending(recovery, sheetA, record)
    }

    /** The pending recovery with its peer key; a missing peer key is
     *  refused. */
    fun pending(wrap: PeerWrap): Joining.Recovered? {
        val start = pendingStart() ?: return null
        // A pending record without its peer key cannot be completed, so it is refused rather than
        // returned as null.
        val peer = peer(wrap) ?: throw Refused("recovery-pending")
        return Joining.Recovered(start.recovery, start.sheetA, peer)
    }

    /** Saves the wait, then drops the pending file. */
    fun waiting(w: RecoveryWait) {
        // The wait is saved before the pending file goes. A stop in between leaves both files,
        // which [settle] clears, rather than leaving neither.
        save(w)
        delete(PENDING)
    }

    /** The wait was saved but the pending file not deleted: drop it now. */
    fun settle() {
        // This acts only when both files exist. A pending file on its own is a redemption still
        // owed, and it stays.
        if (file.exists() && pendingFile.exists()) delete(PENDING)
    }

    fun unpend() { delete(PENDING, PEER) }

    fun keepPeer(wrap: PeerWrap, key: ByteArray) { peerStore.write(wrap.wrap(key)) }

    fun peer(wrap: PeerWrap): ByteArray? = peerStore.read()?.let(wrap::unwrap)

    fun peerKept(): Boolean = peerFile.exists()

    fun dropPeer() { delete(PEER) }

    fun cancelled() {
        // The marker is empty because only its existence is read. It is written before the other
        // files are removed, so a stop in between leaves files that [home] still reports as HELD.
        FileStateStore(cancelledFile).write(ByteArray(0))
        delete(FILE, PEER, PENDING)
    }

    fun wasCancelled(): Boolean = cancelledFile.exists()

    /** What is found about recovery; a held wait or pending file wins over
     *  the cancellation marker. */
    fun home(): Home = when {
        held() -> Home.HELD
        wasCancelled() -> Home.CANCELLED
        else -> Home.NONE
    }

    /** The cancellation marker has been read: take it off. */
    fun seen() { delete(CANCELLED) }

    fun drop() { FILES.forEach { delete(it) } }

    /** With a pending redemption only the wait and the cancellation marker
     *  go; otherwise every recovery file does. */
    fun unknown() {
        if (pendingFile.exists()) delete(FILE, CANCELLED)
        else drop()
    }

    /** Whether a recovery is still to be followed: a pending file, or a wait
     *  not yet done. A wait record that no longer reads counts as one. */
    fun followLeft(): Boolean {
        if (pendingFile.exists()) return true
        return try {
            val wait = load()
            wait != null && wait.done == null
        } catch (e: Exception) { true }
    }

    /** The wait's end, when a peer key is kept; null otherwise or when the
     *  wait does not read. */
    fun keptUntil(): Long? =
        if (peerFile.exists()) runCatching { load()?.ends }.getOrNull() else null

    /** Fourteen days after the pending record's end, or null. */
    fun pathCloses(): Long? =
        runCatching { pendingStart()?.record }.getOrNull()?.ends?.plus(Proto.RECOVERY_GRACE_MS)

    private fun delete(vararg names: String) {
        // Deleting an absent file does nothing, so any mix of names may be passed.
        for (name in names) {
            // A file goes together with its `.new`.
            for (f in listOf(File(files, name), File(files, "$name.new"))) f.delete()
        }
    }

    companion object {
        const val FILE = "recovery-wait"
        const val PEER = "recovery-peer.key"
        const val CANCELLED = "recovery-cancelled"
        const val PENDING = "recovery-pending"

        /**
         * These are all four files this store keeps. [drop] deletes each one together with its
         * `.new` copy.
         */
        val FILES = listOf(FILE, PEER, CANCELLED, PENDING)
    }

    /** What is known about a recovery from the files left behind. */
    enum class Home {
        NONE,

        /** A wait or a pending redemption is held. */
        HELD,

        /** A recovery was cancelled. */
        CANCELLED,
    }

    /** What the pending file holds, with the record read from it. */
    class Pending(val recovery: Json, val sheetA: Json, val record: RecoveryFetch.Record)
}
