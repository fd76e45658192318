// Stand-in for a Firebase push message (push stand-in, see README).
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
