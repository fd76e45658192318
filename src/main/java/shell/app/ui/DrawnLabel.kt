/*
 * Paints label, centred across and down, over whatever the TextView itself draws, with the Silent
 * delegate set from construction.
 */
package shell.app.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.TextView

/**
 * Draws its label, centered and vertically middled, silent to accessibility.
 */
class DrawnLabel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : TextView(context, attrs, defStyle) {
    var label: String = ""
        set(value) {
            field = value
            // Requests a redraw so onDraw shows the new label.
            invalidate()
        }

    init {
        accessibilityDelegate = Silent
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = paint
        paint.color = currentTextColor
        val x = (width - paint.measureText(label)) / 2
        // The baseline sits half of (descent + ascent) above the middle, so with height 100,
        // ascent -30 and descent 8, y = 50 + 11 = 61.
        val y = height / 2f - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(label, x, y, paint)
    }
}
