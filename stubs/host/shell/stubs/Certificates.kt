// Test host: the certificates the stand-ins and tests make for themselves, EC keys signed with
// SHA256withECDSA, valid from a day back for ten years unless told otherwise.
package shell.stubs

import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

private const val DAY = 86_400_000L

/**
 * [subject]'s [key] under [issuer], signed with [signer]; an authority when [ca], naming [names]
 * as its subject's other names, with whatever else [extend] adds.
 */
fun certificate(subject: String, key: PublicKey, issuer: String, signer: PrivateKey, ca: Boolean, vararg names: GeneralName,
                from: Long = -DAY, to: Long = 3_650L * DAY, extend: JcaX509v3CertificateBuilder.() -> Unit = {}): X509Certificate {
    val now = System.currentTimeMillis()
    val b = JcaX509v3CertificateBuilder(X500Name("CN=$issuer"), BigInteger.valueOf(now), Date(now + from), Date(now + to),
        X500Name("CN=$subject"), key)
    b.addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
    if (names.isNotEmpty()) b.addExtension(Extension.subjectAlternativeName, false, GeneralNames(names))
    b.extend()
    return JcaX509CertificateConverter().getCertificate(b.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
}
