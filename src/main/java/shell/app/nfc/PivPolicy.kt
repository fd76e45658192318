package shell.app.nfc

import com.yubico.yubikit.core.Version
import com.yubico.yubikit.piv.KeyType
import com.yubico.yubikit.piv.ManagementKeyType
import com.yubico.yubikit.piv.PinPolicy
import com.yubico.yubikit.piv.TouchPolicy
import shell.protocol.device.Refused
import java.nio.CharBuffer
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The one place the facility's PIV rules are written down.
 *
 * @property MIN_FIRMWARE the lowest firmware version these rules accept.
 * @property BELOW_FLOOR the refusal for a card below MIN_FIRMWARE.
 * @property PIN_MIN the shortest PIN this facility issues and the floor for a received one.
 * @property PIN_MAX the longest PIN this facility issues.
 * @property PUK_DIGITS the PUK's length.
 * @property SLOT_KEY the slot key type.
 * @property SLOT_PIN the slot PIN policy.
 * @property SLOT_TOUCH the slot touch policy.
 * @property SLOT_PIN_HELD the held slot's PIN policy.
 */
object PivPolicy {

	val MIN_FIRMWARE: Version = Version(5, 3, 0)
	/**
	 * Patch is left out; with 5.3.0 this reads "firmware-below-5.3".
	 */
	val BELOW_FLOOR = "firmware-below-${MIN_FIRMWARE.major}.${MIN_FIRMWARE.minor}"

	const val PIN_MIN = 6
	const val PIN_MAX = 8
	const val PUK_DIGITS = 8

	val SLOT_KEY = KeyType.ECCP256
	val SLOT_PIN = PinPolicy.DEFAULT
	val SLOT_TOUCH = TouchPolicy.NEVER
	val SLOT_PIN_HELD = PinPolicy.ONCE

	/**
	 * Whether a chosen PIN can become the card's PIN: this facility's length run, digits only, and not the factory PIN.
	 */
	fun pinForm(pin: CharArray): Boolean = pin.size in PIN_MIN..PIN_MAX && pin.all { it in '0'..'9' } && !pin.contentEquals(Factory.pin())

	/**
	 * Refuse a PIV PIN that is not well formed or that equals the approval PIN. The UTF-8 bytes of both are compared in constant time and zeroed after. May throw Refused; the caller owns both arrays.
	 */
	fun checkPin(pin: CharArray, approvalPin: CharArray) {
		// Checked first, so a malformed PIN is refused before any byte copy of either array
		// exists.
		if (!pinForm(pin)) throw Refused("piv-pin")
		val was = utf8(pin)
		val other = utf8(approvalPin)
		try {
			// isEqual also returns false on differing lengths, so PINs of different length never
			// match.
			if (MessageDigest.isEqual(was, other)) throw Refused("piv-pin-is-approval-pin")
		} finally {
			was.fill(0)
			other.fill(0)
		}
	}

	/**
	 * A fresh random PUK of PUK_DIGITS digits.
	 */
	fun newPuk(random: SecureRandom): CharArray = CharArray(PUK_DIGITS) { '0' + random.nextInt(10) }

	/**
	 * A PUK exactly the length this facility issues and digits only; shorter is refused rather than zero-padded.
	 */
	fun pukForm(puk: CharArray): Boolean = puk.size == PUK_DIGITS && puk.all { it in '0'..'9' }

	/**
	 * The management key type this card is handed: AES-256 when asked for, else TDES.
	 */
	fun managementKeyType(aes: Boolean): ManagementKeyType = if (aes) ManagementKeyType.AES256 else ManagementKeyType.TDES

	/**
	 * Fresh management key material of the chosen kind.
	 */
	fun newManagementKey(random: SecureRandom, type: ManagementKeyType): ByteArray = ByteArray(type.keyLength).also { random.nextBytes(it) }

	/**
	 * Records whether a second PIN given is the same as the one entered just before, keeping only a salted hash of it until cleared.
	 */
	class SamePin(pin: CharArray, random: SecureRandom) {

		/**
		 * A new random salt for each instance, so the same PIN gives a different hash in every
		 * SamePin.
		 */
		private val salt = ByteArray(16)
		private val hash: ByteArray

		init {
			// The salt must be filled before hashOf runs, because hashOf reads it; salt is
			// declared above hash for the same reason.
			random.nextBytes(salt)
			hash = hashOf(pin)
		}

		/**
		 * Confirm a second PIN is the PIN entered just before it. May throw Refused if not.
		 */
		fun check(pin: CharArray) {
			val got = hashOf(pin)
			try {
				if (!MessageDigest.isEqual(got, hash)) throw Refused("piv-pin-differs")
			} finally {
				got.fill(0)
			}
		}

		/**
		 * Zero the salt and the hash.
		 */
		fun clear() {
			salt.fill(0)
			hash.fill(0)
		}

		private fun hashOf(pin: CharArray): ByteArray {
			val utf8 = utf8(pin)
			return try {
				MessageDigest.getInstance("SHA-256").run {
					// The salt is hashed ahead of the PIN bytes.
					update(salt)
					digest(utf8)
				}
			} finally {
				utf8.fill(0)
			}
		}
	}

	private fun utf8(chars: CharArray): ByteArray {
		// The encoder's buffer can be larger than its content, so only remaining() bytes are
		// copied out.
		val bytes = Charsets.UTF_8.encode(CharBuffer.wrap(chars))
		val out = ByteArray(bytes.remaining())
		bytes.get(out)
		// The whole backing array is zeroed, spare capacity included; a buffer with no backing
		// array is not zeroed here.
		if (bytes.hasArray()) bytes.array().fill(0)
		return out
	}
}
