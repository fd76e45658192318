/*
 * Holds a recovery in progress as an immutable value and stores it as canonical JSON. `of` builds
 * the first state from a Joining.Recovered and the server's answer, then `until`, `reachedAt` and
 * `taken` each return a new instance or this, never changing fields in place. The network plan's
 * `safe` block always carries the same `wg` and `endpoint` as the top-level fields, because
 * `withSafe` writes them there. `read` refuses stored bytes that break this or any format rule, so
 * `bytes()` followed by `read` gives back an equal value.
 */
package shell.app.keys

import shell.app.net.RecoveryLink
import shell.protocol.check.NetworkPlan
import shell.protocol.check.Recover
import shell.protocol.check.bytesOf
import shell.protocol.check.exactKeys
import shell.protocol.check.hex32
import shell.protocol.check.hex64
import shell.protocol.check.isHostname
import shell.protocol.check.isInt
import shell.protocol.check.isObj
import shell.protocol.check.isOne
import shell.protocol.check.isPoint
import shell.protocol.check.isText
import shell.protocol.check.n
import shell.protocol.device.RecoveryFetch
import shell.protocol.device.Refused
import shell.protocol.json.B64u
import shell.protocol.json.CanonicalError
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.members
import shell.protocol.json.obj
import shell.protocol.json.parseCanonical
import shell.protocol.json.str

/** A recovery in progress, kept on the phone as canonical JSON. */
class RecoveryWait(
 val ticket: String,
 val start: String,
 val device: String,
 val network: Json,
 val ends: Long,
 val identity: String,
 val wg: String,
 val endpoint: String,
 val lookup: String,
 val root: String,
 val done: Json? = null,
) {
 /**
  * Throws if the plan has no string address; `read` refuses any plan whose address fails
  * `Recover.deviceAddress`.
  */
 val address: String get() = network.get("address").str!!

 fun server(): RecoveryLink.Server = RecoveryLink.Server(B64u.decode(wg), endpoint, lookup)
 fun record(): RecoveryFetch.Record = RecoveryFetch.Record.kept(device, ticket, start, B64u.decode(identity), ends)
 fun until(until: Long) =
     RecoveryWait(ticket, start, device, network, until, identity, wg, endpoint, lookup, root, done)
 /**
  * Switches only when the endpoint is new and the plan still passes its shape check with it. The
  * `safe` block is rewritten at the same time, so it keeps matching `endpoint` as `read` requires.
  */
 fun reachedAt(endpoint: String): RecoveryWait =
     if (endpoint != this.endpoint && planTakes(network, wg.j, endpoint))
             RecoveryWait(ticket, start, device, withSafe(network, wg.j, endpoint), ends, identity, wg,
                 endpoint, lookup, root, done)
         else this

 fun taken(statement: Json) =
     RecoveryWait(ticket, start, device, network, ends, identity, wg, endpoint, lookup, root, statement)

 /**
  * A missing `done` is written as JNull so the key is always present, since `read` demands this
  * exact key set.
  */
 fun bytes(): ByteArray = canonicalBytes(obj(
     "t" to "recovery-wait".j,
     "v" to 1.j, "ticket" to ticket.j, "start" to start.j,
     "device" to device.j, "network" to network, "ends" to ends.j,
     "identity" to identity.j, "wg" to wg.j, "endpoint" to endpoint.j,
     "lookup" to lookup.j, "root" to root.j,
     "done" to (done ?: JNull),
 ))

 /**
  * Two waits are equal only when their canonical encodings match. Each call serialises both sides
  * again.
  */
 override fun equals(other: Any?): Boolean =
     other is RecoveryWait && other.bytes().contentEquals(bytes())
 override fun hashCode(): Int = bytes().contentHashCode()

 companion object {
     fun of(made: Joining.Recovered, answer: Json, reached: String): RecoveryWait {
         val offer = made.recovery
         val sheetA = made.sheetA
         val record = RecoveryFetch.Record.of(offer, sheetA, null)
         val taken = Recover.answer(answer, record.ticket, record.start)
         // A reached endpoint the plan rejects falls back to the sheet's `addr`, so a bad
         // reachable host never replaces the known address.
         val endpoint = reached.takeIf { planTakes(taken.network, sheetA.get("wg")!!, reached) }
             ?: sheetA.get("addr").str!!
         // The plan must still pass its full check with the chosen endpoint filled in.
         val network = withSafe(taken.network, sheetA.get("wg")!!, endpoint)
         NetworkPlan.read(network)
         return RecoveryWait(
             ticket = record.ticket, start = record.start, device = record.device,
             network = network, ends = taken.until,
             identity = sheetA.get("identity").str!!, wg = sheetA.get("wg").str!!,
             endpoint = endpoint, lookup = sheetA.get("lookup").str!!,
             root = sheetA.get("root").str!!,
         )
     }

     // Map `+` lets the right side win, so any existing `safe.wg` and `safe.endpoint` are
     // overwritten and other `safe` members are kept. Throws if the plan or its `safe` is not an
     // object.
     private fun withSafe(plan: Json, wg: Json, endpoint: String): Json = JObj(plan.members!! +
         ("safe" to JObj(plan.get("safe").members!! + mapOf("wg" to wg, "endpoint" to endpoint.j))))

     private fun planTakes(plan: Json, wg: Json, endpoint: String): Boolean =
         NetworkPlan.shape(withSafe(plan, wg, endpoint))

     fun read(bytes: ByteArray): RecoveryWait {
         // Canonical parse failures become the same refusal as a failed field check, so callers
         // see one error kind.
         val j = try { parseCanonical(bytes) } catch (_: CanonicalError) {
             throw Refused("recovery-wait") }
         // Apart from the format checks, the last clauses enforce the `safe`-block invariant that
         // `withSafe` sets up. `done` may only be null or an object.
         if (!exactKeys(j, "t", "v", "ticket", "start", "device", "network", "ends",
                 "identity", "wg", "endpoint", "lookup", "root", "done")
             || j.get("t").str != "recovery-wait" || !isOne(j.get("v"))
             || !hex32(j.get("ticket")) || !hex64(j.get("start"))
             || !hex64(j.get("device")) || !NetworkPlan.shape(j.get("network"))
             || !Recover.deviceAddress(j.get("network").get("address").str)
             || !isInt(j.get("ends")) || !isPoint(j.get("identity"))
             || bytesOf(j.get("wg"), 32) == null || !isText(j.get("endpoint"))
             || !isHostname(j.get("lookup")) || !hex64(j.get("root"))
             || j.get("network").get("safe").get("wg").str != j.get("wg").str
             || j.get("network").get("safe").get("endpoint").str != j.get("endpoint").str
             || (j.get("done") !is JNull && !isObj(j.get("done"))))
                 throw Refused("recovery-wait")
         // Each `!!` is backed by the checks above, and a stored JNull `done` turns back into
         // null.
         return RecoveryWait(
             ticket = j.get("ticket").str!!, start = j.get("start").str!!,
             device = j.get("device").str!!, network = j.get("network")!!,
             ends = j.get("ends").n!!, identity = j.get("identity").str!!,
             wg = j.get("wg").str!!, endpoint = j.get("endpoint").str!!,
             lookup = j.get("lookup").str!!, root = j.get("root").str!!,
             done = j.get("done").takeIf { it !is JNull })
     }
 }
}
