package shell.app.ui

import shell.protocol.check.tryParse
import shell.protocol.codes.Codes
import shell.protocol.json.get
import shell.protocol.json.str

/** Reading one code of the kind asked: a console code, a scanned code, or Sheet B. */
object CodeModel {
    sealed interface Read

    /** A console code, as typed. */
    class Console(val code: String) : Read

    /** What a scan gave, as bytes. */
    class Scanned(val bytes: ByteArray) : Read

    /** The scalar Sheet B holds. */
    class SheetB(val scalar: ByteArray) : Read

    /** A console code that reads, or null. */
    fun console(text: String): Read? =
        text.trim().takeIf { Codes.readConsoleCodeOrNull(it) != null }?.let(::Console)

    /** The text a scan gave, when it is the document [expect] names (any text without one), or null. */
    fun scanned(text: String, expect: String?): Read? {
        val bytes = text.trim().toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty() || (expect != null && tryParse(bytes)["t"].str != expect)) return null
        return Scanned(bytes)
    }

    /** Sheet B's code when its check characters agree, or null. The typed characters are wiped. */
    fun sheetB(typed: CharArray): Read? = try {
        SheetB(Codes.readSheetBCode(typed))
    } catch (e: Codes.CodeError) {
        null
    } finally {
        typed.fill('\u0000')
    }
}
