/*
 * Hosts the main Compose UI for one signed-in session and returns to the login screen when the
 * view model asks for log-out. The session comes from the launching Intent and feeds a
 * MainViewModel built by a factory.
 */
package io.glide.fieldagent.module.main

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.lifecycle.ViewModelProvider
import io.glide.fieldagent.R
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.module.login.LogInActivity
import io.glide.fieldagent.theme.FieldAgentTheme

class MainActivity : AppCompatActivity() {

    internal val viewModel: MainViewModel by lazy {
        // The launching Intent must carry a Session under SESSION; without one, the non-null cast
        // throws on first access.
        val session = intent.extras?.get(SESSION) as Session
        val factory = MainViewModelFactory(this, session)
        // ViewModelProvider returns the existing MainViewModel after a configuration change, so
        // the factory only runs when none exists yet.
        ViewModelProvider(this, factory)[MainViewModel::class.java]
    }

    @ExperimentalAnimationApi
    @ExperimentalFoundationApi
    @ExperimentalMaterialApi
    @ExperimentalComposeUiApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observeViewModel()
        setContent {
            FieldAgentTheme {
                MainScreen(user = viewModel.session.backUser, session = viewModel.session, onLogOut = viewModel::logOut)
            }
        }
    }

    private fun observeViewModel() {
        viewModel.shouldLogOut.observe(this) { shouldLogOut ->
            if (shouldLogOut) {
                // Starts the login screen with a fade and leaves this session's screen.
                startActivity(Intent(this, LogInActivity::class.java))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                // Finishing removes this activity, so Back from the login screen does not return
                // to the ended session.
                finish()
            }
        }
    }

    companion object {
        const val SESSION = "session"
    }
}
