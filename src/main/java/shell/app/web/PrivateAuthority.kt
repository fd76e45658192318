package shell.app.web

import java.io.File
import java.security.GeneralSecurityException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import shell.protocol.check.NetworkPlan

/**
 * The safe server's own TLS authority: the one pinned on this phone, and the rules a leaf must
 * meet to count as issued by it for a host.
 */
object PrivateAuthority {
    private const val FILE = "authority.der"

    /** SubjectAltName types: a DNS name, an IP address. */
    private const val DNS = 2
    private const val IP = 7

    /** The pinned authority, or null when none is kept or it does not read. */
    fun pinned(files: File): X509Certificate? = try {
        File(files, FILE).takeIf { it.isFile }?.inputStream()?.use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
    } catch (e: GeneralSecurityException) {
        null
    }

    /**
     * Whether [leaf] is an end certificate for [host], valid at [now] and signed by [issuer], itself
     * an authority valid at [now]. A host that is an IPv4 address must be named among the leaf's IP
     * addresses, any other among its DNS names; with [ipOnly] the host must be an address.
     */
    fun issuedBy(leaf: X509Certificate, issuer: X509Certificate, host: String, now: Date, ipOnly: Boolean = false): Boolean {
        val ip = NetworkPlan.ipv4(host) != null
        if (ipOnly && !ip) return false
        return try {
            leaf.verify(issuer.publicKey)
            leaf.checkValidity(now)
            issuer.checkValidity(now)
            leaf.issuerX500Principal == issuer.subjectX500Principal && issuer.basicConstraints >= 0 &&
                leaf.basicConstraints < 0 &&
                (leaf.subjectAlternativeNames ?: emptyList()).any {
                    it[0] == (if (ip) IP else DNS) && (it[1] as String).equals(host, ignoreCase = true)
                }
        } catch (e: GeneralSecurityException) {
            false
        }
    }
}
