package shell.protocol.check

import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.str

// Recovery answers: the wait answer with its managed network, and the status answer.
object Recover {
    // Managed device address range, as an IPv4 address read as a number.
    private const val DEVICES_BASE = 1_682_800_640L
    private const val DEVICES_SIZE = 16_384L

    // True for an IPv4 address strictly inside the range; its first and last addresses are excluded.
    fun deviceAddress(s: String?): Boolean {
        // Fails for anything that is not a four-byte IPv4 address.
        val b = NetworkPlan.ipv4(s) ?: return false
        var n = 0L
        // Folds the bytes big-endian; the mask turns a negative byte back into 0..255, so -1
        // counts as 255.
        for (x in b) n = n * 256 + (x.toInt() and 255)
        // Excluding both ends leaves 16,382 accepted addresses out of 16,384.
        return n > DEVICES_BASE && n < DEVICES_BASE + DEVICES_SIZE - 1
    }

    // Statuses a recover status answer may carry.
    const val WAITING = "waiting"
    const val CANCELLED = "cancelled"
    val STATUSES = listOf(WAITING, CANCELLED)

    fun status(a: Json?): Status {
        check(exactKeys(a, "status", "until") &&
            a.get("status").str in STATUSES && isInt(a.get("until")),
            "recover-status-answer-shape")
        // The check above has already required both fields, so the defaults only satisfy the
        // nullable getters.
        return Status(a.get("status").str ?: "", a.get("until").n ?: 0L)
    }

    // The managed address, the wait deadline and the network document the address belongs to.
    class Answer(val address: String, val until: Long, val network: Json)

    fun answer(a: Json?, ticket: String, start: String): Answer {
        val w = a.get("wait")
        check(exactKeys(a, "wait", "network") &&
            exactKeys(w, "ticket", "start", "until") && hex32(w.get("ticket")) &&
            hex64(w.get("start")) && isInt(w.get("until")) &&
            NetworkPlan.shape(a.get("network")) && deviceAddress(a.get("network").get("address").str),
            "recover-answer-shape")
        /**
         * The wait must echo the ticket and start this request sent. Shape is checked first, so a
         * well-formed but foreign answer reports its own error.
         */
        check(w.get("ticket").str == ticket && w.get("start").str == start,
            "recover-answer-wait")
        return Answer(a.get("network").get("address").str ?: "", w.get("until").n ?: 0L, a.get("network")!!)
    }

    class Status(val status: String, val until: Long)
}
