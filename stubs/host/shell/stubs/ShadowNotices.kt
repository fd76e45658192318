// Stand-in for the system's notification service (host, see README): Robolectric's shadow of
// NotificationManager, with the full-screen grant that Android 14 keeps per app and the settings
// page sets. A fresh install holds no such grant.
package shell.stubs

import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class ShadowNotices : ShadowNotificationManager() {
    @Implementation
    protected fun canUseFullScreenIntent(): Boolean = fullScreen

    companion object {
        @Volatile
        var fullScreen = false
    }
}
