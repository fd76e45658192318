package shell.app.nfc

import com.yubico.yubikit.core.Version
import com.yubico.yubikit.core.application.ApplicationNotAvailableException
import com.yubico.yubikit.core.application.BadResponseException
import com.yubico.yubikit.core.keys.EllipticCurveValues
import com.yubico.yubikit.core.keys.PublicKeyValues
import com.yubico.yubikit.core.smartcard.Apdu
import com.yubico.yubikit.core.smartcard.ApduException
import com.yubico.yubikit.core.smartcard.AppId
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.core.smartcard.SmartCardProtocol
import com.yubico.yubikit.core.util.Tlvs
import com.yubico.yubikit.fido.ctap.Ctap2Session
import com.yubico.yubikit.piv.PivSession
import com.yubico.yubikit.piv.Slot
import shell.protocol.crypto.P256
import shell.protocol.device.Refused
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.j
import shell.protocol.json.obj
import java.security.SecureRandom

/**
 * Sets up a factory-fresh yubikey over one connection: a fido2 credential,
 * then a generated and attested piv key, with a new pin, puk and management
 * key in place of the factory ones.
 *
 * The new management key is minted here, not handed in. It is passed to the
 * caller's `before` callback before anything is written, and [run] returns it
 * inside [Ready].
 */
