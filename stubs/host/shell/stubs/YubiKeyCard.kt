// Stand-in for a YubiKey 5 held to the phone (hardware-key stand-in, see README): the card's side
// of the APDUs that YubiKit sends over NFC for what the app asks, doing the real work. The
// management application answers its device info (serial, firmware 5.4.3); PIV keeps PIN, PUK and
// management key (factory TDES, changeable to AES) with retry counting, generates, attests and
// uses an ECCP256 key in slot 9D (its DEFAULT PIN policy meaning ONCE), keeps data objects and
// resets once PIN and PUK are blocked; FIDO2 (CTAP2 over NFC) makes non-discoverable ES256
// credentials and answers assertions. Its attestation chains to the stand-in's own root.
package shell.stubs

import com.yubico.yubikit.fido.Cbor
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1ObjectIdentifier

/**
 * Plays a YubiKey 5 held to the phone over NFC, keeping all PIV and FIDO2 state in this object
 * between calls. transceive gathers chained commands and routes each one by the selected
 * application. It splits long answers into 256-byte parts, which the caller fetches with GET
 * RESPONSE. Unlike a real key, it offers only one key slot (9D), only P-256 keys, and no PIN or
 * user verification for FIDO2.
 */
class YubiKeyCard(val serial: Int) {
    private val random = SecureRandom()
    private val firmware = byteArrayOf(5, 4, 3)
    private var app = ""

    // Chaining of long commands and long answers.
    private val chained = ByteArrayOutputStream()
    private var pending = ByteArray(0)

    // PIV
    private var pin = FACTORY_PIN
    private var puk = FACTORY_PUK
    private var pinTries = 3
    private var pukTries = 3
    private var managementType = TDES
    private var managementKey = FACTORY_MANAGEMENT
    private var authenticated = false
    private var verified = false
    private var witness: ByteArray? = null
    private var slotKey: KeyPair? = null
    private var slotPinPolicy = 0
    private var slotTouchPolicy = 0
    private val objects = mutableMapOf<Int, ByteArray>()
    private val attestation = pair()
    private val attestationCertificate = certificate(
        "YubiKey PIV Attestation $serial", attestation.public, ROOT_NAME, root.private, true, null,
    )

    // FIDO2: credential id -> (rp id hash, key); one signature counter for the card.
    private val credentials = mutableMapOf<String, Pair<ByteArray, KeyPair>>()
    private var counter = 0

    init {
        objects[ATTESTATION_OBJECT] = certificateObject(attestationCertificate)
    }

    /** A card as a user leaves it after setting it up elsewhere: PIN, PUK and management key changed, a key in 9D. */
    fun used(): YubiKeyCard = apply {
        pin = "24681357".toByteArray()
        puk = "97531864".toByteArray()
        managementType = AES256
        managementKey = ByteArray(32).also(random::nextBytes)
        slotKey = pair()
        slotPinPolicy = PIN_ONCE
        slotTouchPolicy = TOUCH_NEVER
    }

    /** A card whose PIN was typed wrong until it blocked. */
    fun blocked(): YubiKeyCard = apply { used(); pinTries = 0 }

