// Stand-in for Firebase's entry object (push stand-in, see README).
package com.google.firebase

object Firebase
