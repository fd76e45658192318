package shell.app.nfc

import com.yubico.yubikit.core.application.CommandException
import com.yubico.yubikit.core.fido.CtapException
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.fido.ctap.Ctap2Session
import com.yubico.yubikit.piv.PivSession
import shell.app.R
import shell.protocol.check.Proto
import shell.protocol.check.bytesOf
import shell.protocol.device.Refused
import shell.protocol.json.Json
import shell.protocol.json.get
import java.io.IOException

/**
 * Resets a hardware key's PIV application, refused when the key's PIV key or one of its FIDO2 credentials
 * is still registered.
 */
class KeyReset(private val fido: Fido = NFC_FIDO) {

    /** Whether the key holds one of the given FIDO2 credential IDs. */
    fun interface Fido {
        @Throws(CommandException::class, IOException::class)
        fun holds(connection: SmartCardConnection, creds: List<ByteArray>): Boolean
    }

    @Throws(CommandException::class, IOException::class, Refused::class)
    fun run(connection: SmartCardConnection, registered: List<Json>) {
        val pivs = registered.mapNotNull { bytesOf(it["piv"], 65) }
        val creds = registered.mapNotNull { bytesOf(it["fido"]["cred"]) }

        // The key's PIV public key must be readable and not among the registered ones.
        val keyPiv = PivSession(connection).let { session ->
            if (!session.supports(PivSession.FEATURE_METADATA)) throw Refused("key-unreadable") else KeySetup.heldPiv(session)
        }
        // A null from heldPiv passes this check, leaving only the FIDO2 check.
        if (keyPiv != null && pivs.any(keyPiv::contentEquals)) throw Refused("key-registered")

        // A PIV reset leaves FIDO2 credentials intact, so a registered one refuses the reset too.
        if (fido.holds(connection, creds)) throw Refused("key-registered")

        // Runs only after both checks, since the reset cannot be undone.
        PivSession(connection).reset()
        KeySetup.checkFactoryState(PivSession(connection))   // confirm the reset took effect.
    }

    companion object {
        val HOLD = R.string.reset_key_hold

        /** Asks the key for an assertion without user presence; no credentials found means it holds none of them. */
        val NFC_FIDO = Fido { connection, creds ->
            if (creds.isEmpty()) false else try {
                // Without user presence the probe needs no touch; only whether any assertion comes
                // back matters, and its signature is discarded.
                Ctap2Session(connection).getAssertions(Proto.RP_ID, ByteArray(32), HardwareKey.allowList(creds), null, mapOf("up" to false), null, null, null).isNotEmpty()
            } catch (e: CtapException) {
                // Any other CTAP error propagates rather than being read as "not held".
                if (e.ctapError == CtapException.ERR_NO_CREDENTIALS) false else throw e
            }
        }
    }
}
