package shell.app.ui

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.yubico.yubikit.android.YubiKitManager
import com.yubico.yubikit.android.transport.nfc.NfcConfiguration
import com.yubico.yubikit.android.transport.nfc.NfcYubiKeyDevice
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.core.util.Callback
import com.yubico.yubikit.fido.ctap.Ctap2Session
import com.yubico.yubikit.piv.PivSession
import java.text.DateFormat
import java.util.Date
import shell.app.R
import shell.app.Shell
import shell.app.keys.DeviceKeys
import shell.app.keys.OwnerSigner
import shell.app.nfc.HardwareKey
import shell.app.nfc.PivPinRefused
import shell.protocol.check.CheckError
import shell.protocol.check.kidOfB64
import shell.protocol.crypto.ScalarKey
import shell.protocol.device.Approve
import shell.protocol.device.CardText
import shell.protocol.device.DeviceState
import shell.protocol.device.Refused
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.list
import shell.protocol.json.str
import shell.protocol.make.OwnerKey
import shell.protocol.wire.Reply

/**
 * Shows one card and lets the owner approve it, decline it, or unlock a hardware key with it.
 */
class ApproveActivity : SecureActivity() {

    private lateinit var body: LinearLayout
    private lateinit var request: String
    private lateinit var model: ApproveModel
    private val gathered = Gathered()
    /**
     * Non-null only while NFC discovery is running.
     */
    private var nfc: YubiKitManager? = null
    /** The listener that started discovery, which onResume starts again when onPause stopped it. */
    private var listener: (() -> Unit)? = null

