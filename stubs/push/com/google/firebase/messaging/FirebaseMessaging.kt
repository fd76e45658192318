// Stand-in for Firebase Cloud Messaging (push stand-in, see README). Registering makes a token and
// unregistering drops it; each is handed to the app's push service as an intent, which the host
// starts the way Android starts a service. Pushes reach the same service the same way.
package com.google.firebase.messaging

import android.content.Intent
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseMessaging internal constructor() {
    @Volatile
    private var token: String? = null

    fun register() {
        val made = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        token = made
        deliver(Intent(FirebaseMessagingService.ACTION).putExtra(FirebaseMessagingService.REGISTERED, made))
    }

    fun unregister() {
        val dropped = token ?: return
        token = null
        deliver(Intent(FirebaseMessagingService.ACTION).putExtra(FirebaseMessagingService.UNREGISTERED, dropped))
    }

    private fun deliver(intent: Intent) {
        val context = FirebaseApp.app?.context ?: return
        context.startService(intent.setPackage(context.packageName))
    }

    internal companion object {
        val instance = FirebaseMessaging()
    }
}

val Firebase.messaging: FirebaseMessaging get() = FirebaseMessaging.instance