class KeySetup(
    private val random: SecureRandom = SecureRandom(),
    private val fido: Fido = nfcFido(random),
    private val trust: PivAttestation.Trust = PivAttestation.YUBICO,
) {
    /** Creates the fido2 credential over an open connection. */
    fun interface Fido {
        fun create(connection: SmartCardConnection, name: String, exclude: List<ByteArray>): HardwareKey.Created
    }

    /**
     * Set the key up. [connection] is one open session; credential and piv
     * key share it. The [pin] is wiped here on every path out.
     *
     * [exclude] is handed to the fido2 credential creation as the keys it
     * must not be created on.
     *
     * [before] is handed the freshly minted management key before any of it
     * is written.
     *
     * @throws Refused a pin [PivPolicy] refuses, or a key not in its factory state
     * @throws NotFresh as [Refused] when the key was already set up
     *   ("factory-*"), carrying the serial the key reported
     * @throws ApplicationNotAvailableException device has no piv application
     * @throws ApduException any other chip error
     */
    fun run(
        connection: SmartCardConnection,
        name: String,
        pin: CharArray,
        approvalPin: CharArray,
        exclude: List<ByteArray>,
        before: (ManagementKey) -> Unit,
    ): Ready {
        try {
            // The pin policy is checked before any traffic with the chip.
            PivPolicy.checkPin(pin, approvalPin)

            val info = deviceInfo(connection)
            val firmware = firmwareOf(info)

            val piv = PivSession(connection)
            try {
                checkFactoryState(piv)
            } catch (refused: Refused) {
                // A changed factory secret or an occupied slot means the key
                // was set up before; report it with the key's serial.
                throw if (refused.why in SET_UP_BEFORE) {
                    // The serial is null when the device info gave none.
                    NotFresh(refused.why, serialOf(info))
                } else {
                    refused
                }
            }

            // The management key this key is set up with, generated before
            // anything is written.
            val type = PivPolicy.managementKeyType(piv.supports(PivSession.FEATURE_AES_KEY))
            val managementKey = ManagementKey(type, PivPolicy.newManagementKey(random, type))
            try {
                // If before throws, nothing has been written yet, and the key is wiped below.
                before(managementKey)

                // The fido2 credential is created before the piv write, so a piv failure after
                // this point still leaves that credential on the key.
                val fidoKey = fido.create(connection, name, exclude)
                // The fido2 creation used the same connection, so a new PivSession is opened on it
                // before anything is written to piv.
                val written = write(PivSession(connection), pin, firmware, managementKey)
                return Ready(name, firmware, fidoKey, written.piv, Puk(written.puk), managementKey)
            } catch (e: Exception) {
                // This wipes the same object that was handed to before, so the caller's reference
                // no longer holds the key after a failure.
                managementKey.clear()
                throw e
            }
        } finally {
            pin.fill('\u0000')
        }
    }

    /** The everyday piv pin, against a key [run] has already set up. */
    fun confirmPin(connection: SmartCardConnection, piv: ByteArray, pin: CharArray) {
        try {
            val session = PivSession(connection)
            // Without metadata the held key cannot be read, so this is refused the same way as a
            // different key.
            if (!session.supports(PivSession.FEATURE_METADATA)) throw Refused("hw-not-first-key")
            // A null from heldPiv, meaning an empty slot or a chip error, also counts as a
            // mismatch.
            if (heldPiv(session)?.contentEquals(piv) != true) throw Refused("hw-not-first-key")
            PivPin.verify(session, pin, "piv-pin-differs")
        } finally {
            pin.fill('\u0000')
        }
    }

    /** The firmware version from the device info; refused when missing or below the floor. */
    private fun firmwareOf(info: Map<Int, ByteArray>): Version {
        val bytes = info[TAG_FIRMWARE]?.takeIf { it.size == 3 } ?: throw Refused("firmware")
        val version = Version.fromBytes(bytes)
        if (version < PivPolicy.MIN_FIRMWARE) throw Refused(PivPolicy.BELOW_FLOOR)
        return version
    }

    private class Written(val piv: ByteArray, val puk: CharArray)

    /** Generate the key, attest it, then replace the three factory secrets. */
    private fun write(
        session: PivSession,
        pin: CharArray,
        firmware: Version,
        management: ManagementKey,
    ): Written {
        /**
         * Generating a key needs this authentication, so it comes first.
         */
        authenticateFactory(session)
        // An unreadable answer leaves no point, which is refused below.
        val generated = try {
            // Only unreadable answers become null; other failures propagate unchanged.
            session.generateKey(
                Slot.KEY_MANAGEMENT, PivPolicy.SLOT_KEY, PivPolicy.SLOT_PIN, PivPolicy.SLOT_TOUCH,
            )
        } catch (e: BadResponseException) {
            null
        } catch (e: RuntimeException) {
            null
        }
        val point = pointOf(generated) ?: throw Refused("piv-point")
        /**
         * Attestation runs before any factory secret is changed, so a refused chain leaves pin,
         * puk and management key at their factory values.
         */
        attest(session, point, firmware)

        /**
         * From here on, the pin is no longer the factory one. A later failure leaves a key that
         * checkFactoryState refuses as "factory-pin".
         */
        session.changePin(Factory.pin(), pin)
        val puk = PivPolicy.newPuk(random)
        try {
            session.changePuk(Factory.puk(), puk)
            // The new management key replaces the factory one last.
            management.use { session.setManagementKey(management.type, it, false) }
            readBack(session, pin, point)
            return Written(point, puk)
        } catch (e: Exception) {
            // On success the puk passes to Written, then into Ready as a Puk; it is wiped only on
            // failure.
            puk.fill('\u0000')
            throw e
        }
    }

    /** Refuse unless the attestation chain vouches for this piv key on this firmware. */
    private fun attest(session: PivSession, point: ByteArray, firmware: Version) {
        val chain = try {
            session.attestKey(Slot.KEY_MANAGEMENT) to session.getCertificate(Slot.ATTESTATION)
        } catch (e: ApduException) {
            throw Refused("attestation-chain")
        } catch (e: BadResponseException) {
            throw Refused("attestation-chain")
        }
        PivAttestation.check(chain.first, chain.second, trust, point, firmware)
    }

    private fun readBack(session: PivSession, pin: CharArray, point: ByteArray) {
        // This checks the new pin against the chip before the slot metadata is compared.
        PivPin.verify(session, pin, "read-back")
        val slot = session.getSlotMetadata(Slot.KEY_MANAGEMENT)
        // Every secret must have left its default, the slot must match what was generated, and its
        // point must equal the attested one.
        val fresh =
            !session.pinMetadata.isDefaultValue &&
                !session.pukMetadata.isDefaultValue &&
                !session.managementKeyMetadata.isDefaultValue &&
                slot.keyType == PivPolicy.SLOT_KEY &&
                slot.pinPolicy == PivPolicy.SLOT_PIN_HELD &&
                slot.touchPolicy == PivPolicy.SLOT_TOUCH &&
                slot.isGenerated &&
                pointOf(slot.publicKeyValues)?.contentEquals(point) == true
        if (!fresh) throw Refused("read-back")
    }

    /**
     * Prove we hold the factory management key - an active question to the
     * chip - before touching anything, rather than trusting the
     * management-key metadata.
     */
    private fun authenticateFactory(session: PivSession) {
        val key = Factory.managementKey()
        try {
            session.authenticate(key)
        } catch (e: ApduException) {
            throw Refused("factory-management-key")
        } catch (e: BadResponseException) {
            throw Refused("factory-management-key")
        } finally {
            // The copy of the factory key is wiped whether or not authentication succeeded.
            key.fill(0)
        }
    }

    companion object {
        /** Device-info instruction of the management application. */
        private const val INS_DEVICE_INFO = 0x1D
        /**
         * The serial is four bytes, most significant first: 00 01 E2 40 reads as 123456. Any other
         * length gives no serial.
         */
        private const val TAG_SERIAL = 0x02
        /**
         * The firmware is exactly three bytes, major, minor and patch; any other length is refused
         * as "firmware".
         */
        private const val TAG_FIRMWARE = 0x05

        /** The refusals of [checkFactoryState] that mean the key was set up before. */
        val SET_UP_BEFORE = setOf("factory-pin", "factory-puk", "factory-management-key", "factory-slot")

        /** Refusal for a key that is not the one expected. */
        const val OTHER_KEY = "key-other"

        /**
         * Resets the key with [serial] through [reset], then sets it up again
         * with [setUp]. A key whose serial cannot be read, or is another one,
         * is refused and nothing is reset.
         */
        fun afterReset(
            connection: SmartCardConnection,
            serial: Long,
            reset: KeyReset,
            registered: List<Json>,
            setUp: () -> Ready,
        ): Ready {
            val was = try {
                serialOf(deviceInfo(connection))
            } catch (e: Refused) {
                null
            }
            // An unreadable serial is null and never equals serial, so reset is only reached for
            // the matching key.
            if (was != serial) throw Refused(OTHER_KEY)
            reset.run(connection, registered)
            return setUp()
        }

        /**
         * The management application's device-info answer as a tlv map, past
         * its leading length byte; empty when it cannot be decoded.
         */
        private fun deviceInfo(connection: SmartCardConnection): Map<Int, ByteArray> {
            val reply = try {
                val protocol = SmartCardProtocol(connection)
                protocol.select(AppId.MANAGEMENT)
                protocol.sendAndReceive(Apdu(0, INS_DEVICE_INFO, 0, 0, null))
            } catch (e: ApduException) {
                // A device without a management application is also refused as "firmware".
                throw Refused("firmware")
            } catch (e: ApplicationNotAvailableException) {
                throw Refused("firmware")
            }
            return try {
                // The first byte of the answer is a length and is skipped. An empty or undecodable
                // answer gives an empty map, which firmwareOf then refuses as "firmware" and
                // serialOf reads as no serial.
                if (reply.isEmpty()) emptyMap() else Tlvs.decodeMap(reply.copyOfRange(1, reply.size))
            } catch (e: RuntimeException) {
                emptyMap()
            }
        }

        /** The key's four-byte serial from the device info, if it gave one. */
        private fun serialOf(info: Map<Int, ByteArray>): Long? =
            info[TAG_SERIAL]?.takeIf { it.size == 4 }?.fold(0L) { n, b -> (n shl 8) or (b.toLong() and 0xff) }

        /** The piv application must still be in the factory state this writes over. */
        fun checkFactoryState(session: PivSession) {
            // Metadata that is not readable is no evidence of a factory key.
            if (!session.supports(PivSession.FEATURE_METADATA)) throw Refused("factory-state-unreadable")
            if (!session.pinMetadata.isDefaultValue) throw Refused("factory-pin")
            if (!session.pukMetadata.isDefaultValue) throw Refused("factory-puk")
            if (!session.managementKeyMetadata.isDefaultValue) throw Refused("factory-management-key")
            // The slot must be empty: the chip answers "no data" or "not
            // found" for an empty slot; any metadata answer means a held key.
            try {
                session.getSlotMetadata(Slot.KEY_MANAGEMENT)
            } catch (e: ApduException) {
                // a status word that is not one of "not here" is a chip speaking
                if (e.sw != 0x6A82.toShort() && e.sw != 0x6A88.toShort()) throw e
                // An empty slot is the factory state, so the check passes.
                return
            }
            throw Refused("factory-slot")
        }

        /**
         * The piv public key the slot holds, read from the chip itself.
         * Absent when the slot holds nothing usable.
         */
        fun heldPiv(session: PivSession): ByteArray? =
            try {
                // Only chip status errors count as absent; other exceptions propagate.
                pointOf(session.getSlotMetadata(Slot.KEY_MANAGEMENT).publicKeyValues)
            } catch (e: ApduException) {
                null
            }

        /**
         * The uncompressed P-256 point (0x04‖x‖y) of an ec public key, or
         * null when it is not one on the curve.
         */
        fun pointOf(values: PublicKeyValues?): ByteArray? =
            (values as? PublicKeyValues.Ec)
                ?.takeIf {
                    // The bit-length bounds let P256.to32 fit each coordinate in 32 bytes, giving
                    // a 65-byte result. isPoint then drops points off the curve.
                    it.curveParams == EllipticCurveValues.SECP256R1 &&
                        it.x.bitLength() <= 256 && it.y.bitLength() <= 256
                }
                ?.let { byteArrayOf(0x04) + P256.to32(it.x) + P256.to32(it.y) }
                ?.takeIf(P256::isPoint)

        /** The real fido2 ctap2 operations over nfc. */
        fun nfcFido(random: SecureRandom): Fido = Fido { connection, name, exclude ->
            val userId = ByteArray(16).also(random::nextBytes)
            // 32 bytes is the length of a SHA-256 hash.
            val clientDataHash = ByteArray(32).also(random::nextBytes)
            HardwareKey.create(
                Ctap2Session(connection),
                clientDataHash,
                HardwareKey.createRequest(userId, name, exclude),
            )
        }
    }

    /** The result of a successful set-up. */
    class Ready(
        /** The name the fido credential was created under. */
        val name: String,
        val firmware: Version,
        val fido: HardwareKey.Created,
        /** The uncompressed piv public key the attestation chain vouched for. */
        val piv: ByteArray,
        /** The puk the key was given. */
        val puk: Puk,
        /** The management key the key was given. */
        val managementKey: ManagementKey,
    ) {
        /** The entry recorded for this key: its name, fido credential and piv public key. */
        fun entry(): Json = obj(
            "name" to name.j,
            "fido" to obj(
                "cred" to B64u.encode(fido.cred).j,
                "pub" to B64u.encode(fido.pub).j,
            ),
            "piv" to B64u.encode(piv).j,
        )
    }

    /** A key that was already set up: refused with [why], with the serial the key reported, if any. */
    class NotFresh(why: String, val serial: Long?) : Refused(why)
}
