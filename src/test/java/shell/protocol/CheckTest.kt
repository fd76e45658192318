/*
 * Exercises the protocol's checkers on hand-built documents: signed wrappers, hardware-key taps,
 * network plans, recovery answers, parked relay mail and release delivery. Most cases build a
 * valid input, assert that it is accepted, then alter one part and assert the refusal by the code
 * carried in CheckError or Refused. Keys come from key(n), so every signature repeats between
 * runs. The tap helpers share one credential id and one FIDO key, and the anchors document lists
 * both.
 */
package shell.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import shell.protocol.check.CheckError
import shell.protocol.check.Documents
import shell.protocol.check.NetworkPlan
import shell.protocol.check.Proof
import shell.protocol.check.Proto
import shell.protocol.check.Recover
import shell.protocol.check.sigOk
import shell.protocol.device.DeviceState
import shell.protocol.device.Refused
import shell.protocol.device.Restores
import shell.protocol.json.B64u
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.arr
import shell.protocol.json.get
import shell.protocol.json.members
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.make.Assertion
import shell.protocol.make.RoundKey
import shell.protocol.make.Tap
import shell.protocol.make.signed

class CheckTest {
    @Test
    fun signedWrapperIsCheckedAgainstItsKeyAndBody() {
        // The wrapper carries body, by and sig, and sigOk must accept it only under key 5 and only
        // while the body is the one signed.
        val w = signed(key(5), obj("t" to "registry".j, "gen" to 1.j))
        assertTrue(sigOk(w, key(5).public))
        assertFalse(sigOk(w, key(6).public))
        // Reuses the original by and sig over a body whose gen went from 1 to 2, so only the body
        // changed.
        val tampered = obj("body" to obj("t" to "registry".j, "gen" to 2.j), "by" to w["by"]!!, "sig" to w["sig"]!!)
        assertFalse(sigOk(tampered, key(5).public))
    }

    /**
     * One credential id, sixteen bytes of 7, shared by every tap and by the anchors below.
     */
    private val cred = ByteArray(16) { 7 }
    private val fido = key(8)
    /**
     * Anchors listing that credential with the FIDO key's public key, the only hardware key these
     * checks can accept.
     */
    private val anchors = obj("hw" to arr(obj("fido" to obj("cred" to B64u.encode(cred).j, "pub" to B64u.encode(fido.public).j))))

    /**
     * authData is the relying party hash, one flags byte and a four-byte counter whose low byte is
     * counter, so only values up to 255 come through; the key signs authData followed by the hash
     * that Tap.over hands in.
     */
    private fun tap(digest: ByteArray, counter: Int, flags: Int = 1): Json = Tap.over(digest, listOf(cred)) { _, hash ->
        val authData = Proto.RP_HASH + byteArrayOf(flags.toByte(), 0, 0, 0, counter.toByte())
        Assertion(cred, authData, fido.sign(authData + hash))
    }

    @Test
    fun tapProofNeedsItsDigestAnchorFlagsAndRisingCounter() {
        val digest = ByteArray(32) { 1 }
        // Stored counter 4 and tap counter 5: accepted, and checkTap returns 5.
        assertEquals(5L, Proof.checkTap(tap(digest, 5), digest, anchors, mapOf(B64u.encode(cred) to 4L)))
        // Each refusal below breaks one thing and returns the CheckError's code; counters default
        // to null here.
        fun refused(t: Json, a: Json = anchors, counters: Map<String, Long>? = null) =
            assertThrows(CheckError::class.java) { Proof.checkTap(t, digest, a, counters) }.check
        // A counter equal to the stored one, 5 against 5, is refused, so it must rise strictly.
        assertEquals("tap-counter", refused(tap(digest, 5), counters = mapOf(B64u.encode(cred) to 5L)))
        // Signed over an all-zero digest rather than the one being checked.
        assertEquals("tap-challenge", refused(tap(ByteArray(32), 6)))
        // With a flags byte of 0 the tap is refused, so the flag set by default is required.
        assertEquals("tap-flags", refused(tap(digest, 6, flags = 0)))
        // No hardware key is listed, so the credential finds no anchor.
        assertEquals("tap-anchor", refused(tap(digest, 6), obj("hw" to arr())))
        // The credential is listed with key 9's public key, so key 8's signature does not verify.
        assertEquals("tap-signature", refused(tap(digest, 6), obj("hw" to arr(obj("fido" to obj("cred" to B64u.encode(cred).j, "pub" to B64u.encode(key(9).public).j))))))
    }

    /**
     * A network plan in which only the hub's endpoint varies; the addresses and the safe's
     * endpoint stay fixed.
     */
    private fun plan(hubEndpoint: String) = obj(
        "t" to "network".j, "v" to 1.j, "address" to "100.77.128.2".j, "range" to NetworkPlan.RANGE.j,
        "hub" to obj("wg" to B64u.encode(ByteArray(32) { 1 }).j, "endpoint" to hubEndpoint.j, "address" to "100.77.0.1".j),
        "safe" to obj("wg" to B64u.encode(ByteArray(32) { 2 }).j, "endpoint" to "8.8.4.4:51877".j, "address" to "100.77.0.5".j,
            "host" to "safe.example".j, "port" to 8443.j),
        "room" to obj("address" to "100.77.0.1".j, "port" to 8080.j),
    )

