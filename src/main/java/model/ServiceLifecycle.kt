package model

import android.app.Service

/** The running playback service, which registers itself here so that the module can stop it. */
class ServiceLifecycle {
    @Volatile var service: Service? = null

    fun stopService() {
        // Does nothing when no service is registered.
        service?.stopSelf()
    }

    companion object {
        val instance = ServiceLifecycle()
    }
}
