/*
 * Sends session open and end requests through the injected call function and stamps each request
 * with the injected clock. Before making any call, open checks locally that the owner key names
 * this device and that the PIN has a valid format, throwing Refused otherwise. It then maps the
 * reply onto Opened.
 */
package shell.app.session

import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.device.Approve
import shell.protocol.device.DeviceState
import shell.protocol.device.Refused
import shell.protocol.json.Json
import shell.protocol.make.Commands
import shell.protocol.make.OwnerKey
import shell.protocol.make.RoundKey
import shell.protocol.make.Session
import shell.protocol.wire.Reply

class SessionLink(
    private val call: (String, Json) -> Reply,
    private val now: () -> Long,
) {
    fun open(
        state: DeviceState,
        owner: OwnerKey,
        pin: CharArray,
        fresh: Agreement = Seal.fresh(),
    ): Opened {
        if (owner.device != state.device) throw Refused("not-this-phone")
        if (!Approve.pinOk(pin)) throw Refused("pin-format")
        val req = Session.open(owner, state.newestAnchors, pin, now(), Commands.nonce(), fresh)
        // An Ok reply that Session.opened cannot read becomes Refused("answer"), so callers handle
        // both kinds of failure the same way.
        return when (val r = call("session.open", req)) {
            is Reply.Ok -> Session.opened(r.result)?.let { Opened.Live(it) } ?: Opened.Refused("answer")
            is Reply.Failed -> Opened.Refused(r.message)
        }
    }

    fun end(
        round: RoundKey,
        id: String,
    ): Boolean =
        when (val r = call("session.end", Session.end(round, id, now()))) {
            is Reply.Ok -> Session.ended(r.result)
            is Reply.Failed -> false
        }

    sealed interface Opened {
        data class Live(val id: String) : Opened

        data class Refused(val why: String) : Opened
    }
}
