package shell.app.ui

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import shell.app.R

/**
 * Reads one code of the kind asked (extra `kind`: `console`, `scan` with `expect`, or `sheet-b`)
 * and hands it to the screen that asked through [take]. This phone has no camera here, so a
 * scanned code is taken as the text a scan gives, pasted or typed.
 */
class CodeActivity : SecureActivity() {
    private lateinit var root: LinearLayout
    private lateinit var note: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        note = TextView(this).apply { textSize = 16f }
        setSecureContent(root)
        val kind = intent.getStringExtra("kind")
        if (kind == "sheet-b") {
            root.addView(note)
            root.addView(sheetBPad(this, getString(R.string.sheet_b_typed)) { read(CodeModel.sheetB(it)) })
            return
        }
        if (kind == "scan") root.addView(TextView(this).apply { setText(R.string.camera_needed); textSize = 16f })
        val field = EditText(this).apply {
            setHint(R.string.code_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        root.addView(field)
        root.addView(note)
        root.addView(Button(this).apply {
            setText(android.R.string.ok)
            setOnClickListener {
                val text = field.text.toString()
                read(if (kind == "scan") CodeModel.scanned(text, intent.getStringExtra("expect")) else CodeModel.console(text))
            }
        })
    }

    /** A code that reads goes back to the asking screen; any other shows [R.string.code_bad]. */
    private fun read(code: CodeModel.Read?) {
        if (code == null) {
            note.setText(R.string.code_bad)
            return
        }
        last = code
        finish()
    }

    companion object {
        @Volatile
        private var last: CodeModel.Read? = null

        /** The last code read, handed over once. */
        fun take(): CodeModel.Read? = synchronized(this) { last.also { last = null } }
    }
}
