package com.tellelin.manager;

import android.content.Context;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.tellelin.Util;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.manager.vpn.AndroidEnterpriseVpnHelper;
import com.tellelin.xmlConfig.XmlPolicyManager;
import java.util.HashSet;
import java.util.Set;

public class ManagerXmlConfig {
	static final Logger
	logger = Logger.getLogger(ManagerXmlConfig.class.getSimpleName());
	
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_DEFAULT = 1;
	public static final int ERROR_BUSY = 2;
	public static final int ERROR_BAD_REQUEST = 3;
	public static final int ERROR_NO_KNOX = 4;
	public static final int ERROR_NOT_SUPPORTED = 5;
	public static final int ERROR_NOT_ALLOWED = 6;
	public static final int ERROR_EXCEPTION = 7;
	public static final int ERROR_NO_MDM = 8;
	public static final int ERROR_NOT_DEVICE_OR_PROFILE_OWNER = 21;
	public static final int ERROR_VPN_PACKAGE_OR_LOCK_DOWN_LIST_NOT_INSTALLED = 22;
	public static final int ERROR_VPN_PACKAGE_DOES_NOT_SUPPORT_ALWAYS_ON = 23;

	public static final String POLICY_TYPE_CREDENTIALS = "zdmCertificate";
	public static final String POLICY_TYPE_ANDROID_UNIQUE_KEY = "androidPasswordPolicy";
	public static final String POLICY_TYPE_AUTO_UPDATE_APPS = "androidEnterpriseAutoUpdateManagedApps";
	public static final String POLICY_TYPE_AW_LOCATION = "awLocationPolicy";
	public static final String POLICY_TYPE_OS_UPDATE = "osUpdate";
	public static final String POLICY_TYPE_SAMSUNG_MDM_LICENSE = "samsungMDMLicenseKey";
	public static final String POLICY_TYPE_KPE = "knox_platform_key";
	public static final String POLICY_TYPE_RESTRICTIONS = "restrictions";

	public static final String POLICY_TYPE_KEYGUARD = "androidEnterpriseKeyguardPolicy";
	private static final String POLICY_TYPE = "<POLICY-TYPE>";
	private static final String POLICY_TYPE_END = "</POLICY-TYPE>";
	private static final String TAG_SONY_EAS = "sonyEmailConfig";
	private static final String TAG_FJ_EAS = "fujitsuEmailConfig";
	private static final String TAG_FJ_RESTRICTIONS = "fujitsuRestrictions";
	
	private final String POLICY_PROFILE_TYPE_PO = "1";
	private final String POLICY_PROFILE_TYPE_DO = "2";
	private final String POLICY_PROFILE_TYPE_BOTH = "3";
	
	private Context ctx = null;
	private SHTP shtp = null;
	private DynamicDataHandler ddh = null;
	private AndroidEnterpriseVpnHelper androidEnterpriseVpnHelper;

	/**
	 * Policies whose result is reported asynchronously.
	 */
	private Set<String> doPoliciesWithAsyncResponse = null;

	/**
	 * This constructor leaves shtp and ddh null and processes no command.
	 */
	protected ManagerXmlConfig(Context ctx) {

		this.ctx = ctx;
	}

	public ManagerXmlConfig(Context ctx, SHTP shtp, DynamicDataHandler ddh, AndroidEnterpriseVpnHelper androidEnterpriseVpnHelper) {
		this.androidEnterpriseVpnHelper = androidEnterpriseVpnHelper;
		KernelService.cptXmlAndActionTDStillCurrent++;
		this.ctx = ctx;
		this.shtp = shtp;
		this.ddh = ddh;
		initializeDOPoliciesSet();
		// Building the object handles the command at once, after the policy set is filled.
		manager();
	}

	private void initializeDOPoliciesSet() {
		doPoliciesWithAsyncResponse = new HashSet<String>();
		doPoliciesWithAsyncResponse.add(POLICY_TYPE_SAMSUNG_MDM_LICENSE);
		doPoliciesWithAsyncResponse.add(POLICY_TYPE_KPE);
		doPoliciesWithAsyncResponse.add(POLICY_TYPE_ANDROID_UNIQUE_KEY);
	}

	private void manager() {
		XmlConfigServiceHandler xcsh = (XmlConfigServiceHandler) ddh.getDataHandler();
		// Only the first command in the list is handled. The reference is read before the try so
		// the error replies below can carry it.
		XmlConfigCommand xcc = (XmlConfigCommand) xcsh.getCmdList().get(0);
		Long ref = xcc.getReference();
		logger.i("Reference " + ref);
		
	    int errorResult = ManagerXmlConfig.ERROR_SUCCESS;
	    try {
			// command code 0 = REQUEST, 3 = REQUEST_ADVANCE
			if (xcc.getCommandCode() == 0
					|| xcc.getCommandCode() == 3) {

				// Code 3 (REQUEST_ADVANCE) sets the flag, and code 0 clears it.
				KernelService.messageXmlAdvenced = xcc.getCommandCode() != 0;
				String xmlContent = xcc.getXmlContent();
				xmlContent = Util.replaceVariables(KernelService.getContext(), xmlContent, true);
				if (xmlContent.contains(POLICY_TYPE)) {
					if(Logger.isDebugEnabled()) {
						// Passwords are masked before debug logging, and the log is written one
						// CRLF-separated line at a time.
						String contentOriginal = Util.maskPasswords(xmlContent);
						for(String line : contentOriginal.split("\r\n")) {
							logger.d(line);
						}
					}
					// Writes the variable-substituted text back into the command, so the policy
					// handler sees the same content that was parsed here.
					xcc.setXmlContent(xmlContent);
					// Takes the text between the first <POLICY-TYPE> and the first </POLICY-TYPE>.
					// For example, "<POLICY-TYPE>osUpdate</POLICY-TYPE>" gives "osUpdate". If the
					// end tag is missing, substring throws, and the catch replies 7.
					String policyType = xmlContent.substring(0, xmlContent.indexOf(POLICY_TYPE_END)).substring(xmlContent.indexOf(POLICY_TYPE) + POLICY_TYPE.length());
					errorResult = XmlPolicyManager.getInstance(ctx, policyType, xcc).process();
					// The Response is built only for its side effect. It is created for every
					// result code, including failures.
					new Response(shtp, ServicesEnumeration.XML_CONFIG, errorResult, ref);
				}
				else {
					logger.i("going to oldManager()");
					// No Response is created on this path in this method.
					oldManager();
				}
			}
			else {
				logger.w("neither REQUEST nor REQUEST_ADVANCE");
				// 5 equals ERROR_NOT_SUPPORTED.
				new Response(shtp, ServicesEnumeration.XML_CONFIG, 5, ref);
			}
	    }catch (Exception e) {
	    	logger.e("error: ",e);
	    	// 7 equals ERROR_EXCEPTION.
	    	new Response(shtp, ServicesEnumeration.XML_CONFIG, 7, ref);
		}
	}

	
}
