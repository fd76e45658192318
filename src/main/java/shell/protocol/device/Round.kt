package shell.protocol.device

import java.io.IOException
import shell.protocol.check.Card
import shell.protocol.check.CheckError
import shell.protocol.check.Copy
import shell.protocol.check.Documents
import shell.protocol.check.Fetch
import shell.protocol.check.Unlock
import shell.protocol.check.n
import shell.protocol.crypto.Agreement
import shell.protocol.json.B64u
import shell.protocol.json.JArr
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.json.str
import shell.protocol.make.Commands
import shell.protocol.make.Receipt
import shell.protocol.make.RoundKey
import shell.protocol.wire.Frames
import shell.protocol.wire.Reply
import shell.protocol.wire.ServerRefused

/**
 * One refresh, the phone's side: fetch each kind the server delivers, check it, fold it into the
 * state, sound new alarms, report forks, deliver what the outbox owes the server, and record the
 * reach.
 *
 * A fetch is answered with `{delivery, items}`, or with an in-band `{refused, code}`. The items of
 * each kind: anchors — anchors links; devices — signed device lists; ledger — `{head, links}`;
 * op-list — `{statement, list}`; registry — signed registries; release — signed releases and
 * floor overrides; cards — `{envelope, links, manifest, proposed, code}`; copy —
 * `{manifest, ciphertext}`; diagnostics and share — sealed envelopes. Recovery is fetched by the
 * recovering phone ([RecoveryFetch]); reviews come inside their cards.
 *
 * The sealed kinds (cards, diagnostics, share) are fetched and opened only while not locked.
 */
