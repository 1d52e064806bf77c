/*
 * Reports the outcome of an authentication flow across a Messenger. A result message carries the
 * LoginResponse in a Bundle, and a cancel message carries no data.
 */
@file:JvmName("MessengerExtensionKt")

package com.pelvaro.work.common.discover.multimode.extensions

import android.os.Bundle
import android.os.Messenger
import com.pelvaro.work.common.discover.multimode.authentication.token.LoginResponse

fun Messenger.sendAuthenticationResult(loginResponse: LoginResponse) {
    val msg = android.os.Message.obtain()
    // The receiver tells the two messages apart by what: 1 carries the response under
    // AUTHENTICATION_RESULT, and 2 means cancellation.
    msg.what = 1
    val bundle = Bundle()
    bundle.putParcelable("AUTHENTICATION_RESULT", loginResponse)
    msg.data = bundle
    this.send(msg)
}

fun Messenger.sendAuthenticationCanceled() {
    val msg = android.os.Message.obtain()
    msg.what = 2
    this.send(msg)
}
