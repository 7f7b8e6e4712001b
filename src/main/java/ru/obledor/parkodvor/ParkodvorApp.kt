package ru.obledor.parkodvor

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager starts on demand from this configuration, as PushRegistration.enqueue needs it.
 */
class ParkodvorApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
