// Stand-in for Firebase's messaging service (push stand-in, see README): it reads each intent it is
// started with as a new token, a dropped token, or a push whose extras are the message's data. As
// Firebase does, it hands each on from a thread of its own, not the main thread.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onRegistered(token: String) {}

    open fun onUnregistered(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        events.execute {
            when {
                extras == null -> Unit
                extras.containsKey(REGISTERED) -> onRegistered(extras.getString(REGISTERED)!!)
                extras.containsKey(UNREGISTERED) -> onUnregistered(extras.getString(UNREGISTERED)!!)
                else -> onMessageReceived(RemoteMessage(extras.keySet().associateWith { extras.getString(it).orEmpty() }))
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION = "com.google.firebase.MESSAGING_EVENT"
        internal const val REGISTERED = "registered"
        internal const val UNREGISTERED = "unregistered"

        /** One thread for the events, in the order they came. */
        private val events = java.util.concurrent.Executors.newSingleThreadExecutor()
    }
}
