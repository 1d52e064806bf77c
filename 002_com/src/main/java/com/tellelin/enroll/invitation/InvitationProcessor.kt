/*
 * Turns an invitation URL into an Invitation and prepares enrollment from it. The parsed host,
 * port and path go to EnrollUtil.checkDefautEnroll, whose response is stored as enroll modes and
 * shared work properties. The URL is saved when workspace is enabled. processInvitationAsync runs
 * the same blocking process on the IO scheduler and delivers the result on the main thread.
 */
package com.tellelin.enroll.invitation

import android.content.Context
import com.pelvaro.work.common.WorkUtils
import com.tellelin.enroll.EnrollUtil
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class InvitationProcessor(
        private val context: Context,
        private val parser: InvitationParser
) {

    fun processInvitationAsync(invitationUrl: String): Observable<Invitation> {
        // Any exception thrown by process, including parse errors, reaches the subscriber's
        // onError.
        return Observable.fromCallable { process(invitationUrl) }
                .subscribeOn(Schedulers.io()) // heavy lifting on network thread
                .observeOn(AndroidSchedulers.mainThread()) // but returning the result in UI thread
    }

    @Throws(Exception::class)
    fun process(invitationUrl: String): Invitation {
        val invitation = parser.parse(invitationUrl)

        val enrollPropertiesResponse = EnrollUtil.checkDefautEnroll(
                context,
                invitation.host,
                invitation.port,
                true,
                invitation.path
        )

        EnrollUtil.parseEnrollModesAndSharedWorkProperties(context, enrollPropertiesResponse)
        if (WorkUtils.isWorkspaceEnabled(context)) {
            WorkUtils.setAppCURL(context, invitation.url)
        }

        return invitation
    }
}
