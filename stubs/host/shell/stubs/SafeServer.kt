// Stand-in for the safe server (see README), the product's server that this repository does not
// hold: it listens on 127.0.0.1 only, builds and signs its documents with the project's own
// protocol code from its state and what the phone sends, and checks what the phone sends with the
// check code. It prints the console code a user types at first setup; its operator plays the
// server's other users through lines on standard input (`code`, `clock <±hours>`).
package shell.stubs

import java.io.Closeable
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import org.bouncycastle.asn1.x509.GeneralName
import com.google.firebase.Firebase
import com.google.firebase.messaging.messaging
import shell.protocol.check.Anchors
import shell.protocol.check.CheckError
import shell.protocol.check.Fetch
import shell.protocol.device.Alarm
import shell.protocol.check.NetworkPlan
import shell.protocol.check.Proof
import shell.protocol.check.Proto
import shell.protocol.check.kidOfB64
import shell.protocol.check.sameJson
import shell.protocol.check.sigOk
import shell.protocol.crypto.Seal
import shell.protocol.codes.Codes
import shell.protocol.crypto.P256
import shell.protocol.crypto.ScalarKey
import shell.protocol.crypto.kidOf
import shell.protocol.json.B64u
import shell.protocol.json.Hex
import shell.protocol.json.JArr
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.arr
import shell.protocol.json.get
import shell.protocol.json.canonicalBytes
import shell.protocol.json.digestOf
import shell.protocol.json.parseCanonical
import shell.protocol.json.hashOf
import shell.protocol.json.list
import shell.protocol.json.long
import shell.protocol.json.members
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str
import shell.protocol.check.Restore
import shell.protocol.device.Restores
import shell.protocol.make.Approval
import shell.protocol.make.OwnerKey
import shell.protocol.make.RestoreMake
import shell.protocol.make.Session
import shell.protocol.make.signed
import shell.protocol.wire.Frames

