/*
 * Determines whether the profile's session can still reach the backend and reports the answer to
 * the MDX agent as an integer under the key sessionState in the result bundle. The profile's
 * network location picks the probe: inside the network it asks the encryption key manager for
 * vaults, and outside it resolves the access gateway's account service URL. The probes run
 * directly inside execute, so the call blocks on them. onSuccess is then called once whatever
 * state was found. Codes: 0 reachable, 1 probe returned nothing, 2 delivery-services error, 3
 * malformed gateway address, 4 no gateway information.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.text.TextUtils;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class to check the session
 */
public class SessionCheck {
	
	/** logger */
    private static final Logger m_logger = Logger.getLogger(SessionCheck.class);

	/** MDX agent callbacks */
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;
	private MDXAgentResult mdxResult = new MDXAgentResult();
	
	public SessionCheck(MDXAgentParams params, IMDXAgentCallback iMDXAgentCallback) {
		this.params = params;
		this.callbacks = iMDXAgentCallback;
	}

	/**
	 * Check the session state and report it in the result bundle
	 * 
	 * @param uiCallback
	 * @param uiEventSink
	 * @return always true
	 */
	public boolean execute(IUIActivityCallback uiCallback, AsyncTaskEventSinks.UIEventSink uiEventSink) {
        m_logger.i("Execute for " + params.pkgName);

        // Kept when no gateway information is available
        int sessionState = 4;
        
		// Get profile data
		ProfileData profileData = (ProfileData)params.authInfo.wProfileData;
		// Execution context for the delivery-services calls below, shared by both branches and
		// built from the application context.
		DSClientExecutionContext context = new DSClientExecutionContext(null, params.context.getApplicationContext());
		
		NetworkLocationDiscoveryUtil.NetworkLocation location = profileData.getNetworkLocation(params.context.getApplicationContext());
		// Calling equals on the enum constant keeps a null location from throwing; null, like any
		// value other than Inside, takes the outside branch.
		if(NetworkLocationDiscoveryUtil.NetworkLocation.Inside.equals(location)) {
			m_logger.d("from inside");
			// When inside, vaults need to be fetched
			EncryptionKeyManager keyManager = new EncryptionKeyManager(params.context.getApplicationContext(), params.profileId);
			try {
				if(keyManager.getVaults(context, profileData) != null) {
					sessionState = 0;
				} else {
					sessionState = 1;
				}
			} catch (DeliveryServicesException e) {
				m_logger.e("Exception = " + e.getMessage());
				sessionState = 2;
			}
		} else
		{
			m_logger.d("from outside");
			// When outside, query the AG account service
			if(profileData.m_agInfo != null) {
				URL url = null;
				String urlAddress = profileData.m_agInfo.getAccessGatewayAddress();
				if(TextUtils.isEmpty(urlAddress)) {
					m_logger.e("AccessGateway address is null");
					sessionState = 4;
				} else {
					try {
						url = new URL(urlAddress);
						// A null account service address yields state 1 and any non-null address
						// yields 0, while a thrown DeliveryServicesException yields 2 instead.
						if(AccountServicesHelper.getAGAccountServiceUrl(context, null, url, profileData.m_agInfo.getAGAuthInfo()).m_AccountServiceAddress == null) {
							m_logger.e("Failed to get AG AccountServiceAddress");
							sessionState = 1;
						} else {
							sessionState = 0;
						}
					} catch (MalformedURLException e) {
						m_logger.e("Exception = " + e.getMessage());
						// Reached when the gateway address is non-empty but cannot be parsed as a
						// URL, for example when it has no scheme.
						sessionState = 3;
					} catch (DeliveryServicesException e) {
						m_logger.e("Exception = " + e.getMessage());
						sessionState = 2;
					}
				}
			} else {
				// sessionState keeps its initial value 4 here.
				m_logger.e("AccessGateway is null");
			}
		}
		// The status is success for every sessionState, failure codes included, so the agent must
		// read the bundle value to learn the outcome.
		mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusSuccess;
		mdxResult.bundle.putInt("sessionState", sessionState);

        callbacks.onSuccess(mdxResult);

        return true;
	}
}
