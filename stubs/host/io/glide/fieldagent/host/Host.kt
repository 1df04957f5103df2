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

    /** The stand-in backend (BackendServer) that fieldagent.baseUrl points at, started by install(). */
    lateinit var backend: BackendServer
        private set

    /**
     * Puts the backend vehicle's MovinBlue car in the phone's Bluetooth range (the MovinBlue SDK
     * stand-in's), with its transceiver id, key user and lock state from the backend's data.
     */
    fun placeMovinBlueCar(vehicleId: String, ignitionOn: Boolean = false, keyDetected: Boolean = true) {
        val keys = backend.getBluetoothToken(vehicleId)!!.getAsJsonObject("vehicleKeys")
        com.movinblue.sdk.MIBManager.placeVehicleInRange(keys.get("movinblue_cidpu").asString,
            keys.get("movinblue_key_user_id").asString, backend.isLocked(vehicleId), ignitionOn, keyDetected)
    }

    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        Security.addProvider(AndroidKeyStoreProvider())
        System.setProperty(VirtualKeyApi.BASE_URL_PROPERTY, KeyServer.start())
        backend = BackendServer.start(0)
        placeMovinBlueCar("vehicle-4") // the seeded MovinBlue car, parked by the phone
        System.setProperty("fieldagent.baseUrl", backend.baseUrl)
        // bindService creates the app's own service and unbinding the last client destroys it, as on a phone
        System.setProperty("robolectric.bindRealServices", "true")
    }

    /** Places the stand-in Invers box of a vehicle, provisioned with the vehicle's Bluetooth token, within the phone's reach. */
    fun placeInversBox(vehicleId: String, scooter: Boolean = false) = InversBox.place(backend.getBluetoothToken(vehicleId)!!, scooter)

    /** Places the stand-in virtual-key car of a vehicle (its VIN is the token's deviceId) within the phone's reach. */
    fun placeVirtualKeyCar(vehicleId: String) = VirtualKeyCar(backend.getBluetoothToken(vehicleId)!!.get("deviceId").asString)
}
