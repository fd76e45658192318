package shell.protocol.make

import shell.protocol.json.Json
import shell.protocol.json.j
import shell.protocol.json.obj

/** A copy receipt, signed by the storing device's round key. */
object Receipt {
    /**
     * `store` is always the signing key's own device, so a receipt can only name the device that
     * holds the key.
     */
    fun copy(key: RoundKey, gen: Long, head: String, at: Long): Json =
        phoneSigned(
            key,
            obj(
                "t" to "copy-receipt".j, "v" to 1.j,
                "store" to key.device.j, "gen" to gen.j, "head" to head.j, "at" to at.j
            ),
        )
}
