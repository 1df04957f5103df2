/*
 * The Robolectric host's application (robolectric.properties): the app's own start, with the host
 * installed first and what the phone does around an app that Robolectric leaves out: the phone is
 * online (a validated Wi-Fi network), the manifest's start-up provider (WorkManager's initializer)
 * runs before the app's onCreate, once per JVM like the app's singletons, and the app's services
 * started or bound through the application run in-process, one instance each.
 */
package io.glide.fieldagent.host

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import androidx.startup.InitializationProvider
import io.glide.fieldagent.FieldAgentApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class HostApplication : FieldAgentApplication() {
    companion object {
        private var providersStarted = false
        private val services = HashMap<String, Service>()
        private var startId = 0
    }

    override fun onCreate() {
        Host.install()
        goOnline()
        // a phone names the process after the package; Robolectric leaves it null once the application has meta-data
        if (applicationInfo.processName == null) applicationInfo.processName = packageName
        if (!providersStarted) {
            providersStarted = true
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        }
        super.onCreate()
    }

    private fun goOnline() {
        val manager = getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        connectivity.setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    override fun startService(service: Intent): ComponentName? = start(service) ?: super.startService(service)

    override fun startForegroundService(service: Intent): ComponentName? = start(service) ?: super.startForegroundService(service)

    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        service.component ?: return super.bindService(service, conn, flags)
        onMain {
            val binder = running(service)!!.onBind(service)
            Handler(Looper.getMainLooper()).post { conn.onServiceConnected(service.component, binder) }
        }
        return true
    }

    private fun start(intent: Intent): ComponentName? {
        intent.component ?: return null
        onMain { running(intent)!!.onStartCommand(intent, 0, ++startId) }
        return intent.component
    }

    /** A phone creates, starts and binds services on the main thread, whichever thread asked. */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    @Suppress("UNCHECKED_CAST")
    private fun running(intent: Intent): Service? {
        val name = intent.component?.className ?: return null
        services[name]?.let { return it }
        // known before its onCreate, which may bind to it
        val controller = Robolectric.buildService(Class.forName(name) as Class<Service>, intent)
        services[name] = controller.get()
        return controller.create().get()
    }
}
