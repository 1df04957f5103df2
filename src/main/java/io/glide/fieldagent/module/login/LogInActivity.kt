/*
 * Hosts the login screen and hands off to the main screen once a session exists. onCreate first
 * subscribes to the view model's session stream and then sets Compose content. That content reads
 * the login-in-progress flags, the last used email and the current error from the view model. User
 * actions such as retry, log out, log in and error handling go straight back to view model
 * methods.
 */
package io.glide.fieldagent.module.login

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.lifecycle.ViewModelProvider
import io.glide.fieldagent.R
import io.glide.fieldagent.module.main.MainActivity
import io.glide.fieldagent.theme.FieldAgentTheme

class LogInActivity : AppCompatActivity() {

    /**
     * Created lazily on first access, which happens in observeViewModel during onCreate, through a
     * factory that receives this activity.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            this,
            LogInViewModelFactory(this)
        ).get(LogInViewModel::class.java)
    }

    @ExperimentalAnimationApi
    @ExperimentalComposeUiApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        observeViewModel()

        setContent {
            FieldAgentTheme {
                LogInScreen(
                    isAutoLoggingIn = viewModel.isAutomaticallyLoggingIn.value,
                    isManuallyLoggingIn = viewModel.isManuallyLoggingIn.value,
                    lastUsedEmail = viewModel.getLastUsedEmail(),
                    error = viewModel.error.value,
                    onHandleError = viewModel::onHandleError,
                    onRetry = viewModel::autoLogIn,
                    onLogOut = viewModel::logOut,
                    onLogIn = viewModel::manuallyLogIn
                )
            }
        }
    }

    private fun observeViewModel() {
        // Null sessions are ignored; each non-null emission starts the main screen.
        viewModel.getSession().observe(this) { session ->
            session?.let {
                startActivity(
                    Intent(this, MainActivity::class.java).apply {
                        putExtra(MainActivity.SESSION, session)
                        // Combining NEW_TASK with CLEAR_TASK removes this activity and everything
                        // beneath it, so Back from the main screen cannot return to login.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                )
                // Replaces the default transition animation with a fade for this navigation.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }
}
