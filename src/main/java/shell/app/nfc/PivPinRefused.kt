package shell.app.nfc

import shell.protocol.device.Refused

/**
 * A refusal that also carries how many tries remain.
 *
 * @property triesLeft how many tries this card said were left.
 */
class PivPinRefused(why: String, val triesLeft: Int): Refused(why)
