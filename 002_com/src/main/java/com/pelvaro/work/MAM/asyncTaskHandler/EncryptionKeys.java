/*
 * Collects encryption keys for the package on a new background thread and reports them through the
 * IMDXAgentCallback. The thread parses the app's policies and proceeds only if they enable
 * encryption. It then builds a DSClientExecutionContext, with auth args when any are available,
 * and has an EncryptionKeyManager for the profile write the keys into mdxResult.bundle. Success
 * sets iResult 0, while disabled encryption or a DeliveryServicesException sets iResult 1, and the
 * callback then runs on the worker thread rather than the caller's.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MDXSecretVaultHelper;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceCheckInActivity;

/**
 * EncryptionKeys is used to get encryption keys
 *
 * Returns the encryption keys of the app's own vault and, if the policies
 * name one, of the security group vault.
 *
 */
public class EncryptionKeys
{
    private final static Logger m_logger = Logger.getLogger(EncryptionKeys.class);

    private MDXAgentParams                  params;
    private IMDXAgentCallback               callbacks;
    private MDXAgentResult                  mdxResult = new MDXAgentResult();

    public EncryptionKeys(MDXAgentParams params, IMDXAgentCallback callback)
    {
        this.params = params;
        this.callbacks = callback;
    }

    /**
     * Returns true at once; the key fetch and its callback happen later on the new thread.
     */
    public boolean execute(final IUIActivityCallback callback, final AsyncTaskEventSinks.UIEventSink uiEventSink) 
    {
        m_logger.i("Execute for " + params.pkgName);

        (new Thread() {
            public void run()
            {
                try
                {
                    // Policies are read from the secret vault for this package and parsed once,
                    // then reused for every key lookup below.
                    String policyStr = MDXSecretVaultHelper.getAppPolicies(params.context, params.pkgName);
                    PolicyParser policies = new PolicyParser(policyStr);
                    if (EncryptionKeyManager.isEncryptionEnabled(policies))
                    {
                    	// authInfo may be null here, in which case no caller-supplied auth args
                    	// are used.
                    	AuthCustomArgs authCustomArgs = (params.authInfo != null) ? (AuthCustomArgs) params.authInfo.authCustomArgs : null;
                    	// Fallback args without UI for a shared device that is checking in
                        if (authCustomArgs == null && SharedDevice.getStatus(params.context) != 0 && SharedDeviceCheckInActivity.isCheckingIn())
                        {
                            // Only when no args were given, the device is a shared device, and a
                            // check-in is in progress: this builds args that forbid UI, so the key
                            // fetch cannot prompt the user during check-in.
                            authCustomArgs = new AuthCustomArgs(1);
                            authCustomArgs.setAllowUI(false);
                        }
                    	// With no auth args at all, the two-argument constructor is used instead.
                    	DSClientExecutionContext context;
                        if (authCustomArgs != null)
                        {
                            m_logger.d("setting context with authCustomerArgs, allowUI is " + authCustomArgs.getAllowUI());
                            context = new DSClientExecutionContext(null, params.context.getApplicationContext(), authCustomArgs);
                        }
                        else
                        {
                            m_logger.d("setting context without authCustomerArgs");
                            context = new DSClientExecutionContext(null, params.context.getApplicationContext());
                        }
                        // The manager is bound to the profile in params, so keys are fetched for
                        // that profile.
                        EncryptionKeyManager encryptionKeyManager = new EncryptionKeyManager(params.context.getApplicationContext(), params.profileId);
                        // Get App Encryption Keys
                        encryptionKeyManager.getEncryptionKeys(context, params.pkgName, params.pkgName, policies, mdxResult.bundle);
                        // Get Security Group Keys
                        String securityGroupVaultName = EncryptionKeyManager.getSecurityGroupVaultName(policies);
                        if (securityGroupVaultName != null)
                        {
                            // Both lookups write into the same bundle, so the caller receives the
                            // app keys and the security group keys together.
                            encryptionKeyManager.getEncryptionKeys(context, params.pkgName, securityGroupVaultName, policies, mdxResult.bundle);
                        }
                        mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusSuccess;
                        mdxResult.iResult = 0;
                        callbacks.onSuccess(mdxResult);
                        // The return skips the failure reporting that follows, which is reached
                        // only when encryption is disabled.
                        return;
                    }
                    else
                    {
                        m_logger.w("Failed to get encryption keys for package with Encryption disabled = " + params.pkgName);
                    }
                    mdxResult.iResult = 1;
                    mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusErrorOther;
                    callbacks.onFailure(mdxResult);
                }
                catch (DeliveryServicesException e)
                {
                    // The exception's error code is mapped to AsyncTaskStatus by enum name and the
                    // exception is passed on in the result.
                    mdxResult.iResult = 1;
                    mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(e.getErrorCode().name());
       				mdxResult.exception = e;
                    callbacks.onFailure(mdxResult);
                    e.printStackTrace();
                }
            }
        }).start();
        return true;
    }
}
