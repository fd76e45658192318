package shell.app.ui

import shell.protocol.device.Approve

/**
 * The entries an auth call gathered; replaced entries are wiped.
 */
class Gathered {
    /** The call's PIN. */
    var pin: CharArray? = null
        set(v) {
            // The identity check keeps reassigning the same array from wiping it.
            if (field !== v) field?.fill(0.toChar())
            field = v
        }

    /** The call's value. */
    var value: Approve.Value? = null
        set(v) {
            if (field !== v) field?.clear()
            field = v
        }

    /** The call's PIV PIN. */
    var pivPin: CharArray? = null
        set(v) {
            if (field !== v) field?.fill(0.toChar())
            field = v
        }

    /**
     * Forget everything the call put down.
     */
    fun forget() {
        // Each setter wipes the old entry before dropping it.
        pin = null
        value = null
        pivPin = null
    }
}