    @Test
    fun networkPlanTakesPublicEndpointsOnly() {
        // With a public hub endpoint the plan reads, giving the device address and the safe's
        // host.
        val read = NetworkPlan.read(plan("8.8.8.8:51877"))
        assertEquals("100.77.128.2", read.address)
        assertEquals("safe.example", read.safeHost)
        for (bad in listOf("192.168.1.10:51877", "10.0.0.1:51877", "100.100.1.1:51877", "8.8.8.8:0", "8.8.8.08:51877"))
            assertEquals(bad, "plan-shape", assertThrows(CheckError::class.java) { NetworkPlan.read(plan(bad)) }.check)
    }

    @Test
    fun recoveryAnswersEchoTheirStartWithAnAddressInsideTheDevicesRange() {
        // A ticket of 32 hex characters and a start of 64, which an answer must echo.
        val ticket = "ab".repeat(16)
        val start = "cd".repeat(32)
        // A valid answer echoes ticket and start and carries a full plan whose address is replaced
        // by the one given.
        fun answer(echoed: String = ticket, address: String = "100.77.128.3") = obj(
            "wait" to obj("ticket" to echoed.j, "start" to start.j, "until" to 5.j),
            "network" to JObj(plan("8.8.8.8:51877").members!! + ("address" to address.j)),
        )
        assertEquals("100.77.128.3", Recover.answer(answer(), ticket, start).address)
        fun refused(a: Json) = assertThrows(CheckError::class.java) { Recover.answer(a, ticket, start) }.check
        // A different echoed ticket is refused as recover-answer-wait, not as a shape error.
        assertEquals("recover-answer-wait", refused(answer(echoed = "ef".repeat(16))))
        for (edge in listOf("100.77.128.0", "100.77.191.255")) assertEquals(edge, "recover-answer-shape", refused(answer(address = edge)))
        // A cancelled status reads back, while done is refused as a shape error.
        assertEquals("cancelled", Recover.status(obj("status" to "cancelled".j, "until" to 1.j)).status)
        assertEquals("recover-status-answer-shape",
            assertThrows(CheckError::class.java) { Recover.status(obj("status" to "done".j, "until" to 1.j)) }.check)
    }

    @Test
    fun mailAwaitingItsSignerIsParkedWithinTheMessageAndRestoreCaps() {
        val now = 1_000_000_000L
        val state = DeviceState.first("id", "root", "aa".repeat(32), listOf(obj()), now, emptyMap())
        val me = RoundKey(key(1), "aa".repeat(32))
        // An announce from a phone this device does not list yet, padded to a size.
        fun announce(commitment: String, at: Long, pad: Int = 0) = signed(key(2), obj("t" to "restore-announce".j, "v" to 1.j,
            "device" to "bb".repeat(32).j, "commitment" to commitment.j, "at" to at.j, "pad" to "x".repeat(pad).j))
        // Relays m into s at time now and keeps only the resulting state; a refusal throws
        // Refused.
        fun park(s: DeviceState, m: Json) = Restores.relayed(s, null, m, me, now).state
        val cc = "cc".repeat(16)
        // One announce from the unlisted phone is parked.
        assertEquals(1, park(state, announce(cc, now)).parked.size)
        // The same announce padded with 5000 characters is refused on an empty state with
        // PARKED_FULL, so one message alone can exceed a size cap.
        assertEquals(Restores.PARKED_FULL, assertThrows(Refused::class.java) { park(state, announce(cc, now, pad = 5000)) }.why)
        // Parks PARKED_PER_RESTORE announces for commitment cc, each at a different earlier time
        // so that no two are the same message.
        val full = (1..Restores.PARKED_PER_RESTORE).fold(state) { s, i -> park(s, announce(cc, now - i)) }
        // One more for cc goes over the cap for that restore.
        assertThrows(Refused::class.java) { park(full, announce(cc, now)) }
        // Another commitment still parks, so the cap counts per commitment: the ones already held
        // plus this one.
        assertEquals(Restores.PARKED_PER_RESTORE + 1, park(full, announce("dd".repeat(16), now)).parked.size)
    }

    @Test
    fun aReleaseThatRaisesItsFloorIsTakenOnce() {
        // A release of version 3 signed by key 5, with approved and notBefore both 1000.
        val release = signed(key(5), obj("t" to "release".j, "v" to 1.j, "product" to "bundle".j, "version" to 3.j,
            "sha256" to "ab".repeat(32).j, "size" to 4096.j, "url" to JNull, "signer" to JNull,
            "source" to obj("repo" to "screens".j, "commit" to "cd".repeat(20).j, "base" to JNull),
            "approved" to 1000.j, "notBefore" to 1000.j, "approvedBy" to JNull))
        // Checked against key 5's public key with 1000 passed in and nothing held before; the
        // single release is taken.
        val taken = Documents.releaseDelivery(listOf(release), key(5).public, null, 1000, JObj(emptyMap()), emptyList(), emptySet())
        // taken holds the release body, not the signed wrapper.
        assertEquals(listOf(release["body"]), taken.taken)
    }
}
