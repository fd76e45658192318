package shell.app.nfc

import com.yubico.yubikit.core.application.CommandException
import com.yubico.yubikit.core.keys.EllipticCurveValues
import com.yubico.yubikit.core.keys.PublicKeyValues
import com.yubico.yubikit.core.smartcard.ApduException
import com.yubico.yubikit.fido.ctap.Ctap2Session
import com.yubico.yubikit.fido.webauthn.AuthenticatorData
import com.yubico.yubikit.fido.webauthn.PublicKeyCredentialDescriptor
import com.yubico.yubikit.fido.webauthn.SerializationType
import com.yubico.yubikit.piv.PivSession
import com.yubico.yubikit.piv.Slot
import shell.protocol.check.Proto
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.P256
import shell.protocol.make.Assertion
import shell.protocol.make.Tapper
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * Bridges to the hardware key over NFC: FIDO2 credentials and assertions, and the PIV key agreement.
 */
object HardwareKey {

    /**
     * COSE algorithm identifier for ES256, used both in the create request and to check the
     * returned key.
     */
    private const val ES256 = -7

    private const val PUBLIC_KEY = "public-key"

    /** Assertions require user presence. */
    val USER_PRESENCE: Map<String, Any> = mapOf("up" to true)

    /** Credentials are made non-discoverable. */
    val NON_DISCOVERABLE: Map<String, Any> = mapOf("rk" to false)

    /**
     * Each credential ID as a CBOR descriptor of type public-key; serves as the allow list for
     * assertions and the exclude list for creation.
     */
    fun allowList(creds: List<ByteArray>): List<Map<String, *>> = creds.map {
        PublicKeyCredentialDescriptor(PUBLIC_KEY, it).toMap(SerializationType.CBOR)
    }

    /** The assertion the hardware key answered for `allow`, split into the pieces `:protocol` signs over. */
    fun assertion(
        credential: Map<String, *>?,
        authData: ByteArray,
        signature: ByteArray,
        allow: List<ByteArray>,
    ): Assertion {
        // Without a named credential the answer is only attributable when exactly one was allowed.
        val assertedWith = if (credential != null) {
            credential["id"] as? ByteArray
                ?: throw IllegalArgumentException("the answer names no credential id")
        } else {
            // An assertion cannot be tied to a credential without an ID unless only one was
            // allowed.
            if (allow.size != 1) throw IllegalArgumentException("the answer names no credential among several allowed")
            allow.single()
        }
        return Assertion(assertedWith, authData, signature)
    }

    /** What `makeCredential` is asked: the relying party, the user, the accepted algorithms and the credentials to exclude. */
    class CreateRequest(
        val rp: Map<String, *>,
        val user: Map<String, *>,
        val params: List<Map<String, *>>,
        val exclude: List<Map<String, *>>?,
    )

    /**
     * The rp id must match the one given to getAssertions, or credentials made here are never
     * found; an empty exclude list is sent as none at all.
     */
    fun createRequest(userId: ByteArray, name: String, exclude: List<ByteArray>) = CreateRequest(
        rp = mapOf("id" to Proto.RP_ID, "name" to Proto.RP_ID),
        user = mapOf("id" to userId, "name" to name, "displayName" to name),
        // ES256 only.
        params = listOf(mapOf("type" to PUBLIC_KEY, "alg" to ES256)),
        exclude = exclude.takeIf { it.isNotEmpty() }?.let(::allowList),
    )

    /** One `makeCredential` on the hardware key, answered as the credential ID and public point. */
    @Throws(CommandException::class, IOException::class)
    fun create(session: Ctap2Session, clientDataHash: ByteArray, request: CreateRequest): Created {
        val response = session.makeCredential(
            clientDataHash, request.rp, request.user, request.params,
            request.exclude, null, NON_DISCOVERABLE, null, null, null, null,
        )
        return created(response.authenticatorData)
    }

    /** What `makeCredential` answered, the two things enrollment keeps of it. */
    class Created(val cred: ByteArray, val pub: ByteArray)

