/*
 * Hosts the authentication fragments, turns the credentials they submit into a credentials object,
 * and passes it to an AuthenticationViewModel. onCreate reads the server URL, display mode and
 * invitation token from the launch intent. It then attaches AuthFragments, obtains the view model
 * and gives it the intent's Messenger. Each submission shows a progress bar, and the view model's
 * status LiveData then hides it and clears errors, shows an error, or finishes the activity.
 * IUIActivityCallback is delegated to a stub that only logs warnings.
 */
package com.pelvaro.work.common.discover.multimode.ui.tokenauthentication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Messenger

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelvaro.work.IUIActivityCallback
import com.pelvaro.work.IUIActivityThreadRunnable
import com.pelvaro.work.authcontroller.AuthToUIData.DisplayMode
import com.pelvaro.work.common.activities.FTUActivity
import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationConfigurationParams
import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationStatus
import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationStatus.AUTHENTICATION_DONE
import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationStatus.INVALID_CREDENTIALS
import com.pelvaro.work.common.discover.multimode.authentication.AuthenticationStatus.NO_ERROR
import com.pelvaro.work.common.discover.multimode.authentication.BasicCredentials
import com.pelvaro.work.common.discover.multimode.authentication.InvitationUrlOnly
import com.pelvaro.work.common.discover.multimode.authentication.TwoFactorCredentials
import com.pelvaro.work.common.discover.multimode.authentication.UserCredentials
import com.pelvaro.work.common.discover.multimode.authentication.UserPinCredentials
import com.pelvaro.work.common.discover.multimode.authentication.token.ViewModelFactoryFactory
import com.pelvaro.work.common.discover.multimode.extensions.getParcelableOrThrow
import com.pelvaro.work.log.Logger
import com.pelvaro.work.x1fragments.AuthFragments
import com.pelvaro.work.x1fragments.AuthFragments.PassLoginInformation
import com.tellelin.R

// Activity hosting the authentication fragments.
class TokenAuthenticationActivity : AppCompatActivity(), PassLoginInformation, IUIActivityCallback by UiCallbackDelegate() {
    private val logger = Logger.getLogger(TokenAuthenticationActivity::class.java.simpleName)

    /**
     * Assigned in onCreate before the status observer is registered. sendCredentials and the back
     * and unsupported-action callbacks all depend on it.
     */
    private lateinit var viewModel: AuthenticationViewModel

