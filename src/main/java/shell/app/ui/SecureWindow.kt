package shell.app.ui

import android.app.Activity
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * Window protections for the app's screens.
 */
object SecureWindow {

    /**
     * Called from SecureActivity.onCreate, before any content is set.
     */
    fun apply(activity: Activity) {
        val window = activity.window
        // No screenshots or screen recording of this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Hide other apps' overlay windows while this window is shown.
        window.setHideOverlayWindows(true)
        // setRecentsScreenshotEnabled exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // No thumbnail of this activity in recents.
            activity.setRecentsScreenshotEnabled(false)
        }
    }

    /** Mark [view] as holding sensitive data for accessibility services, where
     * the API exists. */
    fun sensitive(view: View) {
        // setAccessibilityDataSensitive exists only from API 34. Older versions leave the view
        // unmarked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            view.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES)
        }
    }

    /** Whether a touch should be dropped because another window fully or
     * partly covers this one. */
    fun obscured(flags: Int): Boolean =
        flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0
}
