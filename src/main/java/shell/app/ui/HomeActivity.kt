/*
 * Builds the home screen from the keys this phone holds and carries out the owner's actions from
 * it. Each onResume reads back any code taken by CodeActivity, shows why the last background round
 * failed, and starts a round on Shell.io that checks for keys and, when it may, fetches; the round
 * ends in refresh, which hands the keystore to draw through Shell.levels. draw clears the list and
 * rebuilds it, with the status line on top and the rest worked out by HomeModel. Actions end in
 * said or stopped, which redraw and set the status line. The key-touch paths share the holding
 * flag and the nfc listener, and stopHolding clears both, onPause included.
 */
package shell.app.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.yubico.yubikit.fido.ctap.Ctap2Session
import java.text.DateFormat
import java.util.Date
import shell.app.AppCopy
import shell.app.R
import shell.app.Shell
import shell.app.ShellApp
import shell.app.alarm.LoudAlarm
import shell.app.keys.RecoveryWaits
import shell.app.net.Network
import shell.app.nfc.HardwareKey
import shell.app.session.SessionLink
import shell.app.setup.SetupEntry
import shell.app.web.BundleActivity
import shell.protocol.check.CheckError
import shell.protocol.device.Alarm
import shell.protocol.device.Approve
import shell.protocol.device.Reach
import shell.protocol.device.Refused
import shell.protocol.device.Restores
import shell.protocol.device.Waits
import shell.protocol.json.Json
import shell.protocol.make.Ask
import shell.protocol.make.Commands
import shell.protocol.make.OwnerKey
import shell.protocol.wire.Reply

/**
 * The main screen: what the phone holds, and what can be done about it.
 */
class HomeActivity : SecureActivity() {

    /**
     * The single vertical container everything is drawn into. draw, chooseUnlockKey,
     * confirmRemoval, pickReplacement and confirmMark each empty it and fill it again, so a view
     * added anywhere else lasts only until the next refresh. It is set in onCreate, before any
     * redraw can reach it.
     */
    private lateinit var list: LinearLayout

    /** The status line: why the last round or action did not go through. */
    private val status: TextView by lazy { TextView(this) }

    /** The app's identity view, shown at the end of the screen. */
    private val identity by lazy { AppIdentity.view(this) }

    /**
     * Set while a VPN consent has just been asked, so the next [onResume] only redraws
     * instead of asking again. Kept across recreation in [onSaveInstanceState].
     */
    private var consentAsked = false

    // Whether any keys are held; worked out off the main thread in [round].
    @Volatile private var keysExist = true

    // Reads a hardware key held to the phone.
    private val nfc by lazy { KeyNfc(this) }

    /** True from the moment a key touch was asked for until it lands or is given up. */
    private var holding = false

    // Which code was asked of CodeActivity, read once it comes back here.
    private var asked: String? = null

    /**
     * Restores consentAsked, then wraps the list in a ScrollView and hands it to setSecureContent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle on first start makes this false, as does a missing key.
        consentAsked = savedInstanceState?.getBoolean(CONSENT_ASKED) == true
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }
        setSecureContent(ScrollView(this).apply { addView(list) })
    }

    override fun onResume() {
        super.onResume()
        // asked is cleared before the code is read, so a later resume cannot act on the same code
        // twice. A code read while Shell.locked() is true is taken from CodeActivity and dropped.
        asked?.let { kind ->
            asked = null
            CodeActivity.take()?.let { if (!Shell.locked()) codeRead(kind, it) }
        }
        // Runs on every resume: the alarm channels are set up, and the notification under the
        // "push" cause is silenced now that the screen is in front.
        LoudAlarm.channels(this)
        LoudAlarm.silence(this, "push")
        val app = application as ShellApp
        // Draws at once from what is already held. The round below redraws once its background
        // work ends.
        refresh()
        // Say why the last background round failed, if it did.
        app.note.read()?.let {
            // A round with fetch set to true later overwrites this line with its own outcome, or
            // with an empty string, unless a key touch is held. A round that only redraws leaves
            // it in place. For example, a failure noted at 14:05 shows that short time and its
            // reason.
            status.text = getString(
                R.string.round_failed,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it.at)),
                it.why,
            )
        }
        Shell.pollMailSoon(false)
        // Set when a consent dialog was raised before the activity paused. Clearing it here means
        // only the resume that follows that dialog skips the fetch.
        if (consentAsked) {
            // A consent dialog just answered: only redraw, do not ask again.
            consentAsked = false
            round(fetch = false)
            return
        }
        // Only a fetch needs the tunnel; ask for consent first when one is planned.
        if (Network.planned(filesDir) != null) {
            // withVpnConsent reports whether it raised a consent dialog. If it did, the screen
            // only redraws now and vpnConsentAnswered runs the fetch later. If it did not, this
            // branch fetches only through the block handed to withVpnConsent.
            consentAsked = withVpnConsent(::consentRefused) {
                round(fetch = true)
            }
            if (consentAsked) round(fetch = false)
            return
        }
        round(fetch = true)
    }

    /**
     * Consent given runs a round that fetches. Refusal goes to consentRefused. consentAsked stays
     * as it was, so the next onResume only redraws.
     */
    override fun vpnConsentAnswered(allowed: Boolean) {
        if (allowed) return round(fetch = true)
        consentRefused()
    }

