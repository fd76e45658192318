package shell.protocol.wire

import shell.protocol.device.Transport
import shell.protocol.json.Json
import shell.protocol.json.obj

/**
 * A transport over one connection: `fetch` goes as the fetch route with the request wrapped
 * in a body, every other route as its own call.
 */
class WireTransport(private val connection: Connection) : Transport {
    /**
     * A failed fetch becomes ServerRefused and drops the stage. send instead returns Failed for
     * the caller to inspect.
     */
    override fun fetch(fetch: Json): Json =
        when (val reply = connection.call("fetch", obj("fetch" to fetch))) {
            is Reply.Ok -> reply.result
            is Reply.Failed -> throw ServerRefused(reply.code, reply.message)
        }

    override fun send(route: String, body: Json): Reply = connection.call(route, body)
}
