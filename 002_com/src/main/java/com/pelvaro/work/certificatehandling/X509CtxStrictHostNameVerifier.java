/*
 * Checks that a TLS peer's host name matches the common names or subject alternative names in its
 * certificate, using a shared strict Apache verifier. On failure it retries once with a trailing
 * dot removed from the host. If that also fails, it posts an alert through ActivitiesManager's UI
 * callback listing the certificate's names and the requested host, then throws
 * CertificateHostNameMismatchException with the first failure's message. The alert's dialog
 * listener signals the runnable's completion callback when the user presses OK or cancels.
 */
package com.pelvaro.work.certificatehandling;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class X509CtxStrictHostNameVerifier extends AbstractVerifier {

	  /**
	   * Static, so every instance of this class delegates to the same verifier.
	   */
	  private static final StrictHostnameVerifier verifier = new StrictHostnameVerifier();
	  private static final Logger m_logger = Logger.getLogger(X509CtxStrictHostNameVerifier.class); 
	   
	  public X509CtxStrictHostNameVerifier() {
	    super();
	  }
	  
	  @Override
	  public void verify(final String host, final String[] cns, final String[] subjectAlts)
	    throws SSLException {
		  
		 try
		 {
			verifier.verify(host, cns, subjectAlts);
		 }
		 catch(final SSLException ex)
		 {	
			 
			 // The strict host name verifier matches the exact host name. If that fails and
			 // the host name ends with a '.' (root label), verify again without the trailing
			 // dot. Only if that also fails is the user alerted about the host name mismatch.
			 boolean bNeedToVerify = true;
			 // A host such as "mail.example.com." is compared again as "mail.example.com".
			 if(!TextUtils.isEmpty(host) && host.endsWith("."))	
			 {
				 try
				 {
					 // Only one trailing dot is removed, so "a.b.." is retried as "a.b.".
					 verifier.verify(host.substring(0, host.length()-1),  cns, subjectAlts);
					 bNeedToVerify = false;
				 }
				 catch(final SSLException sslEx)
				 {
					 sslEx.printStackTrace();
					 bNeedToVerify = true;
				 }
			 }
			 if(bNeedToVerify)
			 {
				try {
					// Any failure to show the alert is only printed, so the mismatch exception
					// below is still thrown.
					alertUserHostNameMismatch(host, cns, subjectAlts);
				} catch (DeliveryServicesException dEx) {
					dEx.printStackTrace();
				}
				// The message comes from the first check on the unmodified host, not from the
				// retry.
				throw new CertificateHostNameMismatchException(ex.getMessage());
			 }
		 }
	  }
	  
		private static void alertUserHostNameMismatch(final String host, final String[] cns, final String[] subjectAlts) throws DeliveryServicesException
		{
			final Activity currentActivity = ActivitiesManager.getInstance().getActivityIfAvailable(); 
			// With no activity, nothing is posted and the exception goes back to verify, which
			// prints it.
			if (currentActivity == null)
			{
				m_logger.e("alertUserHostNameMismatch can't work because m_handler is null.");
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
			}
			
			try
			{
				ActivitiesManager.getInstance().getUiCallback().runOnUiThread(new IUIActivityThreadRunnable() {

					@Override
					public void run(IUIActivityCallback uiCallback, final IUIActivityThreadRunnableCallback callback) 
					{
						// The activity is looked up again on the UI side because the one checked
						// before posting may be gone; if none is found, the completion callback is
						// still notified.
						final Activity activity = ActivitiesManager.getInstance().getActivityIfAvailable();
						if (activity != null)
						{
							final Resources resources = activity.getResources();
					        CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

					            @Override
					            public void onClick(DialogInterface dialog, int which) {
					                // The alert is shown with only an OK label and -1 for the
					                // other buttons, so only the positive button signals
					                // completion.
					                switch (which) 
					                {
					                    case DialogInterface.BUTTON_POSITIVE:
					                        callback.notifyBackgroundThreadOnCompletion();
					                        break;
					                }
					            }

								@Override
								public void onDialogCanceled() 
								{
									callback.notifyBackgroundThreadOnCompletion();
								}
					        };
					        
					        // The set drops names that appear in both the common names and the
					        // subject alternative names, but its iteration order is unspecified,
					        // so names may be listed in any order.
					        HashSet<String> hostNamesInCert = getHostNamesInCert(cns, subjectAlts);
					        final StringBuilder hostNamesBuilder = new StringBuilder();
					        
					        // Counting appended names puts ", " between entries but not after the
					        // last, so {a, b} becomes "a, b".
					        int index = 0;
					        for(String hostName : hostNamesInCert)
					        {
					        	hostNamesBuilder.append(hostName);
					        	index++;
					        	if(index < hostNamesInCert.size())
					        	{
					        		hostNamesBuilder.append(", ");
					        	}
					        }

					        final String hostNamesInCertStr = hostNamesBuilder.toString();
				            // An empty name list or a null or empty host is passed to the format
				            // string as "".
				            final String alertMessageStr = activity.getResources().getString(R.string.certHostNameMismatchDialogMessage, (TextUtils.isEmpty(hostNamesInCertStr)?"":hostNamesInCertStr), (!TextUtils.isEmpty(host)?host:""));
					        Utils.showCustomAlert(activity, resources.getString(R.string.certNotTrustedDialogTitle), alertMessageStr, R.string.strOk, -1, -1, -1, dialogListener, false);
						}
						else
							callback.notifyBackgroundThreadOnCompletion();
					}
				});
			}
			catch(DeliveryServicesException ex)
			{
				ex.printStackTrace();
				m_logger.e("alertUserHostNameMismatch failed.");
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAlertingUserAboutCertCheckFailed);
			}
		}
		
		private static HashSet<String> getHostNamesInCert(final String[] cns, final String[] subjectAlts)
		{
			// Null or empty arrays leave the set empty; 10 is only an initial capacity.
			HashSet<String> hostNames = new HashSet<String>(10);
			if((cns != null && cns.length > 0) || (subjectAlts != null && subjectAlts.length > 0))
			{
		        if(cns != null && cns.length > 0){
		        	for(String currentHostName : cns)
		        	{
		        		hostNames.add(currentHostName);
		        	}
		        }
		        
		        if(subjectAlts != null && subjectAlts.length > 0){
		        	for(String currentSubjectAlt : subjectAlts)
		        	{
		        		hostNames.add(currentSubjectAlt);
		        	}
		        }
		        
			}
			return hostNames;
		}
}
