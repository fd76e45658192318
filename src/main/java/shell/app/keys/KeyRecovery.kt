package shell.app.keys

import shell.app.net.RecoveryLink
import shell.protocol.check.CheckError
import shell.protocol.check.Recover
import shell.protocol.crypto.RecoveryPeer
import shell.protocol.device.Refused
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.str
import shell.protocol.make.RecoverStatus
import shell.protocol.make.RoundKey
import shell.protocol.wire.Reply
import shell.protocol.wire.ServerRefused

/**
 * Sends a phone's recovery to the safe server and asks after the wait it
 * starts. The record is made once and then kept: a failed send is sent again
 * from storage, never signed again.
 */
object KeyRecovery {

    /**
     * check names the failed check: a Refused's reason, a CheckError's check, or else the
     * exception's class name.
     */
    class Unchecked(val check: String, cause: Exception) : Exception(
        "the safe server's answer failed the phone's check: $check",
        cause
    )

    /** Stores [made] as pending, clears it, and sends the stored record. */
    fun send(made: Joining.Recovered, link: RecoveryLink, waits: RecoveryWaits, wrap: PeerWrap): RecoveryWait {
        try {
            // The record is stored before sending, and the in-memory peer key is zeroed even when
            // storing fails; what is sent comes from storage.
            waits.pend(made, wrap)
        } finally {
            made.clear()
        }
        return resend(link, waits, wrap)
    }

    /** Sends the pending record again; with none pending, the stored wait
     *  is returned. */
    fun resend(link: RecoveryLink, waits: RecoveryWaits, wrap: PeerWrap): RecoveryWait {
        // With nothing pending and no stored wait, the recovery is refused as still pending.
        val made = waits.pending(wrap) ?: return waits.load()
            ?: throw Refused("recovery-pending")
        try {
            // Any failure here, reading the server from the sheet included, becomes NoReply and
            // leaves the pending record in place.
            val (endpoint, reply) = try {
                val server = RecoveryLink.Server.of(made.sheetA)
                link.open(server, RecoveryLink.Peer(made.peer, RecoveryPeer.ADDRESS)) { front ->
                    front.endpoint to startOnce(front, made.recovery)
                }
            } catch (e: Exception) {
                // No answer is not a refusal: the pending record stays.
                throw NoReply(e)
            }
            return when (reply) {
                is Reply.Failed -> {
                    // A refusal is final: the pending record is dropped.
                    waits.unpend()
                    throw ServerRefused(reply.code, reply.message)
                }
                is Reply.Ok -> try {
                    // An answer that fails the check throws Unchecked; the record stays pending
                    // and no wait is stored.
                    RecoveryWait.of(made, reply.result, endpoint)
                } catch (e: Exception) {
                    throw Unchecked((e as? Refused)?.why ?: (e as? CheckError)?.check ?: e.javaClass.simpleName, e)
                }.also { waits.waiting(it) }
            }
        } finally {
            // Zeroes the peer key of the record loaded from storage.
            made.clear()
        }
    }

    class NoReply(cause: Exception) : Exception(
        "the safe server's answer did not come",
        cause
    )

    /** Starts the recovery, asking once more if the first call fails. */
    private fun startOnce(front: RecoveryLink.Front, recovery: Json): Reply = try {
        front.call("recover.start", recovery)
    } catch (e: Exception) {
        // The same stored record is sent again, not signed again; a second failure goes up to the
        // caller.
        front.call("recover.start", recovery)
    }

    /** Asks the wait's server for the recovery's status, while the wait
     *  has not ended. */
    fun status(link: RecoveryLink, wait: RecoveryWait, peer: ByteArray, round: RoundKey, now: Long): Recover.Status {
        // At the end time the status is refused and device opens, so at no instant are both
        // allowed.
        if (now >= wait.ends) throw Refused("recovery-ended")
        return ask(link, wait.server(), wait.start, peer, round, now)
    }

    /** One status question to [server], one parsed answer; shared by
     *  [status] and [check]. */
    private fun ask(
        link: RecoveryLink,
        server: RecoveryLink.Server,
        start: String,
        peer: ByteArray,
        round: RoundKey,
        now: Long
    ): Recover.Status {
        val json = RecoverStatus.ask(round, start, now)
        val reply = link.open(
            server,
            RecoveryLink.Peer(peer, RecoveryPeer.ADDRESS)
        ) { it.call("recover.status", json) }
        return when (reply) {
            is Reply.Ok -> Recover.status(reply.result)
            is Reply.Failed -> throw ServerRefused(reply.code, reply.message)
        }
    }

    /** Asks for the status with the server and peer read from sheet A,
     *  which must belong to [wait]. The sheet's key, the given bytes and
     *  the peer key are zeroed on every exit. */
    fun check(
        bytes: ByteArray,
        wait: RecoveryWait,
        link: RecoveryLink,
        round: RoundKey,
        now: Long,
        read: (ByteArray) -> SheetABytes.Read = SheetABytes::read
    ): Recover.Status {
        val (server, peer) = try {
            var key: ByteArray? = null
            try {
                // Checked before the sheet is read, so an ended wait never reads the sheet's key.
                if (now >= wait.ends) throw Refused("recovery-ended")
                val read = read(bytes)
                key = read.key
                if (read.sheet.get("ticket").str != wait.ticket) {
                    // The sheet belongs to another recovery.
                    throw Refused("sheet-a-other")
                }
                // The peer key outlives both finally blocks; it is zeroed only after the question
                // is asked.
                RecoveryLink.Server.of(read.sheet) to RecoveryPeer.privateOf(read.key)
            } finally {
                key?.fill(0)
            }
        } finally {
            bytes.fill(0)
        }
        try {
            return ask(link, server, wait.start, peer, round, now)
        } finally {
            peer.fill(0)
        }
    }

    /** Once the wait has ended, opens the wait's server with the phone's
     *  WireGuard key and hands the front to [use]. */
    fun <T> device(link: RecoveryLink, wait: RecoveryWait, wg: ByteArray, now: Long, use: (RecoveryLink.Front) -> T): T {
        // After the wait, the phone's own WireGuard key and the wait's address are used, not the
        // recovery peer.
        if (now < wait.ends) throw Refused("recovery-waits")
        return link.open(wait.server(), RecoveryLink.Peer(wg, wait.address), use)
    }
}
