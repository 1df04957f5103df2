/*
 * Hands ViewModelProvider a LogInViewModel built on the held Context; modelClass is not consulted,
 * and the result is cast to the requested T.
 */
package io.glide.fieldagent.module.login

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LogInViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LogInViewModel(context) as T
}