    /** The card's answer to one APDU, status word included. */
    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        val cla = apdu[0].toInt() and 0xff
        val ins = apdu[1].toInt() and 0xff
        val p1 = apdu[2].toInt() and 0xff
        val p2 = apdu[3].toInt() and 0xff
        val data = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xff)) else ByteArray(0)
        if (ins == 0xC0) return chunk()
        if (cla and 0x10 != 0) {
            chained.write(data)
            return OK
        }
        val whole = if (chained.size() > 0) (chained.toByteArray() + data).also { chained.reset() } else data
        return try {
            pending = when {
                ins == 0xA4 && p1 == 0x04 -> select(whole)
                app == PIV -> piv(ins, p1, p2, whole)
                app == MANAGEMENT && ins == 0x1D -> deviceInfo()
                app == FIDO && ins == 0x10 -> ctap(whole)
                else -> throw Sw(0x6D00)
            }
            chunk()
        } catch (e: Sw) {
            byteArrayOf((e.sw shr 8).toByte(), e.sw.toByte())
        }
    }

    /** The next part of a long answer: 61xx while more is left. */
    private fun chunk(): ByteArray {
        val part = pending.copyOf(minOf(pending.size, 256))
        pending = pending.copyOfRange(part.size, pending.size)
        return part + if (pending.isEmpty()) OK else byteArrayOf(0x61, minOf(pending.size, 255).toByte())
    }

    private class Sw(val sw: Int) : Exception()

    private fun select(aid: ByteArray): ByteArray {
        val hex = aid.joinToString("") { "%02x".format(it) }
        app = when (hex) {
            PIV, MANAGEMENT, FIDO -> hex
            else -> throw Sw(0x6A82)
        }
        authenticated = false
        verified = false
        return if (app == FIDO) "FIDO_2_0".toByteArray() else ByteArray(0)
    }

    /**
     * A real YubiKey's device info also carries capabilities, form factor and more, but this
     * answer holds only the serial and firmware TLVs.
     */
    private fun deviceInfo(): ByteArray {
        val tlvs = tlv(0x02, byteArrayOf((serial shr 24).toByte(), (serial shr 16).toByte(), (serial shr 8).toByte(), serial.toByte())) +
            tlv(0x05, firmware)
        return byteArrayOf(tlvs.size.toByte()) + tlvs
    }

    // ── PIV ──

    private fun piv(ins: Int, p1: Int, p2: Int, data: ByteArray): ByteArray = when (ins) {
        0xFD -> firmware
        0xF8 -> byteArrayOf((serial shr 24).toByte(), (serial shr 16).toByte(), (serial shr 8).toByte(), serial.toByte())
        0xF7 -> metadata(p2)
        0x20 -> verify(data)
        0x24 -> changeReference(p2, data)
        0x2C -> unblock(data)
        // A real card also signs through GENERAL AUTHENTICATE (tag 0x81) and can set PIN retries
        // (INS 0xFA). Here every 0x87 outside 9B is taken as ECDH, and 0xFA ends in 6D00.
        0x87 -> if (p2 == MANAGEMENT_SLOT) authenticate(p1, data) else agree(p2, data)
        0x47 -> generate(p2, data)
        0xF9 -> attest(p1)
        0xCB -> getData(data)
        0xDB -> putData(data)
        0xFF -> setManagementKey(data)
        0xFB -> reset()
        else -> throw Sw(0x6D00)
    }

    private fun metadata(slot: Int): ByteArray = when (slot) {
        0x80 -> tlv(0x01, byteArrayOf(0xFF.toByte())) + tlv(0x05, flag(pin.contentEquals(FACTORY_PIN))) + tlv(0x06, byteArrayOf(3, pinTries.toByte()))
        0x81 -> tlv(0x01, byteArrayOf(0xFF.toByte())) + tlv(0x05, flag(puk.contentEquals(FACTORY_PUK))) + tlv(0x06, byteArrayOf(3, pukTries.toByte()))
        MANAGEMENT_SLOT -> tlv(0x01, byteArrayOf(managementType.toByte())) + tlv(0x02, byteArrayOf(0, TOUCH_NEVER.toByte())) +
            tlv(0x05, flag(managementType == TDES && managementKey.contentEquals(FACTORY_MANAGEMENT)))
        KEY_SLOT -> {
            val key = slotKey ?: throw Sw(0x6A88)
            tlv(0x01, byteArrayOf(ECCP256.toByte())) + tlv(0x02, byteArrayOf(slotPinPolicy.toByte(), slotTouchPolicy.toByte())) +
                tlv(0x03, byteArrayOf(1)) + tlv(0x04, tlv(0x86, point(key.public)))
        }
        else -> throw Sw(0x6A88)
    }

    /** Checks [typed] against [secret] with its retry counter; answers the new counter. */
    private fun check(typed: ByteArray, secret: ByteArray, tries: Int): Int {
        if (tries == 0) throw Sw(0x6983)
        if (!MessageDigest.isEqual(unpad(typed), secret)) {
            val left = tries - 1
            throw Sw(if (left == 0) 0x6983 else 0x63C0 or left).also { failed(left) }
        }
        return 3
    }

    private var failed: (Int) -> Unit = {}

    private fun verify(data: ByteArray): ByteArray {
        if (data.isEmpty()) {
            if (verified) return ByteArray(0)
            throw Sw(if (pinTries == 0) 0x6983 else 0x63C0 or pinTries)
        }
        failed = { pinTries = it; verified = false }
        pinTries = check(data, pin, pinTries)
        verified = true
        return ByteArray(0)
    }

    private fun changeReference(which: Int, data: ByteArray): ByteArray {
        val old = data.copyOfRange(0, 8)
        val new = unpad(data.copyOfRange(8, 16))
        if (which == 0x80) {
            failed = { pinTries = it }
            pinTries = check(old, pin, pinTries)
            pin = new
        } else {
            failed = { pukTries = it }
            pukTries = check(old, puk, pukTries)
            puk = new
        }
        return ByteArray(0)
    }

    private fun unblock(data: ByteArray): ByteArray {
        failed = { pukTries = it }
        pukTries = check(data.copyOfRange(0, 8), puk, pukTries)
        pin = unpad(data.copyOfRange(8, 16))
        pinTries = 3
        return ByteArray(0)
    }

    private fun managementCipher(mode: Int): Cipher {
        val name = if (managementType == TDES) "DESede" else "AES"
        return Cipher.getInstance("$name/ECB/NoPadding").apply { init(mode, SecretKeySpec(managementKey, name)) }
    }

    private fun authenticate(type: Int, data: ByteArray): ByteArray {
        if (type != managementType) throw Sw(0x6A86)
        val request = tlvs(tlvs(data)[0x7C] ?: throw Sw(0x6A80))
        val decrypted = request[0x80]
        if (decrypted == null || decrypted.isEmpty()) {
            val w = ByteArray(if (managementType == TDES) 8 else 16).also(random::nextBytes)
            witness = w
            return tlv(0x7C, tlv(0x80, managementCipher(Cipher.ENCRYPT_MODE).doFinal(w)))
        }
        val expected = witness ?: throw Sw(0x6985)
        witness = null
        if (!MessageDigest.isEqual(decrypted, expected)) throw Sw(0x6982)
        authenticated = true
        val challenge = request[0x81] ?: throw Sw(0x6A80)
        return tlv(0x7C, tlv(0x82, managementCipher(Cipher.ENCRYPT_MODE).doFinal(challenge)))
    }

    private fun agree(slot: Int, data: ByteArray): ByteArray {
        val key = slotKey?.takeIf { slot == KEY_SLOT } ?: throw Sw(0x6A88)
        // Any policy but NEVER needs just one earlier VERIFY, and verified is not cleared after
        // use, so ALWAYS acts like ONCE here, unlike on a real card. The touch policy is stored
        // but never enforced.
        if (slotPinPolicy != PIN_NEVER && !verified) throw Sw(0x6982)
        val peer = tlvs(tlvs(data)[0x7C] ?: throw Sw(0x6A80))[0x85] ?: throw Sw(0x6A80)
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(key.private)
            doPhase(publicOf(peer), true)
            generateSecret()
        }
        return tlv(0x7C, tlv(0x82, secret))
    }

    private fun generate(slot: Int, data: ByteArray): ByteArray {
        if (!authenticated) throw Sw(0x6982)
        // A real YubiKey also generates RSA and other curves in any key slot, but here only
        // ECCP256 in 9D is accepted.
        if (slot != KEY_SLOT) throw Sw(0x6A86)
        val spec = tlvs(tlvs(data)[0xAC] ?: throw Sw(0x6A80))
        if (spec[0x80]?.singleOrNull()?.toInt() != ECCP256) throw Sw(0x6A80)
        val policy = spec[0xAA]?.single()?.toInt() ?: 0
        slotKey = pair()
        slotPinPolicy = if (policy == 0) PIN_ONCE else policy
        slotTouchPolicy = spec[0xAB]?.single()?.toInt()?.takeIf { it != 0 } ?: TOUCH_NEVER
        return tlv(0x7F49, tlv(0x86, point(slotKey!!.public)))
    }

    private fun attest(slot: Int): ByteArray {
        val key = slotKey?.takeIf { slot == KEY_SLOT } ?: throw Sw(0x6A88)
        // A real attestation certificate also carries serial and PIN/touch policy extensions, but
        // only the firmware extension is added here.
        return certificate("YubiKey PIV Attestation 9d", key.public, "YubiKey PIV Attestation $serial", attestation.private, false, firmware).encoded
    }

    private fun objectId(data: ByteArray): Int =
        (tlvs(data)[0x5C] ?: throw Sw(0x6A80)).fold(0) { n, b -> (n shl 8) or (b.toInt() and 0xff) }

    private fun getData(data: ByteArray): ByteArray = tlv(0x53, objects[objectId(data)] ?: throw Sw(0x6A82))

    private fun putData(data: ByteArray): ByteArray {
        if (!authenticated) throw Sw(0x6982)
        val value = tlvs(data)[0x53] ?: throw Sw(0x6A80)
        if (value.isEmpty()) objects.remove(objectId(data)) else objects[objectId(data)] = value
        return ByteArray(0)
    }

    private fun setManagementKey(data: ByteArray): ByteArray {
        if (!authenticated) throw Sw(0x6982)
        val type = data[0].toInt() and 0xff
        val key = tlvs(data.copyOfRange(1, data.size))[MANAGEMENT_SLOT] ?: throw Sw(0x6A80)
        if (key.size != (if (type == TDES) 24 else if (type == AES256) 32 else if (type == AES128) 16 else 24)) throw Sw(0x6A80)
        managementType = type
        managementKey = key
        return ByteArray(0)
    }

    private fun reset(): ByteArray {
        if (pinTries != 0 || pukTries != 0) throw Sw(0x6985)
        pin = FACTORY_PIN; puk = FACTORY_PUK; pinTries = 3; pukTries = 3
        managementType = TDES; managementKey = FACTORY_MANAGEMENT
        slotKey = null; authenticated = false; verified = false
        objects.keys.retainAll(setOf(ATTESTATION_OBJECT))
        return ByteArray(0)
    }

    // ── FIDO2 ──

    private fun ctap(message: ByteArray): ByteArray {
        val command = message[0].toInt() and 0xff
        @Suppress("UNCHECKED_CAST")
        val request = if (message.size > 1) Cbor.decode(message, 1, message.size - 1) as Map<Any, Any?> else emptyMap()
        fun field(n: Int) = request.entries.firstOrNull { (it.key as? Number)?.toInt() == n }?.value
        val answer: Any = try {
            when (command) {
                // getInfo reports rk, yet makeCredential ignores the rk option and stores nothing
                // discoverable. So an assertion with an empty allow list gives 0x2E here, where a
                // real key would search its resident credentials.
                0x04 -> mapOf(1 to listOf("FIDO_2_0"), 3 to AAGUID, 4 to mapOf("rk" to true, "up" to true, "plat" to false), 5 to 1200)
                0x01 -> makeCredential(field(2) as Map<*, *>, field(5) as? List<*>)
                0x02 -> assertion(field(1) as String, field(2) as ByteArray, field(3) as? List<*>, field(5) as? Map<*, *>)
                else -> return byteArrayOf(0x01)
            }
        } catch (e: Ctap) {
            return byteArrayOf(e.error.toByte())
        }
        return byteArrayOf(0) + Cbor.encode(answer)
    }

    private class Ctap(val error: Int) : Exception()

    private fun idOf(descriptor: Any?): String? = ((descriptor as? Map<*, *>)?.get("id") as? ByteArray)?.let(::hex)

    private fun makeCredential(rp: Map<*, *>, exclude: List<*>?): Map<Int, Any> {
        val rpHash = sha256((rp["id"] as String).toByteArray())
        if (exclude.orEmpty().any { idOf(it)?.let(credentials::get)?.first?.contentEquals(rpHash) == true }) throw Ctap(0x19)
        val id = ByteArray(32).also(random::nextBytes)
        val key = pair()
        credentials[hex(id)] = rpHash to key
        val w = (key.public as ECPublicKey).w
        val cose = Cbor.encode(mapOf(1 to 2, 3 to -7, -1 to 1, -2 to to32(w.affineX), -3 to to32(w.affineY)))
        val authData = rpHash + byteArrayOf(0x41) + counterBytes(++counter) + AAGUID +
            byteArrayOf((id.size shr 8).toByte(), id.size.toByte()) + id + cose
        /**
         * Real YubiKeys return packed attestation with their own AAGUID, but here the format is
         * none with an empty statement and a fixed AAGUID.
         */
        return mapOf(1 to "none", 2 to authData, 3 to emptyMap<String, Any>())
    }

    private fun assertion(rpId: String, clientDataHash: ByteArray, allow: List<*>?, options: Map<*, *>?): Map<Int, Any> {
        val rpHash = sha256(rpId.toByteArray())
        val found = allow.orEmpty().firstNotNullOfOrNull { d ->
            idOf(d)?.let { id -> credentials[id]?.takeIf { it.first.contentEquals(rpHash) }?.let { id to it.second } }
        } ?: throw Ctap(0x2E)
        val present = options?.get("up") != false
        val authData = rpHash + byteArrayOf(if (present) 0x01 else 0x00) + counterBytes(++counter)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(found.second.private)
            update(authData + clientDataHash)
            sign()
        }
        return mapOf(1 to mapOf("type" to "public-key", "id" to unhex(found.first)), 2 to authData, 3 to signature)
    }

    companion object {
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private const val PIV = "a000000308"
        private const val MANAGEMENT = "a000000527471117"
        private const val FIDO = "a0000006472f0001"
        private const val MANAGEMENT_SLOT = 0x9B
        private const val KEY_SLOT = 0x9D
        private const val TDES = 0x03
        private const val AES128 = 0x08
        private const val AES256 = 0x0C
        private const val ECCP256 = 0x11
        private const val PIN_NEVER = 1
        private const val PIN_ONCE = 2
        private const val TOUCH_NEVER = 1
        private const val ATTESTATION_OBJECT = 0x5FFF01
        private val FACTORY_PIN = "123456".toByteArray()
        private val FACTORY_PUK = "12345678".toByteArray()
        private val FACTORY_MANAGEMENT = ByteArray(24) { (it % 8 + 1).toByte() }
        private val AAGUID = ByteArray(16) { 0x5A }
        private const val ROOT_NAME = "Stand-in YubiKey Attestation Root"
        private val FIRMWARE_OID = ASN1ObjectIdentifier("1.3.6.1.4.1.41482.3.3")

        private fun pair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private val root = pair()

        /** The root the stand-in cards' attestation chains to. */
        val rootCertificate: X509Certificate = certificate(ROOT_NAME, root.public, ROOT_NAME, root.private, true, null)

        private fun certificate(subject: String, key: PublicKey, issuer: String, signer: PrivateKey, ca: Boolean, firmware: ByteArray?) =
            certificate(subject, key, issuer, signer, ca) { if (firmware != null) addExtension(FIRMWARE_OID, false, firmware) }

        private fun certificateObject(cert: X509Certificate) = tlv(0x70, cert.encoded) + tlv(0x71, byteArrayOf(0)) + tlv(0xFE, ByteArray(0))

        private fun flag(b: Boolean) = byteArrayOf(if (b) 1 else 0)

        private fun unpad(b: ByteArray) = b.copyOf(b.indexOfFirst { it == 0xFF.toByte() }.takeIf { it >= 0 } ?: b.size)

        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        private fun counterBytes(n: Int) = byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())

        private fun to32(n: BigInteger): ByteArray = n.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }

        private fun point(key: PublicKey): ByteArray = (key as ECPublicKey).w.let { byteArrayOf(4) + to32(it.affineX) + to32(it.affineY) }

        private fun publicOf(point: ByteArray): PublicKey {
            val spec = java.security.spec.ECPublicKeySpec(
                java.security.spec.ECPoint(BigInteger(1, point.copyOfRange(1, 33)), BigInteger(1, point.copyOfRange(33, 65))),
                (root.public as ECPublicKey).params,
            )
            return java.security.KeyFactory.getInstance("EC").generatePublic(spec)
        }

        /** A BER-TLV with one- or two-byte tags and short or long lengths. */
        fun tlv(tag: Int, value: ByteArray): ByteArray {
            val t = if (tag > 0xff) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
            val n = value.size
            val l = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return t + l + value
        }

        /** The TLVs one after another, by tag. */
        fun tlvs(b: ByteArray): Map<Int, ByteArray> {
            val out = LinkedHashMap<Int, ByteArray>()
            var i = 0
            while (i < b.size) {
                var tag = b[i++].toInt() and 0xff
                if (tag and 0x1f == 0x1f) tag = (tag shl 8) or (b[i++].toInt() and 0xff)
                var n = b[i++].toInt() and 0xff
                if (n == 0x81) n = b[i++].toInt() and 0xff
                else if (n == 0x82) { n = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff); i += 2 }
                out[tag] = b.copyOfRange(i, i + n)
                i += n
            }
            return out
        }
    }
}
