/*
 * Stand-in for com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport (the app-store
 * vendor's DPC support library, not on Maven Central): a plain stand-in for the store's sign-in service.
 * The working environment is taken as ready and the managed account is added to AccountManager under the
 * work account type, then handed to the callback.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AndroidForWorkAccountSupport {
    static final String WORK_ACCOUNT_TYPE = "com.google.work";
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
        this.context = context.getApplicationContext();
    }

    public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
        handler.post(callback::onSuccess);
    }

    public void addAndroidForWorkAccount(final String token, final WorkAccountAddedCallback callback) {
        handler.post(() -> {
            if (token == null || token.isEmpty()) {
                callback.onFailure(WorkAccountAddedCallback.Error.AUTHENTICATION_FAILED);
                return;
            }
            Account account = new Account("managed-" + Integer.toHexString(token.hashCode()), WORK_ACCOUNT_TYPE);
            AccountManager.get(context).addAccountExplicitly(account, null, null);
            callback.onAccountReady(account, token);
        });
    }
}
