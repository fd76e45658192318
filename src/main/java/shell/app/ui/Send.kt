package shell.app.ui

import shell.app.R
import shell.app.Shell
import shell.app.keys.DeviceKeys
import shell.app.keys.OwnerAct
import shell.app.keys.OwnerSigner
import shell.app.net.Relay
import shell.protocol.device.DeviceState
import shell.protocol.device.LostGuard
import shell.protocol.device.Outbox
import shell.protocol.device.Refused
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.make.Ask
import shell.protocol.wire.Reply

/** One send, one outcome. An outcome is a value, decisions are made from it, and the words for
 *  it are a separate job done once at the edge. */
internal object Send {

    private const val INTERNAL = "internal"
    const val RESTORE_CANCEL = "restore.cancel"

    /** What actually happened to one send. */
    sealed interface Result {
        /** The owner has it. */
        data object Sent : Result

        /** It was not delivered: no connection, or a failure on this side. Safe to retry. */
        data class NotSent(val why: String?) : Result

        /** The owner was reached and refused. */
        data class Refused(val why: String) : Result

        /** The owner key could not authenticate. */
        data object NotAuthenticated : Result

        /** The keys are entirely gone. */
        data object KeyGone : Result

        /** Worth leaving in the queue for a later retry. */
        val retries: Boolean get() = this is NotSent || this is NotAuthenticated
    }

    /** A send that went out over two transports. */
    data class Delivery(val server: Result, val room: Result) {
        /** The single outcome for the pair: a result that will retry wins, then any result that
         *  is not [Result.Sent], and only when both were sent is the answer [Result.Sent]. */
        val result: Result
            get() {
                val all = listOf(server, room)
                // Retrying outcomes rank first, then the first of server and room that is not
                // Sent. Server Refused with room NotAuthenticated gives NotAuthenticated; server
                // Refused with room KeyGone gives the server's Refused.
                return all.firstOrNull { it.retries } ?: all.firstOrNull { it != Result.Sent } ?: Result.Sent
            }
    }

    /** device.ask: an answer that does not match the ask counts as refused. */
    fun asked(ask: Json, call: (op: String, args: Json) -> Reply): Result =
        when (val reply = call("device.ask", ask)) {
            is Reply.Ok -> if (Ask.answers(ask, reply.result)) Result.Sent else Result.Refused("answer")
            is Reply.Failed -> replied(reply)
        }

    /** An internal failure means the request was not handled; anything else is a refusal. */
    fun replied(reply: Reply.Failed): Result =
        if (reply.code == INTERNAL) Result.NotSent(INTERNAL) else Result.Refused(reply.message)

    /**
     * Cancel a restore over both routes: the server call and the relay. Each route is guarded
     * and attempted on its own, so one failing does not stop the other.
     */
    fun restoreCancel(
        cancel: Json,
        call: (op: String, args: Json) -> Reply,
        relay: Relay?,
        guard: () -> Unit,
    ): Delivery {
        // The guard runs inside attempt, so its exception becomes this route's outcome instead of
        // skipping the room.
        val server = attempt {
            guard()
            when (val reply = call(RESTORE_CANCEL, cancel)) {
                is Reply.Ok -> Result.Sent
                is Reply.Failed -> replied(reply)
            }
        }
        // A lapsed owner act from either route leaves attempt and ends the whole cancel.
        val room = attempt {
            guard()
            // No relay becomes NotSent(null), shown as not connected.
            if (relay == null) throw Shell.NotConnected()
            relay.post("all", cancel)
            Result.Sent
        }
        return Delivery(server, room)
    }

    /**
     * Queue the cancel first (unless it is already queued), then send it, and finally record
     * each transport's outcome against the queued entry.
     */
    fun cancelHere(
        cancel: Json,
        mark: (DeviceState) -> DeviceState,
        update: ((DeviceState) -> DeviceState) -> DeviceState?,
        now: () -> Long,
        send: () -> Delivery,
    ): Delivery {
        // The cancel is queued before anything goes out, so it survives a failed or interrupted
        // send. Matching on the message keeps one entry per cancel, and mark is applied only when
        // it is newly queued.
        val committed = update { state ->
            if (state.outbox.any { it.get("message") == cancel }) state
            else Outbox.queued(mark(state), cancel)
        }
        // A null from update means no state is held, so nothing is sent.
        if (committed == null) throw Refused("not-held")

        // The send runs between the two updates, outside any state change.
        val delivery = send()

        // The server's outcome is recorded first and the room's on top of it. A transport with no
        // recorded word leaves the entry as it was.
        update { state ->
            val afterServer = outcome(delivery.server)?.let { Outbox.delivered(state, cancel, Outbox.SERVER, it, now()) } ?: state
            outcome(delivery.room)?.let { Outbox.delivered(afterServer, cancel, Outbox.ROOM, it, now()) } ?: afterServer
        }
        return delivery
    }

    /** The word recorded for a transport's outcome, or null when nothing is recorded: anything
     *  not sent, and a "lost-here" refusal. */
    fun outcome(r: Result): String? = when (r) {
        // NotSent, NotAuthenticated and KeyGone record nothing.
        Result.Sent -> Outbox.OK
        is Result.Refused -> r.why.takeIf { it != LostGuard.LOST_HERE }
        else -> null
    }

    /** Map an outcome to the string resource the screen shows, with its detail if any. */
    fun words(result: Result): Pair<Int, String?> = when (result) {
        Result.Sent -> R.string.sent to null
        is Result.Refused -> R.string.refused to result.why
        is Result.NotSent -> if (result.why == null) R.string.not_connected to null else R.string.not_sent to result.why
        Result.NotAuthenticated -> R.string.owner_not_authenticated to null
        Result.KeyGone -> R.string.key_gone to null
    }

    /** Run a send and turn an exception into an outcome, except a lapsed owner act, which is
     *  passed on to the caller. */
    fun attempt(block: () -> Result): Result = try {
        block()
    } catch (lapsed: OwnerAct.Lapsed) {
        // Let through so the caller handles a lapsed act instead of it becoming NotSent.
        throw lapsed
    } catch (error: Exception) {
        of(error)
    }

    /**
     * The first matching check wins. Any other exception is NotSent with its class name, so it is
     * retried.
     */
    fun of(e: Throwable): Result = when {
        e is Shell.NotConnected -> Result.NotSent(null)
        e is Refused -> Result.Refused(e.why)
        e is OwnerSigner.NotAuthenticated -> Result.NotAuthenticated
        DeviceKeys.gone(e) -> Result.KeyGone
        else -> Result.NotSent(e.javaClass.simpleName)
    }
}
