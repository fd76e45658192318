// Stand-in for Firebase's app registry (push stand-in, see README): the app's process always has
// one app, whose context carries registrations to the app's push service.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context) {
    companion object {
        @Volatile
        internal var app: FirebaseApp? = null

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> =
            listOf(app ?: FirebaseApp(context.applicationContext).also { app = it })
    }
}