class SafeServer(
    private val host: String = "127.0.0.1",
    private val contactPort: Int = 4433,
    private val frontPort: Int = 8443,
    private val roomPort: Int = 8444,
    /** The public address the safe and hub are said to be reached at; the VPN stand-in never dials it. */
    private val endpoint: String = "1.2.3.4",
    private val out: (String) -> Unit = ::println,
) : Closeable {
    private val random = SecureRandom()

    /** The server's identity and anchor keys, and the WireGuard key of the safe. */
    private val identity = key()
    private val anchorKeys = Proto.ANCHOR_KEYS.associateWith { key() }
    private val wg = com.wireguard.crypto.KeyPair().publicKey.bytes

    /** The one-time part of the console code now shown. */
    @Volatile
    private var oneTime = ByteArray(4).also(random::nextBytes)

    /** The server's own clock runs this far ahead of the machine's. */
    @Volatile
    private var skew = 0L

    private val sockets = mutableListOf<ServerSocket>()

    /** The operator's refusals: of the next claim, of its first approval, of the next fetch. */
    @Volatile
    private var refuseFirst = false

    @Volatile
    private var refuseFetch = false

    @Volatile
    private var refuseClaim = false

    /** The next fetch is lost: its connection drops without an answer. */
    @Volatile
    private var dropFetch = false

    /** The next restore cancel is lost: its connection drops without an answer. */
    @Volatile
    private var dropCancel = false

    /** The next claim is lost: its connection drops without an answer. */
    @Volatile
    private var dropClaim = false

    fun now(): Long = System.currentTimeMillis() + skew

    /** The console code a user types at first setup. */
    fun code(): String = Codes.consoleCode(identity.public, oneTime)

    /** Starts listening; the console code is printed. */
    fun start(): SafeServer = apply {
        listen(ServerSocket(contactPort, 50, InetAddress.getByName(host)))
        listen(tls.serverSocketFactory.createServerSocket(frontPort, 50, InetAddress.getByName(host)))
        listen(tls.serverSocketFactory.createServerSocket(roomPort, 50, InetAddress.getByName(host)), ::room)
        out("safe server: console code ${code()}")
    }

    override fun close() = synchronized(sockets) { sockets.forEach { it.close() } }

    /** One line of the operator's. */
    fun operator(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        when (words[0]) {
            "code" -> {
                oneTime = ByteArray(4).also(random::nextBytes)
                out("safe server: console code ${code()}")
            }
            "clock" -> {
                skew += (words.getOrNull(1)?.toDoubleOrNull() ?: 0.0).times(3_600_000).toLong()
                out("safe server: clock ${java.util.Date(now())}")
            }
            "refuse-first" -> refuseFirst = true
            "pc-keys" -> out("safe server: pc-keys ${pcKeysText()}")
            "refuse-claim" -> refuseClaim = true
            "drop-claim" -> dropClaim = true
            "refuse-fetch" -> refuseFetch = true
            "drop-fetch" -> dropFetch = true
            "drop-cancel" -> dropCancel = true
            "request" -> request(words.getOrElse(1) { "" }, words.getOrNull(2))
            "join" -> join(words.getOrElse(1) { "phone" })
            "rotate" -> rotate()
            "second-phone" -> secondPhone()
            "release" -> release(words.getOrElse(1) { "screens" }, words.getOrNull(2)?.toLongOrNull() ?: 1)
            "restore-announce" -> announce(words.getOrNull(1) == "drill", words.lastOrNull()?.toLongOrNull() ?: 0)
            "paper-restore" -> paperRestore()
            "restore-ledger" -> synchronized(this) {
                val restore = paperRestore ?: announce["commitment"].str ?: return out("safe server: no restore to record")
                moveLedger("restore" to restore.j)
                wake(false)
            }
            "drop-start" -> dropStart = !dropStart
            "recover-cancel" -> synchronized(this) {
                recovering?.let { it.cancelled = true; out("safe server: recovery cancelled") } ?: out("safe server: no recovery under way")
            }
            "restore-join" -> join("tablet", announce["commitment"].str ?: return out("safe server: no restore announced"))
            "alarm" -> alarm(words.getOrElse(1) { "fork.ledger" }, words.drop(2).joinToString(" ").ifEmpty { "A device reported a fork" })
            else -> out("safe server: operator commands: code | clock <±hours> | pc-keys | refuse-claim | drop-claim | refuse-first | refuse-fetch | drop-fetch | drop-cancel | alarm [code] [words] |\n" +
                "  request <op> [recipient|pending] | join <name> | rotate | release [repo] [version] | second-phone | restore-announce [drill] [seconds ago] |\n" +
                "  paper-restore | restore-ledger | restore-join | drop-start | recover-cancel")
        }
    }

    private fun listen(socket: ServerSocket, serve: (Socket) -> Unit = ::serve) {
        synchronized(sockets) { sockets += socket }
        Thread({
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                Thread({ runCatching { serve(client) } }, "safe-server-call").apply { isDaemon = true }.start()
            }
        }, "safe-server-${socket.localPort}").apply { isDaemon = true }.start()
    }

    /** Answers each framed call on [client] until it closes. */
    private fun serve(client: Socket) = client.use {
        while (true) {
            val call = try { Frames.read(it.getInputStream()) } catch (e: Exception) { null } ?: break
            val reply = try {
                obj("id" to call["id"]!!, "ok" to true.j, "result" to route(call["route"].str, call["body"]))
            } catch (e: java.io.IOException) {
                break
            } catch (e: Refusal) {
                obj("id" to call["id"]!!, "ok" to false.j, "error" to
                    JObj(listOfNotNull("code" to e.code.j, "message" to e.message!!.j, e.stage?.let { "stage" to it.j }).toMap()))
            }
            Frames.write(it.getOutputStream(), reply)
        }
    }

    /** The relay room: the mail posted to it, numbered in arrival order. */
    private val mail = mutableListOf<Json>()

    /** One HTTP exchange with the room: `POST /mail` posts {to, body}, `GET /mail?after=N` reads what came after N. */
    private fun room(client: Socket) = client.use {
        val input = it.getInputStream().buffered()
        val head = generateSequence { readLine(input) }.takeWhile { line -> line.isNotEmpty() }.toList()
        val (method, target) = head.first().split(" ")
        val length = head.firstNotNullOfOrNull { h -> h.lowercase().removePrefix("content-length:").takeIf { it != h.lowercase() }?.trim()?.toInt() } ?: 0
        val body = ByteArray(length).also { b -> var off = 0; while (off < length) off += input.read(b, off, length - off) }
        val answer = synchronized(mail) {
            when {
                method == "POST" && target == "/mail" -> {
                    val posted = parseCanonical(body)
                    mail += obj("n" to (mail.size + 1).j, "to" to posted["to"]!!, "body" to posted["body"]!!)
                    val b = posted["body"]
                    out("safe server: room mail to ${posted["to"].str} ${(b["body"] ?: b["cancel"]["body"] ?: b)["t"].str}")
                    obj("n" to mail.size.j)
                }
                method == "GET" && target.startsWith("/mail?after=") -> {
                    val after = target.substringAfter('=').toLong()
                    out("safe server: room read after $after")
                    obj("items" to JArr(mail.filter { m -> m["n"].long!! > after }))
                }
                else -> obj("refused" to "route".j)
            }
        }
        val bytes = canonicalBytes(answer)
        val code = if (answer["refused"] == null) "200 OK" else "400 Bad Request"
        it.getOutputStream().apply {
            write("HTTP/1.1 $code\r\ncontent-type: application/json\r\ncontent-length: ${bytes.size}\r\nconnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun readLine(input: java.io.InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    /** A refusal answered to the phone: [code] and the check that failed. */
    class Refusal(val code: String, why: String, val stage: String? = null) : Exception(why)

    private fun refuse(why: String): Nothing = throw Refusal("check", why)

    private fun route(route: String?, body: Json?): Json = synchronized(this) {
        when (route) {
            "setup.ask" -> setupAsk(body["ask"])
            "setup.claim" -> setupClaim(body)
            "ca.cert" -> obj("cert" to B64u.encode(authority.encoded).j)
            "contact.answer" -> contactAnswer(body["ask"])
            "fetch" -> when {
                dropFetch -> { dropFetch = false; throw java.io.IOException("the fetch is lost") }
                refuseFetch -> { refuseFetch = false; refuse("fetch-refused") }
                else -> fetch(body["fetch"])
            }
            "session.open" -> sessionOpen(body)
            "session.end" -> obj("ended" to true.j)
            "device.ask" -> deviceAsk(body["ask"])
            "command" -> command(body["command"], body["tap"])
            "restore.cancel" -> if (dropCancel) { dropCancel = false; throw java.io.IOException("the cancel is lost") } else restoreCancel(body)
            "approve" -> approve(body)
            "recover.start" -> if (dropStart) throw java.io.IOException("the start is lost") else recoverStart(body)
            "recover.status" -> recoverStatus(body["ask"])
            "recovery.anchors" -> recoveryAnchors(body)
            else -> throw Refusal("route", "no route $route here")
        }
    }

    // ── setup ──

    /** What the server holds: its offers and first moves by offer hash, and once claimed, the phone and its documents. */
    private val offers = mutableMapOf<String, Pair<Json, Json>>()
    private var phoneKeys: Json? = null
    private var anchors: Json? = null
    private var plan: Json? = null
    private var answer: Json? = null
    private var devices: Json? = null
    private var ledger: Json? = null
    private var approvalPin: ByteArray? = null
    private var claimed: String? = null
    private var first: Json? = null
    private var firstProof: Json? = null
    private val vaultSecret = ByteArray(32).also(random::nextBytes)

    /** The same ask is answered with the same offer and first move. */
    private val answered = mutableMapOf<String, Json>()

    private fun setupAsk(ask: Json?): Json {
        answered[hashOf(ask ?: refuse("setup-ask-shape"))]?.let { return it }
        val b = ask["body"]
        val phone = B64u.bytesOf(b["phone"], 65) ?: refuse("setup-ask-shape")
        if (!sigOk(ask, phone, Proto.contextOf("owner", "setup-ask")) || b["t"].str != "setup-ask") refuse("setup-ask-signature")
        if (b["oneTime"].str != Hex.encode(oneTime)) refuse("setup-ask-code")
        val person = b["person"].str ?: refuse("setup-ask-shape")
        val offer = obj(
            "t" to "setup-offer".j, "v" to 1.j, "identity" to B64u.encode(identity.public).j,
            "keys" to JObj(anchorKeys.mapValues { B64u.encode(it.value.public).j }),
            "wg" to B64u.encode(wg).j, "oneTime" to Hex.encode(oneTime).j, "phone" to kidOf(phone).j, "at" to now().j,
        )
        val registry = obj(
            "t" to "registry".j, "v" to 1.j, "gen" to 1.j, "issued" to now().j,
            "targets" to arr(obj("id" to "safe".j, "kind" to "box".j, "attrs" to obj())),
        )
        val list = opList()
        val created = now()
        val request = obj(
            "t" to "request".j, "v" to 1.j, "id" to hex(16).j, "seq" to 1.j, "person" to person.j,
            "origin" to obj("device" to kidOf(phone).j), "created" to created.j, "expires" to (created + REQUEST_MS).j,
            "op" to obj("list" to hashOf(list).j, "name" to "trust.op-list".j, "class" to "big".j, "target" to JNull,
                "args" to obj("version" to list["version"]!!, "digest" to hashOf(list).j)),
            "registry" to obj("gen" to 1.j, "digest" to hashOf(registry).j),
            "value" to JNull, "copy" to obj("gen" to 0.j, "head" to Proto.ZERO_HEAD.j), "flags" to arr(),
        )
        val challenge = obj(
            "t" to "challenge".j, "v" to 1.j, "request" to hashOf(request).j, "otn" to hex(16).j,
            "expires" to (created + REQUEST_MS).j,
        )
        val first = obj(
            "list" to list, "registry" to signed(identity, registry),
            "request" to signed(anchorKeys.getValue("sign"), request), "challenge" to challenge,
        )
        offers[hashOf(offer)] = offer to first
        return obj("offer" to signed(identity, offer), "first" to first).also { answered[hashOf(ask)] = it }
    }

    /** The claim, its taps and its first approval, checked; the answer is the first anchors and the network plan. */
    private fun setupClaim(message: Json?): Json {
        val claim = message["claim"]
        val b = claim["body"] ?: refuse("setup-claim-shape")
        // A claim answered before is answered again the same way.
        if (answer != null && claimed == hashOf(b)) return answer!!
        val (offer, first) = offers[b["offer"].str] ?: refuse("setup-claim-offer")
        if (dropClaim) {
            dropClaim = false
            throw java.io.IOException("the claim is lost")
        }
        if (refuseClaim) {
            refuseClaim = false
            throw Refusal("check", "claim-refused", "claim")
        }
        val phone = b["phone"]
        if (!sigOk(claim, B64u.bytesOf(phone["keys"]["sign"], 65), Proto.contextOf("owner", "setup-claim")) ||
            b["t"].str != "setup-claim" || b["oneTime"] != offer["oneTime"] || kidOf(B64u.decode(phone["keys"]["sign"].str!!)) != offer["phone"].str
        ) refuse("setup-claim-signature")
        val hw = b["hw"].list ?: refuse("setup-claim-shape")
        val held = obj("hw" to JArr(hw))
        val taps = message["taps"].list.orEmpty()
        if (taps.size != hw.size) refuse("setup-claim-taps")
        checked { hw.indices.forEach { Proof.checkTap(taps[it], digestOf(b), obj("hw" to arr(hw[it])), null) } }
        val pinSealed = message["pin"]
        if (hashOf(pinSealed!!) != b["pin"].str) refuse("setup-claim-pin")
        val pin = checked { Seal.open(pinSealed, anchorKeys.getValue("pin"), "setup-pin") }
        // The first approval: the request answered, its PIN the claim's, tapped by a listed key.
        if (refuseFirst) {
            refuseFirst = false
            throw Refusal("check", "first-refused", "approval")
        }
        val approval = message["first"]["approval"]
        val a = approval["body"]
        val request = first["request"]["body"]!!
        if (!sigOk(approval, B64u.bytesOf(phone["keys"]["sign"], 65), Proto.contextOf("owner", "approval")) ||
            a["request"].str != hashOf(request) || a["verdict"].str != "approve"
        ) refuse("setup-first-approval")
        val firstPin = checked { Seal.open(message["first"]["pin"], anchorKeys.getValue("pin"), "pin") }
        if (!firstPin.contentEquals(pin)) refuse("setup-first-pin")
        checked { Proof.checkTap(message["first"]["tap"], digestOf(a!!), held, null) }
        approvalPin = pin
        phoneKeys = phone["keys"]
        claimed = hashOf(b)
        this.first = first
        firstProof = obj("request" to request, "approval" to a!!, "tap" to message["first"]["tap"]!!)
        val body = obj(
            "t" to "anchors".j, "v" to 1.j, "gen" to 1.j, "issued" to now().j, "server" to kidOf(identity.public).j,
            "keys" to offer["keys"]!!, "hw" to JArr(hw), "sheetA" to b["sheetA"]!!, "sheetB" to b["sheetB"]!!, "rp" to Proto.RP_ID.j,
        )
        anchors = body
        anchorLinks += obj("anchors" to signed(identity, body), "approvedBy" to JNull)
        recoveryTicket = b["recovery"].str
        plan = signed(identity, obj(
            "t" to "network".j, "v" to 1.j, "address" to FIRST_DEVICE.j, "range" to NetworkPlan.RANGE.j,
            "hub" to obj("wg" to B64u.encode(hubWg).j, "endpoint" to "$endpoint:51877".j, "address" to HUB.j),
            "safe" to obj("wg" to B64u.encode(wg).j, "endpoint" to "$endpoint:51877".j, "address" to SAFE.j,
                "host" to SAFE_HOST.j, "port" to frontPort.j),
            "room" to obj("address" to HUB.j, "port" to roomPort.j),
        ))
        devices = devicesList(1, phone["name"].str ?: "phone")
        ledger = obj("t" to "ledger-head".j, "v" to 1.j, "seq" to 1.j, "head" to hex(32).j, "restore" to JNull, "vault" to hex(16).j, "at" to now().j)
        return obj("anchors" to signed(identity, body), "network" to plan!!).also { answer = it }
    }

    /** A session opened with the approval PIN, sealed to the pin key for this nonce and device. */
    private fun sessionOpen(body: Json?): Json {
        val open = body["open"]
        val b = open["body"]
        if (!sigOk(open, B64u.bytesOf(phoneKeys["sign"], 65), Proto.contextOf("owner", "session-open"))) refuse("session-signature")
        val sealed = body["pin"] ?: refuse("session-shape")
        if (hashOf(sealed) != b["pin"].str || !sameJson(sealed["aad"], Session.pinAad(b["nonce"].str!!, b["device"].str!!))) refuse("session-binding")
        val pin = checked { Seal.open(sealed, anchorKeys.getValue("pin"), "session-pin") }
        if (!pin.contentEquals(approvalPin)) refuse("pin-wrong")
        return obj("session" to hex(16).j)
    }

    /** What the PC's screen shows to be scanned: its keys, as canonical JSON. */
    fun pcKeysText(): String = String(canonicalBytes(pcKeys()))

    /** The keys of the PC this server plays. */
    private fun pcKeys(): Json = obj(
        "t" to "pc-keys".j, "v" to 1.j, "name" to "pc".j,
        "keys" to obj("sign" to B64u.encode(pc.public).j, "agree" to B64u.encode(pc.public).j, "wg" to B64u.encode(hubWg).j),
    )

    /** The phone's asks: a console code's one-time part, a PC to add, a key to unlock, a wait to cancel. */
    private fun deviceAsk(ask: Json?): Json {
        val b = ask["body"]
        if (!sigOk(ask, B64u.bytesOf(phoneKeys["sign"], 65), Proto.contextOf("owner", "device-ask"))) refuse("ask-signature")
        val code = b["code"].str ?: refuse("ask-shape")
        out("safe server: asked ${b["what"].str}")
        return when (b["what"].str) {
            "console" -> {
                val read = Codes.readConsoleCodeOrNull(code) ?: refuse("console-code")
                if (!read.commitment.contentEquals(Codes.readConsoleCode(code()).commitment) || !read.oneTime.contentEquals(oneTime)) refuse("console-code")
                obj("code" to Hex.encode(read.oneTime).j)
            }
            "pc" -> {
                if (!sameJson(parseCanonicalOrNull(B64u.bytesOf(b["code"])), pcKeys())) refuse("pc-keys")
                obj("request" to request("device.add-pc").j)
            }
            "unlock-hw" -> obj("request" to request("safe.unlock-hw", code).j)
            "recovery-cancel" -> obj("request" to request("recovery.cancel", code).j)
            else -> refuse("ask-shape")
        }
    }

    private fun parseCanonicalOrNull(bytes: ByteArray?): Json? = bytes?.let { runCatching { parseCanonical(it) }.getOrNull() }

    /** The phone's commands: a device removed from the list or marked lost with its tap, stop, and the round key's fork reports. */
    private fun command(w: Json?, tap: Json?): Json {
        val b = w["body"]
        val role = Proto.roleOf("command", b) ?: refuse("command-shape")
        if (!sigOk(w, B64u.bytesOf(phoneKeys[Proto.ROLE_KEYS.getValue(role)], 65), Proto.contextOf(role, "command"))) refuse("command-signature")
        out("safe server: command ${b["name"].str}")
        if (b["name"].str == "device.remove") {
            val gone = b["args"]["device"].str
            devices = nextDevices("devices" to JArr(devices["devices"].list!!.filter { it["device"].str != gone }))
        }
        if (b["name"].str == "device.mark-lost") {
            counted(tap, digestOf(b!!))
            val args = b["args"]
            if (devices["pending"].list!!.none { it["ticket"] == args["pending"] }) refuse("mark-lost-pending")
            devices = nextDevices("devices" to JArr(devices["devices"].list!!.map { if (it["device"] != args["device"]) it else JObj(it.members!! + ("lost" to args["pending"]!!)) }))
        }
        return obj("done" to true.j)
    }

    /** The devices list with [changed] in place, under its next generation. */
    private fun nextDevices(changed: Pair<String, Json>): Json =
        JObj(devices!!.members!! + ("gen" to (devices["gen"].long!! + 1).j) + changed)

    /** The written answer to the claim, fetched and acknowledged over the front. */
    private fun contactAnswer(ask: Json?): Json {
        val b = ask["body"]
        if (!sigOk(ask, B64u.bytesOf(phoneKeys["round"], 65), Proto.contextOf("round", "contact-ask"))) refuse("contact-signature")
        return when (b["what"].str) {
            "fetch" -> obj("answer" to (answer ?: refuse("contact-none")))
            "ack" -> obj("acked" to true.j)
            else -> refuse("contact-shape")
        }
    }

    /** The devices list: the phone, and the tower, reviewer and PC this server plays. */
    private fun devicesList(gen: Long, name: String): Json {
        val phone = phoneEntry(name, phoneKeys!!)
        val played = listOf("tower" to tower, "reviewer" to reviewer, "pc" to pc).map { (kind, k) ->
            obj("device" to kidOf(k.public).j, "kind" to kind.j, "person" to "owner".j, "name" to kind.j,
                "sign" to B64u.encode(k.public).j, "round" to JNull, "levels" to JNull, "lost" to JNull)
        }
        return obj(
            "t" to "devices".j, "v" to 1.j, "gen" to gen.j, "owner" to "owner".j,
            "devices" to JArr((played + phone).sortedBy { it["device"].str }), "pending" to arr(), "superseded" to JNull,
        )
    }

    /** A phone's entry in the devices list, from its sign and round keys. */
    private fun phoneEntry(name: String, keys: Json): Json = obj(
        "device" to kidOfB64(keys["sign"])!!.j, "kind" to "phone".j, "person" to "owner".j, "name" to name.j,
        "sign" to keys["sign"]!!, "round" to keys["round"]!!, "levels" to obj("sign" to "tee".j, "agree" to "tee".j), "lost" to JNull,
    )

    /** The device id of the phone the server knows as the owner's. */
    private fun phoneDevice(): String = kidOfB64(phoneKeys["sign"])!!

    // ── fetch ──

    /** One fetch by the phone's round key: a delivery of what the server holds past `after`, signed under the anchors. */
    private fun fetch(f: Json?): Json {
        val b = f["body"]
        val rounds = listOfNotNull(phoneKeys["round"], recovering?.recover?.get("keys")?.get("round"))
        if (rounds.none { sigOk(f, B64u.bytesOf(it, 65), Proto.contextOf("round", "fetch")) }) refuse("fetch-signature")
        val after = b["after"].long
        val what = b["what"].str ?: refuse("fetch-shape")
        if (what == "anchors") out("safe server: round")
        val items: List<Json> = when (what) {
            "anchors" -> anchorLinks.filter { it["anchors"]["body"]["gen"].long!! > (after ?: 0) }
            "devices" -> if ((after ?: 0) < devices["gen"].long!!) listOf(signed(anchorKeys.getValue("sign"), devices!!)) else emptyList()
            "ledger" -> if ((after ?: 0) < ledger["seq"].long!!) listOf(obj("head" to signed(anchorKeys.getValue("sign"), ledger!!),
                "links" to JArr(if (after == null) emptyList() else ledgerLinks.filter { it["seq"].long!! > after }))) else emptyList()
            "op-list" -> first["list"].let { list ->
                if ((after ?: 0) >= list["version"].long!!) emptyList() else listOf(obj("list" to list!!, "statement" to signed(identity, obj(
                    "t" to "op-list-statement".j, "v" to 1.j, "version" to list["version"]!!, "digest" to hashOf(list).j, "approvedBy" to firstProof!!,
                ))))
            }
            "registry" -> if ((after ?: 0) < 1) listOf(first["registry"]!!) else emptyList()
            "diagnostics" -> diagnostics.drop((after ?: 0).toInt())
            "release" -> releases.toList()
            "cards" -> held.filter { it.seq > (after ?: 0) }.map { it.item }
            "recovery" -> listOfNotNull(recoveryDone())
            "share" -> if (!shareHeld) emptyList() else listOf(Seal.seal(B64u.decode(phoneKeys["agree"].str!!), "share",
                obj("t" to "share-aad".j, "v" to 1.j, "device" to b["from"]!!, "vault" to ledger["vault"]!!), vaultSecret, Seal.fresh()))
            else -> emptyList()
        }
        val recovery = what == "recovery"
        val delivery = obj(
            "t" to "delivery".j, "v" to 1.j, "what" to what.j, "to" to b["from"]!!,
            "after" to (if (recovery) JNull else (after ?: 0L).j),
            "next" to (if (recovery) JNull else maxOf(after ?: 0L, items.size.toLong()).j),
            "items" to JArr(items.map { hashOf(it).j }), "at" to now().j,
        )
        return obj("delivery" to signed(anchorKeys.getValue("sign"), delivery), "items" to JArr(items))
    }

    /** The bundle releases published, signed by the server's identity. */
    private val releases = mutableListOf<Json>()

    /** A bundle release (screens) from [repo], published with no wait, as a bundle is. */
    private fun release(repo: String, version: Long) = synchronized(this) {
        val at = now()
        releases += signed(identity, obj("t" to "release".j, "v" to 1.j, "product" to "bundle".j, "version" to version.j, "sha256" to hex(32).j,
            "size" to 4096.j, "url" to JNull, "signer" to JNull, "source" to obj("repo" to repo.j, "commit" to hex(20).j, "base" to JNull),
            "approved" to at.j, "notBefore" to at.j, "approvedBy" to JNull))
        out("safe server: release bundle $repo $version")
        wake(false)
    }

    /** The diagnostics raised for the phone, sealed to it; each one's seq is its place here. */
    private val diagnostics = mutableListOf<Json>()

    /** A device's diagnostic for the phone, signed and sealed to it, and a push to wake it; a `fork.` code rings. */
    private fun alarm(code: String, words: String) = synchronized(this) {
        val keys = phoneKeys ?: return out("safe server: no phone to alarm")
        val body = obj("t" to "diagnostic".j, "v" to 1.j, "seq" to (diagnostics.size + 1).j, "at" to now().j, "code" to code.j, "words" to words.j)
        diagnostics += Seal.seal(B64u.decode(keys["agree"].str!!), "diagnostic", Fetch.diagnosticAad(kidOfB64(keys["sign"])!!),
            canonicalBytes(signed(anchorKeys.getValue("sign"), body)), Seal.fresh())
        out("safe server: alarm ${diagnostics.size} $code")
        wake(code.startsWith(Alarm.FORK_CODES))
    }

    /** A push through the push stand-in; `b` 1 asks the phone to ring. */
    private fun wake(ring: Boolean) = Firebase.messaging.send(mapOf("b" to (if (ring) "1" else "0"), "id" to hex(16)))

    // ── recovery ──

    /** The anchors as signed, each with what approved it; the recovery ticket and whether recovery starts are lost (`drop-start`). */
    private val anchorLinks = mutableListOf<Json>()
    private var recoveryTicket: String? = null

    @Volatile
    private var dropStart = false

    /** A recovery under way: the new phone's record, its start's hash, its wait, and its done statement once the wait has passed. */
    private class Recovering(val recover: Json, val start: String, val started: Long, val until: Long) {
        var cancelled = false
        var done: Json? = null
    }

    private var recovering: Recovering? = null

    /** A new phone's recovery, started with Sheet A: its wait of 72 hours and the network it will have. */
    private fun recoverStart(m: Json?): Json {
        val s = m["start"]["body"]
        val r = m["recover"]["body"]
        if (!sigOk(m["start"], B64u.bytesOf(anchors["sheetA"], 65)) || s["t"].str != "recover-start" || s["ticket"].str != recoveryTicket) refuse("recover-start-signature")
        if (s["recover"].str != hashOf(r ?: refuse("recover-shape")) || r["ticket"] != s["ticket"] ||
            !sigOk(m["recover"], B64u.bytesOf(r["keys"]["sign"], 65), Proto.contextOf("owner", "recover"))) refuse("recover-signature")
        val start = hashOf(s!!)
        val held = recovering?.takeIf { it.start == start } ?: Recovering(r, start, now(), now() + WAIT_MS).also {
            recovering = it
            out("safe server: recover.start ${r["name"].str}")
        }
        return obj("wait" to obj("ticket" to s["ticket"]!!, "start" to start.j, "until" to held.until.j),
            "network" to JObj(plan["body"].members!! + ("address" to RECOVERED_DEVICE.j)))
    }

    /** The status of a recovery, asked with the new phone's round key. */
    private fun recoverStatus(ask: Json?): Json {
        val r = recovering?.takeIf { it.start == ask["body"]["start"].str } ?: refuse("recover-status-signature")
        if (!sigOk(ask, B64u.bytesOf(r.recover["keys"]["round"], 65), Proto.contextOf("round", "recover-status"))) refuse("recover-status-signature")
        val status = if (r.cancelled) "cancelled" else "waiting"
        out("safe server: recover.status $status")
        return obj("status" to status.j, "until" to r.until.j)
    }

    /** Once the wait has passed uncancelled: the done statement, and the new phone in place of the lost one. */
    private fun recoveryDone(): Json? {
        val r = recovering?.takeIf { !it.cancelled && now() >= it.until } ?: return null
        r.done?.let { return it }
        val phone = phoneEntry(r.recover["name"].str ?: "phone", r.recover["keys"]!!)
        val device = phone["device"].str!!
        val done = signed(identity, obj("t" to "recovery-done".j, "v" to 1.j, "ticket" to r.recover["ticket"]!!, "start" to r.start.j,
            "from" to hashOf(anchors!!).j, "device" to device.j, "started" to r.started.j, "ended" to now().j))
        val lost = phoneDevice()
        phoneKeys = r.recover["keys"]
        devices = nextDevices("devices" to JArr((devices["devices"].list!!.filter { it["device"].str != lost } + phone).sortedBy { it["device"].str }))
        out("safe server: recovery done $device")
        r.done = done
        return done
    }

    /** The new anchors of a recovery, signed with Sheet A over the done statement, checked as a phone checks them; they become the next generation. */
    private fun recoveryAnchors(m: Json?): Json {
        if (recovering?.done == null || !sameJson(recovering!!.done, m["done"])) refuse("recovery-done")
        val link = obj("anchors" to signed(identity, m["anchors"] ?: refuse("recovery-anchors")), "approvedBy" to obj("recovery" to m["recovery"]!!, "done" to m["done"]!!))
        val hash = checked { Anchors.accept(link, anchors, identity.public) }
        anchors = m["anchors"]
        anchorLinks += link
        recovering = null
        out("safe server: recovery.anchors gen ${anchors["gen"].long}")
        return obj("gen" to anchors["gen"]!!, "anchors" to hash.j)
    }

    // ── cards ──

    /** A request waiting for the phone's answer: its sequence number, its body, its challenge now, and its card as fetched. */
    private class Held(val seq: Long, val request: Json, var challenge: Json, val item: Json)

    private val held = mutableListOf<Held>()

    /** The last request's sequence number; the first approval's was 1. */
    private var seq = 1L

    /** The vault key wrapped to the hardware key that an unlock request names, and the tap counters seen. */
    private val vaultKey = ByteArray(32).also(random::nextBytes)
    private val counters = mutableMapOf<String, Long>()

    /** Checks a tap over [digest] by one of the owner's keys, its counter past the last seen, and counts it. */
    private fun counted(tap: Json?, digest: ByteArray) {
        counters[tap["cred"].str ?: refuse("tap-shape")] = checked { Proof.checkTap(tap, digest, anchors, counters) }
    }

    // ── restores ──

    /** The second phone this server plays, its round key, and the restore it announced last. */
    private val tabletSign = key()
    private val tablet = OwnerKey(tabletSign)
    private val tabletRound = key()
    private var announce: Json? = null

    /** Lists the second phone among the devices. */
    private fun secondPhone() = synchronized(this) {
        val list = devices ?: return out("safe server: no devices yet")
        val entry = phoneEntry("tablet", obj("sign" to B64u.encode(tabletSign.public).j, "round" to B64u.encode(tabletRound.public).j))
        devices = nextDevices("devices" to JArr((list["devices"].list!! + entry).sortedBy { it["device"].str }))
        out("safe server: listed tablet ${tablet.device}")
        wake(false)
    }

    /** The second phone announces a restore [ago] seconds ago to every device, through the room. */
    private fun announce(drill: Boolean, ago: Long) {
        val made = RestoreMake.announce(tablet, hex(16), hex(32), obj("gen" to 0.j, "head" to Proto.ZERO_HEAD.j), drill, now() - ago * 1000)
        announce = made["body"]
        post("all", made)
        out("safe server: restore-announce ${hashOf(made["body"]!!)}")
        wake(false)
    }

    /** A restore from paper: its wait's diagnostic for the phone, and a mail to every device; then the ledger names the restore. */
    private fun paperRestore() = synchronized(this) {
        val restore = hex(16)
        alarm("restore.paper-wait", "A restore from paper started; it waits three days.")
        post("all", obj("t" to Restores.PAPER_WAIT_MAIL.j, "v" to 1.j, "restore" to restore.j, "until" to (now() + WAIT_MS).j,
            "diagnostic" to diagnostics.last()))
        paperRestore = restore
    }

    /** The restore number a paper restore waits on, until the ledger names it. */
    private var paperRestore: String? = null

    /** The ledger moves on by a link, with [changed] in its head (a new vault, or the restore it records). */
    private fun moveLedger(changed: Pair<String, Json>) {
        val held = ledger ?: return
        val link = obj("t" to "ledger-link".j, "v" to 1.j, "seq" to (held["seq"].long!! + 1).j, "prev" to held["head"]!!, "record" to hex(32).j)
        ledgerLinks += link
        ledger = JObj(held.members!! + ("seq" to link["seq"]!!) + ("head" to hashOf(link).j) + ("at" to now().j) + changed)
    }

    /** A cancel of a restore from the phone: of the second phone's announce, or of a restore from paper; signed, and tapped by an owner's key. */
    private fun restoreCancel(input: Json?): Json = synchronized(this) {
        val c = input["cancel"]["body"]
        val held = announce?.takeIf { hashOf(it) == c["announce"].str && c["at"].long!! < it["until"].long!! }
        if (held != null) counters[input["tap"]["cred"].str!!] = checked { Restore.cancel(input, devices["devices"].list!!, held, anchors!!, counters).tap!! }
        else {
            val waiting = listOfNotNull(ledger["restore"].str, paperRestore) + devices["pending"].list!!.map { it["ticket"].str }
            if (c["restore"].str !in waiting || !sigOk(input["cancel"], B64u.bytesOf(phoneKeys["sign"], 65), Proto.contextOf("owner", "restore-cancel"))) refuse("cancel-binding")
            counted(input["tap"], digestOf(c!!))
        }
        out("safe server: restore-cancel ${c["restore"].str}")
        obj("cancelled" to true.j)
    }

    /** Posts [body] to the room, addressed to [to], as a device would. */
    private fun post(to: String, body: Json) = synchronized(mail) { mail += obj("n" to (mail.size + 1).j, "to" to to.j, "body" to body) }

    /** Issues a request for the op [name], its arguments made from what the server holds; a card and a push carry it to the phone. */
    private fun request(name: String, arg: String? = null): String = synchronized(this) {
        val list = first?.get("list") ?: return "".also { out("safe server: no phone to ask") }
        val spec = list["ops"].list!!.firstOrNull { it["name"].str == name }
            ?: return "".also { out("safe server: ops: ${list["ops"].list!!.joinToString(" ") { it["name"].str!! }}") }
        val hw = anchors["hw"].list!!
        val recipient = arg ?: kidOfB64(hw.first()["piv"])!!
        val args = when (name) {
            "device.add-pc" -> obj("keys" to pcKeys()["keys"]!!, "name" to pcKeys()["name"]!!)
            "recovery.cancel" -> obj("pending" to (arg ?: devices["pending"].list!!.firstOrNull()?.get("ticket").str ?: hex(16)).j)
            "safe.unlock-hw" -> {
                val to = (hw.map { it["piv"].str!! } + anchors["sheetB"].str!!).map(B64u::decode).firstOrNull { kidOf(it) == recipient }
                    ?: return "".also { out("safe server: no hardware key $recipient") }
                obj("recipient" to recipient.j, "wrap" to Seal.seal(to, "vault-key", obj("t" to "vault-key-aad".j, "v" to 1.j, "recipient" to recipient.j), vaultKey, Seal.fresh()))
            }
            "trust.op-list" -> obj("version" to 2.j, "digest" to hex(32).j)
            else -> obj()
        }
        val created = now()
        val request = obj(
            "t" to "request".j, "v" to 1.j, "id" to hex(16).j, "seq" to (++seq).j, "person" to "owner".j,
            "origin" to obj("device" to kidOf(tower.public).j), "created" to created.j, "expires" to (created + REQUEST_MS).j,
            "op" to obj("list" to hashOf(list).j, "name" to name.j, "class" to spec["class"]!!, "target" to JNull, "args" to args),
            "registry" to obj("gen" to 1.j, "digest" to hashOf(first["registry"]["body"]!!).j),
            "value" to spec["value"]!!, "copy" to obj("gen" to 0.j, "head" to Proto.ZERO_HEAD.j), "flags" to arr(),
        )
        val h = hashOf(request)
        // A trust op carries a review from each reviewing device enrolled.
        val reviews = if (!name.startsWith("trust.")) emptyList() else Proto.REVIEW_ROLES.entries
            .filter { (_, kind) -> devices["devices"].list!!.any { it["kind"].str == kind } }
            .map { (role, kind) -> signed(if (kind == "tower") tower else reviewer, obj("t" to "review".j, "v" to 1.j, "role" to role.j,
                "request" to h.j, "commit" to JNull, "users" to "the owner".j, "flagged" to "nothing".j, "flags" to arr())) }
        val challenge = challenge(h, request["expires"]!!)
        val card = obj("t" to "card".j, "v" to 1.j, "request" to signed(anchorKeys.getValue("sign"), request), "challenge" to challenge, "reviews" to JArr(reviews))
        val envelope = Seal.seal(B64u.decode(phoneKeys["agree"].str!!), "card",
            obj("t" to "card-aad".j, "v" to 1.j, "device" to phoneDevice().j, "request" to h.j), canonicalBytes(card), Seal.fresh())
        val code = if (name == "device.add-pc") B64u.encode(canonicalBytes(pcKeys())).j else JNull
        held += Held(seq, request, challenge, obj("envelope" to envelope, "links" to arr(), "manifest" to JNull, "proposed" to JNull, "code" to code))
        out("safe server: request $name ${request["id"].str}")
        wake(false)
        request["id"].str!!
    }

    /** A challenge for the request, with a fresh one-time number; it ends when the request does. */
    private fun challenge(request: String, expires: Json) = obj("t" to "challenge".j, "v" to 1.j, "request" to request.j, "otn" to hex(16).j, "expires" to expires)

    /** The ledger's links past the first head, and whether a share of the vault now is held for the phone. */
    private val ledgerLinks = mutableListOf<Json>()
    private var shareHeld = true

    /** A new vault: the ledger moves on by a link, and no share of the new vault is held until a key unlocks it. */
    private fun rotate() = synchronized(this) {
        if (ledger == null) return out("safe server: no ledger yet")
        moveLedger("vault" to hex(16).j)
        shareHeld = false
        out("safe server: vault ${ledger["vault"].str}")
        wake(false)
    }

    /** A phone asking to join: a pending entry in the devices list, with its wait. */
    private fun join(name: String, ticket: String = hex(16)) = synchronized(this) {
        val list = devices ?: return out("safe server: no devices yet")
        devices = nextDevices("pending" to JArr((list["pending"].list!! + obj("ticket" to ticket.j, "name" to name.j, "kind" to "phone".j,
                "ends" to (now() + WAIT_MS).j)).sortedBy { it["ticket"].str }))
        out("safe server: pending $name $ticket")
        wake(false)
    }

    /** The phone's answer to a card: declined, or approved with its PIN, value and tap as the op's class asks; a wrong PIN gets a fresh challenge. */
    private fun approve(m: Json?): Json {
        val a = m["approval"]
        val b = a["body"]
        if (!sigOk(a, B64u.bytesOf(phoneKeys["sign"], 65), Proto.contextOf("owner", "approval"))) refuse("approval-signature")
        val h = held.firstOrNull { hashOf(it.request) == b["request"].str } ?: refuse("approval-request")
        val req = b["request"].str!!
        val otn = b["otn"].str!!
        val name = h.request["op"]["name"].str
        if (otn != h.challenge["otn"].str || b["device"].str != phoneDevice()) refuse("approval-challenge")
        if (b["verdict"].str == "decline") {
            held -= h
            out("safe server: declined $name")
            return obj("status" to "declined".j)
        }
        val cls = h.request["op"]["class"].str
        if (cls == "big" || cls == "tap") counted(m["tap"], digestOf(b!!))
        if (cls != "tap" && cls != "private-approve") {
            val sealed = m["pin"] ?: refuse("approval-pin")
            if (hashOf(sealed) != b["pin"].str || !sameJson(sealed["aad"], Approval.pinAad(req, otn, b["device"].str!!))) refuse("approval-pin")
            if (!checked { Seal.open(sealed, anchorKeys.getValue("pin"), "pin") }.contentEquals(approvalPin)) {
                h.challenge = challenge(req, h.request["expires"]!!)
                out("safe server: pin-wrong $name")
                return obj("status" to "pin-wrong".j, "challenge" to h.challenge)
            }
        }
        val slot = h.request["value"]
        if (slot !is JNull) {
            val sealed = m["value"] ?: refuse("approval-value")
            if (hashOf(sealed) != b["value"].str || !sameJson(sealed["aad"], Approval.valueAad(req, otn, b["device"].str!!))) refuse("approval-value")
            val value = checked { Seal.open(sealed, anchorKeys.getValue(slot["to"].str!!), slot["purpose"].str!!) }
            when (slot["purpose"].str) {
                "pin-new" -> approvalPin = value
                "unlock-vault" -> if (!value.contentEquals(vaultKey)) refuse("approval-vault-key")
                "unlock" -> if (!value.contentEquals(vaultSecret)) refuse("approval-unlock-secret")
                else -> out("safe server: value ${String(value)}")
            }
        }
        held -= h
        if (name == "recovery.cancel") devices = nextDevices("pending" to JArr(devices["pending"].list!!.filter { it["ticket"] != h.request["op"]["args"]["pending"] }))
        out("safe server: approved $name")
        return obj("status" to "approved".j)
    }

    private fun <T> checked(block: () -> T): T = try {
        block()
    } catch (e: CheckError) {
        refuse(e.check)
    }

    /** The operations this server offers, by name. */
    private fun opList(): Json = obj(
        "t" to "op-list".j, "v" to 1.j, "version" to 1.j,
        "ops" to JArr(listOf(
            op("device.add-pc", "money", obj("keys" to obj("type" to "device-keys".j, "kinds" to arr("pc".j)), "name" to obj("type" to "text".j, "agent" to false.j)),
                JNull, "Add the PC {name}"),
            op("lockout.clear", "tap", obj(), JNull, "Clear the lockout"),
            op("login.password", "leak", obj(), obj("to" to "value".j, "purpose" to "value".j), "Hand over the login password"),
            op("pin.forgot", "tap", obj(), obj("to" to "pin".j, "purpose" to "pin-new".j), "Set a new approval PIN"),
            op("recovery.cancel", "tap", obj("pending" to obj("type" to "id".j)), JNull, "Cancel the recovery {pending}"),
            op("safe.unlock", "money", obj(), obj("to" to "unlock".j, "purpose" to "unlock".j), "Unlock the safe with this phone"),
            op("safe.unlock-hw", "money",
                obj("recipient" to obj("type" to "hash".j), "wrap" to obj("type" to "envelope".j, "purpose" to "vault-key".j)),
                obj("to" to "unlock".j, "purpose" to "unlock-vault".j), "Unlock the safe with a hardware key"),
            op("trust.op-list", "big", obj("version" to obj("type" to "int".j), "digest" to obj("type" to "hash".j)), JNull,
                "Trust operations list version {version}"),
        ).sortedBy { it["name"].str }),
    )

    private fun op(name: String, cls: String, args: Json, value: Json, words: String): Json = obj(
        "name" to name.j, "class" to cls.j, "target" to JNull, "args" to args, "value" to value, "card" to obj("en" to words.j),
    )

    private fun hex(bytes: Int) = Hex.encode(ByteArray(bytes).also(random::nextBytes))

    /** The devices this server plays, and the hub's WireGuard key. */
    private val tower = key()
    private val reviewer = key()
    private val pc = key()
    private val hubWg = com.wireguard.crypto.KeyPair().publicKey.bytes

    /** The front's own authority, and its leaf for the safe's address and host. */
    private val authorityKey = java.security.KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val authority = certificate("safe authority", authorityKey.public, "safe authority", authorityKey.private, true)
    private val tls: javax.net.ssl.SSLContext = run {
        val leafKey = java.security.KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val leaf = certificate("safe", leafKey.public, "safe authority", authorityKey.private, false,
            GeneralName(GeneralName.iPAddress, SAFE), GeneralName(GeneralName.iPAddress, HUB), GeneralName(GeneralName.dNSName, SAFE_HOST))
        val store = java.security.KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("front", leafKey.private, CharArray(0), arrayOf(leaf, authority))
        }
        val keys = javax.net.ssl.KeyManagerFactory.getInstance("SunX509").apply { init(store, CharArray(0)) }
        javax.net.ssl.SSLContext.getInstance("TLSv1.3").apply { init(keys.keyManagers, null, null) }
    }

    private fun key(): ScalarKey = ScalarKey(P256.to32(BigInteger(256, random).mod(P256.N.subtract(BigInteger.ONE)).add(BigInteger.ONE)))

    companion object {
        private const val REQUEST_MS = 3_600_000L
        /** The 72 hours that a recovery, a phone joining and a restore from paper wait. */
        private const val WAIT_MS = 72 * 3_600_000L
        private const val RECOVERED_DEVICE = "100.77.128.3"
        private const val FIRST_DEVICE = "100.77.128.2"
        private const val SAFE = "100.77.0.5"
        private const val HUB = "100.77.0.1"
        private const val SAFE_HOST = "safe.fyr.example"

        /** The server on its own: operator lines from standard input. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SafeServer().start()
            while (true) server.operator(readLine() ?: break)
            server.close()
        }
    }
}
