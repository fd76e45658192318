package shell.app.keys

import com.yubico.yubikit.core.application.ApplicationNotAvailableException
import com.yubico.yubikit.core.smartcard.ApduException
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.piv.PivSession
import java.io.IOException
import shell.app.nfc.KeySetup
import shell.app.nfc.PivPin
import shell.app.nfc.SheetAOnKey
import shell.protocol.check.Proto
import shell.protocol.check.anchorsShape
import shell.protocol.check.bytesOf
import shell.protocol.check.hwDistinct
import shell.protocol.check.hwShape
import shell.protocol.check.n
import shell.protocol.crypto.ScalarKey
import shell.protocol.device.DeviceState
import shell.protocol.device.Refused
import shell.protocol.json.JArr
import shell.protocol.json.Json
import shell.protocol.json.canonicalString
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.str
import shell.protocol.make.RecoveryAnchors
import shell.protocol.wire.Reply
import shell.protocol.wire.ServerRefused

/** What a recovery reads off the plugged-in keys. */
object RecoveryKeys {
    /** Finds the listed entry for the plugged-in key, refusing one marked lost, then verifies its PIN. */
    @Throws(ApplicationNotAvailableException::class, ApduException::class, IOException::class, Refused::class)
    fun survivor(
        connection: SmartCardConnection,
        hw: List<Json>,
        lost: List<Json>,
        pin: CharArray,
        ): Json {
        try {
            val piv = PivSession(connection)
            val held = KeySetup.heldPiv(piv)
            // A key with nothing readable held matches no entry and ends as "hw-not-listed".
            fun isHeld(device: Json): Boolean =
                held != null && bytesOf(device.get("piv"), 65)?.contentEquals(held) == true
            // Lost is checked before the listing, so a key that is both listed and marked lost is
            // refused as lost.
            if (lost.any { isHeld(it) }) throw Refused("hw-marked-lost")
            val device = hw.firstOrNull(::isHeld) ?: throw Refused("hw-not-listed")
            // The PIN is only tried once the key is matched, never against an unlisted or lost
            // key.
            PivPin.verify(piv, pin, "sheet-a-pin")
            return device
        } finally {
            // Runs on every exit, including refusals and card errors.
            pin.fill(0.toChar())
        }
    }

    /** Sets up the blank key as a new member; its management key is cleared before returning. */
    fun newKey(
        setup: KeySetup,
        connection: SmartCardConnection,
        name: String,
        pin: CharArray,
        exclude: List<ByteArray>,
        ): KeySetup.Ready {
        val ready = setup.run(connection, name, pin, CharArray(0), exclude) {}
        ready.managementKey.clear()
        return ready
    }

    /** Read the stored key back off the survivor, not whatever happens to be plugged in. */
    @Throws(ApplicationNotAvailableException::class, ApduException::class, IOException::class, Refused::class)
    fun readSheetA(connection: SmartCardConnection, piv: ByteArray, pin: CharArray): ByteArray {
        val held = KeySetup.heldPiv(PivSession(connection))
        if (held == null || !held.contentEquals(piv)) {
            // Wiped here because the PIN is not handed on when the key is refused.
            pin.fill(0.toChar())
            throw Refused("sheet-a-other-key")
        }
        return SheetAOnKey.read(connection, pin)
    }

    /** the member's hardware keys after this make — the old list with the lost dropped, new added */
    fun hw(listed: List<Json>, lost: Set<Int>, added: List<Json>): JArr =
        JArr(listed.filterIndexed { i, _ -> i !in lost } + added)

    /**
     * Builds and signs the new anchors with the member key read from Sheet A. The key and the
     * sheet's bytes are wiped again before this returns.
     */
    @Throws(Refused::class)
    fun submission(
        bytes: ByteArray,
        wait: RecoveryWait,
        state: DeviceState,
        shown: List<Json>,
        hw: JArr,
        now: Long,
    ): Json {
        var key: ByteArray? = null
        try {
            val done = wait.done ?: throw Refused("recovery-done-missing")
            if (!longEnough(done)) throw Refused("recovery-wait-short")
            // Only the newest anchors count, and only if the finished recovery names them by hash.
            val from = state.newestAnchors.takeIf {
                hashOf(it) == done.get("body").get("from").str
            } ?: throw Refused("recovery-from")
            // The keys shown to the user must still be the ones in those anchors.
            if (canonicalString(from.get("hw")!!) != canonicalString(JArr(shown)))
                throw Refused("recovery-keys-changed")
            if (!hw.items.all { hwShape(it) }) throw Refused("hw-shape")
            // New keys must also differ from the Sheet B entry in those anchors.
            if (!hwDistinct(hw.items, from.get("sheetB"))) throw Refused("hw-shape")
            val read = SheetABytes.read(bytes)
            key = read.key
            // The sheet must belong to this recovery's ticket, root and identity.
            if (read.sheet.get("ticket").str != wait.ticket ||
                read.sheet.get("root").str != wait.root ||
                read.sheet.get("identity").str != wait.identity)
                throw Refused("sheet-a-other")
            val body = RecoveryAnchors.body(from, hw, now)
            if (!anchorsShape(body)) throw Refused("hw-shape")
            return RecoveryAnchors.submission(ScalarKey(read.key), done, body)
        } finally {
            // The key is only set once the sheet was read, while the sheet bytes are wiped even
            // when refused earlier.
            key?.fill(0)
            bytes.fill(0)
        }
    }

    /** Whether the recovery ran for at least three days (in milliseconds). */
    fun longEnough(done: Json): Boolean =
        (done.get("body").get("ended").n ?: 0L) - (done.get("body").get("started").n ?: 0L) >= Proto.RECOVERY_WAIT_MS

    /** Checks the server's answer to the submission against the anchors that were sent. */
    @Throws(Refused::class, ServerRefused::class)
    fun registered(reply: Reply, submission: Json) {
        when (reply) {
            is Reply.Failed -> throw ServerRefused(reply.code, reply.message)
            is Reply.Ok -> {
                val anchors = submission.get("anchors")!!
                // Both the generation and the anchors hash must echo what was sent.
                if (reply.result.get("gen").n != anchors.get("gen").n ||
                    reply.result.get("anchors").str != hashOf(anchors))
                    throw Refused("recovery-anchors-answer")
            }
        }
    }
}