    fun created(authData: ByteArray): Created {
        /**
         * Attested credential data is only present in a makeCredential answer; its absence is
         * refused rather than yielding an empty credential.
         */
        val attested = AuthenticatorData.parseFrom(ByteBuffer.wrap(authData)).attestedCredentialData
            ?: throw IllegalArgumentException("no credential in the authenticator data")
        return Created(attested.credentialId, pointOfCose(attested.cosePublicKey))
    }

    /** The uncompressed P-256 point out of the COSE key map, checked to be on the curve. */
    fun pointOfCose(cose: Map<Int, *>): ByteArray {
        // Any Number is accepted, so a label decoded as Long still compares equal to -7, 2 or 1.
        fun small(key: Int) = (cose[key] as? Number)?.toInt()
        fun bytes(key: Int) = cose[key] as? ByteArray
        if (small(1) != 2 || small(3) != ES256 || small(-1) != 1) {
            throw IllegalArgumentException("not an ES256 P-256 key")       // kty EC2 ; ES256 ; P-256
        }
        val x = bytes(-2)
        val y = bytes(-3)
        // Coordinates must be exactly 32 bytes; shorter ones are refused, not padded.
        if (x == null || y == null || x.size != 32 || y.size != 32) {
            throw IllegalArgumentException("not a P-256 point")
        }
        // 1 + 32 + 32 = 65-byte uncompressed point, the same form `expected` and peers use.
        val point = byteArrayOf(0x04) + x + y
        // Correct lengths alone do not put the point on the curve.
        if (!P256.isPoint(point)) {
            throw IllegalArgumentException("not a P-256 point")
        }
        return point
    }

    /** The PIV key agreement after the PIN, checked against the expected public key where the key reports metadata. */
    @Throws(ApduException::class, IOException::class)
    fun pivAgreement(session: PivSession, pin: CharArray, expected: ByteArray): PivAgreement {
        // The caller's PIN is wiped even when verification throws, so the array cannot be reused
        // afterwards.
        try { PivPin.verify(session, pin, "piv-pin") } finally { pin.fill('\u0000') }

        // Only a key with metadata can show its public key.
        if (session.supports(PivSession.FEATURE_METADATA)) {
            val public = session.getSlotMetadata(Slot.KEY_MANAGEMENT).publicKeyValues as? PublicKeyValues.Ec
            // A slot holding a non-EC key gives null and is refused below.
            val slot = if (public == null) null else byteArrayOf(0x04) + P256.to32(public.x) + P256.to32(public.y)
            if (slot == null || !slot.contentEquals(expected)) throw IllegalArgumentException("this hardware key's PIV key is not the one asked for")
        }
        return PivAgreement(session, expected)
    }

    /** ECDH with the PIV key-management slot. */
    class PivAgreement(private val session: PivSession, override val public: ByteArray) : Agreement {
        override fun z(peer: ByteArray): ByteArray {
            // Bytes 1..32 are x and 33..64 are y; the check comes first so the key never computes
            // with an off-curve peer.
            if (!P256.isPoint(peer)) throw IllegalArgumentException("not a P-256 point")
            // The peer's uncompressed point as yubikit's EC public key values.
            val peerKey = PublicKeyValues.Ec(
                EllipticCurveValues.SECP256R1,
                BigInteger(1, peer.copyOfRange(1, 33)),
                BigInteger(1, peer.copyOfRange(33, 65)),
            )
            // The secret is brought to exactly 32 bytes so Z has a fixed length.
            return P256.to32(P256.unsigned(session.calculateSecret(Slot.KEY_MANAGEMENT, peerKey)))
        }
    }

    /** Assertions over the CTAP2 session, with user presence. */
    class NfcTapper(private val session: Ctap2Session) : Tapper {
        override fun assert(allow: List<ByteArray>, clientDataHash: ByteArray): Assertion {
            // Only the first answer is used; an empty answer list makes first() throw.
            val answer = session.getAssertions(Proto.RP_ID, clientDataHash, allowList(allow), null, USER_PRESENCE, null, null, null).first()
            return assertion(answer.credential, answer.authenticatorData, answer.signature, allow)
        }
    }
}
