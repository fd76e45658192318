/*
 * Adapts an Android Context and the Shell singletons to the SetupFlow.Platform contract the setup
 * wizard calls. Most members are getters that read Shell or the Context on each access, so they
 * reflect whatever Shell holds at that moment. Links forwards each pairing network step to the
 * matching network helper.
 */
package shell.app.ui

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.wireguard.config.Config
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.cert.X509Certificate
import java.util.concurrent.Executor
import shell.app.R
import shell.app.Shell
import shell.app.keys.PhoneKeys
import shell.app.net.FirstAuthority
import shell.app.net.FirstContact
import shell.app.net.FirstSetup
import shell.app.net.Network
import shell.app.net.SafeClient
import shell.app.net.Tunnel
import shell.protocol.make.RoundKey
import shell.protocol.wire.Connection

/** The Android side of the setup wizard: files, keys, executors, the clock and the UI thread
 *  that [SetupFlow] asks its platform for. */
internal class SetupPlatform(private val app: Context) : SetupFlow.Platform {

    override val files: File get() = app.filesDir
    override val keys: PhoneKeys get() = Shell.keys
    override fun round(): RoundKey = Shell.keys.round
    override val name: String get() = Build.MODEL
    override val anyKey: String get() = app.getString(R.string.setup_any_key)
    override val lookup: String? get() = FirstSetup.SHEET_A_LOOKUP
    override val asking: Executor get() = Shell.asking
    override val io: Executor get() = Shell.io
    override val reading: Executor get() = Shell.reading

    /**
     * Bound to the main looper once, when the platform is built.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Runs the block at once when already on the main thread, so it finishes before ui returns;
     * from any other thread it is queued on the main looper and runs later.
     */
    override fun ui(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    override fun now(): Long = Shell.now()

    /**
     * Blocks the calling thread, so a call made from ui code would stall the main thread.
     */
    override fun pause(ms: Long) = Thread.sleep(ms)

    /** The network pieces the pairing step uses. */
    override val links = object : FirstSetup.Links {
        override val app get() = this@SetupPlatform.app.packageName
        override fun slot(config: Config) = Network.slot(this@SetupPlatform.app, config)
        @Throws(IOException::class)
        override fun contact() = FirstContact.connect()
        override fun authority(host: String, at: InetSocketAddress) = FirstAuthority.take(host, at)
        override fun front(authority: X509Certificate, host: String, at: InetSocketAddress): Connection =
            SafeClient(authority, host, at).connect()
        override fun wireGuard(): ByteArray = Tunnel.key(files, Shell.keys)
        override fun normal() {
            Network.start(this@SetupPlatform.app)
        }
    }
}
