// Stand-in for Firebase Cloud Messaging (push stand-in, see README). Registering makes a token and
// unregistering drops it; each is handed to the app's push service as an intent, which the host
// starts the way Android starts a service. Pushes that the safe-server stand-in sends reach the same
// service the same way.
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

    /** A push sent to this app, as the server's side of Firebase hands it on; dropped while unregistered. */
    fun send(data: Map<String, String>) {
        if (token == null) return
        deliver(Intent(FirebaseMessagingService.ACTION).also { data.forEach(it::putExtra) })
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
