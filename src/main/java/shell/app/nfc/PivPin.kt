package shell.app.nfc

import com.yubico.yubikit.core.application.InvalidPinException
import com.yubico.yubikit.piv.PivSession
import shell.protocol.device.Refused

/**
 * The two ways a PIV session meets a PIN on card: verifying one, and unblocking a blocked one with the PUK.
 *
 * @property PUK_BLOCKED the refusal when the PIN is blocked and there is no PUK left to free it.
 * @property PUK_WRONG the refusal when the PUK itself was mistyped.
 * @property BLOCKED the refusal when the PIN is already blocked before any guess is made.
 */
internal object PivPin {

	const val BLOCKED = "piv-pin-blocked"
	const val PUK_BLOCKED = "piv-puk-blocked"
	const val PUK_WRONG = "piv-puk"

	/**
	 * Check a PIN on this card. The retries counter is read first, and a zero stops before verifyPin is ever called, so no try is spent on a blocked PIN. A wrong PIN raises a PivPinRefused carrying the tries the card says remain. May throw PivPinRefused, ApduException or IOException.
	 *
	 * @param s the open PIV session over the tapped card.
	 * @param pin the PIN typed or shown; zero it yourself after.
	 * @param wrong the refusal to raise on a mistyped PIN while tries remain.
	 */
	fun verify(s: PivSession, pin: CharArray, wrong: String) {
		// Read-only check: a zero here means a blocked PIN is reported without sending a guess to
		// the card.
		if (s.pinAttempts == 0) throw PivPinRefused(BLOCKED, 0)
		try {
			s.verifyPin(pin)
		} catch(failed: InvalidPinException) {
			val left = failed.attemptsRemaining
			// A wrong PIN that spent the last try reports BLOCKED, the same as a PIN that was
			// already blocked, so callers handle one refusal for both.
			throw PivPinRefused(if (left == 0) BLOCKED else wrong, left)
		}
	}

	/**
	 * Free a PIN that too many wrong guesses have blocked, using the PUK, and set a new one with PivSession.unblockPin. It throws a Refused if the chosen PIN is not well formed, or if the session is not the held PIV key, and a PivPinRefused when the PUK is blocked or wrong. Both typed values are zeroed whatever happens.
	 *
	 * @param s the open PIV session over the tapped card.
	 * @param piv the very piv the held file carries, so a valid PUK on some other key is still refused.
	 * @param puk the printed PUK.
	 * @param pin the PIN to leave; six to eight digits, and not the factory PIN.
	 */
	fun unblock(s: PivSession, piv: ByteArray, puk: CharArray, pin: CharArray) {
		try {
			// The form and card checks come before any PUK is sent, so a malformed new PIN or a
			// different card costs no PUK try.
			if (!PivPolicy.pinForm(pin)) throw Refused("piv-pin")
			if (KeySetup.heldPiv(s)?.contentEquals(piv) != true) throw Refused("piv-other-key")
			// -1 (no metadata) is not zero, so the attempt goes ahead and the card's answer
			// decides.
			if (pukAttempts(s) == 0) throw PivPinRefused(PUK_BLOCKED, 0)
			try {
				s.unblockPin(puk, pin)
			} catch(failed: InvalidPinException) {
				val left = failed.attemptsRemaining
				throw PivPinRefused(if (left != 0) PUK_WRONG else PUK_BLOCKED, left)
			}
		} finally {
			// Runs on every exit, including the early refusals above.
			puk.fill('\u0000')
			pin.fill('\u0000')
		}
	}

	/**
	 * How many tries a PUK has left, when the card advertises PIV metadata; -1 when it does not.
	 */
	private fun pukAttempts(s: PivSession): Int = if (s.supports(PivSession.FEATURE_METADATA)) s.pukMetadata.attemptsRemaining else -1
}
