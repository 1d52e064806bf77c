package com.pelvaro.work.common.discover.multimode.authentication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse
import com.pelvaro.work.common.discover.multimode.ui.tokenauthentication.TokenAuthenticationActivity
import com.pelvaro.work.common.discover.multimode.utils.Failure
import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.common.discover.multimode.utils.Success
import com.pelvaro.work.log.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Message.what codes the authentication UI sends back through the messenger.
 */
const val CANCELED_BY_USER = 2
const val COMPLETED = 1
const val KEY_AUTHENTICATION_MESSENGER = "AUTHENTICATION_MESSENGER"
const val KEY_AUTHENTICATION_PARAMS = "AUTHENTICATION_PARAMS"
const val KEY_AUTHENTICATION_PARAMS_BUNDLE = "AUTHENTICATION_PARAMS_BUNDLE"
const val KEY_AUTHENTICATION_RESULT = "AUTHENTICATION_RESULT"

/**
 * This class provides a way to start authentication UI and wait until it is finished.
 * Since startAuthentication function will block and /must/ be called on a worker thread,
 * the additional logic is used to lock the calling thread and display the UI on
 * the main thread. See "startAuthentication" to see how this is accomplished.
 */
class BlockingAuthenticationProvider(val logger: Logger) {
    /**
     * The wait condition; it guards against spurious wakeups and is reset after every run.
     */
    private var ready : AtomicBoolean = AtomicBoolean(false)
    private lateinit var content: Result<LoginResponse>

    /**
     * True while one caller owns the UI and the shared result; other callers wait their turn.
     */
    private var inProgress = false

    /**
     * Results are handled on the main looper, never on the worker thread blocked in
     * startAuthentication.
     */
    val handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            when (message.what) {
                COMPLETED -> {
                    val result = message.data.getParcelable<LoginResponse>(KEY_AUTHENTICATION_RESULT)
                    // A COMPLETED message without a result throws here on the main thread.
                    ready(result!!)
                }
                CANCELED_BY_USER -> {
                    canceled()
                }
            }
            // Other codes are ignored but still reported as handled.
            return true
        }
    })

    val messenger = Messenger(handler)

    /**
     * This shares the monitor with startAuthentication; it can enter only because wait() releases
     * that monitor.
     */
    @Synchronized private fun ready(content: LoginResponse) {
        this.content = Success(content)
        unlockCallingThread()
    }

    /**
     * Authentication was canceled.
     */
    @Synchronized private fun canceled() {
        this.content = Failure(UserCanceledException())
        unlockCallingThread()
    }

    @Synchronized private fun unlockCallingThread() {
        ready.set(true)
        (this as java.lang.Object).notifyAll()
    }

    /**
     * The messenger lets the activity post COMPLETED or CANCELED_BY_USER back. NEW_TASK is needed
     * when the context is not an activity.
     */
    var startUiFunction = { context: Context, authenticationConfigurationParams: AuthenticationConfigurationParams, messenger: Messenger ->
        val bundle = Bundle()
        bundle.putParcelable(KEY_AUTHENTICATION_PARAMS, authenticationConfigurationParams)

        val intent = Intent(context, TokenAuthenticationActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(KEY_AUTHENTICATION_PARAMS_BUNDLE, bundle)
        intent.putExtra(KEY_AUTHENTICATION_MESSENGER, messenger)
        context.startActivity(intent)
    }

    /**
     * Starts authentication UI and returns the result after the user entered his credentials and
     * UI is dismissed. This call will leave the calling thread locked until the results are back.
     * Even though it is a blocking call, it can be called from multiple threads.
     */
    @Synchronized fun startAuthentication(context: Context, authenticationConfigurationParams: AuthenticationConfigurationParams): Result<LoginResponse> {
        logger.i("startAuthentication() called.")
        // Waiting on the main thread would deadlock, because the handler that delivers the result
        // runs there.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            throw IllegalStateException("startAuthentication must be called from a worker thread!")
        }

        while (inProgress) {
            try {
                (this as java.lang.Object).wait()
            } catch (e: InterruptedException) {
                logger.e("Failed with: ", e)
            }
        }
        startUiFunction(context, authenticationConfigurationParams, messenger)
        inProgress = true
        // content is set before ready flips, both under this monitor, so reading it after the loop
        // sees the new value.
        while (!ready.get()) {
            try {
                (this as java.lang.Object).wait()
            } catch (e: InterruptedException) {
                // An interrupt is only logged; waiting continues until the UI reports back.
                logger.e("Failed with: ", e)
            }

        }
        // Reset variable so it is ready for future usage
        ready.set(false)
        inProgress = false
        (this as java.lang.Object).notifyAll()
        return content
    }
}
