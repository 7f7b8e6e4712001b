// Stand-in for Play services' OnSuccessListener, because Google Play services cannot run here.
package com.google.android.gms.tasks

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}
