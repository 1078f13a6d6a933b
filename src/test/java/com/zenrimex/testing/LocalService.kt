package com.zenrimex.testing

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric records the app's startService/bindService calls without running the service: this
 * creates one instance of [type], hands its binder to every bindService, and delivers the start
 * intents the app sends it, as the framework would.
 */
class LocalService<T : Service>(private val type: Class<T>) {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val controller = Robolectric.buildService(type).create()
    val service: T get() = controller.get()
    val actions = mutableListOf<String?>()

    init {
        service.onBind(Intent(app, type))?.let { shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, type), it) }
    }

    /** Runs onStartCommand for each start intent sent to this service since the last call. */
    fun deliverStarts(): Boolean {
        var delivered = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return delivered
            if (intent.component?.className != type.name) continue
            actions += intent.action
            controller.withIntent(intent).startCommand(0, actions.size)
            delivered = true
        }
    }

    fun destroy() = controller.destroy()
}
