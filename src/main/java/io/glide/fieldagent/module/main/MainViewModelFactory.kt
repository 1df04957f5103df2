/*
 * Hands ViewModelProvider a MainViewModel built from the held Context and Session; modelClass is
 * not consulted, and the result is cast to the requested T.
 */
package io.glide.fieldagent.module.main

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.glide.fieldagent.models.Session

class MainViewModelFactory(private val context: Context, private val session: Session) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(context, session) as T
}
