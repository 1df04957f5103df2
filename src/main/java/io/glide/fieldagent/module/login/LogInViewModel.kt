/*
 * Runs the login screen. On construction it tries to sign in with the email and password stored in
 * Preferences; otherwise the user signs in by hand. Both paths call ApiService.logIn and post a
 * Session of the returned user and token to LiveData, while Compose state flags and an error value
 * report progress to the UI.
 */
package io.glide.fieldagent.module.login

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.network.ApiService
import io.glide.fieldagent.util.Preferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LogInViewModel(context: Context) : ViewModel() {
    // Private variables
    private val _session = MutableLiveData<Session>()

    private val preferences = Preferences(context)

    // UI Relative
    val isAutomaticallyLoggingIn: MutableState<Boolean> = mutableStateOf(true)
    val isManuallyLoggingIn: MutableState<Boolean> = mutableStateOf(false)
    val error: MutableState<LogInError?> = mutableStateOf<LogInError?>(null)

    // Public Methods
    fun getSession(): LiveData<Session> = _session
    fun getLastUsedEmail(): String? = preferences.email

    // Private Methods

    private suspend fun suspendedAutoLogIn() {
        isAutomaticallyLoggingIn.value = true

        val username = preferences.email
        val password = preferences.password

        // Both stored values are needed; with either missing, the automatic state ends after a
        // one-second delay.
        if (username != null && password != null) {
            viewModelScope.launch {
                try {
                    val (user, jwt) = ApiService.logIn(
                        email = username,
                        password = password
                    )
                    _session.postValue(Session(backUser = user, authToken = jwt))
                } catch (e: Exception) {
                    error.value = LogInError.Automatic(e.message ?: "")
                    // A business error clears only the password, so the email survives for
                    // getLastUsedEmail and the next automatic attempt takes the no-credentials
                    // branch.
                    if (e is FAError.Business) preferences.password = null
                }
            }
        } else {
            delay(1000)
            isAutomaticallyLoggingIn.value = false
        }
    }

    // Public Methods (with handlers)

    fun autoLogIn() {
        viewModelScope.launch {
            suspendedAutoLogIn()
        }
    }

    fun manuallyLogIn(email: String, password: String) {
        // Ignores repeat submits while a request is running.
        if (isManuallyLoggingIn.value) return
        viewModelScope.launch {
            try {
                // The email is saved before the request, so it is kept even when login fails,
                // while the password is stored only after success.
                preferences.email = email
                isManuallyLoggingIn.value = true

                val (user, jwt) = ApiService.logIn(
                    email = email,
                    password = password
                )
                isManuallyLoggingIn.value = false
                _session.postValue(Session(backUser = user, authToken = jwt))
                preferences.password = password
            } catch (e: Exception) {
                // Reset here too so the guard above releases after a failure.
                isManuallyLoggingIn.value = false
                error.value = LogInError.Manual(e.message ?: "")
            }
        }
    }

    fun onHandleError() {
        error.value = null
    }

    fun logOut() {
        // The email stays, so the login form can still offer it.
        preferences.password = null
        isAutomaticallyLoggingIn.value = false
    }

    // Setup & Top Level Coordination

    init {
        autoLogIn()
    }
}
