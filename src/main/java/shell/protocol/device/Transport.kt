package shell.protocol.device

import shell.protocol.json.Json
import shell.protocol.wire.Reply

/** The wire, as the device needs it: a fetch and a send. */
interface Transport {
    /**
     * Callers here catch ServerRefused for named refusals and IOException for network failures.
     */
    fun fetch(fetch: Json): Json
    fun send(route: String, body: Json): Reply
}
