package shell.app.nfc

import com.yubico.yubikit.core.application.BadResponseException
import com.yubico.yubikit.core.smartcard.ApduException
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.piv.PivSession
import shell.protocol.device.Refused
import java.security.MessageDigest

/**
 * Sheet A kept in a PIV data object on the card: written under the management key, and read back under the PIV PIN.
 */
class SheetAOnKey {

	/**
	 * Write Sheet A to data object 0x5FC109 and then read it back under the PIN; the write passes only when what came back off the card matches what was written. A card that is not the held PIV key, or whose management key type differs, is refused before anything is written.
	 *
	 * @param connection the reader connection over the tapped card.
	 * @param piv the very piv the held file carries.
	 * @param management the card's management key.
	 * @param bytes the sheet to write.
	 * @param pin the PIV PIN; zeroed whatever happens.
	 */
	fun put(connection: SmartCardConnection, piv: ByteArray, management: ManagementKey, bytes: ByteArray, pin: CharArray) {
		val read = try {
			val session = PivSession(connection)
			// Both card checks run before authentication, so nothing is written to a card that
			// fails them.
			if (KeySetup.heldPiv(session)?.contentEquals(piv) != true) throw Refused("sheet-a-other-key")
			if (session.managementKeyType != management.type) throw Refused("sheet-a-management-key")
			try {
				management.use { session.authenticate(it) }
			} catch(e: ApduException) {
				// Authentication errors map to the same refusal as a key-type mismatch.
				throw Refused("sheet-a-management-key")
			} catch(e: BadResponseException) {
				throw Refused("sheet-a-management-key")
			}
			try {
				session.putObject(0x5FC109, bytes)
			} catch(e: ApduException) {
				throw Refused("sheet-a-write")
			}
			// The write has already happened when the PIN is verified, so a wrong or blocked PIN
			// fails here with Sheet A already on the card. A failed read is reported as
			// "sheet-a-read-back", not "sheet-a-none".
			readUnderPin(connection, pin, "sheet-a-read-back")
		} finally {
			pin.fill('\u0000')
		}
		try {
			// Compared only after the PIN is zeroed; the copy read off the card is zeroed
			// afterwards either way.
			if (!MessageDigest.isEqual(read, bytes)) throw Refused("sheet-a-read-back")
		} finally {
			read.fill(0)
		}
	}

	companion object {

		/**
		 * Read Sheet A back off the card under the PIV PIN; the PIN is zeroed.
		 */
		fun read(connection: SmartCardConnection, pin: CharArray): ByteArray = readUnderPin(connection, pin, "sheet-a-none")

		private fun readUnderPin(connection: SmartCardConnection, pin: CharArray, missing: String): ByteArray {
			try {
				val session = PivSession(connection)
				// Throws PivPinRefused with "sheet-a-pin" while tries remain; BLOCKED once none
				// are left.
				PivPin.verify(session, pin, "sheet-a-pin")
				return try {
					// Read errors map to the refusal the caller passes in.
					session.getObject(0x5FC109)
				} catch(e: ApduException) {
					throw Refused(missing)
				} catch(e: BadResponseException) {
					throw Refused(missing)
				}
			} finally {
				pin.fill('\u0000')
			}
		}
	}
}
