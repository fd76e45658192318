/*
 * Passes each push message's data to the app's push receiver, and stores or deletes the push token
 * under the app's files directory as registrations change.
 */
package shell.app.alarm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import shell.app.ShellApp

class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        (application as ShellApp).push.receive(message.data)
    }

    override fun onRegistered(token: String) {
        Push.keepToken(filesDir, token)
    }

    override fun onUnregistered(token: String) {
        // The stored token is deleted only if it equals this one, so a newer kept token survives.
        Push.dropToken(filesDir, token)
    }
}
