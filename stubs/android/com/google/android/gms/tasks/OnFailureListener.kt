// Stand-in for Play services' OnFailureListener, because Google Play services cannot run here.
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
