package shell.app.ui

import android.content.Context
import android.widget.Button
import shell.app.R
import shell.protocol.device.Approve
import shell.protocol.json.Json

/**
 * Builds one button per [Approve] recipient; a click reports the recipient's `kid`
 * as the chosen key.
 */
object UnlockKeys {
    /**
     * Each recipient gets one button, in the order Approve.recipients returns them.
     */
    fun buttons(context: Context, anchors: Json, chosen: (String) -> Unit): List<Button> =
        Approve.recipients(anchors).map { recipient ->
            Button(context).apply {
                text = recipient.name ?: context.getString(R.string.sheet_b_name)
                isAllCaps = false
                // Reports the kid rather than the shown name, so recipients with the same name
                // stay distinct.
                setOnClickListener { chosen(recipient.kid) }
            }
        }
}
