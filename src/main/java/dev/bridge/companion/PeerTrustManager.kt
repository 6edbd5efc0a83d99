/*
 * Accepts a server only if its first certificate is currently valid and its sha256 string equals
 * the fingerprint stored at pairing. Issuers and the rest of the chain play no part, and client
 * certificates are always rejected.
 */
package dev.bridge.companion

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

internal class PeerTrustManager(private val peer: Pairing) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = throw CertificateException("Client certificates unsupported")
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        val certificate = chain?.firstOrNull() ?: throw CertificateException("No server certificate")
        certificate.checkValidity()
        // The pinned fingerprint from pairing must match the presented certificate.
        val actual = sha256(certificate.encoded).toByteArray(Charsets.UTF_8)
        val expected = peer.fingerprint.toByteArray(Charsets.UTF_8)
        if (!MessageDigest.isEqual(actual, expected)) throw CertificateException("computer identity does not match. Pair again.")
    }
    /**
     * Empty, because trust comes from the pinned fingerprint rather than from any issuer.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
