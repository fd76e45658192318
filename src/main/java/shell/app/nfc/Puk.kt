package shell.app.nfc

import shell.protocol.device.Refused

/**
 * A printed PUK that must be handed back once, exactly, before it is forgotten. show gives a copy of the digits until they are forgotten; a matching readBack erases them.
 */
class Puk(private val digits: CharArray) {

	private var gone = false

	/**
	 * The digits to print. Every reader of the digits goes through here.
	 */
	fun show(): CharArray {
		if (gone) throw Refused("puk-forgotten")
		return digits.copyOf()
	}

	/**
	 * Compare what was typed in confirmation with what was printed. The comparison walks every digit with no early exit, accumulating differences with xor. The typed copy is zeroed whatever happens; on a match the digits are forgotten. May throw Refused "puk-read-back".
	 *
	 * @param typed what the operator handed back.
	 */
	fun readBack(typed: CharArray) {
		try {
			if (gone) throw Refused("puk-forgotten")
			// Length mismatch is folded in, so "1234567" against "12345678" fails even though
			// every typed digit matches: 7 xor 8 = 15.
			var d = typed.size xor digits.size
			// Positions past the end of typed compare against NUL.
			for (i in digits.indices) d = d or ((typed.getOrElse(i) { '\u0000' }.code) xor digits[i].code)
			if (d != 0) throw Refused("puk-read-back")
		} finally {
			typed.fill('\u0000')
		}
		// Reached only on a match; a failed read-back throws first and keeps the digits for
		// another try.
		forget()
	}

	/**
	 * Permanently drop the digits, without demanding read-back.
	 */
	fun forget() {
		digits.fill('\u0000')
		gone = true
	}
}
