package shell.app.ui

import java.io.File
import java.security.cert.X509Certificate
import java.util.Base64
import shell.app.R
import shell.app.web.PrivateAuthority
import shell.protocol.check.NetworkPlan
import shell.protocol.device.DeviceState
import shell.protocol.json.Json
import shell.protocol.json.parseCanonical

/**
 * The values this device trusts, built from what is already stored on it.
 */
class ValuesModel(
    state: DeviceState,
    plan: Json,
    /** The pinned authority certificate. `null` ⇒ not fetched yet. */
    authority: X509Certificate?,
) {
    /**
     * A root shorter than eight characters is shown whole.
     */
    val root8 = state.root.take(8)
    private val p = NetworkPlan.read(plan)
    val lines = listOf(
        Line(R.string.values_identity, state.identity, "identity"),
        Line(R.string.values_root, state.root, "root"),
        Line(R.string.values_wg, Base64.getEncoder().encodeToString(p.safe.wg), "wg_pub"),
        Line(R.string.values_endpoint, p.safe.endpoint, "endpoint"),
        Line(R.string.values_host, p.safeHost, "safe.host"),
        Line(R.string.values_port, p.safePort.toString(), "safe.port"),
    )
    val authority = authority?.let { pem(it.encoded) }

    /** All lines and the authority as plain text, one entry per line. */
    val text: String = buildList {
        // Uses the fixed English name rather than the localized label, so this text reads the same
        // in every locale.
        lines.forEach { add("${it.name} ${it.value}") }
        // The PEM loses its trailing newline so the joined text ends without a blank line.
        add(if (this@ValuesModel.authority == null) "$AUTHORITY $NOT_YET" else "$AUTHORITY\n${this@ValuesModel.authority.trimEnd('\n')}")
    }.joinToString("\n")

    /** A line the user reads — `label` is a string resource, `value` is on screen. */
    data class Line(val label: Int, val value: String, val name: String)

    companion object {
        const val AUTHORITY = "authority"
        const val NOT_YET = "not fetched yet"

        /**
         * Reads the device state from [load] and the stored network plan.
         * `null` if either is missing or reading fails.
         */
        fun read(load: () -> DeviceState?, files: File): ValuesModel? =
            try {
                val state = (StateRead.of(load) as? StateRead.Held)?.state
                // A missing file, or a directory with that name, gives a null plan rather than an
                // exception.
                val plan = File(files, "network.json").takeIf { it.isFile }?.readBytes()?.let(::parseCanonical)
                if (state == null || plan == null) null
                else ValuesModel(state, plan, PrivateAuthority.pinned(files))
            } catch (_: Exception) {
                // Any failure while reading or parsing is reported the same way as missing data.
                null
            }

        /** PEM armour of a DER certificate, in 64-column lines. */
        fun pem(der: ByteArray): String {
            // The MIME encoder inserts no separator after the last line, so the END line needs its
            // own newline. For example, 100 DER bytes give 136 characters, in lines of 64, 64 and
            // 8.
            val body = Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.US_ASCII)).encodeToString(der)
            return "-----BEGIN CERTIFICATE-----\n$body\n-----END CERTIFICATE-----\n"
        }
    }
}
