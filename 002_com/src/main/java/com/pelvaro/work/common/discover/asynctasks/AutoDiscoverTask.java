/*
 * Runs account auto-discovery for an email or server address on a background thread and reports
 * the outcome to a completion callback. doInBackground clears temporary branding entries,
 * optionally upgrades the secret vault, calls the discovery client and turns known exceptions into
 * status codes. It then records the address type, email domain and processed address on the result
 * and saves domains through a DomainSaver. onPostExecute sends the result to the success, failure
 * or cancellation callback. A cancel from the UI sink, or the task's own onCancelled, also reaches
 * the cancellation callback.
 */
package com.pelvaro.work.common.discover.asynctasks;

import android.content.Context;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.discover.AutoDiscoverClient;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.Constants;
import com.pelvaro.work.common.discover.DiscoverUtils;
import com.pelvaro.work.common.discover.asynctasks.params.AutoDiscoverTaskParams;
import com.pelvaro.work.common.discover.automation.AutomationProvider;
import com.pelvaro.work.common.discover.automation.AutomationProviderFactory;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.common.discover.results.AutoDiscoveryTaskResult;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.autodiscovery.NetworkDiscoveryException;
import com.tellelin.autodiscovery.ServerInfo;
import com.tellelin.monitor.Monitor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class AutoDiscoverTask extends BaseAsyncTask<AutoDiscoverTaskParams, Void, AutoDiscoveryTaskResult>
{
	private static final Logger m_logger = Logger.getLogger("AutoDiscoverTask");
	
	/**
	 * Used with no null check in onPostExecute, onCancelled and the UI cancel hook, so it must be
	 * non-null.
	 */
	private AccountDiscoverTaskCallback m_completionCallback;
	private AsyncTaskEventSinks.UIEventSink	m_uiCallback;
	
	public AutoDiscoverTask(Context context,
							IUIActivityCallback callback,
							AsyncTaskEventSinks.UIEventSink uiCallback,
							AccountDiscoverTaskCallback m_completionCallback)
	{
		super(callback, context);
		
		this.m_uiCallback = uiCallback;
		
		this.m_completionCallback = m_completionCallback;
	}
	
	@Override
	protected void onPreExecute()
	{
		m_logger.d("onPreExecute");
		
		if(m_uiCallback != null)
		{
		 	// The cancel hook handed to the UI sink marks the task cancelled through
		 	// notifyOnCancel(true) before telling the completion callback.
		 	m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
				
				@Override
				public void onCancelled()
				{
					notifyOnCancel(true);
					// notify the completion callback about the cancellation of the task
					m_completionCallback.onAccountDiscoveryCancelled();
				}
			}, true);
		}
	}

	@Override
	protected AutoDiscoveryTaskResult doInBackground(AutoDiscoverTaskParams ... params)
	{
		m_logger.d("doInBackground");

		// Only the first parameter is read, so an empty varargs array throws here.
		final AutoDiscoverTaskParams autoDiscoverTaskParams = params[0];

		BrandingResourceHelper.deleteTempBrandingEntries(autoDiscoverTaskParams.getHelper());

		DSClientExecutionContext ctx = getExecutionContext();

		// The secret vault upgrade is skipped during a migration flow.
		if (!autoDiscoverTaskParams.isMigrationFlow())
		{
			SecretVaultUtil.checkAndPerformSecretVaultUpgrade(ctx.getApplicationContext());
		}

		AutomationProvider automationProvider = AutomationProviderFactory.build();

		AutoDiscoveryTaskResult result = new AutoDiscoveryTaskResult();

		try
		{
			result.m_Result =
					new AutoDiscoverClient(MultiModeFactory.buildClient(), automationProvider)
							.autodiscover(ctx, autoDiscoverTaskParams.getEmailOrServerAddress(), true, autoDiscoverTaskParams.getUserInputData());
			// Autodiscover Client might return success in some cases with unkown ServerType

		}
		catch (CertificateException e)
		{
			// Each catch starts a fresh result, so m_Result stays null. onPostExecute then reports
			// failure unless the task was cancelled.
			result = new AutoDiscoveryTaskResult();
			result.setStatus(AsyncTaskStatus.StatusSSLCertificateMismatchError);
		}
		catch (DeliveryServicesException e)
		{
			result = new AutoDiscoveryTaskResult();
			result.setStatus(e.getErrorCode());
		}
		catch (NetworkDiscoveryException e)
		{
			m_logger.e("", e);

			result = new AutoDiscoveryTaskResult();
			// Only an IOException or CitrixSSLException cause is mapped. Any other cause leaves
			// the status a new result starts with.
			if (e.getCause() != null
					&& (e.getCause() instanceof IOException || e.getCause() instanceof CitrixSSLException))
			{
				Throwable errorInMakingIOException = e.getCause();

				// A CitrixSSLException, or an IO cause whose own cause is a CertificateException,
				// counts as a certificate mismatch. An UnknownHostException or
				// InterruptedIOException (which includes socket timeouts) counts as unreachable.
				if ( (errorInMakingIOException instanceof CitrixSSLException)
					|| (null != errorInMakingIOException.getCause()
					&& errorInMakingIOException.getCause() instanceof CertificateException))
				{
					result.setStatus(AsyncTaskStatus.StatusADSCertificateMismatch);
				}
				else if (errorInMakingIOException instanceof UnknownHostException
						|| errorInMakingIOException instanceof InterruptedIOException)
				{
					result.setStatus(AsyncTaskStatus.StatusADSNotReachable);
				}
			}
		}

		// Cancellation overrides any earlier status, including success.
		if (isCancelled())
		{
			result.setStatus(AsyncTaskStatus.StatusUserCancelled);
		}

 		// Address type and domain come from the provider's processed address, not the raw user
 		// input.
 		String processedAddress = automationProvider.getUrl(autoDiscoverTaskParams.getEmailOrServerAddress());

        Constants.AddressType addressType = DiscoverUtils.getAddressType(processedAddress);

		result.setAddressType(addressType); // Set the address type.

		if (addressType == Constants.AddressType.EMAIL_ADDRESS) // If email type, set the email domain.
		{
			String emailDomain = processedAddress.substring(processedAddress.indexOf("@") + 1);
			result.setEmailDomain(emailDomain);
        }

		result.setProcessedAddress(processedAddress); // Send processed address to the result.

		// Runs on failure too, so the email domain of a failed lookup is still saved.
		saveDataToSharedPreferences(result, new SimpleDomainSaver());
		return result;
	}


	@Override
	protected void onPostExecute(AutoDiscoveryTaskResult result)
	{
		m_logger.d("onPostExecute AutoDiscoveryTaskResult: " + result.getStatus());

		if(result.asyncTaskResult == AsyncTaskStatus.StatusUserCancelled)
		{
			m_logger.i("AutoDiscover cancelled by user");
			m_completionCallback.onAccountDiscoveryCancelled();
		}
		else if(result.asyncTaskResult != AsyncTaskStatus.StatusSuccess || result.m_Result == null)
		{
			m_completionCallback.onAccountDiscoveryFailed(result);
		}
		else if(result.m_Result.getServerType() == com.pelvaro.work.Constants.ServerType.UNKNOWN)
		{
			m_completionCallback.onAccountDiscoveryFailed(result);
		}

		else
		{
			m_completionCallback.onAccountDiscoverySucceeded(result);
		}

	}
	
	@Override
	protected void onCancelled()
	{
		m_completionCallback.onAccountDiscoveryCancelled();

		super.onCancelled();
	}
	
	public static interface AccountDiscoverTaskCallback
	{
		public void onAccountDiscoverySucceeded(AutoDiscoveryTaskResult result);
		public void onAccountDiscoveryFailed(AutoDiscoveryTaskResult result);
		public void onAccountDiscoveryCancelled();
	}

	/**
	 * Saves in this order: the result's email domain if it is non-empty, then the discovered URL's
	 * host as a UPN domain, then each valid domain name from whenValidDomainName. That last step
	 * routes UPN-type domains to saveUpn and all others to saveEmail. Only the email domain is
	 * saved when m_Result is null.
	 */
	public static void saveDataToSharedPreferences(AutoDiscoveryTaskResult result, final DomainSaver domainSaver)
	{
		AutoDiscoveryResult discoveryResult = result.m_Result;

		if((result.getEmailDomain() != null) && (!result.getEmailDomain().isEmpty()))
		{
			domainSaver.saveEmail(result.getEmailDomain());
		}
		if (discoveryResult != null)
		{
			if(discoveryResult.getUrl()!=null)
			{
				domainSaver.saveUpn(discoveryResult.getUrl().getHost());
			}
			// The callback returns Unit.INSTANCE to satisfy the Kotlin Function2 signature.
			discoveryResult.whenValidDomainName(new Function2<String, ServerInfo, Unit>() {
				@Override
				public Unit invoke(String domainName, ServerInfo serverInfo) {
					if (serverInfo.getDomainType() == ServerInfo.DomainType.UPN) {
						domainSaver.saveUpn(domainName);
					} else {
						domainSaver.saveEmail(domainName);
					}
					return Unit.INSTANCE;
				}
			});
		}

	}

	public interface DomainSaver {
		void saveEmail(String email);

		void saveUpn(String upn);
	}

	/**
	 * Writes domains with WorkUtils, using the application context taken from Monitor when it is
	 * built.
	 */
	public static class SimpleDomainSaver implements DomainSaver {

		private final Context appContext;

		SimpleDomainSaver() {
			this.appContext = Monitor.getAppContext();
		}

		@Override
		public void saveEmail(String email) {
			WorkUtils.commitEmailDomain(appContext, email);
		}

		@Override
		public void saveUpn(String upn) {
			WorkUtils.commitUPNDomain(appContext, upn);

		}

	}
}