    /** The owner refused the VPN; say so unless a key touch is in progress. */
    internal fun consentRefused() {
        // While a key touch is pending, the status line keeps its "hold key" prompt instead of
        // this message.
        if (!holding) status.setText(R.string.vpn_not_connected)
    }

    /**
     * All work runs on Shell.io. keysExist is written there and read by drawState on the next
     * draw. If Shell.keys.exists throws, keys are taken to be present, so a failed check is not
     * treated as lost keys.
     */
    private fun round(fetch: Boolean) {
        val app = application as ShellApp
        Shell.io.execute {
            val reason: String?
            keysExist = try { Shell.keys.exists() } catch (_: Exception) { true }
            // Without a fetch, only keysExist changes and the screen redraws. The status line is
            // left alone.
            if (!fetch) {
                runOnUiThread { refresh() }
                return@execute
            }
            // Network.told returns the failure of the block, or null. app.note.clear() runs only
            // when app.fetch returns without throwing, so a failed fetch leaves its note to be
            // shown on the next resume.
            val failure = Network.told {
                app.fetch(false)
                app.note.clear()
            }
            // Picks the status words for the outcome. Only NotRouted and NotConnected have their
            // own wording. Any other failure shows its class name, so an IOException comes out as
            // "IOException" inside the refused string.
            reason = when (failure) {
                null -> null
                is Network.NotRouted -> getString(R.string.vpn_not_connected)
                is Shell.NotConnected -> getString(R.string.not_connected)
                else -> getString(R.string.refused, failure.javaClass.simpleName)
            }
            runOnUiThread {
                refresh()
                // On success the empty string clears an earlier failure from the status line.
                if (!holding) status.text = reason ?: ""
            }
        }
    }

    // Share a copy of the app; say so when the installed app is split and cannot be copied.
    private fun saveCopy() {
        // When AppCopy.share throws Refused, the status line explains that the app is split and no
        // share screen opens. Otherwise the words are shown before the share screen starts.
        val intent = try {
            AppCopy.share(this)
        } catch (_: Refused) {
            return status.setText(R.string.app_copy_split)
        }
        status.setText(R.string.app_copy_words)
        startActivity(intent)
    }

    // Stop waiting for a key touch when the screen goes away.
    override fun onPause() {
        // stopHolding runs before super.onPause. With holding false, a listenToMark or
        // listenToCancel that arrives late returns without listening, and nfc.off ends any
        // listening already under way.
        stopHolding()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets a recreation that follows the consent dialog skip asking a second time.
        outState.putBoolean(CONSENT_ASKED, consentAsked)
    }

    /**
     * Section title used above the status and key groups.
     */
    private fun heading(id: Int) = TextView(this).apply {
        setText(id)
        textSize = 18f
        setPadding(0, 24, 0, 8)
    }

