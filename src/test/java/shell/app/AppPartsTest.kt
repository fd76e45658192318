/*
 * These tests check two things. PrivateAuthority.issuedBy accepts a leaf certificate only when it
 * was signed by the given authority's key, is not itself a CA, is still valid and names the host.
 * CodeModel's readers turn a console code, scanned JSON or a typed Sheet B into their model or
 * into null.
 */
package shell.app

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x509.GeneralName
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import shell.app.ui.CodeModel
import shell.app.web.PrivateAuthority
import shell.stubs.certificate
import shell.protocol.codes.Codes

class AppPartsTest {
    /**
     * Each call makes a new 256-bit EC pair, so ca, other and leaf hold three distinct keys.
     */
    private fun pair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /**
     * The certificate carries key's public half and is signed with signer's private half. The
     * issuer is only a name, so a certificate can bear the authority's name while another key
     * signs it.
     */
    private fun cert(subject: String, key: KeyPair, issuer: String, signer: KeyPair, ca: Boolean, vararg names: GeneralName,
                     from: Long = -3_600_000, to: Long = 3_600_000): X509Certificate =
        certificate(subject, key.public, issuer, signer.private, ca, *names, from = from, to = to)

    @Test
    fun privateAuthorityTakesOnlyItsOwnLeafForTheHost() {
        val ca = pair(); val other = pair(); val leaf = pair()
        val authority = cert("safe authority", ca, "safe authority", ca, true)
        val now = Date()
        // This certificate names both an IP address and a DNS name. With ipOnly = true only the IP
        // matches, so safe.example passes at 68 and fails at 69. Hosts it does not list fail at 70
        // and 71.
        val good = cert("safe", leaf, "safe authority", ca, false, GeneralName(GeneralName.iPAddress, "100.77.0.5"), GeneralName(GeneralName.dNSName, "safe.example"))
        assertTrue(PrivateAuthority.issuedBy(good, authority, "100.77.0.5", now, ipOnly = true))
        assertTrue(PrivateAuthority.issuedBy(good, authority, "safe.example", now))
        assertFalse(PrivateAuthority.issuedBy(good, authority, "safe.example", now, ipOnly = true))
        assertFalse(PrivateAuthority.issuedBy(good, authority, "100.77.0.6", now))
        assertFalse(PrivateAuthority.issuedBy(good, authority, "other.example", now))
        // This certificate has the authority's name as issuer but is signed by other, so only the
        // signature check can refuse it.
        val forged = cert("safe", leaf, "safe authority", other, false, GeneralName(GeneralName.dNSName, "safe.example"))
        assertFalse(PrivateAuthority.issuedBy(forged, authority, "safe.example", now))
        val expired = cert("safe", leaf, "safe authority", ca, false, GeneralName(GeneralName.dNSName, "safe.example"), to = -1_000)
        assertFalse(PrivateAuthority.issuedBy(expired, authority, "safe.example", now))
        // This certificate is correctly signed and names the host, yet it is refused because ca is
        // true.
        val subCa = cert("safe", leaf, "safe authority", ca, true, GeneralName(GeneralName.dNSName, "safe.example"))
        assertFalse(PrivateAuthority.issuedBy(subCa, authority, "safe.example", now))
    }

    @Test
    fun codeModelReadsEachKindAndRefusesTheRest() {
        val console = Codes.consoleCode(ByteArray(65) { 4 }, byteArrayOf(1, 2, 3, 4))
        // The spaces around the code are ignored. Dropping the last character at 84 makes the code
        // unreadable.
        assertEquals(console, (CodeModel.console(" $console ") as CodeModel.Console).code)
        assertNull(CodeModel.console(console.dropLast(1)))
        val pcKeys = """{"keys":{},"name":"pc","t":"pc-keys","v":1}"""
        // When the t field matches, the result is the exact bytes of the text. Another t (87) or
        // text that is not JSON (88) gives null.
        assertArrayEquals(pcKeys.toByteArray(), (CodeModel.scanned(pcKeys, "pc-keys") as CodeModel.Scanned).bytes)
        assertNull(CodeModel.scanned("""{"t":"other"}""", "pc-keys"))
        assertNull(CodeModel.scanned("not json", "pc-keys"))
        val d = ByteArray(32) { (it + 1).toByte() }
        val typed = Codes.sheetBCode(d).replace("-", "").toCharArray()
        assertArrayEquals(d, (CodeModel.sheetB(typed) as CodeModel.SheetB).scalar)
        assertTrue(typed.all { it == '\u0000' })
        // The first character is swapped for another letter, so the typo is always a real change
        // and the code must be refused.
        val typo = Codes.sheetBCode(d).replace("-", "").toCharArray().also { it[0] = if (it[0] == 'A') 'B' else 'A' }
        assertNull(CodeModel.sheetB(typo))
    }
}
