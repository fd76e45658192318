/*
 * Opens sealed envelopes that carry secrets for a device, checking that each opened value is bound
 * to the expected device, vault or recipient. share runs its alarm and ledger gates before
 * opening, then checks binding, vault and freshness. It zero-fills the opened secret if any later
 * check throws. vaultKey checks the recipient kid against Copy.recipients(anchors) and the key's
 * own kid before opening, then requires the wrap's aad to canonically equal the expected object.
 */
package shell.protocol.check

import java.security.MessageDigest

import shell.protocol.crypto.Agreement
import shell.protocol.crypto.kidOf
import shell.protocol.crypto.Seal
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str

object Unlock {

    /**
     * Current rejects any incoming share outright; Stale holds the earlier secret, which a new
     * share must differ from.
     */
    sealed interface Held {
        data object Current : Held
        class Stale(val secret: ByteArray) : Held
    }

    /**
     * The aad must have exactly t, v, device and vault: t "share-aad", v 1, device equal to the
     * caller's device and vault passing Hex.isHex with 32.
     */
    private fun shareAadOk(aad: Json?, device: String): Boolean =
        exactKeys(aad, "t", "v", "device", "vault")
            && aad.get("t").str == "share-aad"
            && isOne(aad.get("v"))
            && aad.get("device").str == device
            && hex32(aad.get("vault"))

    fun share(
        envelope: Json?,
        agree: Agreement,
        device: String,
        held: Held?,
        ledgerAccepted: Boolean,
        ledgerVault: String?,
        weaker: Boolean,
    ): ByteArray {
        // Both gates run before Seal.open, so nothing is decrypted for a weaker phone or an
        // unaccepted ledger.
        check(!weaker, "share-alarm")
        check(ledgerAccepted, "share-round")
        val secret = Seal.open(envelope, agree, "share")
        // The secret now exists in memory, so it is zeroed before any failure from the checks
        // below is rethrown; the caller gets it only when every check passes.
        try {
            check(shareAadOk(envelope.get("aad"), device) && secret.size == 32, "share-binding")
            check(
                ledgerVault != null && envelope.get("aad").get("vault").str == ledgerVault, "share-vault",
            )
            // A secret already held must be stale and differ from the one just opened.
            check(
                held == null || (held is Held.Stale && !MessageDigest.isEqual(held.secret, secret)), "share-fresh",
            )
            return secret
        } catch (t: Throwable) {
            secret.fill(0)
            throw t
        }
    }

    /**
     * The recipient must be listed by Copy.recipients(anchors) and match kidOf(key.public), and
     * both are checked before the wrap is opened.
     */
    fun vaultKey(wrap: Json?, recipient: Json?, key: Agreement, anchors: Json): ByteArray {
        val recipientKid = recipient.str
        check(
            recipientKid != null && Copy.recipients(anchors).contains(recipientKid) &&
                recipientKid == kidOf(key.public), "vault-recipient",
        )
        val vaultKey = Seal.open(wrap, key, "vault-key")
        // sameJson compares canonical bytes, so the aad must be exactly {t, v, recipient} with
        // nothing extra.
        check(
            recipient != null && sameJson(
                wrap.get("aad"),
                obj(
                    "t" to "vault-key-aad".j,
                    "v" to 1.j,
                    "recipient" to recipient,
                ),
            ) && vaultKey.size == 32, "vault-binding",
        )
        return vaultKey
    }
}
