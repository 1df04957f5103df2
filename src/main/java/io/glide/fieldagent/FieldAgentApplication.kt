package io.glide.fieldagent

import android.app.Application

import fr.pelderio.sop.vk.VirtualKeyManager

/**
 * The app's start: creates the virtual-key SDK, which the network layer reads on task start.
 */
open class FieldAgentApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VirtualKeyManager.createInstance(this)
    }
}