    /**
     * isAllCaps is false, so labels keep the case their strings give them.
     */
    private fun button(label: CharSequence, onClick: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    /**
     * Every redraw goes through here. Shell.levels calls draw with the keystore it read, and that
     * keystore may be null.
     */
    private fun refresh() { Shell.levels(this, ::draw) }

    /** Redraws the whole screen once the keystore has been read. */
    internal fun draw(keystore: Json?) {
        // draw rebuilds everything, so nothing from the previous screen survives. That includes
        // retry buttons and confirmation screens.
        list.removeAllViews()
        (status.parent as? LinearLayout)?.removeView(status)
        // status is one reused TextView. Android lets a view have only one parent, which is why it
        // is detached from any old one first.
        list.addView(status)

        drawState(keystore)

        // The SAVE_APP action may already have placed identity in the list. Checking its parent
        // keeps it from being added a second time, which would throw.
        if (identity.parent == null) list.addView(identity)
    }

    // One button for each way into setup, recovery or reset that applies now.
    private fun setupWays() {
        // SetupEntry.of reads the setup progress from filesDir, and ways gives the entries that
        // apply to it. CONTINUE, SET_UP and FINISH all open SetupActivity, each with its own label
        // from way.words.
        for (way in SetupEntry.ways(SetupEntry.of(filesDir))) {
            val to = when (way) {
                SetupEntry.Way.CONTINUE, SetupEntry.Way.SET_UP, SetupEntry.Way.FINISH -> SetupActivity::class.java
                SetupEntry.Way.RECOVER -> RecoveryActivity::class.java
                SetupEntry.Way.RESET -> ResetActivity::class.java
            }
            list.addView(button(getString(way.words)) {
                startActivity(Intent(this, to))
            })
        }
    }

    /** The key-state part of the screen. */
    private fun drawState(keystore: Json?) {
        // StateRead sorts the held state into the cases below. Only Held goes on to the full
        // screen. enrolAgain gives a string resource or null, and only Unreadable fills in its
        // why.
        val read = StateRead.of(Shell::state)

        // Keys lost or unreadable: say so and offer to forget this phone.
        read.enrolAgain(keysExist)?.let { word ->
            list.addView(TextView(this).apply {
                text = if (read is StateRead.Unreadable) getString(word, read.why) else getString(word)
            })
            list.addView(button(getString(R.string.forget_phone)) { forgetHere() })
        }

        // Any read other than Held stops drawing here. Only None also shows recovery progress and
        // the ways into setup.
        if (read !is StateRead.Held) {
            if (read == StateRead.None) {
                // No keys here: show where a recovery stands, then the ways to set up.
                val home = RecoveryWaits(filesDir).home()
                // A held recovery returns early, so "no cards" and the setup buttons stay hidden
                // while it waits. A cancelled one shows its notice and then falls through to them.
                if (home == RecoveryWaits.Home.HELD) {
                    list.addView(TextView(this).apply {
                        setText(R.string.home_recovery_waiting)
                        textSize = 20f
                        setPadding(0, 16, 0, 8)
                    })
                    list.addView(button(getString(R.string.home_recovery_show)) {
                        startActivity(Intent(this, RecoveryActivity::class.java))
                    })
                    return
                }
                if (home == RecoveryWaits.Home.CANCELLED) {
                    list.addView(TextView(this).apply {
                        setText(R.string.home_recovery_cancelled)
                        textSize = 20f
                        setPadding(0, 16, 0, 8)
                    })
                    list.addView(button(getString(R.string.home_recovery_show)) {
                        startActivity(Intent(this, RecoveryActivity::class.java))
                    })
                }
                list.addView(TextView(this).apply { setText(R.string.no_cards) })
                setupWays()
            }
            return
        }

        // Keys are held and a recovery is also waiting here, so the owner can go back and finish
        // it.
        if (RecoveryWaits(filesDir).held()) {
            list.addView(button(getString(R.string.home_recovery_finish)) {
                startActivity(Intent(this, RecoveryActivity::class.java))
            })
        }
        setupWays()

        val state = read.state
        val access = LoudAlarm.access(this)
        // Everything below is decided by this model. The inputs are the state, the current time,
        // whether notifications are allowed, the keystore, whether a session is live, and
        // Shell.reach().
        val model = HomeModel(
            state, Shell.now(), access.notify, keystore,
            Shell.session.live() != null,
            Shell.reach(),
        )

        // Notifications are off for the app: say so before any alarm.
        if (model.notificationsOff) list.addView(TextView(this).apply {
            setText(R.string.alarms_off)
            setPadding(0, 16, 0, 16)
        })

        // Unseen alarms first, each with its own acknowledge button while unlocked.
        for (alarm in model.alarms) {
            // Louder alarms get larger text. Acknowledging needs an unlocked model. A locked one
            // only shows the alarm.
            list.addView(TextView(this).apply {
                text = alarmWords(this@HomeActivity, alarm)
                textSize = if (alarm.loud) 20f else 16f
                setPadding(0, 16, 0, 8)
            })
            if (model.unlocked) list.addView(
                button(getString(R.string.alarm_seen)) { acknowledge(alarm.cause) }
            )
        }
        // Alarms appearing for the first time are silenced and recorded as shown, from inside the
        // draw itself.
        if (model.showsFirst.isNotEmpty()) shown(model.showsFirst)

        // Only MARKED and SILENT have words. NONE adds nothing.
        val reachWords = when (model.notice) {
            Reach.Notice.MARKED -> R.string.lost_here
            Reach.Notice.SILENT -> R.string.unanswered_day
            Reach.Notice.NONE -> null
        }
        reachWords?.let { words ->
            list.addView(TextView(this).apply {
                setText(words)
                textSize = 20f
                setPadding(0, 16, 0, 8)
            })
        }
        // A restore that has not been announced yet.
        model.unannounced?.let { key ->
            list.addView(TextView(this).apply {
                // until is a millisecond time, shown as a short date and time.
                text = getString(R.string.unannounced, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(key.until)))
                textSize = 20f
                setPadding(0, 16, 0, 8)
            })
            // With announce and paper both null, listenToCancel takes the unseenCancel branch.
            list.addView(button(getString(R.string.cancel_restore_key)) { cancelRestore(null) })
        }
        if (model.deferred) list.addView(TextView(this).apply {
            setText(R.string.deferred_notice)
            textSize = 20f
            setPadding(0, 16, 0, 8)
        })
        // Restores waiting on paper, each with a cancel button.
        for (paper in model.paperWaits) {
            list.addView(TextView(this).apply {
                text = getString(R.string.paper_wait, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(paper.ends)))
                textSize = 20f
                setPadding(0, 16, 0, 8)
            })
            // Passing paper.restore makes listenToCancel take the paperCancel branch. That branch
            // is checked before announce.
            list.addView(button(getString(R.string.cancel_restore_key)) { cancelRestore(null, paper.restore) })
        }
        // Where each queued cancel stands on the server and in the room.
        for (line in model.outbox) list.addView(TextView(this).apply {
            // For example, a cancel the server accepted but the room has not yet received shows
            // path_ok for the server and path_owed for the room.
            text = getString(R.string.cancel_paths, pathWords(line.server), pathWords(line.room))
            setPadding(0, 8, 0, 8)
        })
        if (!model.unlocked) list.addView(TextView(this).apply {
            setText(R.string.locked_words)
            setPadding(0, 16, 0, 8)
        })
        if (model.cards.isEmpty() && model.unlocked) list.addView(TextView(this).apply {
            setText(R.string.no_cards)
        })
        // A card whose words could not be read still opens, labelled unreadable_card. Its request
        // id goes to ApproveActivity under "request".
        for (line in model.cards) list.addView(button(line.words ?: getString(R.string.unreadable_card)) {
            startActivity(Intent(this, ApproveActivity::class.java).putExtra("request", line.request))
        })
        // Announced restores, each with a cancel button.
        val time = DateFormat.getTimeInstance(DateFormat.SHORT)
        // Announced restores show only a short time. The other waits show a date and time. drill
        // chooses the drill wording. The same two arguments fill either string.
        for (line in model.announced) {
            val words = getString(
                if (line.drill) R.string.announced_drill else R.string.announced,
                line.gen,
                time.format(Date(line.until)),
            )
            list.addView(TextView(this).apply {
                text = words
                setPadding(0, 24, 0, 8)
            })
            list.addView(button(getString(R.string.cancel_restore_key)) { cancelRestore(line.announce) })
        }

