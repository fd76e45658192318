// Stand-in for the phone's screen and finger (see README): inside a Robolectric sandbox it boots
// the app as Android would, keeps the activity stack Android would keep, and plays the user's
// clicks, typing, keys and answers to the system's dialogs.
package shell.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import java.util.Base64
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import shell.app.Shell
import shell.app.net.TunnelRecoveryLink
import shell.app.nfc.PivAttestation
import shell.protocol.device.FileStateStore
import shell.app.ui.DrawnLabel
import shell.app.ui.HomeActivity

class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<ActivityController<out Activity>>()

    /** The system's VPN consent dialog, while the app waits on it: who asked, and its request code. */
    private var consentFor: Pair<Activity, Int>? = null

    /** How many service starts were run. */
    private var started = 0

    /** A page of the system's over the app: a settings page, or a permission's dialog that closes when answered. */
    private class Page(val title: String, val dialog: Boolean, val buttons: Map<String, () -> Unit>)

    private var page: Page? = null

    /** The last permission request the system answered, and the full-screen notices it handled. */
    private var answered: Any? = null
    private val noticed = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<android.app.Notification, Boolean>())

    private val notices = app.getSystemService(NotificationManager::class.java)

    init {
        fresh()
    }

    /** The phone as a fresh install leaves it: the app's parts made anew, the system's grants and dialogs as on a new phone. */
    private fun fresh() {
        // Robolectric keeps one sandbox, and so one Shell, for the tests of a run, while each test
        // gets a new application: the Shell's parts made on first use are made again for it, as a
        // new process would.
        for ((name, made) in listOf(
            "store\$delegate" to lazy { FileStateStore(File(app.filesDir, "state")) },
            "reachStore\$delegate" to lazy { FileStateStore(File(app.filesDir, "reach")) },
            "recoveryLink\$delegate" to lazy { TunnelRecoveryLink(app) },
        )) {
            val held = Shell::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
            held.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(held, made.value)
        }
        // Nor is anything of the earlier test's process connected or open.
        shell.app.net.Network.stop()
        Shell.session.end()
        Shell.own = null
        // Install-time permissions, granted as Android grants them.
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.USE_FULL_SCREEN_INTENT,
            Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.HIDE_OVERLAY_WINDOWS,
            Manifest.permission.NFC,
        )
        // A phone with a screen lock, unlocked; the VPN asks for consent once.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).apply {
            setIsDeviceSecure(true)
            setIsKeyguardSecure(true)
            setIsDeviceLocked(false)
        }
        ShadowVpnService.setPrepareResult(Intent(CONSENT))
        // Notifications wait for the user's grant, as on a fresh install of Android 13 on.
        shadowOf(notices).setNotificationsEnabled(false)
        shadowOf(notices).setNotificationPolicyAccessGranted(false)
        ShadowNotices.fullScreen = false
        // Installed as a release is: signed, with one certificate of the stand-in's own.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = android.content.pm.SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(android.content.pm.Signature(YubiKeyCard.rootCertificate.encoded)))
        }
        StandInKeyStore.install()
        // NFC, on; the stand-in keys' attestation root is trusted beside Yubico's.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        System.setProperty(PivAttestation.ADDED_ROOTS, "-----BEGIN CERTIFICATE-----\n" +
            Base64.getMimeEncoder().encodeToString(YubiKeyCard.rootCertificate.encoded) + "\n-----END CERTIFICATE-----\n")
        // The tunnel's addresses are played on this machine.
        System.setProperty("shell.tunnel.host", "127.0.0.1")
    }

    val top: Activity? get() = stack.lastOrNull()?.get()

    /** The phone is lost: a new one takes its place with the app freshly installed, the hardware keys still at hand. */
    fun newPhone() {
        stack.removeLastOrNull()?.pause()?.stop()?.destroy()
        while (stack.isNotEmpty()) stack.removeLast().destroy()
        consentFor = null
        page = null
        // What the old phone had under way ends with it.
        Shell.io.submit {}.get()
        app.getSystemService(android.app.job.JobScheduler::class.java).cancelAll()
        app.filesDir.deleteRecursively()
        app.filesDir.mkdirs()
        fresh()
        Shell.init(app)
        launch()
    }

    /** Starts the launcher activity, as a tap on the app's icon does. */
    fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HomeActivity::class.java)
        stack.add(Robolectric.buildActivity(HomeActivity::class.java, intent).setup())
        settle()
    }

    /** Locks or unlocks the phone. */
    fun lock(locked: Boolean) {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(locked)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked)
        app.sendBroadcast(Intent(if (locked) Intent.ACTION_SCREEN_OFF else Intent.ACTION_USER_PRESENT))
        settle()
    }

    /** Runs what the main thread has due, starts what the app started and drops what it finished. */
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            // As Android does, the activity coming up starts before the one leaving stops.
            while (stack.isNotEmpty() && stack.last().get().isFinishing) {
                val gone = stack.removeLast().pause()
                stack.lastOrNull()?.let { it.restart().start().resume().visible() }
                gone.stop().destroy()
                changed = true
            }
            val top = top ?: return
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) {
                changed = true
                val forResult = shadowOf(top).nextStartedActivityForResult
                if (intent.action == CONSENT) {
                    consentFor = top to (forResult?.requestCode ?: -1)
                } else {
                    val cls = intent.component?.className?.takeIf { it.startsWith("shell.") }
                        ?.let { Class.forName(it).asSubclass(Activity::class.java) }
                    val setting = SETTINGS[intent.action]
                    if (setting != null) {
                        page = Page("Settings: ${setting.first}", false, mapOf("Allow" to { grant(setting.second) }))
                        stack.last().pause().stop()
                    } else if (cls == null) system = describe(intent)
                    if (cls != null) {
                        val left = stack.last().pause()
                        stack.add(Robolectric.buildActivity(cls, intent).setup())
                        left.stop()
                    }
                }
            }
            // Services the app started run as Android runs them.
            val service = shadowOf(app).nextStartedService
            if (service != null) {
                changed = true
                val name = service.component?.className ?: app.packageManager.resolveService(service, 0)?.serviceInfo?.name
                if (name != null) Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service::class.java), service)
                    .create().startCommand(0, ++started).destroy()
            }
            // A permission asked for shows the system's dialog over the app.
            shadowOf(top).lastRequestedPermission?.takeIf { it !== answered && page == null }?.let { asked ->
                answered = asked
                changed = true
                page = Page("Allow ${app.applicationInfo.loadLabel(app.packageManager)}: ${asked.requestedPermissions.joinToString()}?", true,
                    mapOf("Allow" to { asked.requestedPermissions.forEach(::grant) }, "Don't allow" to {}))
                stack.last().pause()
            }
            // An alarm's full-screen notice opens its screen while the phone is locked, when the app may.
            val shown = try { shadowOf(notices).allNotifications } catch (e: ConcurrentModificationException) { emptyList() }
            for (n in shown) if (n.fullScreenIntent != null && noticed.add(n) &&
                app.getSystemService(KeyguardManager::class.java).isKeyguardLocked && notices.canUseFullScreenIntent()) {
                n.fullScreenIntent.send()
                changed = true
            }
            if (!changed) return
        }
    }

    /** Grants [what]: a permission, or one of the settings pages' switches. */
    private fun grant(what: String) {
        when (what) {
            NOTIFY -> shadowOf(notices).setNotificationsEnabled(true)
            POLICY -> shadowOf(notices).setNotificationPolicyAccessGranted(true)
            FULL_SCREEN -> ShadowNotices.fullScreen = true
        }
        if (what.startsWith("android.permission.")) shadowOf(app).grantPermissions(what)
        if (what == Manifest.permission.POST_NOTIFICATIONS) grant(NOTIFY)
    }

    /** Closes the system's page, the app coming back. */
    private fun closePage(dialog: Boolean) {
        page = null
        stack.last().let { if (dialog) it.resume() else it.restart().start().resume().visible() }
        settle()
    }

    /** Lets background work run for [seconds], the main thread taking what it posts. */
    fun wait(seconds: Double) {
        val until = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            settle()
            Thread.sleep(20)
        } while (System.nanoTime() < until)
        settle()
    }

    /** Every view shown, in order. */
    private fun views(v: View = top!!.findViewById(android.R.id.content)): List<View> =
        if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun words(v: View): String? = when (v) {
        is DrawnLabel -> v.label
        is TextView -> v.text?.toString()
        else -> null
    }

    /** What the system showed last over the app: a share sheet or a settings page, described. */
    private var system: String? = null

    private fun describe(intent: Intent): String {
        val sent = if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent else intent
        val what = listOfNotNull(sent.action, sent.type, sent.data?.toString(), sent.getStringExtra(Intent.EXTRA_TEXT),
            sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)?.toString())
        return "[system] " + what.joinToString(" ")
    }

    /** What the screen shows: the title, then each text, field and button, and which are enabled. */
    fun screen(): String {
        consentFor?.let { return "== VPN connection request\n[button] OK\n[button] Cancel" }
        page?.let { p -> return (listOf("== ${p.title}") + p.buttons.keys.map { "[button] $it" }).joinToString("\n") }
        val top = top ?: return "== (no screen)"
        val lines = mutableListOf("== ${top.title} (${top.javaClass.simpleName})")
        for (v in views()) {
            val w = words(v) ?: continue
            val off = if (v.isEnabled) "" else " (disabled)"
            lines += when {
                v is EditText -> "[field] ${if (w.isEmpty()) "(${v.hint})" else w}${if (v.hasFocus()) " *" else ""}$off"
                v is Button || v is DrawnLabel && v.isClickable -> "[button] $w$off"
                w.isBlank() -> continue
                else -> w
            }
        }
        system?.let { lines += it }
        return lines.joinToString("\n")
    }

    /** Clicks the button or key whose words are [text]. */
    fun click(text: String) {
        system = null
        consentFor?.let { (activity, code) ->
            val ok = text.equals("OK", ignoreCase = true)
            if (!ok && !text.equals("Cancel", ignoreCase = true)) throw IllegalArgumentException("no button \"$text\"")
            consentFor = null
            if (ok) ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).callOnActivityResult(code, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            return settle()
        }
        page?.let { p ->
            (p.buttons[text] ?: throw IllegalArgumentException("no button \"$text\""))()
            return if (p.dialog) closePage(true) else settle()
        }
        val target = views().filter { it.isClickable && words(it) == text }.lastOrNull()
            ?: views().filter { it.isClickable && words(it)?.contains(text, ignoreCase = true) == true }.lastOrNull()
            ?: throw IllegalArgumentException("no button \"$text\"")
        if (!target.isEnabled) throw IllegalStateException("\"$text\" is not enabled")
        target.performClick()
        settle()
    }

    /** Types [text] into the focused field when it is empty, else into the first empty field, else the only one. */
    fun type(text: String) {
        val fields = views().filterIsInstance<EditText>()
        val field = fields.firstOrNull { it.hasFocus() && it.text.isEmpty() } ?: fields.firstOrNull { it.text.isEmpty() }
            ?: fields.singleOrNull() ?: throw IllegalArgumentException("no field to type into")
        field.requestFocus()
        field.setText(text)
        settle()
    }

    /** Copies [text] to the clipboard, as copying it in another app does. */
    fun clip(text: String) {
        app.getSystemService(android.content.ClipboardManager::class.java).setPrimaryClip(android.content.ClipData.newPlainText("copied", text))
    }

    /** Empties every field shown. */
    fun clear() {
        views().filterIsInstance<EditText>().forEach { it.setText("") }
        settle()
    }

    /** Presses the keys of the pin pad shown, one character each; `<` is the back key. */
    fun pad(keys: String) {
        val labels = views().filterIsInstance<DrawnLabel>().filter { it.isClickable }
        for (c in keys) {
            val label = if (c == '<') labels.last().label else c.toString()
            (labels.firstOrNull { it.label == label } ?: throw IllegalArgumentException("no key $c")).performClick()
        }
        settle()
    }

    /** The keys this run holds, by number. */
    private val keys = mutableMapOf<Int, YubiKeyCard>()

    /**
     * Holds key [n] to the phone: a fresh one the first time unless [kind] asks for a `used` one
     * (PIN, PUK and management key changed, a key in 9D) or a `blocked` one (its PIN blocked).
     */
    fun tap(n: Int, kind: String? = null) {
        val card = key(n, kind)
        val id = byteArrayOf(0x04, (SERIAL shr 16).toByte(), (SERIAL shr 8).toByte(), n.toByte())
        ShadowCardIsoDep.cards[ShadowCardIsoDep.key(id)] = card
        val tag = Tag.createMockTag(id, intArrayOf(NFC_A, ISO_DEP), arrayOf(Bundle(), Bundle()), 0L)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        if (!adapter.isInReaderMode) throw IllegalStateException("nothing on the screen is listening for a key")
        adapter.dispatchTagDiscovered(tag)
        wait(1.0)
    }

    /** Key [n], brought the first time as [kind] asks. */
    fun key(n: Int, kind: String? = null): YubiKeyCard = keys.getOrPut(n) {
        YubiKeyCard(SERIAL + n).also { if (kind == "used") it.used() else if (kind == "blocked") it.blocked() }
    }

    /** Runs the scheduled job [id] as the system's scheduler does when its time comes; false when none is scheduled. */
    fun job(id: Int): Boolean {
        val info = app.getSystemService(android.app.job.JobScheduler::class.java).getPendingJob(id) ?: return false
        val service = Robolectric.buildService(Class.forName(info.service.className).asSubclass(android.app.job.JobService::class.java)).create().get()
        service.onStartJob(android.app.job.JobParameters(null, null, id, info.extras, null, null, 0, false, false, false, null, null, null))
        wait(1.0)
        return true
    }

    /** Goes back, as the system's back gesture does. */
    fun back() {
        system = null
        if (consentFor != null) return click("Cancel")
        page?.let { return if (it.dialog) click("Don't allow") else closePage(false) }
        top?.onBackPressed()
        settle()
    }

    /** Answers the owner prompt shown. */
    fun prompt(ok: Boolean) {
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) throw IllegalStateException("no owner prompt is shown")
        if (ok) {
            StandInKeyStore.authenticated()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        } else ShadowBiometricPrompt.cancelCurrentSession()
        settle()
    }

    companion object {
        private const val SERIAL = 20_000_000
        private const val NFC_A = 1
        private const val ISO_DEP = 3

        /** The settings pages the host plays: their titles and what their switch grants. */
        private const val NOTIFY = "notifications"
        private const val POLICY = "do-not-disturb"
        private const val FULL_SCREEN = "full-screen"
        private val SETTINGS = mapOf(
            "android.settings.APP_NOTIFICATION_SETTINGS" to ("Notifications" to NOTIFY),
            "android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS" to ("Do Not Disturb access" to POLICY),
            "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT" to ("Full-screen notifications" to FULL_SCREEN),
        )

        /** The action of the system's VPN consent dialog here. */
        const val CONSENT = "android.net.vpn.CONSENT"
    }
}
