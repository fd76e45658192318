/*
 * Tests sealed envelopes, strict ECDSA and the typed codes, all with keys from key(n), whose
 * 32-byte scalar starts with 1 and ends with n. Each envelope is opened with the wrong key, the
 * wrong purpose and a swapped aad. Each signature is re-encoded loosely and out of range. Console
 * and sheet codes are read back from altered text.
 */
package shell.protocol

import java.math.BigInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import shell.protocol.check.CheckError
import shell.protocol.codes.Codes
import shell.protocol.crypto.Ecdsa
import shell.protocol.crypto.ScalarKey
import shell.protocol.crypto.Seal
import shell.protocol.json.j
import shell.protocol.json.obj

/** Keys made from fixed scalars, so a failure repeats. */
internal fun key(n: Int) = ScalarKey(ByteArray(32).also { it[31] = n.toByte(); it[0] = 1 })

class CryptoTest {
    // Associated data sealed with each envelope; the last case swaps it.
    private val aad = obj("t" to "share-aad".j, "v" to 1.j)

    @Test
    fun sealOpensOnlyForItsRecipientAndPurpose() {
        val to = key(1)
        // Sealed to key 1's public key for purpose share, with a fresh value from Seal.fresh.
        val env = Seal.seal(to.public, "share", aad, "secret".toByteArray(), Seal.fresh())
        assertArrayEquals("secret".toByteArray(), Seal.open(env, to, "share"))
        // Key 2 and purpose value are each refused with a code of their own.
        assertEquals("envelope-recipient", assertThrows(CheckError::class.java) { Seal.open(env, key(2), "share") }.check)
        assertEquals("envelope-purpose", assertThrows(CheckError::class.java) { Seal.open(env, to, "value") }.check)
        // Copies every member of the envelope and then adds a different aad, so opening fails
        // authentication, which shows that aad is covered.
        val moved = obj(*(env as shell.protocol.json.JObj).members.toList().toTypedArray(), "aad" to obj("t" to "x".j, "v" to 1.j))
        assertEquals("envelope-auth", assertThrows(CheckError::class.java) { Seal.open(moved, to, "share") }.check)
    }

    @Test
    fun ecdsaTakesOnlyStrictDer() {
        val k = key(3)
        val sig = k.sign("m".toByteArray())
        assertTrue(Ecdsa.verify(k.public, "m".toByteArray(), sig))
        assertFalse(Ecdsa.verify(k.public, "n".toByteArray(), sig))
        // Splits the DER signature into r and s so they can be re-encoded.
        val (r, s) = Ecdsa.parseDer(sig)!!
        // The same numbers with a needless leading zero in r, and with s above the order.
        val padded = byteArrayOf(0x02, (r.toByteArray().size + 1).toByte(), 0) + r.toByteArray()
        val sBytes = s.toByteArray()
        // The outer length adds 2 for s's tag and length bytes, since padded already holds r's, so
        // only r's extra zero is malformed.
        val loose = byteArrayOf(0x30, (padded.size + sBytes.size + 2).toByte()) + padded + byteArrayOf(0x02, sBytes.size.toByte()) + sBytes
        // r.toByteArray() already carries a sign zero when r's top bit is set, so padded always
        // has one zero more than minimal DER.
        assertFalse(Ecdsa.verify(k.public, "m".toByteArray(), loose))
        // s plus the curve order N is the same value mod N but out of range, and is refused.
        assertFalse(Ecdsa.verify(k.public, "m".toByteArray(), Ecdsa.der(r, s.add(shell.protocol.crypto.P256.N))))
        // Re-encoded strictly by Ecdsa.der, the same r and s verify again.
        assertTrue(Ecdsa.verify(k.public, "m".toByteArray(), Ecdsa.der(r, s)))
        assertFalse(Ecdsa.verify(k.public, "m".toByteArray(), Ecdsa.der(r, BigInteger.ZERO)))
    }

    @Test
    fun codesReadBackAndCatchTypos() {
        // A console code for key 4 and a four-byte one-time value.
        val code = Codes.consoleCode(key(4).public, byteArrayOf(1, 2, 3, 4))
        // Lowercased, with 0 turned to o and dashes to spaces, the code still reads, so the reader
        // folds case, that letter-digit mix-up and separators.
        val read = Codes.readConsoleCode(code.lowercase().replace('0', 'o').replace("-", " "))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), read.oneTime)
        // The commitment read back is the first 16 bytes of the SHA-256 of the public key.
        assertArrayEquals(shell.protocol.json.sha256(key(4).public).copyOf(16), read.commitment)
        val d = ByteArray(32) { it.toByte() }
        val sheetB = Codes.sheetBCode(d)
        assertArrayEquals(d, Codes.readSheetBCode(sheetB))
        // Changes the first character to another digit, a one-character typo that the check must
        // catch.
        val typo = sheetB.replaceFirst(sheetB[0], if (sheetB[0] == '0') '1' else '0')
        assertThrows(Codes.CodeError::class.java) { Codes.readSheetBCode(typo) }
        // A code two characters short is refused as well.
        assertThrows(Codes.CodeError::class.java) { Codes.readConsoleCode(code.dropLast(2)) }
    }
}
