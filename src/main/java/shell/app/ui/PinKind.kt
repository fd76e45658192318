package shell.app.ui

import shell.protocol.device.Approve

/** The kinds of PIN a pad asks for, each with its allowed number of digits. */
enum class PinKind(val digits: IntRange) {
    APPROVAL(Approve.PIN_DIGITS),
    PIV(6..8),
    /**
     * A one-value range: a PUK is exactly eight digits.
     */
    PUK(8..8),
}
