/*
 * Verifies an enrolment code: its anchor chain runs from the recorded root to the newest anchors,
 * and the ticket it carries must be signed by those anchors' sign key, match the code's secret and
 * still be within its time window. join checks these in that order and returns the verified root
 * identity, newest anchors body, ticket body and secret. sheetA only checks the shape of a sheet-a
 * object.
 */
package shell.protocol.check

import shell.protocol.json.Hex
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.list
import shell.protocol.json.sha256
import shell.protocol.json.str

object Enrol {
    class Joined(
        val identity: ByteArray,
        val root: String,
        val anchors: Json,
        val ticket: Json,
        val secret: ByteArray,
    )

    private fun enrolCodeShape(c: Json?): Boolean =
        exactKeys(c, "t", "v", "ticket", "secret", "identity", "root", "newest") &&
            get(c, "t").str == "enrol-code" &&
            isOne(get(c, "v")) &&
            isPoint(get(c, "identity")) &&
            bytesOf(get(c, "secret"), 32) != null &&
            hex64(get(c, "root")) &&
            hex64(get(c, "newest"))

    private fun ticketShape(t: Json?): Boolean =
        exactKeys(t, "t", "v", "id", "kind", "person", "issued", "expires", "by", "secret", "server") &&
            get(t, "t").str == "enrol-ticket" &&
            isOne(get(t, "v")) &&
            hex32(get(t, "id")) &&
            get(t, "kind").str in listOf("phone", "pc") &&
            isText(get(t, "person")) &&
            isInt(get(t, "issued")) && isInt(get(t, "expires")) &&
            hex64(get(t, "by")) &&
            hex64(get(t, "secret")) &&
            exactKeys(get(t, "server"), "addr", "wg") &&
            isText(get(get(t, "server"), "addr")) &&
            bytesOf(get(get(t, "server"), "wg"), 32) != null

    /**
     * An empty or absent chain fails here, and the hash of the first link's signed anchors body
     * must equal the code's root.
     */
    fun rooted(links: List<Json>?, root: String?) =
        check(links != null && links.isNotEmpty() && safeHash(signedBody(get(links[0], "anchors"))) == root, "chain-root")

    /** Verifies the anchor chain from the code's root to its newest anchors, then the ticket the code carries. */
    fun join(code: Json?, chain: Json?, now: Long): Joined {
        // Shape-check the code before reading any of its fields.
        check(enrolCodeShape(code), "enrol-code-shape")
        val realRoot = bytesOf(get(code, "identity"), 65)!!
        val links = chain.list
        rooted(links, get(code, "root").str)
        // prev holds the body of the last accepted link, so each link must raise gen by exactly
        // one. For example, the generations 1, 2, 3 pass and 1, 3 fails at chain-link.
        var prev: Json? = null
        for (link in links!!) {
            check(
                prev == null ||
                    (get(signedBody(get(link, "anchors")), "gen").n == get(prev, "gen").n!! + 1),
                "chain-link",
            )
            // Every link is accepted against the previous body and the root identity from the
            // code, not against a key taken from the chain.
            Anchors.accept(link, prev, realRoot)
            prev = get(get(link, "anchors"), "body")
        }
        // After the loop prev is the newest body, and its hash must equal the code's newest value.
        check(hashOf(prev!!) == get(code, "newest").str, "chain-newest")
        // The ticket must be signed with the sign key of the newest verified anchors.
        check(
            sigOk(get(code, "ticket"), bytesOf(get(get(prev, "keys"), "sign"), 65)),
            "ticket-signature",
        )
        val body = get(get(code, "ticket"), "body")
        check(ticketShape(body), "ticket-shape")
        val secret = bytesOf(get(code, "secret"), 32)!!
        // The ticket stores only the SHA-256 hex of the secret, and the code supplies the 32 raw
        // bytes that must hash to it.
        check(Hex.encode(sha256(secret)) == get(body, "secret").str, "ticket-secret")
        // issued..expires must pass spanOk with limit TICKET_MS, and now must be strictly before
        // expires.
        check(spanOk(get(body, "issued"), get(body, "expires"), Proto.TICKET_MS) && now < get(body, "expires").n!!, "ticket-expired")
        // The returned anchors are the newest verified body, not the first link.
        return Joined(realRoot, get(code, "root").str!!, prev, body!!, secret)
    }

    private fun sheetAShape(a: Json?): Boolean =
        exactKeys(a, "t", "v", "ticket", "key", "root", "identity", "addr", "wg", "lookup") &&
            get(a, "t").str == "sheet-a" &&
            isOne(get(a, "v")) &&
            hex32(get(a, "ticket")) &&
            bytesOf(get(a, "key"), 32) != null &&
            hex64(get(a, "root")) &&
            isPoint(get(a, "identity")) &&
            isText(get(a, "addr")) &&
            bytesOf(get(a, "wg"), 32) != null &&
            isHostname(get(a, "lookup"))

    /**
     * Returns the object unchanged once it passes the sheet-a shape check.
     */
    fun sheetA(a: Json?): Json {
        check(sheetAShape(a), "sheet-a-shape")
        return a!!
    }
}
