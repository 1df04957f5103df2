/*
 * Keeps the signed-in session for the main screen and handles log-out by clearing the saved
 * password, then signalling observers through a flag that stays unset until logOut runs.
 */
package io.glide.fieldagent.module.main

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.glide.fieldagent.models.Session
import io.glide.fieldagent.util.Preferences

class MainViewModel(
    context: Context,
    val session: Session
): ViewModel() {
    private val preferences: Preferences = Preferences(context)

    private var _shouldLogOut = MutableLiveData<Boolean>()
    val shouldLogOut: LiveData<Boolean>
        get() = _shouldLogOut

    fun logOut() {
        preferences.password = null
        // postValue can be called from any thread and delivers true to observers later, on the
        // main thread.
        _shouldLogOut.postValue(true)
    }
}
