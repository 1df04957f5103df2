/*
 * The Robolectric host: what a phone and the outside world give the app, set up once per JVM for
 * the tests and the start alike (stand-in servers on loopback, settings pointed at them, providers
 * the phone would have).
 */
package io.glide.fieldagent.host

import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyApi
import java.security.Security

object Host {
    private var installed = false

    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        Security.addProvider(AndroidKeyStoreProvider())
        System.setProperty(VirtualKeyApi.BASE_URL_PROPERTY, KeyServer.start())
    }
}
