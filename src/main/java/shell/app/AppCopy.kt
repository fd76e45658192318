package shell.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import shell.app.ui.ScreenReading
import shell.app.ui.ValuesModel
import shell.protocol.device.Refused
import shell.protocol.json.Hex

/** The app's own installed `.apk`: its sha-256 line, its signing certificate line, and the
 * share sheets that hand them or the apk itself to another app. */
object AppCopy {

    const val TYPE = "application/vnd.android.package-archive"

    // The name the apk is offered under.
    const val NAME = "app.apk"

    const val TEXT = "text/plain"

    /** The file [path] names, or null when it names none: only `/app.apk`, the installed apk at
     * [sourceDir]. A split install throws [Refused], since one file cannot carry it. */
    @Throws(Refused::class)
    fun served(sourceDir: String?, splits: Array<String>?, path: String): File? =
        when (path) {
            "/$NAME" -> {
                // A split install is refused even when the base file exists, because one file
                // cannot carry every split.
                if (!splits.isNullOrEmpty()) throw Refused("app-split")
                val file = sourceDir?.let(::File)
                if (file?.isFile == true) file else null
            }
            else -> null
        }

    /** The apk's sha-256 as hex in groups of four, or null when there is no such file. */
    @Throws(IOException::class, Refused::class)
    fun sha256(sourceDir: String?, splits: Array<String>?): String? {
        // Going through served gives the hash the same split refusal and the same null for a
        // missing file as the copy that is served.
        val file = served(sourceDir, splits, "/"+NAME) ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            // The file is read in 64 KiB pieces so the whole apk is never held in memory. A read
            // of -1 ends the stream, and any other count is fed as is.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // SHA-256 gives 32 bytes, so 64 hex characters, shown as 16 groups of four joined by 15
        // spaces.
        return Hex.encode(digest.digest()).chunked(4).joinToString(" ")
    }

    // The last line shown, keyed by the apk path it was read from.
    @Volatile private var known: Pair<String, String>? = null

    // One background thread for reading the apk's hash off the UI thread.
    private val reading = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "app-copy-sha256")
    }

    /** Shows the hash line for [screen]'s own apk: the remembered line when the path still
     * matches, otherwise one read on [reading] and handed back on the UI thread while the screen
     * is alive. */
    fun shown(screen: Activity, show: (String) -> Unit) {
        val info = screen.applicationInfo
        // The remembered line is reused only for the same sourceDir. A different path is read
        // again.
        known?.takeIf { it.first == info.sourceDir }?.let {
            show(it.second)
            return
        }
        ScreenReading.take(
            reading,
            {
                // The split or unread line is remembered too, so a failed read is not retried for
                // the same path.
                line(
                    info.sourceDir,
                    info.splitSourceDirs,
                    { screen.getString(R.string.app_sha256, it) },
                    screen.getString(R.string.app_sha256_split),
                    screen.getString(R.string.app_sha256_unread),
                ).also { known = info.sourceDir to it }
            },
            screen::runOnUiThread,
            { !screen.isFinishing && !screen.isDestroyed },
            show,
        )
    }

    /** The hash line under [hash]; [split] for a split install, [unread] when there is no file or
     * it cannot be read. */
    fun line(
        sourceDir: String?,
        splits: Array<String>?,
        hash: (String) -> String,
        split: String,
        unread: String,
    ): String = try { sha256(sourceDir, splits)?.let(hash) ?: unread } catch (e: Refused) {
        // A Refused here can only be the split refusal from served.
        split
    } catch (e: IOException) {
        unread
    }

    /** The hex sha-256 of the signing certificate, or null unless there is exactly one signer. */
    fun certSha256(signers: List<ByteArray?>?): String? {
        // A null list, an empty list, more than one signer, or a single null entry all give null.
        val signer = signers?.singleOrNull() ?: return null
        return Hex.encode(MessageDigest.getInstance("SHA-256").digest(signer))
    }

    /** The certificate line under [hash], or [unread] when there is no single signer. */
    fun certLine(
        signers: List<ByteArray?>?,
        hash: (String) -> String,
        unread: String,
    ): String = certSha256(signers)?.let(hash) ?: unread

    /** The certificates this app's apk contents are signed with, or null when the platform gives
     * none. */
    @Suppress("DEPRECATION")
    fun signers(context: Context): List<ByteArray?>? {
        val info = try {
            val manager = context.packageManager
            // API 33 and above take PackageInfoFlags. Older levels use the deprecated int
            // overload, hence the suppression.
            if (Build.VERSION.SDK_INT >= 33) {
                manager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                )
            } else {
                manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If this package cannot be found under its own name, there are no signers to give.
            return null
        }
        val signing = info.signingInfo ?: return null
        return signing.apkContentsSigners?.map { it.toByteArray() as ByteArray? }
    }

    /** The shared text: [line], then the text of [values] when there are any. */
    fun shared(line: String, values: ValuesModel?): String =
        listOfNotNull(line, values?.text).joinToString("\n")

    /** The chooser title: one for the certificate line alone, another when values go with it. */
    @androidx.annotation.StringRes
    fun shareWords(values: ValuesModel?): Int =
        if (values == null) R.string.app_cert_share else R.string.app_values_share

    /** A chooser that sends the [shared] text. */
    fun shareLine(context: Context, line: String, values: ValuesModel?): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType(TEXT).putExtra(
            Intent.EXTRA_TEXT, shared(line, values),
        ),
        context.getString(shareWords(values)),
    )

    /** The authority of this package's copy provider. */
    fun authority(packageName: String) = "$packageName.appcopy"

    /** A chooser that sends the installed apk through the copy provider with a read grant. A split
     * install throws [Refused]. */
    @Throws(Refused::class)
    fun share(activity: Activity): Intent {
        // This is checked before a URI or grant is built, matching the refusal in served.
        if (!activity.applicationInfo.splitSourceDirs.isNullOrEmpty()) throw Refused("app-split")
        val uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authority(activity.packageName)).path(NAME).build()
        val send = Intent(Intent.ACTION_SEND).setType(TYPE)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Some resolvers reach a stream through ClipData rather than EXTRA_STREAM alone.
        send.clipData = ClipData.newRawUri(NAME, uri)
        return Intent.createChooser(send, activity.getString(R.string.app_copy_save))
    }
}
