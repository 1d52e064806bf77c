package com.pelvaro.work.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.feedbackprovider.FeedbackProvider;
import com.tellelin.R;

import java.util.ArrayList;
import java.util.List;

public class EmailUtils {
    private static final String intentType = "message/rfc822";
    private static final String ANDROID_NFC_PACKAGE_NAME = "com.android.nfc";

    private static final String CITRIX_MAIL_COMPOSE_ACTIVITY = "com.pelvaro.email.activity.MessageCompose";
    public static final String CITRIX_MAIL_PACKAGE_NAME = "com.pelvaro.mail";
    public static final String CITRIX_MAIL_PS_PACKAGE_NAME = "com.pelvaro.mail.droid";
    private static final String SAMSUNG_NATIVE_MAIL_PACKAGE_NAME = "com.android.exchange";

    private static final String EXTRA_MDX = "MDX-PackageName";

    //Address for the feedback email
    public static final String CitrixAndroidAddress = "feedback@mail.example";
    
    public static Intent getStartEmailActivityIntent(Context context, String chooserTitle, String []receipients, String subject, String text, ArrayList<Uri>imageUri, boolean isWorxMailTrigger) {
        Intent m_emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        m_emailIntent.setType(intentType);
        
        // Recipients
        if (receipients != null) {
        		m_emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receipients);
        }
        
        // Subject and text
        m_emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        m_emailIntent.putExtra(Intent.EXTRA_TEXT, text); 
        
        // Go directly to WorxMail 
        if (isWorxMailTrigger && isWorxMailConfigured(context)) {
			if (PackageManagerUtils.isInstalledinDevice(context, CITRIX_MAIL_PACKAGE_NAME)) {
				m_emailIntent.setPackage(CITRIX_MAIL_PACKAGE_NAME);
			} else if (PackageManagerUtils.isInstalledinDevice(context, CITRIX_MAIL_PS_PACKAGE_NAME)) {
				m_emailIntent.setPackage(CITRIX_MAIL_PS_PACKAGE_NAME);
			} else {
				//Check if the CITRIX_MAIL package has some customer suffix. We will check all packages starting with com.pelvaro.mail.droid
				String mdmPackageId = getCustomSecureMailPackageId(context);
				if (!TextUtils.isEmpty(mdmPackageId)) {
					m_emailIntent.setPackage(mdmPackageId);
				}
			}
            
        	// Tell WorxMail the caller's package name
			m_emailIntent.putExtra(EXTRA_MDX, context.getPackageName());
        }
        
        PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(m_emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() == 1) {
	        for (ResolveInfo ri : list) {
	    	    	String packageName = ri.activityInfo.packageName;
	    	    	if (packageName.equals(ANDROID_NFC_PACKAGE_NAME)) {
	    	    		Logger.e("SecureHub", "No email app available");
        				return null;
		        	}
	    	    	break;
	        }
        }

        // Attachments
        if (imageUri != null && !imageUri.isEmpty()) {
        	m_emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUri);
        	if (list.size() > 0) {
        		for (ResolveInfo ri : list) {
			        	// Tell WorxMail the caller's package name
        				if (CITRIX_MAIL_PACKAGE_NAME.equals(ri.activityInfo.packageName)
        						|| CITRIX_MAIL_PS_PACKAGE_NAME.equals(ri.activityInfo.packageName)
        						|| !TextUtils.isEmpty(ri.activityInfo.packageName)
        						&& ri.activityInfo.packageName.startsWith(EmailUtils.CITRIX_MAIL_PS_PACKAGE_NAME)) {
        					m_emailIntent.putExtra(EmailUtils.EXTRA_MDX, context.getPackageName());
        				}
			        	for (Uri uri : imageUri) {
			        		context.grantUriPermission(ri.activityInfo.packageName,
			        				uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			        	}
	        	}
        	}

	        	// Grant read access to the native Exchange mail app as well
			if (PackageManagerUtils.isInstalledinDevice(context, SAMSUNG_NATIVE_MAIL_PACKAGE_NAME)) {
	        		for (Uri uri : imageUri) {
			    			context.grantUriPermission(SAMSUNG_NATIVE_MAIL_PACKAGE_NAME,
			    					uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        		}
	        	}
        }
        
        // Trigger
        return Intent.createChooser(m_emailIntent, chooserTitle);
	}
    
    /**
	 * Starts the Activity for Email.
	 * 
	 * @param chooserTitle
	 *            Title for the chooser dialog.
	 * @param subject
	 *            Subject of the email.
	 * @param body
	 *            Body of the email.
	 */
	public static void startEmailActivity(Activity host, String chooserTitle,
			String[] receipients, String subject, String body, Uri uri) {

		Intent email = getStartEmailActivityIntent(host, chooserTitle, receipients, subject, body, null, true);
		if (email != null) {
			host.startActivityForResult(email, 10003);
		} else {
			Logger.e("SecureHub", "Email client is not present. Displaying a toast to user");
			Toast.makeText(host, R.string.no_email_client_present, Toast.LENGTH_LONG).show();
		}

	}
    
    /** Triggers email program with feedback email */
    public static void sendFeedbackEmail(Activity host) {
        Resources res = host.getResources();
        FeedbackProvider fp = new FeedbackProvider(host);
        
        String feedbackBodyPrefix = res.getString(R.string.sendFeedbackBodyPrefix_en);
        String feedbackBody = feedbackBodyPrefix + fp.getFeedbackInformationString(true) + "\n\n" + res.getString(R.string.sendFeedbackBody_en);
        
        EmailUtils.startEmailActivity(host,
                    	res.getString(R.string.sendFeedback),
                    	new String[] {CitrixAndroidAddress},
                    	res.getString(R.string.sendFeedbackSubject_en),
                    	feedbackBody,
                    	null);
    }
    
    /**
     * Checks if a version of WorxMail is installed and its compose activity is accessible
     */
    public static boolean isWorxMailConfigured(Context context) {
		if (PackageManagerUtils.isInstalledinDevice(context, CITRIX_MAIL_PACKAGE_NAME)) {
			return PackageManagerUtils.isActivityAccessible(context, CITRIX_MAIL_PACKAGE_NAME, CITRIX_MAIL_COMPOSE_ACTIVITY);
		} else if (PackageManagerUtils.isInstalledinDevice(context, CITRIX_MAIL_PS_PACKAGE_NAME)) {
			return PackageManagerUtils.isActivityAccessible(context, CITRIX_MAIL_PS_PACKAGE_NAME, CITRIX_MAIL_COMPOSE_ACTIVITY);
		} else {
			//Check if the CITRIX_MAIL package has some customer suffix. We will check all packages starting with com.pelvaro.mail.droid
			String mdmPackageId = getCustomSecureMailPackageId(context);
			if (!TextUtils.isEmpty(mdmPackageId)) {
				return PackageManagerUtils.isActivityAccessible(context, mdmPackageId, CITRIX_MAIL_COMPOSE_ACTIVITY);
			}  else {
				return false;
			}
		}
	}
    
    /**
     * Gets the package ID of a SecureMail build with a custom suffix,
     * or an empty string if none is installed
     */
    public static String getCustomSecureMailPackageId(Context context) {
    	return PackageManagerUtils.getCustomPackageName(context, CITRIX_MAIL_PS_PACKAGE_NAME);
    }

}
