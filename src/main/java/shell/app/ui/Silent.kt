package shell.app.ui

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** Tells accessibility services nothing of a view: no events, no text, no content. */
object Silent : View.AccessibilityDelegate() {
    override fun sendAccessibilityEvent(host: View, eventType: Int) {}

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {}

    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean = true

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {}

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.text = null
        info.contentDescription = null
    }
}
