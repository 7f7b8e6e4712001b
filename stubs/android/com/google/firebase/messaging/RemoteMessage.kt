// Stand-in for Firebase's RemoteMessage, because Firebase needs Google's servers and Play services, which cannot run here.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