        // Pending requests, with the clock running.
        for (pending in model.waits) {
            // A wait with a name is shown as a pending phone. Without a name it is shown as a
            // pending PIN. Both show when the wait ends.
            val words = pending.name?.let { name ->
                getString(R.string.pending_phone, name, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(pending.ends)))
            } ?: getString(R.string.pending_pin, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(pending.ends)))
            list.addView(TextView(this).apply {
                text = words
                setPadding(0, 24, 0, 8)
            })
            // A wait with its own card cancels through that card; otherwise it is asked here.
            list.addView(pending.card?.let { rid ->
                button(getString(R.string.wait_cancel_card)) { openCard(rid) }
            } ?: button(getString(R.string.wait_cancel)) { askCancel(model, pending) })
        }

        // The host's own reported state.
        if (model.status.isNotEmpty()) {
            list.addView(heading(R.string.status_heading))
            for (word in model.status) list.addView(TextView(this).apply { setText(word) })
        }

        // Keys, and what to do about them.
        if (model.weakerPhones.isNotEmpty() || model.removable.isNotEmpty()) {
            // The markable buttons and the note that a replacement is needed sit inside this
            // block. They show only when there are weaker phones or removable devices.
            list.addView(heading(R.string.keys_heading))
            for (name in model.weakerPhones)
                list.addView(TextView(this).apply { text = getString(R.string.weaker_phone, name) })
            for (device in model.removable) {
                val words = getString(
                    if (device.lost) R.string.remove_device_lost else R.string.remove_device,
                    device.name,
                )
                list.addView(button(words) { confirmRemoval(model, device) })
            }
            for (device in model.markable)
                list.addView(button(getString(R.string.mark_lost, device.name)) {
                    pickReplacement(model, device)
                })
            if (model.markNeedsReplacement)
                list.addView(TextView(this).apply { text = getString(R.string.mark_lost_needs_pending) })
        }

        // An empty 1×48 pixel view that spaces the actions from the lines above.
        list.addView(View(this), LinearLayout.LayoutParams(1, 48))

        // The alarm-access step is offered only while unlocked, and only when LoudAlarm still has
        // one to give.
        if (model.unlocked) access.next?.let { step ->
            list.addView(button(getString(R.string.allow_alarms)) { allowAlarms(step) })
        }

        // Actions are drawn in the order the model lists them.
        for (action in model.actions) when (action) {
            HomeModel.Action.OPEN -> list.addView(
                pinPad(this, getString(R.string.open_pin), PinKind.APPROVAL, ::openWithPin),
            )
            HomeModel.Action.SCREENS -> list.addView(
                button(getString(R.string.open_screens)) {
                    startActivity(Intent(this, BundleActivity::class.java))
                },
            )
            HomeModel.Action.ADD_PC -> list.addView(
                button(getString(R.string.add_pc)) {
                    val intent = Intent(this, CodeActivity::class.java)
                        .putExtra("kind", "scan").putExtra("expect", "pc-keys")
                    // "pc" is stored in asked. When CodeActivity returns, onResume passes the
                    // scanned bytes to codeRead under that kind.
                    askCode("pc", intent)
                },
            )
            HomeModel.Action.CONSOLE_CODE -> list.addView(
                button(getString(R.string.console_code)) {
                    val intent = Intent(this, CodeActivity::class.java).putExtra("kind", "console")
                    askCode("console", intent)
                },
            )
            HomeModel.Action.UNLOCK_HW -> list.addView(
                button(getString(R.string.unlock_hw)) {
                    chooseUnlockKey()
                },
            )
            HomeModel.Action.VALUES -> list.addView(
                button(getString(R.string.home_values)) {
                    startActivity(Intent(this, ValuesActivity::class.java))
                },
            )
            HomeModel.Action.SAVE_APP -> {
                list.addView(button(getString(R.string.app_copy_save)) { saveCopy() })
                // identity is placed here, next to the save button. draw then finds that it has a
                // parent and does not add it again.
                list.addView(identity)
            }
            // STOP sends the model's command and keeps the keys. REMOVE sends with forget set to
            // true, so Shell.forget runs only after an Ok reply.
            HomeModel.Action.STOP -> list.addView(
                button(getString(R.string.stop)) { command(model.command(action)!!, false) },
            )
            // Removing this phone forgets it here once the command went through.
            HomeModel.Action.REMOVE -> list.addView(
                button(getString(R.string.remove_phone)) { command(model.command(action)!!, true) },
            )
        }
    }

    /** Opens a session with the PIN, then wipes the PIN. */
    private fun openWithPin(pin: CharArray) {
        // The PIN array is zeroed inside the result callback, whatever the outcome. A Live session
        // leaves the status line empty. A Refused one shows its why. A thrown failure is turned
        // into words by Send.
        status.setText(R.string.opening)
        Shell.ownerAct(this, { owner -> Shell.openSession(owner, pin) }) { result ->
            pin.fill('\u0000')
            val failure = result.exceptionOrNull()
            val words = if (failure == null) {
                when (val opened = result.getOrThrow()) {
                    is SessionLink.Opened.Live -> null
                    is SessionLink.Opened.Refused -> getString(R.string.open_refused, opened.why)
                }
            } else {
                val (word, arg) = Send.words(Send.of(failure))
                if (arg == null) getString(word) else getString(word, arg)
            }
            runOnUiThread {
                refresh()
                status.text = words ?: ""
            }
        }
    }

    /** Silences the notifications of alarms now on screen and records them as shown. */
    private fun shown(causes: List<String>) {
        // Silencing happens at once on the calling thread. Recording happens on Shell.io, and a
        // failure to record is dropped without a message.
        for (cause in causes) LoudAlarm.silence(this, cause)
        Shell.io.execute {
            try {
                Shell.update { Alarm.shown(it, causes) }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The screen redraws after the update whether it succeeded or threw.
     */
    private fun acknowledge(cause: String) {
        Shell.io.execute {
            try {
                Shell.update { Alarm.acknowledge(it, cause) }
            } catch (_: Exception) {
            }
            runOnUiThread { refresh() }
        }
    }

    /** Leads the owner to the next setting the alarms need. */
    private fun allowAlarms(step: LoudAlarm.Access.Step) {
        // NOTIFY on API 33 and up, when the permission is not granted, asks for it at runtime with
        // request code 0 and returns. Otherwise it opens this app's notification settings.
        // FULL_SCREEN does nothing below API 34.
        when (step) {
            LoudAlarm.Access.Step.NOTIFY -> {
                if (Build.VERSION.SDK_INT >= 33 &&
                    checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 0)
                    return
                }
                startActivity(
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", packageName),
                )
            }
            LoudAlarm.Access.Step.DO_NOT_DISTURB ->
                startActivity(Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"))
            LoudAlarm.Access.Step.FULL_SCREEN ->
                if (Build.VERSION.SDK_INT >= 34) {
                    startActivity(
                        Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:$packageName")),
                    )
                }
        }
    }

    /**
     * asked must be set before the activity starts, because onResume on return reads it only once.
     */
    private fun askCode(kind: String, intent: Intent) {
        asked = kind
        startActivity(intent)
    }

    /** Acts on a code read by CodeActivity, if it is the kind that was asked for. */
    private fun codeRead(kind: String, read: CodeModel.Read) {
        // A code is used only when its kind and its read type match: console with Console, pc with
        // Scanned. Any other pairing is ignored. One timestamp is used for the request.
        val now = Shell.now()
        if (kind == "console" && read is CodeModel.Console) {
            ask { Ask.console(it, read.code, now) }
            return
        }
        if (kind == "pc" && read is CodeModel.Scanned) {
            ask { Ask.pc(it, read.bytes, now) }
        }
    }

    /** Lists the hardware keys that can be asked to unlock. */
    private fun chooseUnlockKey() {
        // If the keys are no longer held, the screen just redraws. Otherwise the list is replaced
        // by one button per key in newestAnchors, and the chosen kid is asked to unlock with the
        // same anchors.
        val state = (StateRead.of(Shell::state) as? StateRead.Held)?.state ?: return refresh()
        list.removeAllViews()
        UnlockKeys.buttons(this, state.newestAnchors) { kid ->
            ask { Approve.askUnlockHw(it, state.newestAnchors, kid, Shell.now()) }
        }.forEach(list::addView)
    }

    /**
     * Replaces the screen with a confirmation. Yes sends the model's removal command and keeps
     * this phone's keys. No goes back through refresh.
     */
    private fun confirmRemoval(model: HomeModel, device: HomeModel.DeviceLine) {
        list.removeAllViews()
        list.addView(TextView(this).apply {
            text = getString(R.string.remove_device_confirm, device.name, getString(device.kindWords))
            setPadding(0, 24, 0, 16)
        })
        list.addView(button(getString(R.string.remove_device_yes)) { command(model.removal(device), false) })
        list.addView(button(getString(R.string.remove_device_no)) { refresh() })
    }

    private fun openCard(request: String) {
        startActivity(Intent(this, ApproveActivity::class.java).putExtra("request", request))
    }

    /** Asks to cancel a pending request; opens the card for it once one arrives. */
    private fun askCancel(model: HomeModel, line: HomeModel.WaitLine) {
        // The retry asks again with the same model and line. Only a Sent result fetches and looks
        // up the cancel card. Errors in that step are ignored, so the result stays Sent and no
        // card opens.
        attempt({ askCancel(model, line) }) { owner ->
            val result = Send.asked(model.cancelAsk(line, owner, Shell.now()), Shell::call)
            if (result == Send.Result.Sent) {
                var card: String? = null
                try {
                    (application as ShellApp).fetch(false)
                    val state = Shell.state()
                    if (state != null) card = Waits.cancelCard(state, line.id, Shell.now())
                } catch (_: Exception) {
                }
                card?.let { rid -> runOnUiThread { openCard(rid) } }
            }
            result
        }
    }

    /** Picks which pending device replaces the one being marked lost. */
    private fun pickReplacement(model: HomeModel, device: HomeModel.DeviceLine) {
        // One button per replacement, each showing the device's name and when its wait ends.
        // Cancel returns to the home screen.
        list.removeAllViews()
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        list.addView(TextView(this).apply { text = getString(R.string.mark_lost_pick, device.name); setPadding(0, 24, 0, 16) })
        for (name in model.replacements) list.addView(button(getString(R.string.mark_lost_option, name.name, format.format(Date(name.ends)))) {
            confirmMark(model, device, name)
        })
        list.addView(button(getString(R.string.remove_device_no)) { refresh() })
    }

    /**
     * The final confirmation names the lost device, its replacement and the end of the
     * replacement's wait before anything is signed.
     */
    private fun confirmMark(model: HomeModel, device: HomeModel.DeviceLine, replacement: HomeModel.Replacement) {
        list.removeAllViews()
        val until = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(replacement.ends))
        list.addView(TextView(this).apply {
            text = getString(R.string.mark_lost_confirm, device.name, replacement.name, until)
            setPadding(0, 24, 0, 16)
        })
        list.addView(button(getString(R.string.mark_lost_yes)) { markLost(model, device, replacement) })
        list.addView(button(getString(R.string.remove_device_no)) { refresh() })
    }

    /** Marks a device lost, signed with a hardware key held to the phone. */
    private fun markLost(model: HomeModel, device: HomeModel.DeviceLine, replacement: HomeModel.Replacement) {
        // retry starts the whole touch over with the same choices. KeyStep.start gets three
        // lambdas: one readies the owner, one starts NFC listening on the UI thread, and one
        // reports NotAuthenticated. A thrown failure goes to stopped as well.
        val retry = { markLost(model, device, replacement) }
        refresh()
        holding = true
        status.setText(R.string.hold_key_touch)
        Shell.asking.execute {
            try {
                KeyStep.start(
                    { Shell.ownerReady(this) },
                    { runOnUiThread { listenToMark(model, device, replacement, retry) } },
                    { stopped(Send.Result.NotAuthenticated, retry) },
                )
            } catch (failure: Exception) {
                stopped(Send.of(failure), retry)
            }
        }
    }

    private fun listenToMark(model: HomeModel, device: HomeModel.DeviceLine, replacement: HomeModel.Replacement, retry: () -> Unit) {
        // Returns without listening once the activity is going away or the hold has been cleared,
        // for example by onPause.
        if (isFinishing || isDestroyed || !holding) return
        // nfc.on returns an error at once when it cannot listen. Otherwise its callback runs on a
        // tap. signed stays null unless model.markLost returns. A CheckError becomes Refused with
        // its check, and other failures are mapped by Send.attempt.
        val error = nfc.on { result ->
            var signed: Json? = null
            val sent = Send.attempt {
                try {
                    val state = Shell.state() ?: throw Refused("not-held")
                    val tapper = HardwareKey.NfcTapper(Ctap2Session(result.getOrThrow()))
                    signed = model.markLost(state, device, replacement, Shell.owner(this), Shell.now(), Commands.nonce(), tapper)
                    Send.Result.Sent
                } catch (failure: CheckError) {
                    Send.Result.Refused(failure.check)
                }
            }
            val mark = signed
            if (mark == null) stopped(sent, retry) else {
                runOnUiThread { stopHolding() }
                postMark(mark)
            }
        }
        if (error != null) stopped(Send.of(error), retry)
    }

    /**
     * The mark is recorded here first. A null from Shell.update throws Refused("not-held"), so
     * nothing is sent. The retry posts the same signed mark and needs no new key touch.
     */
    private fun postMark(mark: Json) {
        Shell.io.execute {
            said(Send.attempt {
                if (Shell.update { Waits.markedHere(it, mark) } == null) throw Refused("not-held")
                when (val reply = Shell.call("command", mark)) {
                    is Reply.Ok -> Send.Result.Sent
                    is Reply.Failed -> Send.replied(reply)
                }
            }) { postMark(mark) }
        }
    }

    /** Words for where a queued cancel stands: not yet sent, accepted, or refused. */
    private fun pathWords(state: String?): String = when (state) {
        // null means not yet sent, "ok" means accepted, and any other text is shown as the reason
        // for refusal.
        null -> getString(R.string.path_owed)
        "ok" -> getString(R.string.path_ok)
        else -> getString(R.string.path_refused, state)
    }

    /** Cancels a key restoration, signed with a hardware key held to the phone. */
    private fun cancelRestore(announce: String?, paper: String? = null) {
        // Same flow as markLost, except that the screen is not redrawn first. The retry repeats
        // the touch with the same announce and paper.
        holding = true
        status.setText(R.string.hold_key_touch)
        Shell.asking.execute {
            try {
                KeyStep.start(
                    { Shell.ownerReady(this) },
                    { runOnUiThread { listenToCancel(announce, paper) { cancelRestore(announce, paper) } } },
                    { stopped(Send.Result.NotAuthenticated) { cancelRestore(announce, paper) } },
                )
            } catch (failure: Exception) {
                stopped(Send.of(failure)) { cancelRestore(announce, paper) }
            }
        }
    }

    private fun listenToCancel(announce: String?, paper: String?, retry: () -> Unit) {
        // Same guard as in listenToMark: a cleared hold or a closing activity means no listening.
        if (isFinishing || isDestroyed || !holding) return
        val error = nfc.on { result ->
            var signed: Json? = null
            val sent = Send.attempt {
                try {
                    val state = Shell.state() ?: throw Refused("not-held")
                    val tapper = HardwareKey.NfcTapper(Ctap2Session(result.getOrThrow()))
                    // paper is checked first, then a missing announce. cancelled follows the same
                    // order, so the local record always matches what was signed.
                    signed = when {
                        paper != null -> Restores.paperCancel(
                            state, paper, Shell.owner(this), Shell.now(), tapper,
                        )
                        announce == null -> Restores.unseenCancel(state, Shell.owner(this), Shell.now(), tapper)
                        else -> Restores.cancel(state, announce, Shell.owner(this), Shell.now(), tapper)
                    }
                    Send.Result.Sent
                } catch (failure: CheckError) {
                    Send.Result.Refused(failure.check)
                }
            }
            val command = signed
            if (command == null) stopped(sent) { retry() } else {
                runOnUiThread { stopHolding() }
                postCancel(announce, paper, command)
            }
        }
        if (error != null) stopped(Send.of(error)) { retry() }
    }

    /**
     * The retry resends the same signed cancel, without another key touch.
     */
    private fun postCancel(announce: String?, paper: String?, cancel: Json) {
        Shell.io.execute { said(Send.attempt { cancelled(announce, paper, cancel) }) { postCancel(announce, paper, cancel) } }
    }

    /** A key touch ended without a command: clear the hold and say why. */
    private fun stopped(result: Send.Result, retry: () -> Unit) {
        // Clearing the hold and reporting both happen on the UI thread, so stopped can be called
        // from background threads.
        runOnUiThread { stopHolding(); said(result, retry) }
    }

    /** Stop waiting for a key touch. */
    private fun stopHolding() {
        // Both the flag and the NFC listener have to be reset. The flag alone would leave nfc
        // listening.
        holding = false
        nfc.off()
    }

    /** Records the cancel here and delivers it. */
    private fun cancelled(announce: String?, paper: String?, cancel: Json): Send.Result =
        Send.cancelHere(
            cancel,
            {
                // The local record follows the branch that signed the cancel: paper, unseen or
                // announced.
                when {
                    paper != null -> Restores.paperCancelledHere(it, paper, cancel)
                    announce == null -> Restores.unseenCancelledHere(it, cancel)
                    else -> Restores.cancelledHere(it, announce, cancel)
                }
            },
            Shell::update, Shell::now,
        ) {
            // The network is set up before the cancel goes out through Shell.call, with
            // Shell.relay and Shell.guard also passed.
            Network.ensure(this, true)
            Send.restoreCancel(cancel, Shell::call, Shell.relay, Shell::guard)
        }.result

    /**
     * forget is passed into the after step. It runs only on an Ok reply, never on a failure.
     */
    private fun command(named: Pair<String, Json>, forget: Boolean) {
        send("command", after = { if (forget) Shell.forget() }) {
            Commands.send(it, named.first, named.second, Shell.now(), Commands.nonce())
        }
    }

    /**
     * The retry calls make again with the owner key. For command that means a fresh time and nonce
     * on every attempt.
     */
    private fun send(route: String, after: () -> Unit = {}, make: (OwnerKey) -> Json) {
        attempt({ send(route, after, make) }) {
            val reply = Shell.call(route, make(it))
            when (reply) {
                is Reply.Ok -> { after(); Send.Result.Sent }
                is Reply.Failed -> Send.replied(reply)
            }
        }
    }

    /**
     * Signs the request with the owner key, and the retry builds it again.
     */
    private fun ask(make: (OwnerKey) -> Json): Unit = attempt({ ask(make) }) { Send.asked(make(it), Shell::call) }

    /** Runs [block] with the owner key and reports the outcome. */
    private fun attempt(retry: () -> Unit, block: (OwnerKey) -> Send.Result) {
        // A failure thrown from ownerAct or from the block is mapped by Send.of. Otherwise the
        // block's own result is reported.
        Shell.ownerAct(this, { owner -> Send.attempt { block(owner) } }) { attempted ->
            val result = attempted.exceptionOrNull()
                ?.let { Send.of(it) }
                ?: attempted.getOrThrow()
            said(result, retry)
        }
    }

    /** Say what an attempt came to, offering a retry where one can help. */
    private fun said(result: Send.Result, retry: () -> Unit) {
        // The retry and forget buttons go straight under the status line. Forget is inserted
        // second, so when both appear it sits above retry. The next full redraw removes them.
        runOnUiThread {
            refresh()
            val (words, arg) = Send.words(result)
            status.text = arg?.let { getString(words, it) } ?: getString(words)
            if (result.retries) {
                val again = button(getString(R.string.try_again)) { retry() }
                // Right under the status line.
                list.addView(again, list.indexOfChild(status) + 1)
            }
            // If the key is gone the way back is forgetting the phone, not asking again.
            if (result == Send.Result.KeyGone) {
                val forget = button(getString(R.string.forget_phone)) { forgetHere() }
                list.addView(forget, list.indexOfChild(status) + 1)
            }
        }
    }

    /** Forgets the keys held on this phone. */
    private fun forgetHere() {
        // Runs on Shell.io. Success clears the status line. A failure shows the exception's class
        // name.
        Shell.io.execute {
            try {
                Shell.forget()
                runOnUiThread { refresh(); status.text = "" }
            } catch (failure: Exception) {
                runOnUiThread { refresh(); status.text = getString(R.string.refused, failure.javaClass.simpleName) }
            }
        }
    }

    /**
     * Bundle key under which onSaveInstanceState stores consentAsked and onCreate reads it back.
     */
    private companion object {
        /** See [HomeActivity.consentAsked]. */
        const val CONSENT_ASKED = "shell.app.home.consentAsked"
    }

}