class Round(
    private val me: RoundKey,
    private val agree: Agreement,
    private val levels: Json?,
    private val transport: Transport,
    private val store: StateStore,
    private val reachStore: StateStore,
    private val secrets: Secrets,
    private val now: () -> Long,
    private val sound: (Alarm.Open) -> Unit,
    /** Whether the device is locked: a first-seen unannounced restore is then deferred. */
    private val deviceLocked: () -> Boolean,
    /** The exclusive turn on the state for one load or one load-and-save. */
    private val writer: (() -> Unit) -> Unit,
) {
    /** Wraps a share's secret for keeping, and unwraps it again. */
    class Secrets(val wrap: (ByteArray) -> ByteArray, val unwrap: (ByteArray) -> ByteArray)

    class Outcome(val state: DeviceState)

    /** One fetched kind: the fetch as sent and the server's reply. */
    private class Fetched(val what: String, val fetch: Json, val reply: Json)

    /** Runs the round; null when there is no state, or when it went away before the save. */
    fun run(locked: Boolean): Outcome? {
        var loaded: DeviceState? = null
        writer { loaded = load() }
        val before = loaded ?: return null
        val fetched = try {
            KINDS.filter { !locked || it !in SEALED }.map { fetch(it, before) }
        } catch (e: Exception) {
            // A connection that failed or was cut leaves the server unanswered.
            if (e is IOException || e is Frames.Bad) reached(null, null)
            throw e
        }
        reached(now(), fetched.any { Fetch.refusal(it.reply)?.code == Fetch.DEVICE_MARKED })
        fetched.firstNotNullOfOrNull { Fetch.refusal(it.reply) }?.let { throw Refused(it.check) }

        var folded: DeviceState? = null
        writer {
            val fresh = load() ?: return@writer
            // The fold is pure, so a state changed meanwhile is folded again from its fresh form.
            folded = fold(fresh, fetched).also { if (it != fresh) store.write(it.bytes()) }
        }
        var state = folded ?: return null
        state.alarms.filter { a -> before.alarms.none { it.cause == a.cause } }.forEach(sound)
        (state.reports - before.reports.toSet()).forEach { transport.send("command", it) }
        (state.receipts - before.receipts.toSet()).forEach { transport.send("copy.receipt", obj("receipt" to it)) }
        for (message in Outbox.owed(state, Outbox.SERVER, now())) {
            val outcome = when (val reply = transport.send(Outbox.ROUTE, message)) {
                is Reply.Ok -> Outbox.OK
                is Reply.Failed -> reply.message
            }
            writer {
                val fresh = load() ?: return@writer
                state = Outbox.delivered(fresh, message, Outbox.SERVER, outcome, now()).also { store.write(it.bytes()) }
            }
        }
        return Outcome(state)
    }

    private fun load(): DeviceState? = store.read()?.let(DeviceState::fromBytes)

    /** Records this try in the reach: answered when [heard], marked when the server said so. */
    private fun reached(heard: Long?, marked: Boolean?) =
        reachStore.write(Reach.fromBytes(reachStore.read()).tried(now(), heard, marked).bytes())

    private fun fetch(what: String, s: DeviceState): Fetched {
        val seen = s.newestSeen
        val after: Long = when (what) {
            "anchors" -> s.newestAnchors["gen"].n!!
            "devices" -> s.devices["gen"].n ?: 0L
            "ledger" -> s.ledger["seq"].n ?: 0L
            "op-list" -> s.opList["version"].n ?: 0L
            "registry" -> s.registry["gen"].n ?: 0L
            "cards" -> seen?.seq ?: 0L
            "copy" -> s.heldCopy.gen
            "diagnostics" -> s.diagnostics.maxOfOrNull { it["seq"].n!! } ?: 0L
            else -> 0L
        }
        val command = Commands.fetch(me, what, after, seen?.request?.takeIf { what == "cards" && after > 0 }, now())
        val reply = try {
            transport.fetch(command)
        } catch (r: ServerRefused) {
            throw Refused(r.why)
        }
        return Fetched(what, command["body"]!!, reply)
    }

    /** Checks each delivery in order and folds it into [start]. */
    private fun fold(start: DeviceState, fetched: List<Fetched>): DeviceState {
        var s = start
        val identity = B64u.decode(s.identity)
        // The share is taken only under a ledger held and not forked this round.
        var ledgerForked = false
        for (f in fetched) {
            // The share needs no fetch while a current one for the ledger's vault is held.
            if (f.what == "share" && s.share?.stale == false) continue
            val delivered = Fetch.delivery(f.reply["delivery"], f.reply["items"], f.fetch, s.newestAnchors, identity, now())
            val anchors = delivered.anchors
            when (f.what) {
                "anchors" -> s = s.copy(anchors = s.anchors + delivered.items.map { it["anchors"]["body"]!! })
                "devices" -> for (w in delivered.items) s = s.copy(devices = Fetch.devices(w, anchors, s.heldOf(s.devices)))
                "ledger" -> for (item in delivered.items) {
                    s = try {
                        ledger(s, item, anchors)
                    } catch (e: CheckError) {
                        if (e.check !in Alarm.LEDGER_CAUSES) throw e
                        ledgerForked = true
                        forked(s, Alarm.ofLedger(s.signKey, s.ledger, item["head"]!!))
                    }
                }
                "op-list" -> for (item in delivered.items) {
                    val digest = Documents.opList(item["statement"], item["list"], identity, anchors, s.floors["op-list"], s.withdrawn)
                    s = s.copy(opList = item["list"]).withFloor("op-list", obj("version" to item["list"]["version"]!!, "sha256" to digest.j))
                }
                "registry" -> for (w in delivered.items) {
                    val floor = s.floors["registry"] ?: s.registry?.let { obj("gen" to it["gen"]!!, "digest" to hashOf(it).j) }
                    val digest = Documents.registry(w, identity, floor)
                    s = s.copy(registry = w["body"]).withFloor("registry", obj("gen" to w["body"]["gen"]!!, "digest" to digest.j))
                }
                "release" -> {
                    val taken = Documents.releaseDelivery(delivered.items, identity, anchors, now(), s.floors, s.withdrawn, emptySet())
                    val releases = taken.taken.filter { it["t"].str == "release" }.groupBy { it["product"].str!! }
                    s = s.copy(floors = taken.floors, withdrawn = taken.withdrawn, releases = JObj(releases.mapValues { JArr(it.value) }))
                }
                "cards" -> for (item in delivered.items) {
                    s = try {
                        card(s, item, identity)
                    } catch (e: CheckError) {
                        when (e.check) {
                            in Alarm.CARD_CAUSES -> forked(s, Alarm.ofCard(item["envelope"], agree, s.seen))
                            "card-sequence-seen" -> s
                            else -> throw e
                        }
                    }
                }
                "copy" -> for (item in delivered.items) {
                    val accepted = Copy.accept(item["manifest"], B64u.bytesOf(item["ciphertext"]) ?: ByteArray(0), identity,
                        anchors, s.heldCopy, s.announcements, now(), false)
                    val gen = accepted.manifest["gen"].n!!
                    s = s.copy(
                        newestCopy = obj("gen" to gen.j, "head" to accepted.head.j, "created" to accepted.manifest["created"]!!),
                        receipts = s.receipts + Receipt.copy(me, gen, accepted.head, now()),
                    )
                }
                "diagnostics" -> for (envelope in delivered.items) s = Restores.opened(s, envelope, agree)
                "share" -> for (envelope in delivered.items) s = share(s, envelope, s.ledger != null && !ledgerForked)
            }
        }
        return s
    }

    private fun ledger(s: DeviceState, item: Json, anchors: Json): DeviceState {
        // The paper wait runs from the newest paper-wait alarm, when one is held.
        val paperWait = s.diagnostics.filter { it["code"].str == "restore.paper-wait" }.maxByOrNull { it["seq"].n!! }?.get("at").n
        val head = Fetch.ledgerHead(item["head"], item["links"], anchors, s.ledger, s.announcements, now(), paperWait,
            s.unseen, deviceLocked(), s.deferred)
        var next = s.copy(ledger = head.body, unseen = head.unseen ?: s.unseen.takeUnless { head.restored },
            deferred = head.deferred ?: s.deferred)
        if (head.deferred != null && s.deferred == null) next = alarmed(next, Alarm.deferral(head.deferred["restore"].str!!))
        // A share kept for another vault than the ledger's is stale.
        val share = next.share
        if (share != null && share.vault != head.body["vault"].str) next = next.copy(share = share.copy(stale = true))
        return next
    }

    private fun card(s: DeviceState, item: Json, identity: ByteArray): DeviceState {
        val view = Card.View(identity, s.newestAnchors, agree, s.device, now(), s.opList!!, s.registry!!, s.copyFields,
            s.seen, s.devices["devices"].list ?: emptyList())
        val r = Card.receive(item["links"].list ?: emptyList(), item["envelope"], item["manifest"], item["proposed"],
            item["code"], view)
        val gen = s.newestAnchors["gen"].n!!
        return s.copy(
            anchors = s.anchors + r.anchorsLinks.map { it["anchors"]["body"]!! }.filter { it["gen"].n!! > gen },
            seen = s.seen + Card.Seen(r.signer, r.request["seq"].n!!, r.requestHash),
            cards = s.cards + heldCard(r),
        )
    }

    private fun share(s: DeviceState, envelope: Json, ledgerAccepted: Boolean): DeviceState {
        val kept = s.share
        val held = kept?.let { if (it.stale) Unlock.Held.Stale(secrets.unwrap(B64u.decode(it.wrapped))) else Unlock.Held.Current }
        val secret = try {
            Unlock.share(envelope, agree, s.device, held, ledgerAccepted, s.ledger["vault"].str, s.weaker(levels))
        } catch (e: CheckError) {
            if (e.check != "share-alarm") throw e
            return alarmed(s, Alarm.share(envelope))
        }
        try {
            return s.copy(share = DeviceState.Share(B64u.encode(secrets.wrap(secret)), false, s.ledger["vault"].str!!))
        } finally {
            secret.fill(0)
        }
    }

    private fun alarmed(s: DeviceState, alarm: Alarm.Open): DeviceState =
        if (s.alarms.any { it.cause == alarm.cause }) s else s.copy(alarms = s.alarms + alarm)

    /** A fork rings once per cause and is reported to the server under the round key. */
    private fun forked(s: DeviceState, fork: Alarm.Fork): DeviceState {
        if (fork.cause in s.forks) return s
        val report = Commands.report(me, fork.args(), now(), Commands.nonce())
        return alarmed(s, Alarm.open(fork)).copy(forks = s.forks + fork.cause, reports = s.reports + report)
    }

    companion object {
        /** The kinds a round fetches, in the order they are checked: each under the anchors before it. */
        val KINDS = listOf("anchors", "devices", "ledger", "op-list", "registry", "release", "cards", "copy",
            "diagnostics", "share")

        private val SEALED = setOf("cards", "diagnostics", "share")
    }
}
