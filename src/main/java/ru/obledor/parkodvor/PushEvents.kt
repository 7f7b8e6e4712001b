/*
 * Unit signal flow; a one-slot buffer lets push handling emit without suspending.
 */
package ru.obledor.parkodvor

import kotlinx.coroutines.flow.MutableSharedFlow

object PushEvents { val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1) }