    /**
     * Set in onCreate together with displayMode. sendCredentials reads both, so a call before
     * onCreate would throw UninitializedPropertyAccessException.
     */
    private lateinit var serverUrlStr: String
    private lateinit var displayMode: DisplayMode
    /**
     * Only INVITATION_URL_ONLY requires this value. The basic and PIN modes pass it along as it
     * is, and the two-factor mode leaves it out.
     */
    private var invitationToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.token_authentication_activity)

        val authenticationParamsBundle = intent.getBundleExtra("AUTHENTICATION_PARAMS_BUNDLE")
            ?: throw IllegalArgumentException("Expecting a bundle!")
        // A null result is also turned into IllegalArgumentException, with the same message that a
        // missing bundle gets.
        val parcelables = authenticationParamsBundle.getParcelableOrThrow<AuthenticationConfigurationParams>("AUTHENTICATION_PARAMS") ?: throw IllegalArgumentException("Expecting a bundle!")

        serverUrlStr = parcelables.serverUrlStr
        displayMode = parcelables.displayMode
        invitationToken = parcelables.invitationToken

        // After recreation the fragment manager restores the fragment under AUTH_FRAGMENT, so it
        // is added only on first creation and the restored one keeps its state.
        if (savedInstanceState == null) {
            val authFragments = AuthFragments.newInstance(
                    parcelables.username,
                    parcelables.hasKnownPassword,
                    parcelables.offlinePin,
                    parcelables.displayMode,
                    parcelables.errorString,
                    -1,
                    parcelables.subtitleStringId
            )

            // commitNow runs the transaction synchronously, so withAuthFragments can find the
            // fragment by tag as soon as onCreate returns.
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, authFragments, AUTH_FRAGMENT)
                    .commitNow()
        }

        // The provider scopes the instance to this activity, so it survives configuration changes.
        // The factory supplies the concrete subclass of the abstract type.
        viewModel = ViewModelProvider(this, ViewModelFactoryFactory.factory).get(AuthenticationViewModel::class.java)

        // Read from the intent's top-level extras, not from the params bundle. A missing Messenger
        // aborts creation.
        val messenger = intent.extras?.getParcelable<Messenger>("AUTHENTICATION_MESSENGER")
                ?: throw java.lang.IllegalArgumentException("A Messenger is expected!")
        viewModel.messenger = messenger

        // The observer follows the activity lifecycle. LiveData redelivers its latest status when
        // the activity becomes active again, for example after recreation.
        viewModel.authenticationStatusLiveData.observe(this, object  : Observer<AuthenticationStatus> {
            override fun onChanged(authenticationError: AuthenticationStatus?) {

                // Every status change hides the progress bar before branching, so each outcome
                // ends the spinner that sendCredentials started.
                hideProgressBar()

                // A null status is treated as an error and thrown. Statuses other than the three
                // listed only hide the progress bar.
                when (authenticationError ?: throw java.lang.IllegalStateException("Authentication error can't be null!")) {
                    NO_ERROR -> {
                        withAuthFragments {
                            it.clearErrors()
                        }
                    }

                    INVALID_CREDENTIALS -> {
                        showError(R.string.incorrect_credentials)
                    }
                    AUTHENTICATION_DONE -> {
                        finish()
                    }
                    else -> {

                    }
                }
            }
        })
    }

    /**
     * Logs the exception when it is created and returns it, so callers can write "?: throw
     * illegalArgument(...)" inside expressions.
     */
    private fun illegalArgument(s: String): java.lang.IllegalArgumentException {
        val ex = java.lang.IllegalArgumentException(s)
        logger.e("", ex)
        return ex
    }

    /**
     * Called by AuthFragments through PassLoginInformation. Only the username, password and token
     * are used, and the underscored parameters are ignored. For example, MDM_TOKEN_ONLY with token
     * "1234" builds UserPinCredentials(serverUrlStr, username, "1234", invitationToken), and any
     * password is dropped.
     */
    override fun sendCredentials(
            _unusedEmptyServerString: String?,
            usernameString: String,
            passwordString: String?,
            tokenString: String?, // This is either a PIN or a 2FA Token
            _unusedPin: String?,
            _unusedIsCharlotteError: Boolean) {

        // Hidden again only by the status observer in onCreate.
        showProgressBar()

        // Each supported display mode needs its own set of non-null inputs, and a missing one
        // throws before authenticate is called. Modes not listed throw
        // UnsupportedOperationException.
        val credentials: UserCredentials = when (displayMode) {

            DisplayMode.PASSWORD_ONLY -> BasicCredentials(
                    serverUrlStr,
                    usernameString,
                    passwordString ?: throw illegalArgument("Password can't be null!"),
                    invitationToken
            )

            DisplayMode.PASSWORD_AND_TOKEN -> TwoFactorCredentials(
                    serverUrlStr,
                    usernameString,
                    passwordString ?: throw illegalArgument("Password can't be null!"),
                    tokenString ?: throw illegalArgument("Expecting a TwoFactor PIN!")
            )

            DisplayMode.MDM_TOKEN_ONLY -> {
                UserPinCredentials(
                    serverUrlStr,
                    usernameString,
                    tokenString ?: throw illegalArgument("Pin can't be null!"),
                    invitationToken
                )
            }

            // Password and token are ignored here, and the invitation token must be present.
            DisplayMode.INVITATION_URL_ONLY -> InvitationUrlOnly(
                    serverUrlStr,
                    usernameString,
                    invitationToken ?: throw illegalArgument("Invitation can't be null!")
            )

            else -> throw UnsupportedOperationException("Unsupported displayMode: $displayMode")
        }

        // The outcome reaches this activity only through authenticationStatusLiveData.
        viewModel.authenticate(credentials)
    }

    /**
     * This fragment action is not handled here. Only its name is forwarded to the view model.
     */
    override fun onSendWorxHomeLog() {
        viewModel.unsupportedOperation("onSendWorxHomeLog")
    }

    override fun onForgotWorxPinClicked(clearOfflinePassword: Boolean) {
        viewModel.unsupportedOperation("onForgotWorxPinClicked")
    }

    /**
     * Cancellation is reported first. NEW_TASK with CLEAR_TASK then clears the existing task, so
     * FTUActivity starts as the new root, and this activity finishes.
     */
    override fun onBackPressed() {
        viewModel.userCanceled()

        val backIntent = Intent(this, FTUActivity::class.java)
        backIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(backIntent)
        finish()
    }

    // AUTH FRAGMENT METHODS
    private fun showError(@StringRes resId: Int) {
        // The message is resolved through the fragment's getString, and the fragment is looked up
        // first, so nothing happens when it is absent.
        withAuthFragments { it.showError(it.getString(resId), null) }
    }

    private fun showProgressBar() {
        withAuthFragments {
            it.onAsyncTaskPreExecute()
        }
    }

    private fun hideProgressBar() {
        withAuthFragments  {
            it.onAsyncTaskDismiss()
        }
    }

    /**
     * Looks up the fragment by AUTH_FRAGMENT and skips the lambda when none is attached. A
     * fragment of another type under that tag would cause a ClassCastException on the cast.
     */
    private fun withAuthFragments(lambda: (AuthFragments) -> Unit) {
        val authFragments = supportFragmentManager.findFragmentByTag(AUTH_FRAGMENT)
        if (authFragments != null) {
            lambda(authFragments as AuthFragments)
        }
    }

    // The auth fragments collect the credentials, so these callbacks are not needed.
    class UiCallbackDelegate : IUIActivityCallback {
        private val logger = Logger.getLogger(UiCallbackDelegate::class.java.simpleName)

        /**
         * Launches nothing and always reports RESULT_CANCELED.
         */
        override fun startActivityAndWaitForResult(intent: Intent): Int {
            logger.w("startActivityAndWaitForResult(): Not implemented!")

            return Activity.RESULT_CANCELED
        }

        override fun launchActivity(intent: Intent) {
            logger.w("launchActivity(): Not implemented!")
        }

        /**
         * No activity is ever returned, so callers always get null.
         */
        override fun getVisibleActivity(): Activity? {
            logger.w("getVisibleActivity(): Not implemented!")

            return null
        }

        /**
         * The task is never run.
         */
        override fun runOnUiThread(task: IUIActivityThreadRunnable) {
            logger.w("runOnUiThread(): Not implemented!")
        }
    }
}
