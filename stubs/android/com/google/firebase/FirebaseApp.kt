// Stand-in for Firebase's FirebaseApp, because Firebase needs Google's servers and Play services, which cannot run here.
package com.google.firebase

import android.content.Context

/** One default app per process, that is per Application. */
class FirebaseApp private constructor(internal val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(this) { listOfNotNull(app?.takeIf { it.applicationContext === context.applicationContext }) }

        // As Firebase's start-up does; a second call returns the app already set up.
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            getApps(context).firstOrNull() ?: FirebaseApp(context.applicationContext).also { app = it }
        }

        internal fun defaultApp(): FirebaseApp? = synchronized(this) { app }
    }
}