    /** PIV PIN recovery; the app PIN is the gathered approval PIN, or else the new PIN being set. */
    private val unblocking = PivUnblock { gathered.pin ?: (gathered.value as? Approve.Value.NewPin)?.pin }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        request = intent.getStringExtra(REQUEST) ?: return finish()
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }
        setSecureContent(ScrollView(this).apply { addView(body) })
        showCard()
    }

    override fun onPause() {
        // Discovery is only kept while the activity is in the foreground; onResume starts it again.
        if (nfc == null) listener = null
        stopNfc()
        super.onPause()
    }

    override fun onDestroy() {
        // Secrets held for approval or unblock are wiped when the screen goes.
        gathered.forget()
        unblocking.forget()
        super.onDestroy()
    }

    /**
     * The PIV PIN was refused. A blocked PIN goes to recovery; otherwise say how many tries are
     * left and offer to try again.
     */
    private fun pivRefused(e: PivPinRefused) {
        // Any other refusal keeps the gathered inputs forgotten, so trying again starts from the
        // first step.
        if (e.why == "piv-pin-blocked") return unblockAt(PivUnblock.At.BLOCKED)
        show(
            text(getString(R.string.piv_pin_wrong, e.triesLeft.toString())),
            button(R.string.try_again) { step(0) },
        )
    }

    /** Show one unblock state. Steps through to PUK → new PIN → app PIN → hold the key again. */
    private fun unblockAt(at: PivUnblock.At, words: Int? = null, arg: String? = null) {
        val hint = words?.let { if (arg == null) getString(it) else getString(it, arg) }
        val views = PivUnblock.views(
            this, at, text(hint ?: ""),
            unblock = { unblockAt(PivUnblock.At.PUK) },
            cancel = { unblocking.forget(); showCard() },
            puk = { puk -> val typed = unblocking.puk(puk); unblockAt(typed.at, typed.words) },
            pin = { pin -> val typed = unblocking.pin(at, pin); unblockAt(typed.at, typed.words) },
        )
        show(*views.toTypedArray())
        if (at == PivUnblock.At.HOLD) listenUnblock()
    }

    /** Hold the key to run the unblock over NFC. */
    private fun listenUnblock() {
        // The hold prompt can arrive after the activity has started closing; no reader is opened
        // then.
        if (isFinishing || isDestroyed) return
        val mgr = YubiKitManager(this)
        try {
            mgr.startNfcDiscovery(NfcConfiguration(), this, object : Callback<NfcYubiKeyDevice> {
                override fun invoke(device: NfcYubiKeyDevice) {
                    device.requestConnection(SmartCardConnection::class.java) { result ->
                        var err: Exception? = null
                        try {
                            val state = Shell.state() ?: throw Refused("not-held")
                            unblocking.run(result.value, pivPoint(state.newestAnchors))
                        } catch (e: Exception) { err = e }
                        // A captured var can't be smart-cast inside the UI lambda, so the outcome
                        // is copied to a val first.
                        val error = err
                        runOnUiThread {
                            stopNfc()
                            if (error == null) unblocked() else unblockRefused(error)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Discovery never started, so the PUK and PINs held for the unblock are dropped.
            unblocking.forget()
            return failed(e)
        }
        // Set only after discovery has started, so stopNfc never stops a reader that was never
        // opened.
        nfc = mgr
        listener = ::listenUnblock
    }

    private fun unblocked() {
        // Whatever secret characters unblocked() hands back are zeroed here and not kept.
        unblocking.unblocked()?.fill('\u0000')
        show(
            text(getString(R.string.piv_unblocked)),
            button(android.R.string.ok) { step(0) },
        )
    }

    /**
     * The unblock was refused. Where the refusal names a state to go back to, show it again;
     * otherwise say what went wrong and close.
     */
    private fun unblockRefused(e: Exception) {
        val re = unblocking.refused(e, R.string.setup_key_failed)
        re.at?.let { return unblockAt(it, re.words, re.arg) }
        show(
            text(getString(re.words)),
            button(android.R.string.ok) { finish() },
        )
    }

    private fun show(vararg views: View) {
        body.removeAllViews()
        for (v in views) body.addView(v)
    }

    private fun text(s: CharSequence, sp: Float = 16f) = TextView(this).apply {
        text = s
        textSize = sp
        setPadding(0, 12, 0, 12)
    }

    private fun button(label: Int, enabled: Boolean = true, onClick: () -> Unit) =
        Button(this).apply {
            setText(label)
            isEnabled = enabled
            setOnClickListener { onClick() }
        }

    private fun showCard() {
        Shell.levels(this) { drawCard(it) }
    }

    /** Render the card with its approve, unlock and decline buttons. */
    fun drawCard(keystore: Json?) {
        // Re-read the device state rather than keeping a snapshot of it.
        val state = (StateRead.of { Shell.state() } as? StateRead.Held)?.state
        val card = state?.card(request)
        // The card is gone once it has been answered, and then there is nothing left to show.
        if (state == null || card == null) return finish()
        model = ApproveModel(
            card,
            Approve.ownSecret(state, keystore),
            Shell.session.live(),
        ) { Shell.deviceLocked() }
        if (model.locked) return finish()

        val lines = mutableListOf<View>()
        val text = model.text
        if (text == null) {
            lines.add(text(getString(R.string.unreadable_card)))
        } else {
            // Plain runs as they are, arguments in bold, and the agent's words in a box of their own.
            var what = SpannableStringBuilder()
            fun flushWhat() {
                // An empty run adds no view. A fresh builder is always started, so no span carries
                // into the next run.
                if (what.isNotEmpty()) lines.add(text(what, sp = 20f))
                what = SpannableStringBuilder()
            }
            for (part in text.what) when (part) {
                is CardText.Plain -> what.append(part.text)
                is CardText.Arg -> {
                    val start = what.length
                    what.append(part.text)
                    // EXCLUSIVE_EXCLUSIVE keeps plain text appended after the argument from
                    // turning bold.
                    what.setSpan(StyleSpan(Typeface.BOLD), start, what.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                is CardText.Agent -> {
                    flushWhat()
                    lines.add(text(getString(R.string.agent_words), sp = 14f))
                    lines.add(text(part.text).apply {
                        setBackgroundResource(R.drawable.agent_box)
                        setPadding(24, 16, 24, 16)
                    })
                }
            }
            // Emits the run left after the last Agent part.
            flushWhat()

            val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            // Each detail is given as epoch milliseconds and shown in the device locale's short
            // date and time.
            for ((words, value) in model.details { fmt.format(Date(it)) }) lines.add(text(getString(words, value)))

            // Flags are split by whether the tower raised them; a group with no flags shows no
            // line.
            val ownersFlags = text.flags.filter { !it.tower }.map { it.name }
            val towerFlags = text.flags.filter { it.tower }.map { it.name }
            if (ownersFlags.isNotEmpty()) lines.add(text(getString(R.string.flags_server, ownersFlags.joinToString(", "))))
            if (towerFlags.isNotEmpty()) lines.add(text(getString(R.string.flags_tower, towerFlags.joinToString(", "))))

            for (r in text.reviews) {
                // Any role other than "tower" is shown as the control room.
                lines.add(text(getString(if (r.role == "tower") R.string.review_tower else R.string.review_control_room), sp = 14f))
                lines.add(text(getString(R.string.review_users, r.users)))
                lines.add(text(getString(R.string.review_flagged, r.flagged)))
            }
            text.change?.let { c ->
                for (a in c.added) lines.add(text(getString(R.string.keys_added, a.name, a.cred)))
                for (r in c.removed) lines.add(text(getString(R.string.keys_removed, r.name, r.cred)))
                if (c.keys.isNotEmpty()) lines.add(text(getString(R.string.keys_changed, c.keys.joinToString(", "))))
            }
        }

        model.noApproveWords?.let { lines.add(text(getString(it))) }
        // Disabled whenever noApprove is set; its reason, if any, is shown just above.
        lines.add(button(R.string.approve, enabled = model.noApprove == null) { step(0) })
        if (model.offersUnlockHw)
            lines.add(button(R.string.unlock_hw) { chooseUnlockKey() })
        lines.add(button(R.string.decline) {
            work({ s, o -> model.decline(s, request, o, Shell.now()) })
        })
        show(*lines.toTypedArray())
    }

    /** Let the owner pick which hardware key to ask to unlock. */
    private fun chooseUnlockKey() {
        val state = (StateRead.of { Shell.state() } as? StateRead.Held)?.state ?: return finish()
        val anchors = state.newestAnchors
        show(*UnlockKeys.buttons(this, anchors) { kid -> askUnlockHw(anchors, kid) }.toTypedArray())
    }

    private fun askUnlockHw(anchors: Json, kid: String) {
        show(text(getString(R.string.sending)))
        Shell.ownerAct(this, { o -> Send.attempt {
            Send.asked(Approve.askUnlockHw(o, anchors, kid, Shell.now()), Shell::call)
        } }) { result ->
            val sent = result.getOrElse { Send.of(it) }
            val (words, arg) = Send.words(sent)
            runOnUiThread {
                val line = text(if (arg == null) getString(words) else getString(words, arg))
                if (sent.retries) show(
                    line,
                    button(R.string.try_again) { askUnlockHw(anchors, kid) },
                    button(android.R.string.ok) { finish() },
                ) else show(line, button(android.R.string.ok) { finish() })
            }
        }
    }

    /** Gather the model's inputs in the order it asks for them, then build and send the approve. */
    private fun step(i: Int) {
        val steps = model.steps
        // Reached only once every step has called the next one. The UNLOCK_KEY hardware path and
        // TAP never advance; they build and send from listen() instead, so this path never has a
        // key and passes tapper as null.
        if (i == steps.size) return work(
            {
                s, o -> model.approve(s, request, o, gathered.pin, gathered.value,
                    tapper = null, unwrap = Shell.keys::unwrapSecret,
                    keystore = Shell.keys.levels(), now = Shell.now()) },
            after = { gathered.forget() },   // the approve has been built; drop the gathered secrets
        )
        when (steps[i]) {
            ApproveModel.Step.PIN -> show(pinPad(this, getString(R.string.your_pin), PinKind.APPROVAL) {
                gathered.pin = it; step(i + 1)
            })
            // A new PIN is asked twice and kept only when both entries match.
            ApproveModel.Step.NEW_PIN -> show(pinPad(this, getString(R.string.new_pin), PinKind.APPROVAL) { first ->
                show(pinPad(this, getString(R.string.new_pin_again), PinKind.APPROVAL) { again ->
                    val ok = model.newPinMatches(first, again)
                    // The second entry is always zeroed here. The first is kept inside NewPin when
                    // both match, and zeroed on a mismatch before both entries are asked for
                    // again.
                    again.fill('\u0000')
                    if (ok) {
                        gathered.value = Approve.Value.NewPin(first)
                        step(i + 1)
                    } else {
                        first.fill('\u0000')
                        show(
                            text(getString(R.string.new_pin_mismatch)),
                            button(android.R.string.ok) { step(i) },
                        )
                    }
                })
            })
            ApproveModel.Step.VALUE -> showValue { gathered.value = Approve.Value.Typed(it); step(i + 1) }
            ApproveModel.Step.UNLOCK_KEY -> show(
                button(R.string.use_hardware_key) {
                    show(pinPad(this, getString(R.string.piv_pin), PinKind.PIV) {
                        // The PIV PIN is held until the key is read in listen(); the steps do not
                        // advance here.
                        gathered.pivPin = it; holdKey(R.string.hold_key)
                    })
                },
                button(R.string.use_sheet_b) { askSheetB(i) },
            )
            ApproveModel.Step.TAP -> holdKey(R.string.hold_key_touch)
        }
    }

    /** A value pasted from the clipboard, which is cleared afterwards. */
    private fun showValue(done: (ByteArray) -> Unit) {
        show(button(R.string.paste_value) {
            val cm = getSystemService(ClipboardManager::class.java)
            // Only the first clip item is used. An empty or missing clip gives null.
            val v = KeyEntry.valueOf(cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this))
            // Cleared whether or not a value could be read from it.
            cm.clearPrimaryClip()
            if (v == null) show(text(getString(R.string.value_missing)),
                button(android.R.string.ok) { showValue(done) })
            else done(v)
        })
    }

    /** The step to resume once Sheet B has been read in [CodeActivity]. */
    private var sheetBStep: Int? = null

    private fun askSheetB(i: Int) {
        // The step index survives the trip to CodeActivity and is picked up in onResume.
        sheetBStep = i
        startActivity(Intent(this, CodeActivity::class.java).putExtra("kind", "sheet-b"))
    }

    /**
     * Whether this card is locked now, re-read from the current device state. A card that is no
     * longer there counts as not locked.
     */
    private fun lockedNow(): Boolean {
        val card = (StateRead.of { Shell.state() } as? StateRead.Held)?.state?.card(request) ?: return false
        // Only locked is read, so no own secret is needed to build this model.
        return ApproveModel(card, Approve.OwnSecret.NONE, Shell.session.live()) { Shell.deviceLocked() }.locked
    }

    override fun onResume() {
        super.onResume()
        // Checked before the Sheet B resume, so a card locked meanwhile never receives the scalar.
        if (lockedNow()) {
            gathered.forget()
            return finish()
        }
        // Coming back from Sheet B: take its scalar if one was read, and go on with the steps.
        sheetBStep?.let {
            var i = it
            // Cleared before anything else so that a later resume can't replay this step.
            sheetBStep = null
            // Nothing was read when the user backs out of Sheet B; step i runs again and shows the
            // same choice.
            val sb = CodeActivity.take() as? CodeModel.SheetB ?: return step(i)
            gathered.value = Approve.Value.HardwareKey(ScalarKey(sb.scalar))
            // Moves past the UNLOCK_KEY step that sent the user to Sheet B.
            return step(++i)
        }
        // The hold prompt that onPause stopped listens again.
        listener?.let { listener = null; it() }
    }

    /** Ask the user to hold a key, and start listening for it once the owner can sign. */
    private fun holdKey(prompt: Int) {
        show(text(getString(prompt), sp = 20f))
        // Off the UI thread because ownerReady may wait on the owner.
        Shell.asking.execute {
            try {
                KeyStep.start(
                    // Check the owner can sign before the reader is opened.
                    ready = { Shell.ownerReady(this) },
                    nfc = { runOnUiThread { listen() } },
                    notAuthenticated = { notStarted(OwnerSigner.NotAuthenticated()) },
                )
            } catch (e: Exception) { notStarted(e) }
        }
    }

    /** Nothing was started: drop what was gathered and say why. */
    private fun notStarted(e: Exception) {
        gathered.forget()
        runOnUiThread { failed(e) }
    }

    private fun listen() {
        // holdKey posts this from a background thread, so the activity may already be closing.
        if (isFinishing || isDestroyed) return
        val mgr = YubiKitManager(this)
        try {
            mgr.startNfcDiscovery(NfcConfiguration(), this, object : Callback<NfcYubiKeyDevice> {
                override fun invoke(device: NfcYubiKeyDevice) {
                    device.requestConnection(SmartCardConnection::class.java) { result ->
                        try {
                            val conn = result.value
                            val state = Shell.state() ?: throw Refused("not-held")
                            // The CTAP2 session shares the connection used for PIV and is opened
                            // only when the model needs a tap.
                            val tapper = if (model.needs.tap) HardwareKey.NfcTapper(Ctap2Session(conn)) else null
                            // A gathered PIV PIN makes the key's agreement the value and replaces
                            // gathered.value. Without one, the value from earlier steps is used,
                            // which may be null.
                            val value = gathered.pivPin?.let {
                                // The recipient is the PIV point of the key the request names.
                                Approve.Value.HardwareKey(
                                    HardwareKey.pivAgreement(
                                        session = PivSession(conn),
                                        pin = it,
                                        expected = pivPoint(state.newestAnchors),
                                    ),
                                )
                            } ?: gathered.value
                            val approve = model.approve(
                                state, request, Shell.owner(this@ApproveActivity), pin = gathered.pin,
                                gathered = value,
                                tapper = tapper,
                                unwrap = Shell.keys::unwrapSecret,
                                keystore = Shell.keys.levels(),
                                now = Shell.now(),
                            )
                            // Discovery stops before sending, so a single hold builds at most one
                            // approve.
                            runOnUiThread { stopNfc() }
                            send(approve)
                        } catch (e: Exception) {
                            runOnUiThread {
                                stopNfc()
                                // A refused PIV PIN gets the unblock sequence.
                                if (e is PivPinRefused) pivRefused(e) else failed(e)
                            }
                        } finally {
                            // Runs on every outcome, success or failure, so the PINs and value
                            // never outlive one hold of the key; this is why every retry goes back
                            // to step(0) and asks for everything again.
                            gathered.forget()
                        }
                    }
                }
            })
        } catch (e: Exception) {
            return notStarted(e)
        }
        nfc = mgr
        listener = ::listen
    }

    private fun stopNfc() {
        nfc?.stopNfcDiscovery(this)
        nfc = null
    }

    /** The PIV public point of the hardware key that the card's request names as recipient. */
    private fun pivPoint(anchors: Json): ByteArray {
        val recipient = Shell.state()?.card(request)?.get("request")?.get("op")?.get("args")?.get("recipient").str
        // The card's recipient is a kid, so it is compared with the kid of each hardware anchor's
        // PIV point. With no match, the recipient is refused.
        val hw = anchors["hw"].list?.firstOrNull { kidOfB64(it["piv"]) == recipient } ?: throw Refused("recipient")
        return B64u.decode(hw["piv"].str!!)
    }

    private fun work(make: (DeviceState, OwnerKey) -> Json, after: () -> Unit = {}) {
        show(text(getString(R.string.sending)))
        Shell.ownerAct(this, { owner -> make(Shell.state() ?: throw Refused("not-held"), owner) }) { result ->
            after()
            result.onSuccess(::send)
            result.exceptionOrNull()?.let { e -> runOnUiThread { failed(e) } }
        }
    }

    /**
     * Send an approve and show what its answer means; a refusal shows what the PC said.
     */
    private fun send(approve: Json) = Shell.io.execute {
        try {
            // Read before the call; once it is answered the card is gone and can't tell which
            // verdict was sent.
            val declining = approve["approval"]["body"]["verdict"].str == "decline"
            val nonce = approve["approval"]["body"]["session"].str
            // The tap is recorded in the state before the PC is called, whatever the reply turns
            // out to be.
            Shell.update { Approve.tapped(it, approve) }
            // Taken before the call, so the nonce is marked used at the time of sending, and only
            // when the answer is Ok.
            val now = Shell.session.now()
            when (val r = Shell.call("approve", approve)) {
                is Reply.Ok -> {
                    nonce?.let { Shell.session.used(it, now) }
                    val state = Shell.update { Approve.answered(it, request, r.result) }
                        ?: throw Refused("not-held")
                    runOnUiThread { sentState(state, declining) }
                }
                is Reply.Failed -> {
                    // The session is told about the refusal before its message is shown.
                    Shell.session.refused(r.message)
                    runOnUiThread { refusedReply(r) }
                }
            }
        } catch (e: Exception) { runOnUiThread { failed(e) } }
    }

    /**
     * What the answer to an approve means:
     *  - the card is still there → the PIN was wrong, ask for it again;
     *  - it is gone → say it was approved or declined.
     */
    private fun sentState(state: DeviceState, declining: Boolean) = when {
        state.card(request) != null -> show(
            text(getString(R.string.pin_wrong)),
            button(android.R.string.ok) { step(0) },
        )
        else -> show(
            text(getString(if (declining) R.string.sent_declined else R.string.sent_approved), sp = 20f),
            button(android.R.string.ok) { finish() },
        )
    }

    /** The PC refused the approve; show its message. */
    private fun refusedReply(r: Reply.Failed) = show(
        text(getString(R.string.refused, r.message)),
        button(android.R.string.ok) { finish() },
    )

    private fun failed(e: Throwable) {
        val why = when (e) {
            is Shell.NotConnected -> getString(R.string.not_connected)
            is OwnerSigner.NotAuthenticated -> getString(R.string.owner_not_authenticated)
            else -> when {
                // The device key is gone — say so.
                DeviceKeys.gone(e) -> getString(R.string.key_gone)
                // DeviceKeys.gone is checked first, so a lost device key is named even when it
                // comes as a Refused or CheckError.
                e is Refused -> getString(R.string.refused, e.why)
                e is CheckError -> getString(R.string.refused, e.check)
                else -> getString(R.string.refused, e.javaClass.simpleName)
            }
        }
        // Returns to a freshly drawn card rather than to the step that failed.
        show(text(why), button(android.R.string.ok) { showCard() })
    }

    companion object { const val REQUEST = "request" }
}
