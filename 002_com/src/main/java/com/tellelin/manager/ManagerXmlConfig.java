/*
 * Handles one XML configuration command from the server and sends every outcome back as a Response
 * on the XML_CONFIG service, tagged with the command's reference. The public constructor counts
 * the command, fills the set of policies whose device-owner result arrives later, and then runs
 * manager() at once. manager() sends XML that carries a POLICY-TYPE marker to XmlPolicyManager and
 * passes all other XML to oldManager(). oldManager() flattens the XML into the parallel lists noms
 * and valeurs and picks a branch by tag name, often through the apply helpers lower in the class.
 * In COPE mode, policies are passed to the device owner over a cross-profile service binding, and
 * the two maybeApply helpers decide whether a reply is sent from this side.
 */
package com.tellelin.manager;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import com.google.gson.Gson;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.AndroidWork.AwAppPermissions;
import com.pelvaro.work.EMM.AndroidWork.AwCredential;
import com.pelvaro.work.EMM.AndroidWork.AwLocation;
import com.pelvaro.work.EMM.AndroidWork.ManageKiosk;
import com.pelvaro.work.EMM.AndroidWork.cope.CrossProfileServiceBinding;
import com.pelvaro.work.EMM.AndroidWork.cope.DeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.IDeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.OnServiceBoundListener;
import com.pelvaro.work.EMM.AndroidWork.cope.ProfileOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.ResponseListener;
import com.pelvaro.work.EMM.AndroidWork.pojo.AllowedAppsInKiosk;
import com.pelvaro.work.EMM.AndroidWork.pojo.AndroidWorkOsUpdate;
import com.pelvaro.work.EMM.AndroidWork.pojo.AppPermissions;
import com.pelvaro.work.EMM.AndroidWork.pojo.location.LocationPolicyParams;
import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.appconfiguration.AppProvider;
import com.pelvaro.work.appconfiguration.AppUtils;
import com.pelvaro.work.appconfiguration.IAppConfig;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.location.geofence.GeofenceServiceManager;
import com.pelvaro.work.location.geofence.LocationJob;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XmlUtils;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.seams.SEAMSPolicy;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.amazonmdm.CertificateAmazon;
import com.tellelin.amazonmdm.Restriction;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.certificate.InstallCertificate;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.configuration.ConfigApn;
import com.tellelin.configuration.ConfigCitrixVpnApp;
import com.tellelin.configuration.ConfigVpnAnyConnect;
import com.tellelin.configuration.DeviceInfo;
import com.tellelin.configuration.KnoxLicenseReceiver;
import com.tellelin.configuration.PackageDesinstallation;
import com.tellelin.configuration.Shortcut;
import com.tellelin.configuration.TouchDownActivate;
import com.tellelin.configuration.VpnProfileParams;
import com.tellelin.gui.MDMSharedPrefUtils;
import com.tellelin.gui.NPNotification;
import com.tellelin.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.htcmdm.HtcMdmApiCheck;
import com.tellelin.htcmdm.op.Op_EasAccountAdd;
import com.tellelin.htcmdm.opresult.OpResult_EasAccountAdd;
import com.tellelin.manager.vpn.AndroidEnterpriseVpnHelper;
import com.tellelin.samsungmdm.Apn;
import com.tellelin.samsungmdm.Apps;
import com.tellelin.samsungmdm.BlackWithList;
import com.tellelin.samsungmdm.Browser;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Container;
import com.tellelin.samsungmdm.ContainerBarrier;
import com.tellelin.samsungmdm.EnterpriseVpn;
import com.tellelin.samsungmdm.Kiosk;
import com.tellelin.samsungmdm.KnoxFirewall;
import com.tellelin.samsungmdm.License;
import com.tellelin.samsungmdm.OSCP;
import com.tellelin.samsungmdm.OsUpdate;
import com.tellelin.samsungmdm.Seams;
import com.tellelin.samsungmdm.Security;
import com.tellelin.samsungmdm.Version;
import com.tellelin.samsungmdm.Vpn;
import com.tellelin.sonymdm.ExchangeActiveSync;
import com.tellelin.sonymdm.SecureSD;
import com.tellelin.xml.ParsingXML;
import com.tellelin.xmlConfig.XmlPolicyManager;
import com.tellelin.zebramdm.Certificate;
import com.tellelin.zebramdm.Profile;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Building an instance with the four-argument constructor processes the first queued command
 * straight away, so the constructor call is the whole API for that use; the remaining methods are
 * the branches and apply helpers it reaches.
 */
public class ManagerXmlConfig {
	/**
	 * One static logger is shared by every instance; it is named after the simple class name, and
	 * the static Logger.e call in the OS update path logs outside it.
	 */
	static final Logger
	logger = Logger.getLogger(ManagerXmlConfig.class.getSimpleName());
	
	/**
	 * Status codes carried in Response; many branches below pass the bare numbers 1, 2, 3, 5, 6, 7
	 * and 8 with the same values, so renumbering a constant here does not change those literal
	 * replies.
	 */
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

	/**
	 * Policy names also used as keys when a policy is forwarded to the device owner; the names
	 * listed in initializeDOPoliciesSet pick the forwarding style that sends no reply from this
	 * side.
	 */
	public static final String POLICY_TYPE_CREDENTIALS = "zdmCertificate";
	public static final String POLICY_TYPE_ANDROID_UNIQUE_KEY = "androidPasswordPolicy";
	public static final String POLICY_TYPE_AUTO_UPDATE_APPS = "androidEnterpriseAutoUpdateManagedApps";
	public static final String POLICY_TYPE_AW_LOCATION = "awLocationPolicy";
	public static final String POLICY_TYPE_OS_UPDATE = "osUpdate";
	public static final String POLICY_TYPE_SAMSUNG_MDM_LICENSE = "samsungMDMLicenseKey";
	public static final String POLICY_TYPE_KPE = "knox_platform_key";
	public static final String POLICY_TYPE_RESTRICTIONS = "restrictions";

	/**
	 * Passed as the policy name when a keyguard policy is forwarded to the device owner, which
	 * differs from the androidEnterpriseKeyguardConfig tag that oldManager matches.
	 */
	public static final String POLICY_TYPE_KEYGUARD = "androidEnterpriseKeyguardPolicy";
	/**
	 * manager() searches the raw XML for this marker; if it is present, the whole command goes to
	 * XmlPolicyManager, and the text between this and POLICY_TYPE_END becomes the policy type.
	 */
	private static final String POLICY_TYPE = "<POLICY-TYPE>";
	private static final String POLICY_TYPE_END = "</POLICY-TYPE>";
	private static final String TAG_SONY_EAS = "sonyEmailConfig";
	private static final String TAG_FJ_EAS = "fujitsuEmailConfig";
	private static final String TAG_FJ_RESTRICTIONS = "fujitsuRestrictions";
	
	private final String POLICY_PROFILE_TYPE_PO = "1";
	private final String POLICY_PROFILE_TYPE_DO = "2";
	private final String POLICY_PROFILE_TYPE_BOTH = "3";
	
	/**
	 * ctx is set by both constructors, while shtp and ddh are set only by the public one; ddh
	 * supplies the command list, and shtp is the channel that most replies below are built on.
	 */
	private Context ctx = null;
	private SHTP shtp = null;
	private DynamicDataHandler ddh = null;
	/**
	 * Receives XML that contains AndroidWorkVpnConfig together with a response builder bound to
	 * the reference; for any other XML it is asked to remove an earlier configuration if required.
	 */
	private AndroidEnterpriseVpnHelper androidEnterpriseVpnHelper;

	/**
	 * Policies whose result is reported asynchronously.
	 */
	private Set<String> doPoliciesWithAsyncResponse = null;

	/**
	 * Stores only the context: it does not bump the command counter, does not fill
	 * doPoliciesWithAsyncResponse and does not process a command, so shtp, ddh, the VPN helper and
	 * that set stay null on an instance built this way.
	 */
	protected ManagerXmlConfig(Context ctx) {

		this.ctx = ctx;
	}

	/**
	 * The order matters: the counter is bumped, the fields are set and the async policy set is
	 * built before manager() runs, because manager() can reach
	 * maybeApplyInDeviceOwnerScopeForCope, which reads that set.
	 */
	public ManagerXmlConfig(Context ctx, SHTP shtp, DynamicDataHandler ddh, AndroidEnterpriseVpnHelper androidEnterpriseVpnHelper) {
		this.androidEnterpriseVpnHelper = androidEnterpriseVpnHelper;
		// Counts this XML command on KernelService; the emailConfig branch later reads this
		// counter together with messagePool to decide whether to answer busy with status 2.
		KernelService.cptXmlAndActionTDStillCurrent++;
		this.ctx = ctx;
		this.shtp = shtp;
		this.ddh = ddh;
		// Must come before manager(): the COPE forwarding helper calls contains on
		// doPoliciesWithAsyncResponse, and the field would still be null without this call.
		initializeDOPoliciesSet();
		manager();
	}

	/**
	 * Lists the three policy names whose device-owner result is not waited for: the license key,
	 * the platform key and the password policy. When these are forwarded, the helper only calls
	 * applyDevicePolicy and sends nothing, while other names get their status relayed to the
	 * server.
	 */
	private void initializeDOPoliciesSet() {
		doPoliciesWithAsyncResponse = new HashSet<String>();
		doPoliciesWithAsyncResponse.add(POLICY_TYPE_SAMSUNG_MDM_LICENSE);
		doPoliciesWithAsyncResponse.add(POLICY_TYPE_KPE);
		doPoliciesWithAsyncResponse.add(POLICY_TYPE_ANDROID_UNIQUE_KEY);
	}

	/**
	 * Handles the first command only. Codes other than 0 and 3 are answered with
	 * ERROR_NOT_SUPPORTED. Accepted codes go either to the POLICY-TYPE processor or to oldManager,
	 * and any exception escaping either path is answered with ERROR_EXCEPTION for the same
	 * reference.
	 */
	private void manager() {
		XmlConfigServiceHandler xcsh = (XmlConfigServiceHandler) ddh.getDataHandler();
		// Only index 0 of the handler's list is read. An empty list makes get(0) throw before the
		// try block, so the exception leaves the constructor and no response is sent.
		XmlConfigCommand xcc = (XmlConfigCommand) xcsh.getCmdList().get(0);
		Long ref = xcc.getReference();
		logger.i("Reference " + ref);
		
	    int errorResult = ManagerXmlConfig.ERROR_SUCCESS;
	    try {
			// command code 0 = REQUEST, 3 = REQUEST_ADVANCE
			if (xcc.getCommandCode() == 0
					|| xcc.getCommandCode() == 3) {

				// Sets a static flag on KernelService to true only for code 3; it keeps its value
				// until the next command overwrites it, and oldManager sets it again the same way.
				KernelService.messageXmlAdvenced = xcc.getCommandCode() != 0;
				String xmlContent = xcc.getXmlContent();
				// Variables are substituted before any routing, so both the marker check and the
				// policy processor work on the substituted text, not on the raw server text.
				xmlContent = Util.replaceVariables(KernelService.getContext(), xmlContent, true);
				if (xmlContent.contains(POLICY_TYPE)) {
					if(Logger.isDebugEnabled()) {
						// Passwords are masked before the debug dump, and the text is split on
						// CRLF so that each XML line is logged as its own entry.
						String contentOriginal = Util.maskPasswords(xmlContent);
						for(String line : contentOriginal.split("\r\n")) {
							logger.d(line);
						}
					}
					// Writes the substituted XML back into the command, because XmlPolicyManager
					// receives xcc and reads the content from it, not from this local variable.
					xcc.setXmlContent(xmlContent);
					// Cuts everything from </POLICY-TYPE> onward, then drops everything up to the
					// end of <POLICY-TYPE>, which is 13 characters long. Example:
					// "<POLICY-TYPE>osUpdate</POLICY-TYPE>..." gives "osUpdate". A missing closing
					// tag makes indexOf return -1 and substring throw, which the catch answers
					// with ERROR_EXCEPTION.
					String policyType = xmlContent.substring(0, xmlContent.indexOf(POLICY_TYPE_END)).substring(xmlContent.indexOf(POLICY_TYPE) + POLICY_TYPE.length());
					// The processor returns its status synchronously, and that value is the single
					// reply sent for this path.
					errorResult = XmlPolicyManager.getInstance(ctx, policyType, xcc).process();
					new Response(shtp, ServicesEnumeration.XML_CONFIG, errorResult, ref);
				}
				else {
					logger.i("going to oldManager()");
					// XML without the marker goes to the tag dispatcher, which sends its own
					// replies, so no response is built here.
					oldManager();
				}
			}
			else {
				logger.w("neither REQUEST nor REQUEST_ADVANCE");
				// Commands that are neither code 0 nor code 3 are answered with
				// ERROR_NOT_SUPPORTED and nothing is applied.
				new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NOT_SUPPORTED, ref);
			}
	    }catch (Exception e) {
	    	// Catches exceptions from the marker path and any that escape oldManager's own catch;
	    	// either way one ERROR_EXCEPTION reply is sent.
	    	logger.e("error: ",e);
	    	new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_EXCEPTION, ref);
		}
	}

	/**
	 * Tag-based dispatcher. It checks the container preconditions, sends the fixed-name profile
	 * document and the enterprise VPN XML down their own paths first, then parses the XML into
	 * noms and valeurs. It then scans noms for a known tag; most branches read their settings by
	 * matching noms.get(j) against valeurs.get(j), apply them, reply once and break. If no branch
	 * sets handled, status 5 is sent.
	 */
	private void oldManager()
	{
		XmlConfigServiceHandler xmlConfigServiceHandler =
			(XmlConfigServiceHandler) ddh.getDataHandler();

		List<XmlConfigCommand> commandList = new ArrayList<XmlConfigCommand>();
		commandList = xmlConfigServiceHandler.getCmdList();

		// The same first command that manager() already accepted; its reference is echoed in every
		// reply from this method and from the helpers it calls.
		XmlConfigCommand config = (XmlConfigCommand) commandList.get(0);
		Long reference = config.getReference();
		logger.d("Reference " + reference);
		boolean handled = false;

		try
		{
			// Repeats the flag setting from manager(); only codes 0 and 3 reach this method,
			// because manager() rejects the others first.
			if (config.getCommandCode() == 0)
			{
				KernelService.messageXmlAdvenced = false;
			}
			else if (config.getCommandCode() == 3)
			{
				KernelService.messageXmlAdvenced = true;
			}

			if (config.getCommandCode() == 0 ||
				config.getCommandCode() == 3)
			{
				// A request to get the XML result back is refused with status 3, the value of
				// ERROR_BAD_REQUEST, and nothing is applied.
				if (config.isGetXmlResult())
				{
					new Response(shtp, ServicesEnumeration.XML_CONFIG, 3,
						reference);
					logger.w("XML config result not supported");
					return;
				}

				// Two container flags taken from the command. onContainer needs the Knox API and
				// creates the container if it is missing; onContainerLight needs Knox API level 14
				// or higher. Several branches below throw when their policy arrives with
				// onContainer set against the scope they support.
				boolean onContainer = config.isApplyOnContainer();
				boolean onContainerLight = config.isApplyOnContainerLight();
				if (onContainer)
				{
					// Without the Knox API a container-scoped command is refused with status 4
					// (ERROR_NO_KNOX) before any parsing is done.
					if (!Check.haveKnoxAPI(ctx))
					{
						new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NO_KNOX,
							reference);
						logger.w("KNOX not available");
						return;
					}

					if (!Container.exists(ctx))
					{
						logger.i("Creating container...");
						// The container is created before any policy runs, so the branches that
						// later pass onContainer to vendor calls run after this creation step.
						Container.create(ctx);
					}
				}
				if (onContainerLight)
				{
					logger.w("profile SEAMS detected");
					// Level 14 is the threshold checked here and again in several branches below;
					// under it the light-container request fails with ERROR_NO_KNOX and nothing is
					// applied.
					if (Version.getKnoxAPILevel(ctx) >= 14)
					{
						SEAMSPolicy pol = (SEAMSPolicy) SEAMSPolicy.getInstance(ctx);
						int[] seContainerIDs = pol.getSEContainerIDs();
						// A null array and an empty array both count as no light container yet;
						// the creation result is only logged and not checked.
						if (seContainerIDs == null || seContainerIDs.length == 0)
						{
							logger.d("create SEAMS " + pol.createSEContainer());
						}
					}
					else
					{
						new Response(shtp, ServicesEnumeration.XML_CONFIG, ERROR_NO_KNOX,
							reference);
						logger.w("KNOX version < 2.3 not available");
						return;
					}
				}
				String xml = null;
				xml = Util.replaceVariables(KernelService.getContext(),
					config.getXmlContent(), true);

				// The DOM built here is used only for the XPath test below; the tag dispatch later
				// re-parses the same string with ParsingXML.
				Document doc = XmlUtils.readXml(new InputSource(new StringReader(xml)));
				XPath xpath = XPathFactory.newInstance().newXPath();

				// Compares the ProfileName parm of the Profile characteristic with one fixed name;
				// a match hands the whole document to processZebra and ends the method, so no
				// other tag in it is dispatched. A missing node evaluates to an empty string as
				// XPath STRING and does not match.
				if ("CitrixZebraProfile".equals(
					xpath.compile("/wap-provisioningdoc/characteristic[@type='Profile']/parm[@name='ProfileName']/@value").
						evaluate(doc, XPathConstants.STRING)))
				{
					processZebra(config, reference, doc);
					return;
				}

				// XML that contains AndroidWorkVpnConfig anywhere is handed to the VPN helper with
				// a builder already bound to this reference, and the method returns without
				// sending a reply itself; any other XML first lets the helper remove an earlier
				// configuration if needed.
				if (xml != null && xml.contains("AndroidWorkVpnConfig")) {
					androidEnterpriseVpnHelper.applyAndroidEnterpriseVpnPolicy(xml,
							Response.build(
									shtp,
									ServicesEnumeration.XML_CONFIG)
									.withReference(reference),
							ctx);
					return;
				} else {
					// Without an Android Enterprise VPN config, remove the AE VPN configuration if required
					androidEnterpriseVpnHelper.removeAndroidEnterpriseVpnPolicyIfRequired();
				}

				// ParsingXML flattens the document into two lists that are read by index; the
				// branches below rely on the value for noms.get(j) being valeurs.get(j).
				ParsingXML pxml = new ParsingXML(xml);
				pxml.read(KernelService.getContext());

				ArrayList<String> noms = pxml.getNom();
				ArrayList<String> valeurs = pxml.getValeur();

				if (Logger.isDebugEnabled())
				{
					for(String s : Util.maskPasswords(xml).split("\r\n")) {
						logger.d(s);
					}
				}

				// A scratch variable reused by every branch; in the license branch it holds the
				// removed tag itself, which then selects the license type.
				String name;
				// Scans noms for a known tag. Branches that end in break apply one policy for the
				// command; the few that end in continue let the scan go on, so more than one
				// branch can reply under the same reference.
				for (int i = 0; i < noms.size(); i++)
				{
					// Each remaining name other than "uninstall" (any case) is taken as a package
					// name. The first two vendor paths uninstall directly and reply 0. The
					// fallback asks for an uninstall per installed package through
					// PackageDesinstallation, passing the reference and index k, and replies 0
					// here only when none of the packages was installed.
					if (noms.get(i).equals("UnInstall"))
					{
						logger.i("Uninstall policy received");
						// The tag is removed first, so the loops below see only the package names;
						// the case-insensitive check also skips any further copy of the tag.
						noms.remove(i);

						if (Check.haveSamsungAPI(ctx))
						{
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (!name.equalsIgnoreCase("uninstall"))
								{
									logger.i("uninstalling " + name);
									Apps.uninstall(ctx, name, onContainer);
								}
							}
							//send result
							logger.i("Uninstall success");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else if (com.tellelin.amazonmdm.Check.haveAmazonAPI(ctx))
						{
							for (int k = 0; k < noms.size(); k++)
							{
								name = noms.get(k);
								if (!name.equalsIgnoreCase("uninstall"))
								{
									logger.i("uninstalling " + name);
									com.tellelin.amazonmdm.Apps.uninstall(ctx, name);
								}
							}
							//send result
							logger.i("Uninstall success");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							boolean atLeastOneUninstall = false;
							PackageManager pm = ctx.getPackageManager();
							for (int k = 0; k < noms.size(); k++)
							{
								name = noms.get(k);
								if (!name.equalsIgnoreCase("uninstall"))
								{
									logger.i("uninstalling " + name);
									try
									{
										// getPackageInfo throws NameNotFoundException for a
										// package that is not installed, so only installed
										// packages get an uninstall request and set
										// atLeastOneUninstall.
										pm.getPackageInfo(name, 0);
										atLeastOneUninstall = true;
										//need to ask for an uninstall
										PackageDesinstallation.request(ctx, name, reference, (long) k, true);
									}
									catch (PackageManager.NameNotFoundException nnfe)
									{
										logger.i(name + " already uninstalled");
										//ignore
									}
								}
							}
							// When every package was already absent no request flow was started,
							// so the success reply is sent from here; otherwise this method sends
							// nothing for the uninstall.
							if (!atLeastOneUninstall)
							{
								//send result
								logger.i("Uninstall successful. Sending successful response");
								new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
							}
						}
						handled = true;
						break;
					}
					else if (noms.get(i).equals("AnyConnectProfile"))
					{
						// Copies the profile settings into VpnProfileParams, except useCert, which
						// goes on the intent as its own extra, and starts the configuration
						// activity. No reply is sent here; the params carry the reference and the
						// full XML to the activity.
						noms.remove(i);
						logger.i("AnyConnectProfile policy received");

						Intent intent = new Intent(ctx, ConfigVpnAnyConnect.class);

						VpnProfileParams params = new VpnProfileParams();
						for (int j = 0; j < noms.size(); j++)
						{
							name = noms.get(j);
							if (name.equals("useCert"))
								intent.putExtra("useCert", valeurs.get(j));
							else if (name.equals("HostAddress"))
								params.setHostAddress(valeurs.get(j));
							else if (name.equals("certId"))
								params.setClientCertId(valeurs.get(j));
							else if (name.equals("clientCert"))
								params.setClientCertBase64(valeurs.get(j));
							else if (name.equals("clientCertPwd"))
								params.setClientCertPwd(valeurs.get(j));
						}
						params.setRef(reference).setXmlString(xml);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("vpnProfileParams", params);
						// On Android Q the activity is started directly only if the app is in the
						// foreground, is device owner, or may draw overlays; otherwise a
						// notification wrapping the same intent is posted with id 47, since a
						// background start would be blocked.
						if (Util.ANDROID_Q && !Util.isAppOnForeground(ctx) && !EMMUtil.isDeviceOwner(ctx) && !Settings.canDrawOverlays(ctx)) {
							logger.d("Android Q and app is in background, so put a notification");
							logger.d("Putting up a notification");
							NPNotification.backgroundActivitystartNotification(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), 47, ctx.getString(R.string.connectvpnanyconnect));
						}else{
							logger.d("Start activity if app is in foreground or OS version is not Q");
							ctx.startActivity(intent);
						}
						handled = true;
						break;
					}
					else if (noms.get(i).equals("CitrixVPNConfig"))
					{
						// This profile type needs a specific VPN package installed; without it
						// status 1 is posted and the method returns at once, so the unknown-tag
						// reply at the end is not reached either.
						noms.remove(i);
						logger.i("CitrixVPN profile policy received");

						if (!WorkUtils.isPackageInstalled(ctx, "com.pelvaro.CitrixVPN")) {
							logger.e("Citrix VPN (Citrix SSO) not installed yet.");
							Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
									.withReference(reference)
									.withStatus(1)
									.withPostPacket(true)
									.send();
							return;
						} else {
							logger.d("Citrix VPN (Citrix SSO) already installed.");
						}

						// The intent is built before the settings are read, but the activity reads
						// the profile from the queue filled by addProfile, not from intent extras.
						Intent intent = new Intent(ctx, ConfigCitrixVpnApp.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						VpnProfileParams params = new VpnProfileParams();

						for (int j = 0; j < noms.size(); j++) {
							name = noms.get(j);
							if (name.equals("ProfileName")) {
								params.setProfileName(valeurs.get(j));
							} else if (name.equals("PolicyName")) {
								params.setPolicyName(valeurs.get(j));
							} else if (name.equals("authMethod")) {
								params.setAuthMethod(valeurs.get(j));
							} else if (name.equals("certId")) {
								params.setClientCertId(valeurs.get(j));
							} else if (name.equals("clientCert")) {
								params.setClientCertBase64(valeurs.get(j));
							} else if (name.equals("clientCertPwd")) {
								params.setClientCertPwd(valeurs.get(j));
							}
						}

						// The params carry the reference, the whole XML and action 1 into the
						// queued profile.
						params.setRef(reference).setXmlString(xml).setAction(1);
						// While a selective wipe is in progress the profile is dropped and no
						// reply is sent for it.
						if (!DefaultProvider.getInstance().isSelectiveWipeBeingPerformed()) {
							ConfigCitrixVpnApp.addProfile(params);
							// The activity is launched only when no profile is being processed; if
							// one is, this call only adds the profile to the queue and starts
							// nothing.
							if (!ConfigCitrixVpnApp.isProcessing()) {
								if (Util.ANDROID_Q && !Util.isAppOnForeground(ctx) && !EMMUtil.isDeviceOwner(ctx) && !Settings.canDrawOverlays(ctx)) {
									logger.d("Android Q and app is in background, so put a notification");
									logger.d("Putting up a notification");
									NPNotification.backgroundActivitystartNotification(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), 47, ctx.getString(R.string.connectvpnanyconnect));
								}else{
									logger.d("Start activity if app is in foreground or OS version is not Q");
									ctx.startActivity(intent);
								}
							}
						} else {
							logger.i("SH is performing selective wipe, ignore CitrixVPNConfig");
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungMDMLicenseKey") || noms.get(i).equals("knox_platform_key"))
					{
						// name keeps the removed tag, so the COPE forwarding and
						// applySamsungMdmLicensePolicy know which of the two license policies
						// arrived.
						name = noms.remove(i);
						logger.i("Samsung MDM License Key policy pushed");

						// Without the license manager on the device, both license tags get status
						// 8 (ERROR_NO_MDM) under the reply name samsungMDMLicenseKey.
						if(!Check.isELMOnDevice(ctx))
						{
							logger.w("No Samsung ELM. Sending a failure response");
							Response.build(shtp, ServicesEnumeration.XML_CONFIG)
										.withName("samsungMDMLicenseKey")
										.withStatus(8)
										.withReference(reference)
										.send();
							handled = true;
							break;
						}

						// Before FTU completes the policy is refused with status 1 and a policy
						// refresh is flagged, so the server can push it again later; the Wi-Fi,
						// password, certificate, keyguard, emailConfig and kiosk branches follow
						// the same pattern.
						if (!WorkUtils.isFtuComplete(ctx)) {
							logger.d("FTU is not complete yet. Sending a failure back to server");
							Response.build(shtp, ServicesEnumeration.XML_CONFIG)
									.withName("samsungMDMLicenseKey")
									.withStatus(1)
									.withReference(reference)
									.withPostPacket(true)
									.send();
							WorkUtils.setRefreshPolicy(ctx, true);
							handled = true;
							break;
						}

						// check whether the license key is passed from device owner to profile owner (COPE)
						boolean shouldPassPolicyAcrossProfile = maybeApplyInDeviceOwnerScopeForCope(name, noms, valeurs, reference);
						logger.i("Should pass the policy across profile: " + shouldPassPolicyAcrossProfile);

						if (!shouldPassPolicyAcrossProfile) {
							applySamsungMdmLicensePolicy(name, noms, valeurs, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("copyAppContainer"))
					{
						// With the vendor API, onContainer copies the remaining names into the
						// container and replies, and onContainerLight at level 14 adds them to the
						// light container and replies too, so both flags set give two replies.
						// With neither flag set the branch throws, which becomes status 7. Without
						// the vendor API nothing is applied or sent, and the scan goes on.
						noms.remove(i);
						logger.i("Copy app to container policy pushed");

						if(Check.haveSamsungAPI(ctx))
						{
							if(onContainer)
							{
								if(Apps.copyAppInKnox(ctx, noms))
									new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
								else
									new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, reference);
							}

							if (onContainerLight && Version.getKnoxAPILevel(ctx) >= 14) {
								ArrayList<String> packages = noms;
								Seams seams = new Seams(ctx);
								int res = seams.addApp(packages, 3);
								if (res == 0) {
									logger.i("Successfully copied app to container. Sending okay");
									new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
								} else {
									logger.e("Copying app to container failed. Sending failure to server");
									new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, reference);
								}
							}

							if (!onContainer && !onContainerLight)
								throw new Exception("Cannot apply copyAppContainer to container");
						}
						handled = true;
						// keep scanning the remaining entries
						continue;
					}
					else if(noms.get(i).equals("applicationUninstallPermissions"))
					{
						// Names come in package/allow pairs: a non-allow name sets name2, and the
						// next allow entry applies to that package. The allow value is taken with
						// valeurs.remove(0), that is from the front of valeurs in order, not by
						// index k. With names [pkgA, allow, pkgB, allow] and leading values [1,
						// 0], pkgA is allowed and pkgB is blocked.
						if(onContainer)
							throw new Exception("Cannot apply applicationUninstallPermissions to container");

						noms.remove(i);
						logger.i("Application uninstall permissions policy pushed");
						String name2 = null;
						if(Check.haveSamsungAPI(ctx))
						{
							for(int k = 0; k < noms.size(); k++)
							{
								name = noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									// Each allow entry consumes one value from the front of
									// valeurs, so the list gets shorter as the loop runs; a
									// non-numeric value throws NumberFormatException, which ends
									// in status 7.
									int allowInt = Integer.parseInt(valeurs.remove(0));
									boolean allow = false;
									if (allowInt == 1)
										allow = true;
									else
										allow = false;
									logger.d("uninstall permission for " + name2 + " " + allow);
									Apps.allowUninstall(ctx, name2, allow);
								}
								else
									name2 = name;
							}
							//send result
							logger.i("Successful. Sending okay to server");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else if(com.tellelin.amazonmdm.Check.haveAmazonAPI(ctx))
						{
							for(int k = 0; k < noms.size(); k++)
							{
								name = noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									int allowInt = Integer.parseInt(valeurs.remove(0));
									boolean allow = false;
									if (allowInt == 1)
										allow = true;
									else
										allow = false;
									logger.d("uninstall permission for " + name2 + " " + allow);
									com.tellelin.amazonmdm.Apps.allowUninstall(ctx, name2, allow);
								}
								else
									name2 = name;
							}
							//send result
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else if (com.tellelin.fujitsumdm.Check.haveFujitsuAPI(ctx))
						{
							// This vendor path gathers every paired package into one list and
							// passes the allow value of the last pair for all of them; no reply is
							// sent from this method for it.
							ArrayList<String> appList = new ArrayList<String>();
							boolean allow = false;

							for(int k = 0; k < noms.size(); k++)
							{
								name = noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									int allowInt = Integer.parseInt(valeurs.remove(0));
									if (allowInt == 1)
										allow = true;
									else
										allow = false;
									logger.d("uninstall permission for " + name2 + " " + allow);
									appList.add(name2);
								}
								else
									name2 = name;
							}
							// The command itself is passed on along with the list, the allow flag
							// as 1 or 0, and mode 0; mode 1 is used by the enable branch below.
							com.tellelin.fujitsumdm.Apps.restriction(appList, (allow?1:0), 0, config);
						}
						else
						{
							logger.w("Cannot set application uninstall permission without MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("osUpdate"))
					{
						// The device-owner check is passed as the afwEnrolled argument, which
						// gates only the OTA upgrade restriction inside applyOsUpdatePolicy.
						noms.remove(i);
						applyOsUpdatePolicy(reference, noms, valeurs, EMMUtil.isDeviceOwner(ctx));
						handled = true;
						break;
					}
					else if(noms.get(i).equals("applicationEnableInKnox"))
					{
						// Outside a container this branch continues only if the alternative vendor
						// API is present; otherwise it throws, which is answered with status 7.
						if(!onContainer)
						{
							if (!com.tellelin.fujitsumdm.Check.haveFujitsuAPI(ctx)) {
								throw new Exception("Need Knox or Fujitsu for app restriction");
							}
						}

						noms.remove(i);
						String name2 = null;
						// Uses the same name/allow pairing and front-of-list value consumption as
						// the uninstall permissions branch, but applies each pair with
						// Container.enableApp and replies under the tag's name.
						if(Check.haveKnoxAPI(ctx))
						{
							for(int k = 0; k < noms.size(); k++)
							{
								name = noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									int allowInt = Integer.parseInt(valeurs.remove(0));
									boolean allow = false;
									if (allowInt == 1)
										allow = true;
									else
										allow = false;
									logger.d("Knok enable " + name2 + " " + allow);
									Container.enableApp(ctx, name2, allow);
								}
								else
									name2 = name;
							}
							//send result
							Response.build(shtp, ServicesEnumeration.XML_CONFIG)
							.withName("applicationEnableInKnox")
							.withStatus(0)
							.withReference(reference)
							.send();
						}
						else if (com.tellelin.fujitsumdm.Check.haveFujitsuAPI(ctx)) {
							ArrayList<String> appList = new ArrayList<String>();
							boolean allow = false;

							for(int k = 0; k < noms.size(); k++)
							{
								name = noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									int allowInt = Integer.parseInt(valeurs.remove(0));
									if (allowInt == 1)
										allow = true;
									else
										allow = false;
									logger.d("install permission for " + name2 + " " + allow);
									appList.add(name2);
								}
								else
									name2 = name;
							}
							// As in the uninstall permissions branch, one list gets the last allow
							// value, here with mode 1, and this method sends no reply for it.
							com.tellelin.fujitsumdm.Apps.restriction(appList, (allow?1:0), 1, config);
						}
						else
						{
							logger.w("Cannot set application enablement without Samsung Knox access");
							Response.build(shtp, ServicesEnumeration.XML_CONFIG)
							.withName("applicationEnableInKnox")
							.withStatus(6)
							.withReference(reference)
							.send();
						}
						handled = true;
						break;
					}
					else if (noms.get(i).equals("Wi-Fi"))
					{
						// Wi-Fi settings are device-wide, so a container-scoped push throws and is
						// answered with status 7.
						if (onContainer)
							throw new Exception("Cannot apply Wi-Fi to container");

						if (!WorkUtils.isFtuComplete(ctx)) {
							logger.d("FTU not complete yet skip applying wifi policy....");
							Response.build(shtp, ServicesEnumeration.XML_CONFIG)
									.withName("Wi-Fi")
									.withStatus(1)
									.withReference(reference)
									.withPostPacket(true)
									.send();
							WorkUtils.setRefreshPolicy(ctx, true);
						} else {
							// ConfigWifiXml receives the full XML, both lists, shtp and the
							// reference; no reply for Wi-Fi is sent from this method.
							ConfigWifiXml wifiXml = new ConfigWifiXml(ctx, xml, reference, shtp, noms, valeurs);
							wifiXml.apply();
							handled = true;
						}
						break;
					}

					// This tag is not removed from noms, so Apn and ConfigApn see it among the
					// names. With no SIM, an error notification is shown and status 1 is sent
					// without touching the APN settings.
					if (noms.get(i).equals("CM_GPRSentries"))
					{
						if(onContainer)
							throw new Exception("Cannot apply CM_GPRSentries to container");

						TelephonyManager telmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
						if (telmgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
						{
							logger.d("ERROR sim card missing");
							NPNotification.errorNotification(ctx, ctx.getString(R.string.apn_warning));
							Response.build(shtp, ServicesEnumeration.XML_CONFIG)
								.withName("CM_GPRSentries")
								.withStatus(1)
								.withReference(reference)
								.send();
							handled = true;
							break;
						}

						// SDK level 14 and above use Apn.createApn, with its boolean mapped to 0
						// or 1; below that, ConfigApn runs and status 0 is sent unless it throws.
						if (Version.getSdkVersionInt(ctx) >= 14)
						{
							Apn apn = new Apn(noms, valeurs, ctx);
							if (apn.createApn())
							{
								Response.build(shtp, ServicesEnumeration.XML_CONFIG)
										.withName("CM_GPRSentries")
										.withStatus(0)
										.withReference(reference)
										.send();
							}
							else
							{
								Response.build(shtp, ServicesEnumeration.XML_CONFIG)
										.withName("CM_GPRSentries")
										.withStatus(1)
										.withReference(reference)
										.send();
							}
						}
						else
						{
							ConfigApn configapn = new ConfigApn(noms, valeurs, ctx, telmgr);
							configapn.configure();
							//send result
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						handled = true;
						break;
					}
					else if (noms.get(i).equals("gpsConfig"))
					{
						// A value of gpsConfig#afw anywhere in valeurs selects the enterprise
						// path, which reads the JSON stored under the payload name. If there is no
						// payload name, indexOf returns -1 and get(-1) throws, which becomes
						// status 7.
						noms.remove(i);
						if (valeurs.contains("gpsConfig#afw")) {
							String s = valeurs.get(noms.indexOf("payload"));
							applyAwLocationPolicy(s, noms, valeurs, reference);
						}
						else
						{
							// GeofencePolicyManager parses the whole XML, not the flattened lists;
							// the service is then started if geofencing or location tracking is
							// enabled, and otherwise pending location jobs are cancelled.
							boolean status = GeofencePolicyManager.setPolicy(ctx, xml);

							if (GeofenceServiceManager.isGeofenceEnabled(ctx))
							{
								logger.i("starting geofence service manager");
								GeofenceServiceManager.start(ctx);
							}
							else if (GeofenceServiceManager.isLocationTrackingEnabled(ctx))
							{
								logger.i("starting location tracking service");
								GeofenceServiceManager.start(ctx);
							}
							else
							{
								logger.w("geofence service is disabled. Canceling existing location updates");
								LocationJob.cancelJobs();
							}

							// The reply reflects only whether setPolicy succeeded; whether the
							// service was started or the jobs were cancelled does not change it.
							Response.build(shtp, ServicesEnumeration.XML_CONFIG)
									.withName("gpsConfig")
									.withStatus(status ? 0 : 1)
									.withReference(reference)
									.send();
						}
						handled = true;
						break;
					}
					else if (noms.get(i).equals("androidPasswordPolicy"))
					{
						if(onContainer)
							throw new Exception("Cannot apply androidPasswordPolicy to container");

						if(!WorkUtils.isFtuComplete(ctx))
						{
							logger.d("FTU not complete yet skip applying password policy....");
							Response.build(shtp, ServicesEnumeration.XML_CONFIG)
									.withName("androidPasswordPolicy")
									.withStatus(1)
									.withReference(reference)
									.withPostPacket(true)
									.send();
							WorkUtils.setRefreshPolicy(ctx,true);
						} else {
							logger.d("FTU complete applying password policy....");
							// The tag is removed only on the apply path, so
							// applyAndroidPasswordPolicy sees just the settings; the refusal path
							// leaves noms as parsed.
							noms.remove(i);
							applyAndroidPasswordPolicy(noms, valeurs, reference);
							handled = true;
						}
						break;
					}
					else if(noms.get(i).equals("htcMdmEncryptSdCards"))
					{
						if(onContainer)
							throw new Exception("Cannot apply htcMdmEncryptSdCards to container");

						noms.remove(i);
						// The helper takes the lists and the logger, and its boolean becomes
						// status 0 or 1.
						boolean result =
							AdminUtil.htcMdmEncryptSdCards(ctx, noms, valeurs, logger);
						new Response(shtp, ServicesEnumeration.XML_CONFIG,
							(result ? 0 : 1), reference);
						handled = true;
						break;
					}
					else if(noms.get(i).equals("sonyEncryption"))
					{
						if(onContainer)
							throw new Exception("Cannot apply sonyEncryption to container");

						noms.remove(i);
						if (com.tellelin.sonymdm.Check.haveSonyAPI(ctx))
						{
							for (int j = 0; j < noms.size(); j++)
							{
								if (noms.get(j).equals("external"))
								{
									// Only an "external" entry with a non-zero value starts SD
									// encryption; zero or a missing entry does nothing, and the
									// reply is 0 either way.
									int enc = Integer.parseInt(valeurs.get(j));
									if (enc != 0)
									{
										//it is ok to start encryption
										SecureSD.encrypt(ctx);
									}
								}
							}
							//send result
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Sony encryption configuration cannot be set without Sony MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("sonyEmailConfig"))
					{
						noms.remove(i);
						if (com.tellelin.sonymdm.Check.haveSonyAPI(ctx))
						{
							// Defaults: SSL, accepting all certificates and syncing contacts and
							// calendar are on, and certificate use is off; every numeric flag
							// below treats any non-zero integer as true.
							String email = "";
							String displayname = "";
							String username = "";
							String domain = "";
							String hostname = "";
							int port = 0;
							String password = "";
							boolean usessl = true;
							boolean acceptallcert = true;
							boolean synccontacts = true;
							boolean synccalendar = true;
							boolean useCert = false;
							String clientCert = null;
							String certId = null;
							String clientCertPwd = "";
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("email"))
									email = valeurs.get(j);
								else if (name.equals("htcMdmConfigDisplayName"))
									displayname = valeurs.get(j);
								else if (name.equals("userId"))
									username = valeurs.get(j);
								else if (name.equals("password"))
									password = valeurs.get(j);
								else if (name.equals("domaine"))
									domain = valeurs.get(j);
								else if (name.equals("server"))
									hostname = valeurs.get(j);
								else if (name.equals("port"))
									port = Integer.parseInt(valeurs.get(j));
								else if (name.equals("useSSL"))
									usessl = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("acceptAllCertificates"))
									acceptallcert = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("syncContacts"))
									synccontacts = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("syncCalendar"))
									synccalendar = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("useCert"))
									useCert = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("certId"))
									certId = valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = valeurs.get(j);
							}
							// A port that is missing or sent as 0 becomes 443 with SSL or 80
							// without, so useSSL=0 and no port give port 80.
							if (port == 0)
								port = usessl ? 443 : 80;//if port not provided, choose default for SSL/non-SSL
							// The reply is 0 once configure returns; a non-numeric port or flag
							// throws earlier in the loop and ends in status 7 instead.
							ExchangeActiveSync.configure(this.ctx, email, displayname, hostname, username, domain, port, password, usessl, acceptallcert, synccalendar, synccontacts, useCert, clientCert, certId, clientCertPwd);
							//send result
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Sony e-mail configuration cannot be set without Sony MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if (noms.get(i).equals("zdmCertificate"))
					{
						if(onContainer)
							throw new Exception("Cannot apply zdmCertificate to container");

						noms.remove(i);
						logger.i("Received certificate policy");
						// Certificates are installed only after FTU; before that, status 1 is sent
						// on KernelService.shtp with the extra true argument and a policy refresh
						// is flagged.
						if (!WorkUtils.isFtuComplete(ctx)) {
							logger.i("FTU is not complete yet. Sending a failure to server.");
							new Response(KernelService.shtp,
								ServicesEnumeration.XML_CONFIG, 1,
									reference, true);
							WorkUtils.setRefreshPolicy(ctx,true);
						} else {
							applyCredentialPolicy(noms, valeurs, reference);
						}
						handled = true;
						break;
					}
					else if("androidEnterpriseKeyguardConfig".equalsIgnoreCase(noms.get(i))) {
						noms.remove(i);
						logger.i("androidEnterpriseKeyguard                                                                                           Config received");
						if (!WorkUtils.isFtuComplete(ctx)) {
							logger.i("FTU is not complete yet. Sending a failure to server.");
							new Response(KernelService.shtp,
									ServicesEnumeration.XML_CONFIG, 1,
									reference, true);
							WorkUtils.setRefreshPolicy(ctx,true);
						} else {
							applyKeyguardPolicy(noms, valeurs, reference);
							logger.i("androidEnterpriseKeyguardConfig configured.");
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("restrictions"))
					{
						// applyToCope and profileType are read here but left in the lists, so the
						// restriction helpers still receive them as entries; the reflection lookup
						// in getSamsungRestrictionConfig logs and skips names without a matching
						// field.
						noms.remove(i);
						String profileType = "0";
						boolean applyToCope = false;
						for (int j = 0; j < noms.size(); j++)
						{
							name = noms.get(j);
							if (name.equals("applyToCope"))
								applyToCope = Integer.parseInt(valeurs.get(j)) != 0;
							else if (name.equals("profileType"))
								profileType = valeurs.get(j);
						}
						// onContainer is passed as the isDynamic flag; applyToCope and profileType
						// decide whether the policy is applied here, forwarded to the device
						// owner, or only acknowledged.
						applyRestrictionsPolicy(reference, noms, valeurs, onContainer, applyToCope, profileType);
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungRestrictions"))
					{
						noms.remove(i);
						// The helper returns null when the vendor API is missing, and that null is
						// the only case mapped to status 6 here.
						com.tellelin.samsungmdm.Restriction samsungRestriction = getSamsungRestrictionConfig(noms, valeurs);
						if (samsungRestriction != null)
						{
							samsungRestriction.apply(ctx, samsungRestriction, onContainer);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Samsung restrictions cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("htcMdmEmailConfig"))
					{
						if(onContainer)
							throw new Exception("Cannot apply htcMdmEmailConfig to container");

						noms.remove(i);
						String email = "";
						String displayName = "";
						String username = "";
						String domain = "";
						String hostname = "";
						String password = "";
						boolean usessl = true;
						for (int j = 0; j < noms.size(); j++) {
							name = noms.get(j);
							if (name.equals("email"))
								email = valeurs.get(j);
							else if (name.equals("userId"))
								username = valeurs.get(j);
							else if (name.equals("password"))
								password = valeurs.get(j);
							else if (name.equals("domaine"))
								domain = valeurs.get(j);
							else if (name.equals("server"))
								hostname = valeurs.get(j);
							else if (name.equals("useSSL"))
								usessl = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
							else if (name.equals("htcMdmConfigDisplayName"))
								displayName = valeurs.get(j);
						}
						// Tries two vendor paths in turn: first the loaded executor, then the v2
						// API, which always replies 0; with neither available, status 6 is sent.
						IZpHtcMdmExecutor htcMdmExecutor = null;
						if (HtcMdmApiCheck.checkForHtcAPI())
						{
							htcMdmExecutor = HtcMdmExecutorLoader.load(ctx);
						}
						if (htcMdmExecutor != null)
						{
							htcMdmExecutor.logRememberedEasAccounts(ctx);
							Op_EasAccountAdd operation = htcMdmExecutor.createOp_EasAccountAdd();
							operation.setParm_DisplayName(displayName);
							operation.setParm_UserName(username);
							operation.setParm_DomainName(domain);
							operation.setParm_Password(password);
							operation.setParm_EmailAddress(email);
							operation.setParm_ServerAddress(hostname);
							operation.setParm_UseSsl(usessl);
							OpResult_EasAccountAdd easRes = operation.perform();
							logger.i("Done with attempt to configure e-mail with HTC MDM, " +
									"result, timed-out: " +
									easRes.opFailedDueToTimeout() +
									", success: " +
									easRes.opWasSuccessful() +
									", failure: " +
									easRes.opWasFailure() +
									", inited: " +
									easRes.opWasInitiated() +
									", error: " +
									easRes.getResult_ErrorCondition() +
									", added: " +
									easRes.getResult_AccountAdded());

							// Only a successful run records the email address as a remembered
							// account; the reply itself follows getResult_AccountAdded, not
							// opWasSuccessful.
							if (easRes.opWasSuccessful()) {
								htcMdmExecutor.rememberEasAccount(ctx, email);
							}

							htcMdmExecutor.logRememberedEasAccounts(ctx);

							new Response(shtp, ServicesEnumeration.XML_CONFIG,
									easRes.getResult_AccountAdded()
											? 0
											: 1,
									reference);
						}
						else if(com.tellelin.htcmdm.v2.Check.haveHTCAPI(ctx))
						{
							com.tellelin.htcmdm.v2.ExchangeActiveSync.configure(ctx, email, username, password, domain, hostname, usessl, displayName);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("HTC MDM e-mail configuration cannot be set without HTC MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungEmailConfig"))
					{
						noms.remove(i);
						if(Check.haveSamsungAPI(ctx))
						{
							String email = "";
							String username = "";
							String domain = "";
							String hostname = "";
							String password = "";
							boolean usessl = true;
							boolean acceptallcert = true;
							boolean isdefault = true;
							boolean synccontacts = true;
							boolean synccalendar = true;
							boolean useCert = false;
							String clientCert = null;
							String certId = null;
							String clientCertPwd = "";
							boolean allowEmailSettings = false;
							// accid stays null when not sent and is parsed with Long.decode, so
							// 0x1F gives 31 and a leading zero means octal, so 010 gives 8.
							Long accid = null;

							for (int j = 0; j < noms.size(); j++) {
								name = noms.get(j);
								if (name.equals("email"))
									email = valeurs.get(j);
								else if (name.equals("userId"))
									username = valeurs.get(j);
								else if (name.equals("password"))
									password = valeurs.get(j);
								else if (name.equals("domaine"))
									domain = valeurs.get(j);
								else if (name.equals("server"))
									hostname = valeurs.get(j);
								else if (name.equals("useSSL"))
									usessl = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("acceptAllCertificates"))
									acceptallcert = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("isDefault"))
									isdefault = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("syncContacts"))
									synccontacts = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("syncCalendar"))
									synccalendar = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("useCert"))
									useCert = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("certId"))
									certId = valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = valeurs.get(j);
								else if (name.equals("allowEmailSettings"))
									allowEmailSettings = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("accid"))
									accid = Long.decode(valeurs.get(j));
							}

							// onContainer is passed through, so the account is configured inside
							// the container for container-scoped commands; the final argument is
							// fixed to false.
							com.tellelin.samsungmdm.ExchangeActiveSync.configure(ctx, email, username, domain, hostname, password, usessl, acceptallcert, isdefault, synccontacts,
									synccalendar, useCert, clientCert, certId, clientCertPwd, onContainer, allowEmailSettings, accid, false);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Samsung e-mail configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungBrowser"))
					{
						noms.remove(i);
						if(Check.haveSamsungAPI(ctx))
						{
							// The browser flags default to off and the proxy strings to empty;
							// every present flag is turned on by any non-zero integer.
							String url = "";
							String port = "";
							String proxy = "";
							boolean disableBrowser = false;
							boolean disablePopup = false;
							boolean disableJs = false;
							boolean disableCookies = false;
							boolean disableAutofill = false;
							boolean forceFraudW = false;
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("disableBrowser"))
									disableBrowser = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("disablePopup"))
									disablePopup = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("disableJavascript"))
									disableJs = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("disableCookies"))
									disableCookies = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("disableAutofill"))
									disableAutofill = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("forceFraudWarning"))
									forceFraudW = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("port"))
									port = valeurs.get(j);
								else if (name.equals("url"))
									url = valeurs.get(j);
								else if (name.equals("proxy"))
									proxy = valeurs.get(j);
							}
							Browser.configure(ctx, onContainer, disableBrowser, disablePopup, disableJs, disableCookies, disableAutofill, forceFraudW, url, port, proxy);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Samsung browser configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("amazonRestrictions")) {
						noms.remove(i);
						if (com.tellelin.amazonmdm.Check.haveAmazonAPI(ctx)) {
							// Each name is looked up as a declared field of Restriction by
							// reflection; only names starting with "allow" are set, as a boolean
							// from a non-zero integer, and names without a field are logged and
							// skipped. The reply carries whatever Restriction.apply returns.
							Restriction restriction = new Restriction();
							Class restrictionClass = restriction.getClass();
							for(int j = 0; j < noms.size(); j++) {
								try {
									name = noms.get(j);
									Field field = restrictionClass.getDeclaredField(name);
									if (name.startsWith("allow")) {
										field.set(restriction,
												Integer.parseInt(valeurs.get(j)) != 0);
									}
								} catch(NoSuchFieldException e) {
									logger.w("unknown restriction " + noms.get(j));
								}
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, Restriction.apply(ctx, restriction), reference);
						} else {
							logger.w("Amazon restrictions cannot be set without Amazon MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("containerBarrier"))
					{
						noms.remove(i);
						if (Check.haveSamsungAPI(ctx))
						{
							// This policy needs onContainer; a device-wide push throws after the
							// tag was removed, and the catch answers with status 7.
							if(!onContainer)
								throw new Exception("Cannot apply containerBarrier outside of container");

							ArrayList<String> importPkgList = new ArrayList<String>();
							ArrayList<String> exportPkgList = new ArrayList<String>();
							ArrayList<String> santizePkgList = new ArrayList<String>();

							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("importPackage"))
									importPkgList.add(valeurs.get(j));
								else if (name.equals("exportPackage"))
									exportPkgList.add(valeurs.get(j));
								else if (name.equals("sanitizePackage"))
									santizePkgList.add(valeurs.get(j));
							}

							// the last applied barrier decides the result
							boolean res = false;
							// All three lists may be applied in import, export and sanitize order;
							// with all three empty, res keeps its false start and status 1 is
							// sent.
							if (!importPkgList.isEmpty())
								res =
									ContainerBarrier.appsBarrier(
										ctx, importPkgList, "knox-import-data");
							if (!exportPkgList.isEmpty())
								res =
									ContainerBarrier.appsBarrier(
										ctx, exportPkgList, "knox-export-data");
							if (!santizePkgList.isEmpty())
								res =
									ContainerBarrier.appsBarrier(
										ctx, santizePkgList, "knox-sanitize-data");
							new Response(shtp, ServicesEnumeration.XML_CONFIG,
								res?0:1, reference);
						}
						else
						{
							logger.w("Samsung container Barrier configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungOscp"))
					{
						noms.remove(i);
						if (Check.haveSamsungAPI(ctx))
						{
							// enableOSCP stays false unless a non-zero enableOscp value arrives;
							// the reply is 0 or 1 from enableOcsp.
							Boolean enableOSCP = false;
							String packageName = "";
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("enableOscp"))
									enableOSCP = Boolean.valueOf((Integer.parseInt(valeurs.get(j)) == 0) ? false : true);
								else if (name.equals("packageName"))
									packageName = valeurs.get(j);
							}
							if (OSCP.enableOcsp(ctx, enableOSCP.booleanValue(), packageName, onContainer))
								new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
							else
								new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, reference);
						}
						else
						{
							logger.w("Samsung OSCP configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungFirewall"))
					{
						noms.remove(i);
						if (Check.haveSamsungAPI(ctx))
						{
							List<String> allowRules = new ArrayList<String>();
							List<String> denyRules = new ArrayList<String>();
							List<String> rerouteRules = new ArrayList<String>();
							List<String> urlRules = new ArrayList<String>();
							String proxy = null;
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("allow"))
									allowRules.add(valeurs.get(j));
								else if (name.equals("deny"))
									denyRules.add(valeurs.get(j));
								else if (name.equals("reroute"))
									rerouteRules.add(valeurs.get(j));
								else if (name.equals("url"))
									urlRules.add(valeurs.get(j));
								else if (name.equals("proxy"))
									proxy = valeurs.get(j);
							}
							// All five setters run on every push, with empty lists and a null
							// proxy included; setUrlRules is the only one called without
							// onContainer.
							KnoxFirewall.setAllowRules(ctx, allowRules, onContainer);
							KnoxFirewall.setDenyRules(ctx, denyRules, onContainer);
							KnoxFirewall.setRerouteRules(ctx, rerouteRules, onContainer);
							KnoxFirewall.setProxyRule(ctx, proxy, onContainer);
							KnoxFirewall.setUrlRules(ctx, urlRules);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Samsung firewall configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungKnoxPasswordPolicy"))
					{
						if(!onContainer)
							throw new Exception("Cannot apply samsungKnoxPasswordPolicy outside of container");

						logger.d("Samsung Knox Password policy");
						noms.remove(i);
						if (Check.haveKnoxAPI(ctx))
						{
							List<String> forbiddenPhrases = new ArrayList<String>();
							String pattern = null;
							int maxOccurrences = 0;
							int maxSequence = 0;
							int maxFailedPasswordForDeviceDisabled = 0;
							int maxNumericSequence = 0;
							int maxTimeToLock = 0;
							int minComplex = 0;
							int changeLength = 0;
							int minLength = 0;
							int maxFailedPasswordWipeExternalSD = 0;
							int passwordExpirationTimeout = 0;
							int passwordHistoryEntryCount = 0;
							boolean passwordVisibility = false;
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("requiredPasswordPattern"))
									pattern = valeurs.get(j);
								else if (name.equals("minimumLength"))
									minLength = Integer.parseInt(valeurs.get(j));
								else if (name.equals("maximumCharacterOccurrences"))
									maxOccurrences = Integer.parseInt(valeurs.get(j));
								else if (name.equals("maximumCharacterSequenceLength"))
									maxSequence = Integer.parseInt(valeurs.get(j));
								else if (name.equals("maximumFailedPasswordsForDeviceDisable"))
									maxFailedPasswordForDeviceDisabled = Integer.parseInt(valeurs.get(j));
								else if (name.equals("maximumNumericSequenceLength"))
									maxNumericSequence = Integer.parseInt(valeurs.get(j));
								else if (name.equals("maximumTimeToLock"))
									maxTimeToLock = Integer.parseInt(valeurs.get(j));
								else if (name.equals("minPasswordComplexChars"))
									minComplex = Integer.parseInt(valeurs.get(j));
								else if (name.equals("minimumCharacterChangeLength"))
									changeLength = Integer.parseInt(valeurs.get(j));
								else if (name.equals("maximumFailedPasswordsForWipeDevice"))
									maxFailedPasswordWipeExternalSD = Integer.parseInt(valeurs.get(j));
								else if (name.equals("passwordExpires"))
									passwordExpirationTimeout = Integer.parseInt(valeurs.get(j));
								else if (name.equals("passwordHistory"))
									passwordHistoryEntryCount = Integer.parseInt(valeurs.get(j));
								else if (name.equals("passwordVisibilityEnabled"))
									passwordVisibility = Integer.parseInt(valeurs.get(j)) == 0 ? false : true;
								else if (name.startsWith("forbiddenString"))
									forbiddenPhrases.add(valeurs.get(j));
							}
							logger.d("setting Knox password policy");
							// All collected values go to one call; the reply is 0 whenever that
							// call returns without throwing.
							Container.setPasswordPolicyOld(ctx, forbiddenPhrases, maxOccurrences, maxSequence, maxFailedPasswordForDeviceDisabled, maxNumericSequence, maxTimeToLock, minComplex, changeLength, passwordExpirationTimeout, passwordHistoryEntryCount, passwordVisibility, pattern, minLength, maxFailedPasswordWipeExternalSD);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Samsung firewall configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungEncryption"))
					{
						if(onContainer)
							throw new Exception("Cannot apply samsungEncryption to container");

						noms.remove(i);
						if (Check.haveSamsungAPI(ctx))
						{
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								// "internal" calls setEncryption with target 1 and "external" with
								// target 2; each is applied as it is met, and the reply is 0
								// regardless of the outcome.
								if (name.equals("internal"))
									Security.setEncryption(ctx, 1, ((Integer.parseInt(valeurs.get(j)) == 0) ? Boolean.valueOf(false) : Boolean.valueOf(true)));
								if (name.equals("external"))
									Security.setEncryption(ctx, 2, ((Integer.parseInt(valeurs.get(j)) == 0) ? Boolean.valueOf(false) : Boolean.valueOf(true)));
							}
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Samsung encryption configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungVPN"))
					{
						if(onContainer)
							throw new Exception("Cannot apply samsungVPN to container");

						noms.remove(i);
						if (Check.haveSamsungAPI(ctx))
						{
							String type = "";
							String name_vpn = "";
							String host = "";
							String username = "";
							String password = "";
							Boolean pptpEncryption = Boolean.valueOf(false);
							String psk = "";
							boolean useCert = false;
							String clientCert = null;
							String certId = null;
							String caCert = null;
							String clientCertPwd = "";
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("name"))
									name_vpn = valeurs.get(j);
								else if (name.equals("type"))
									type = valeurs.get(j);
								else if (name.equals("host"))
									host = valeurs.get(j);
								else if (name.equals("user"))
									username = valeurs.get(j);
								else if (name.equals("password"))
									password = valeurs.get(j);
								else if (name.equals("psk"))
									psk = valeurs.get(j);
								else if (name.equals("pptpEncryption"))
									pptpEncryption = (Integer.parseInt(valeurs.get(j)) == 0) ? Boolean.valueOf(false) : Boolean.valueOf(true);
								else if (name.equals("useCert"))
									useCert = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("certId"))
									certId = valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = valeurs.get(j);
								else if (name.equals("caCert"))
									caCert = valeurs.get(j);
							}
							// The L2TP_IPSEC_CRT type is renamed to L2TP_IPSEC before configuring;
							// the certificate settings are passed as separate arguments.
							if (type.equals("L2TP_IPSEC_CRT")) {
								type = "L2TP_IPSEC";
							}
							Vpn.configure(ctx, name_vpn, type, host, username, password, pptpEncryption, psk, useCert, clientCert, certId, clientCertPwd, caCert);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Samsung VPN configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("amazonVPN"))
					{
						noms.remove(i);
						if (com.tellelin.amazonmdm.Check.haveAmazonAPI(ctx))
						{
							String type = "";
							String name_vpn = "";
							String host = "";
							String username = "";
							String password = "";
							String dns = "";
							String smartCard = "";
							String forwardRoutes = "";
							String l2tpSecret = "";
							String ipSecIdentifier = "";
							String ipSecPreSharedKey = "";
							// mppe stays null unless it is sent, while the other flags default to
							// false.
							Boolean mppe = null;
							boolean useCert = false;
							boolean useCaCert = false;
							boolean useServCert = false;
							String clientCert = null;
							String clientCertId = null;
							String clientCertPwd = "";
							String caCertId = null;
							String caCertContent = null;
							String servCertContent = null;
							String servCertPwd = "";
							String servCertId = null;

							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("name"))
									name_vpn = valeurs.get(j);
								else if (name.equals("type"))
									type = valeurs.get(j);
								else if (name.equals("host"))
									host = valeurs.get(j);
								else if (name.equals("user"))
									username = valeurs.get(j);
								else if (name.equals("password"))
									password = valeurs.get(j);
								else if (name.equals("dns"))
									dns = valeurs.get(j);
								else if (name.equals("searchDomain"))
									smartCard = valeurs.get(j);
								else if (name.equals("routes"))
									forwardRoutes = valeurs.get(j);
								else if (name.equals("l2tpSecret"))
									l2tpSecret = valeurs.get(j);
								else if (name.equals("ipSecIdentifier"))
									ipSecIdentifier = valeurs.get(j);
								else if (name.equals("ipSecPreSharedKey"))
									ipSecPreSharedKey = valeurs.get(j);
								else if (name.equals("mppe"))
									mppe = (Integer.parseInt(valeurs.get(j)) == 0) ? Boolean.valueOf(false) : Boolean.valueOf(true);
								else if (name.equals("useCert"))
									useCert = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("useCaCert"))
									useCaCert = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("useServCert"))
									useServCert = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("certId"))
									clientCertId = valeurs.get(j);
								else if (name.equals("servCertId"))
									servCertId = valeurs.get(j);
								else if (name.equals("servCertContent"))
									servCertContent = valeurs.get(j);
								else if (name.equals("servCertPwd"))
									servCertPwd = valeurs.get(j);
								else if (name.equals("certContent"))
									clientCert = valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = valeurs.get(j);
								else if (name.equals("caCertContent"))
									caCertContent = valeurs.get(j);
								else if (name.equals("caCert"))
									caCertContent = valeurs.get(j);
								else if (name.equals("caCertId"))
									caCertId = valeurs.get(j);
							}
							// Pairs of names fill the same variable: certContent and clientCert
							// both set clientCert, and caCertContent and caCert both set
							// caCertContent, with the later one in noms winning.
							com.tellelin.amazonmdm.Vpn.configure(ctx, name_vpn, type, host,
								username, password, dns, smartCard, forwardRoutes, l2tpSecret, ipSecIdentifier,
								ipSecPreSharedKey, mppe, useCert, useCaCert, useServCert, clientCertId,
								caCertId, servCertId, clientCert, clientCertPwd,
								servCertPwd, caCertContent, servCertContent, reference);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Amazon VPN configuration cannot be set without Amazon MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("shortcut"))
					{
						if(onContainer)
							throw new Exception("Cannot apply shortcut to container");

						noms.remove(i);
						logger.i("Received policy for shortcut");
						String iconE = null;
						String labelShort = "";
						String urlShort = "";
						boolean delete = false;
						for (int j = 0; j < noms.size(); j++) {
							name = noms.get(j);
							if (name.equals("label"))
								labelShort = valeurs.get(j);
							else if (name.equals("url"))
								urlShort = valeurs.get(j);
							else if (name.equals("delete"))
								delete = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
							else if (name.equals("iconName"))
								iconE = valeurs.get(j);
						}
						// delete removes shortcuts matching both the label and the URL; a failed
						// create sends status 1 and returns at once, before handled is set.
						if (delete) {
							logger.i("Server asked to delete shortcut for: " + labelShort);
							Shortcut.deleteAll(ctx, labelShort, urlShort);
						} else {
							logger.i("Server asked to create shortcut for: " + labelShort);
							boolean res = Shortcut.create(ctx, labelShort, urlShort, iconE, "");
							if (!res) {
								logger.w("Failed to create short cut for: " + labelShort +
										" Returning error and let XMS push again.");
								new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, reference);
								return;
							}
						}
						logger.i("Shortcut policy applied successfully. Sending okay respones");
						new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungGenericVPN"))
					{
						if (Check.haveSamsungAPI(ctx))
						{
							noms.remove(i);
							String type = "";
							String username = "";
							String type_samsung = "";
							String suiteBtype = "";
							String splitTunnelType = "";
							String psk = "";
							String isPFSEnabled = "";
							String password = "";
							String p1Mode = "";
							String p1DHGroup = "";
							String name1 = "";
							String mobikeEnabled = "";
							String isUserAuthEnabled = "";
							String isSmartcardEnabled = "";
							String isDefaultRouteEnabled = "";
							String ikeVer = "";
							String iPSecIDType = "";
							String host = "";
							String groupname = "";
							String isIKEDeadPeerDetectEnabled = "";
							String backupVpnServer = "";
							String isBackVpnEnabled = "";
							String authNHybridTypeSamsung = "";
							String vendor = "";
							String isKnoxEnabled = "";
							String sslLevel = "";
							String ikeIN_algo = "";
							String ikeEN_algo = "";
							String ipsecIN_algo = "";
							String ipsecEN_algo = "";
							String identity = "";
							String ikeSA_lifetime = "";
							String ipsec_lifetime = "";
							String packageNameVpn = "";
							String clientCert = "";
							String clientCertPwd = "";
							String certId = "";
							String caCert = "";
							String caCertId = "";
							// Any name starting with forwardRoute or appVpn adds to its list, so
							// numbered entries such as forwardRoute1 and forwardRoute2 are
							// collected in order.
							ArrayList<String> forwardRoute = new ArrayList<String>();
							ArrayList<String> appname = new ArrayList<String>();

							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("packageNameVpn"))
									packageNameVpn = valeurs.get(j);
								else if (name.equals("identity"))
									identity = valeurs.get(j);
								else if (name.equals("ikeSA-lifeTimeInMinutes"))
									ikeSA_lifetime = valeurs.get(j);
								else if (name.equals("ipsec-lifeTimeInMinutes"))
									ipsec_lifetime = valeurs.get(j);
								else if (name.equals("ipsec_encryption_algorithm"))
									ipsecEN_algo = valeurs.get(j);
								else if (name.equals("ipsec_integrity_algorithm"))
									ipsecIN_algo = valeurs.get(j);
								else if (name.equals("ike_encryption_algorithm"))
									ikeEN_algo = valeurs.get(j);
								else if (name.equals("ike_integrity_algorithm"))
									ikeIN_algo = valeurs.get(j);
								else if (name.equals("ssl_algorithm"))
									sslLevel = valeurs.get(j);
								else if (name.equals("knox"))
									isKnoxEnabled = valeurs.get(j);
								else if (name.equals("vendor"))
									vendor = valeurs.get(j);
								else if (name.equals("authMethodGeneric"))
									authNHybridTypeSamsung = valeurs.get(j);
								else if (name.equals("backupServerEnabled"))
									isBackVpnEnabled = valeurs.get(j);
								else if (name.equals("backupVPNServer"))
									backupVpnServer = valeurs.get(j);
								else if (name.equals("deadPeerDetect"))
									isIKEDeadPeerDetectEnabled = (valeurs.get(j)).equals("1") ?
											"true" : "false";
								else if (name.startsWith("forwardRoute"))
									forwardRoute.add(valeurs.get(j));
								else if (name.equals("groupname"))
									groupname = valeurs.get(j);
								else if (name.equals("host"))
									host = valeurs.get(j);
								else if (name.equals("iPSecIDType"))
									iPSecIDType = valeurs.get(j);
								else if (name.equals("ikeVersion"))
									ikeVer = valeurs.get(j);
								else if (name.equals("isDefaultrouteEnabled"))
									isDefaultRouteEnabled = valeurs.get(j);
								else if (name.equals("isSmartcardEnabled"))
									isSmartcardEnabled = valeurs.get(j);
								else if (name.equals("isUserAuthEnabled"))
									isUserAuthEnabled = (valeurs.get(j)).equals("1") ?
											"true" : "false";
								else if (name.equals("mobikeEnabled"))
									mobikeEnabled = (valeurs.get(j)).equals("1") ?
											"true" : "false";
								else if (name.equals("name"))
									name1 = valeurs.get(j);
								else if (name.equals("p1DHGroupGeneric"))
									p1DHGroup = valeurs.get(j);
								else if (name.equals("p1Mode"))
									p1Mode = valeurs.get(j);
								else if (name.equals("password"))
									password = valeurs.get(j);
								else if (name.equals("pfs"))
									isPFSEnabled = (valeurs.get(j)).equals("1") ?
											"true" : "false";
								else if (name.equals("psk"))
									psk = valeurs.get(j);
								else if (name.equals("splitTunnelType"))
									splitTunnelType = valeurs.get(j);
								else if (name.equals("suiteBType"))
									suiteBtype = valeurs.get(j);
								else if (name.equals("type"))
									type_samsung = valeurs.get(j);
								else if (name.equals("username"))
									username = valeurs.get(j);
								else if (name.equals("typeVpn")) {
									String typeNP = valeurs.get(j);
									// Only the exact value IPSEC maps to "ipsec"; any other
									// typeVpn value, including lower-case ipsec, becomes "ssl".
									if (typeNP.equals("IPSEC")){
										type = "ipsec";
									} else {
										type = "ssl";
									}
								}
								// parsed but not passed on
								else if (name.equals("useCert"))
									Integer.parseInt(valeurs.get(j));
								else if (name.equals("useCaCert"))
									Integer.parseInt(valeurs.get(j));
								else if (name.equals("certId"))
									certId = valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = valeurs.get(j);
								else if (name.equals("caCertId"))
									caCertId = valeurs.get(j);
								else if (name.equals("caCert"))
									caCert = valeurs.get(j);
								else if (name.startsWith("appVpn"))
									appname.add(valeurs.get(j));
							}

							// deadPeerDetect, isUserAuthEnabled, mobikeEnabled and pfs have
							// already become the strings "true" or "false", true only for exactly
							// "1"; the other settings are passed as sent.
							Vpn.configureVpnContainer(ctx, type, username, type_samsung, suiteBtype, splitTunnelType, psk, isPFSEnabled, password, p1Mode, p1DHGroup, name1, mobikeEnabled, isUserAuthEnabled, isSmartcardEnabled, isDefaultRouteEnabled, ikeVer, iPSecIDType, host, groupname, forwardRoute, appname, isIKEDeadPeerDetectEnabled, backupVpnServer, isBackVpnEnabled, authNHybridTypeSamsung, vendor, isKnoxEnabled, sslLevel, ikeIN_algo, ikeEN_algo, ipsecIN_algo, ipsecEN_algo, identity, ikeSA_lifetime, ipsec_lifetime, packageNameVpn, clientCert, clientCertPwd, certId, caCert, caCertId, reference, onContainer);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
							handled = true;
						}
						else
						{
							logger.w("Samsung Enterprise VPN configuration cannot be set");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						continue;
					}
					else if(noms.get(i).equals("samsungEnterpriseVPN"))
					{
						noms.remove(i);
						// This branch needs both the vendor API and Knox on the device; if either
						// is missing, status 6 is sent.
						if (Check.haveSamsungAPI(ctx) && Check.isKnoxAPIOnDevice(ctx))
						{
							// Empty strings for type, host, username, password, psk and groupname
							// become null through getWithNull, while name is copied as sent;
							// unmatched names are logged as unknown.
							EnterpriseVpn vpnProfile = new EnterpriseVpn();
							boolean useCert = false;
							boolean useCaCert = false;
							String clientCert = null;
							String certId = null;
							String clientCertPwd = "";
							String caCertId = null;
							String caCert = null;
							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("name"))
									vpnProfile.name = valeurs.get(j);
								else if (name.equals("type"))
									vpnProfile.type = getWithNull(valeurs, j);
								else if (name.equals("host"))
									vpnProfile.host = getWithNull(valeurs, j);
								else if (name.equals("username"))
									vpnProfile.username = getWithNull(valeurs, j);
								else if (name.equals("password"))
									vpnProfile.password = getWithNull(valeurs, j);
								else if (name.equals("psk"))
									vpnProfile.psk = getWithNull(valeurs, j);
								else if (name.equals("groupname"))
									vpnProfile.groupname = getWithNull(valeurs, j);
								else if (name.equals("mobikeEnabled"))
									vpnProfile.mobikeEnabled = Boolean.valueOf(Integer.parseInt(valeurs.get(j)) != 0);
								else if (name.equals("pfs"))
									vpnProfile.pfs = Boolean.valueOf(Integer.parseInt(valeurs.get(j)) != 0);
								else if (name.equals("deadPeerDetect"))
									vpnProfile.deadPeerDetect = Boolean.valueOf(Integer.parseInt(valeurs.get(j)) != 0);
								else if (name.equals("isUserAuthEnabled"))
									vpnProfile.isUserAuthEnabled = Boolean.valueOf(Integer.parseInt(valeurs.get(j)) != 0);
								else if (name.equals("iPSecIDType"))
									vpnProfile.iPSecIDType = Integer.parseInt(valeurs.get(j));
								else if (name.equals("p1DHGroup"))
									vpnProfile.p1DHGroup = Integer.parseInt(valeurs.get(j));
								else if (name.equals("p1Mode"))
									vpnProfile.p1Mode = Integer.parseInt(valeurs.get(j));
								else if (name.equals("splitTunnelType"))
									vpnProfile.splitTunnelType = Integer.parseInt(valeurs.get(j));
								else if (name.equals("suiteBType"))
									vpnProfile.suiteBType = Integer.parseInt(valeurs.get(j));
								else if (name.equals("authMethod"))
									vpnProfile.authMethod = Integer.parseInt(valeurs.get(j));
								else if (name.equals("ikeVersion"))
									vpnProfile.ikeVersion = Integer.parseInt(valeurs.get(j));
								else if (name.startsWith("forwardRoute"))
									vpnProfile.forwardRoutes.add(valeurs.get(j));
								else if (name.equals("useCert"))
									useCert = Boolean.valueOf(Integer.parseInt(valeurs.get(j)) != 0);
								else if (name.equals("useCaCert"))
									useCaCert = Boolean.valueOf(Integer.parseInt(valeurs.get(j)) != 0);
								else if (name.equals("certId"))
									certId = valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = valeurs.get(j);
								else if (name.equals("caCertId"))
									caCertId = valeurs.get(j);
								else if (name.equals("caCert"))
									caCert = valeurs.get(j);
								else if (name.equals("backupServerEnabled"))
									vpnProfile.backupServerEnabled = Boolean.valueOf(Integer.parseInt(valeurs.get(j))!= 0);
								else if (name.equals("backupVPNServer"))
									vpnProfile.backupVPNServer = valeurs.get(j);
								else if (name.equals("isDefaultrouteEnabled"))
									vpnProfile.isDefaultrouteEnabled = Boolean.valueOf(Integer.parseInt(valeurs.get(j))!= 0);
								else
									logger.w("samsungEnterpriseVPN unknown field " + name);
							}
							EnterpriseVpn.configure(ctx, vpnProfile, useCert, clientCert, certId, clientCertPwd, useCaCert, caCert, caCertId, onContainer);
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						}
						else
						{
							logger.w("Samsung Enterprise VPN configuration cannot be set without Samsung Knox access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungBlackWithList"))
					{
						noms.remove(i);

						ArrayList<String> addUuidsBlackList = new ArrayList<String>();
						ArrayList<String> removeUuidsBlackList = new ArrayList<String>();

						ArrayList<String> addUuidsWhiteList = new ArrayList<String>();
						ArrayList<String> removeUuidsWhiteList = new ArrayList<String>();

						ArrayList<String> addDevicesBlackList = new ArrayList<String>();
						ArrayList<String> addDevicesWhiteList = new ArrayList<String>();
						ArrayList<String> removeDevicesWhiteList = new ArrayList<String>();
						ArrayList<String> removeDevicesBlackList = new ArrayList<String>();

						ArrayList<String> addAccountsAddBlackList = new ArrayList<String>();
						ArrayList<String> addAccountsAddWhiteList = new ArrayList<String>();

						ArrayList<String> addAccountsRemoveBlackList = new ArrayList<String>();
						ArrayList<String> addAccountsRemoveWhiteList = new ArrayList<String>();

						ArrayList<String> removeAccountsAddWhiteList = new ArrayList<String>();
						ArrayList<String> removeAccountsAddBlackList = new ArrayList<String>();

						ArrayList<String> removeAccountsRemoveWhiteList = new ArrayList<String>();
						ArrayList<String> removeAccountsRemoveBlackList = new ArrayList<String>();

						ArrayList<String> addAppPackageNameToBlackList = new ArrayList<String>();
						ArrayList<String> addAppPackageNameToWhiteList = new ArrayList<String>();

						ArrayList<String> removeAppPackageNameFromBlackList = new ArrayList<String>();
						ArrayList<String> removeAppPackageNameFromWhiteList = new ArrayList<String>();

						ArrayList<String> addAppNotifPackageNameToBlackList = new ArrayList<String>();
						ArrayList<String> addAppNotifPackageNameToWhiteList = new ArrayList<String>();

						ArrayList<String> removeAppNotifPackageNameFromBlackList = new ArrayList<String>();
						ArrayList<String> removeAppNotifPackageNameFromWhiteList = new ArrayList<String>();

						if(Check.haveSamsungAPI(ctx))
						{
							String typeAddAccountsAddBlackList = null;
							String typeAddAccountsAddWhiteList = null;
							String typeAddAccountsRemoveBlackList = null;
							String typeAddAccountsRemoveWhiteList = null;
							String typeRemoveAccountsAddBlackList = null;
							String typeRemoveAccountsAddWhiteList = null;
							String typeRemoveAccountsRemoveBlackList = null;
							String typeRemoveAccountsRemoveWhiteList = null;

							for (int j = 0; j < noms.size(); j++)
							{
								name = noms.get(j);
								if (name.equals("typeAddAccountsAddBlackList"))
									typeAddAccountsAddBlackList = valeurs.get(j);
								else if (name.equals("typeAddAccountsAddWhiteList"))
									typeAddAccountsAddWhiteList = valeurs.get(j);
								else if (name.equals("typeAddAccountsRemoveBlackList"))
									typeAddAccountsRemoveBlackList = valeurs.get(j);
								else if (name.equals("typeAddAccountsRemoveWhiteList"))
									typeAddAccountsRemoveWhiteList = valeurs.get(j);
								else if (name.equals("typeRemoveAccountsAddWhiteList"))
									typeRemoveAccountsAddWhiteList = valeurs.get(j);
								else if (name.equals("typeRemoveAccountsAddBlackList"))
									typeRemoveAccountsAddBlackList = valeurs.get(j);
								else if (name.equals("typeRemoveAccountsRemoveWhiteList"))
									typeRemoveAccountsRemoveWhiteList = valeurs.get(j);
								else if (name.equals("typeRemoveAccountsRemoveBlackList"))
									typeRemoveAccountsRemoveBlackList = valeurs.get(j);
								else if (name.equals("addUuidsBlackList"))
									addUuidsBlackList.add(valeurs.get(j));
								else if (name.equals("addUuidsWhiteList"))
									addUuidsWhiteList.add(valeurs.get(j));
								else if (name.equals("removeUuidsWhiteList"))
									removeUuidsWhiteList.add(valeurs.get(j));
								else if (name.equals("removeUuidsBlackList"))
									removeUuidsBlackList.add(valeurs.get(j));
								else if (name.equals("addDevicesBlackList"))
									addDevicesBlackList.add(valeurs.get(j));
								else if (name.equals("addDevicesWhiteList"))
									addDevicesWhiteList.add(valeurs.get(j));
								else if (name.equals("removeDevicesWhiteList"))
									removeDevicesWhiteList.add(valeurs.get(j));
								else if (name.equals("removeDevicesBlackList"))
									removeDevicesBlackList.add(valeurs.get(j));
								else if (name.equals("addAccountsAddBlackList"))
									addAccountsAddBlackList.add(valeurs.get(j));
								else if (name.equals("addAccountsAddWhiteList"))
									addAccountsAddWhiteList.add(valeurs.get(j));
								else if (name.equals("addAccountsRemoveBlackList"))
									addAccountsRemoveBlackList.add(valeurs.get(j));
								else if (name.equals("addAccountsRemoveWhiteList"))
									addAccountsRemoveWhiteList.add(valeurs.get(j));
								else if (name.equals("removeAccountsAddWhiteList"))
									removeAccountsAddWhiteList.add(valeurs.get(j));
								else if (name.equals("removeAccountsAddBlackList"))
									removeAccountsAddBlackList.add(valeurs.get(j));
								else if (name.equals("removeAccountsRemoveWhiteList"))
									removeAccountsRemoveWhiteList.add(valeurs.get(j));
								else if (name.equals("removeAccountsRemoveBlackList"))
									removeAccountsRemoveBlackList.add(valeurs.get(j));
								else if (name.equals("addAppPackageNameToBlackList"))
									addAppPackageNameToBlackList.add(valeurs.get(j));
								else if (name.equals("addAppPackageNameToWhiteList"))
									addAppPackageNameToWhiteList.add(valeurs.get(j));
								else if (name.equals("removeAppPackageNameFromBlackList"))
									removeAppPackageNameFromBlackList.add(valeurs.get(j));
								else if (name.equals("removeAppPackageNameFromWhiteList"))
									removeAppPackageNameFromWhiteList.add(valeurs.get(j));
								else if (name.equals("addAppNotifPackageNameToBlackList"))
									addAppNotifPackageNameToBlackList.add(valeurs.get(j));
								else if (name.equals("addAppNotifPackageNameToWhiteList"))
									addAppNotifPackageNameToWhiteList.add(valeurs.get(j));
								else if (name.equals("removeAppNotifPackageNameFromBlackList"))
									removeAppNotifPackageNameFromBlackList.add(valeurs.get(j));
								else if (name.equals("removeAppNotifPackageNameFromWhiteList"))
									removeAppNotifPackageNameFromWhiteList.add(valeurs.get(j));

							}

							// Three stages run in a fixed order, and a stage whose level check
							// fails throws, so stages before it have already run when status 7 is
							// sent. Bluetooth needs SDK level 14, accounts need Knox level 14 and
							// SDK level 14, and applications need Knox level 14; only the
							// application result decides the 0/1 reply.
							boolean ResultConfigueBluetouth = false;
							boolean ResultConfigueAccount = false;
							boolean ResultConfigueApplication = false;


							if(Version.getSdkVersionInt(ctx) >= 14) {
								ResultConfigueBluetouth = BlackWithList.configureBlueTouth(ctx, addUuidsBlackList, addUuidsWhiteList, removeUuidsWhiteList, removeUuidsBlackList, addDevicesBlackList, addDevicesWhiteList, removeDevicesWhiteList, removeDevicesBlackList);
								logger.d("Result configureBlueTouth "+ResultConfigueBluetouth);
							}else{
								throw new Exception("samsungBlackWithList bluetouth needs Samsung MDM 5");
							}

							if(Version.getKnoxAPILevel(ctx) >= 14) {
								if(Version.getSdkVersionInt(ctx) >= 14) {
									ResultConfigueAccount = BlackWithList.configueAccount(ctx, typeAddAccountsAddBlackList, addAccountsAddBlackList, typeAddAccountsAddWhiteList, addAccountsAddWhiteList, typeAddAccountsRemoveBlackList, addAccountsRemoveBlackList, typeAddAccountsRemoveWhiteList, addAccountsRemoveWhiteList, typeRemoveAccountsAddWhiteList, removeAccountsAddWhiteList, typeRemoveAccountsAddBlackList, removeAccountsAddBlackList, typeRemoveAccountsRemoveWhiteList, removeAccountsRemoveWhiteList, typeRemoveAccountsRemoveBlackList, removeAccountsRemoveBlackList, onContainer);
									logger.d("Result configueAccount " + ResultConfigueAccount);
								}else{
									throw new Exception("samsungBlackWithList bluetouth needs Samsung MDM 5.3");
								}

							}else{
								throw new Exception("samsungBlackWithList Account needs knox 2.3");
							}

							if(Version.getKnoxAPILevel(ctx) >= 14) {
								ResultConfigueApplication = BlackWithList.configureApplication(ctx, addAppPackageNameToBlackList, addAppPackageNameToWhiteList, removeAppPackageNameFromBlackList, removeAppPackageNameFromWhiteList, addAppNotifPackageNameToBlackList, addAppNotifPackageNameToWhiteList, removeAppNotifPackageNameFromBlackList, removeAppNotifPackageNameFromWhiteList, onContainer);
								logger.d("Result configureApplication "+ResultConfigueApplication);
							}else{
								throw new Exception("samsungBlackWithList Account needs knox 2.0");
							}
							if (ResultConfigueApplication)
								new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
							else
								new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, reference);
						}
						else
						{
							logger.w("Samsung Black White List configuration cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						// The scan goes on after this branch, even though its tag was removed and
						// a reply was already sent.
						continue;
					}
					else if(noms.get(i).equals("samsungKioskMod"))
					{
						if(onContainer)
							throw new Exception("Cannot apply samsungKioskMod to container");

						noms.remove(i);
						if (Check.haveSamsungAPI(ctx)) {
							// Below SDK level 14 the kiosk push throws and becomes status 7; at
							// that level and above the settings are collected and applied in one
							// call.
							if(Version.getSdkVersionInt(ctx) >= 14) {

								ArrayList<String> shortcuts = new ArrayList<String>();
								String password = "";
								String phoneNumber = "";
								String home = null;
								String lock = null;
								String launcherPackage = null;
								boolean enable = false;
								boolean isNavigationBar = true;
								boolean isStatusBar = true;
								boolean isSystemBar = true;
								boolean isTaskManager = true;
								boolean useHome = false;
								boolean useLock = false;
								boolean allowMultiWindowMode = true;
								for (int j = 0; j < noms.size(); j++) {
									name = noms.get(j);
									if (name.equals("enable"))
										enable = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("allowNavigationBar"))
										isNavigationBar = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("allowStatusBar"))
										isStatusBar = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("allowSystemBar"))
										isSystemBar = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("allowTaskManager"))
										isTaskManager = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("password"))
										password = valeurs.get(j);
									else if (name.equals("launcherPackage"))
										launcherPackage = valeurs.get(j);
									else if (name.startsWith("shortcut"))
										shortcuts.add(valeurs.get(j));
									else if (name.equals("useHomeWallpaper"))
										useHome = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("useLockWallpaper"))
										useLock = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("homeImgFileName"))
										home = valeurs.get(j);
									else if (name.equals("lockImgFileName"))
										lock = valeurs.get(j);
									else if (name.equals("emergencyPhoneNumber"))
										phoneNumber = valeurs.get(j);
									else if (name.equals("allowMultiWindowMode"))
										allowMultiWindowMode = (Integer.parseInt(valeurs.get(j)) == 0) ? false : true;
								}
								// The wallpaper file names are passed only when their use flag is
								// set, so a file name sent with useHomeWallpaper=0 is ignored.
								String finalHome = useHome ? home : null;
								String finalLock = useLock ? lock : null;
								// The navigation bar, status bar, system bar, task manager and
								// multi-window settings default to allowed; Kiosk.configure
								// returns the status that is sent as is.
								int status =
									Kiosk.configure(ctx, enable, launcherPackage, isNavigationBar, isStatusBar, isSystemBar, isTaskManager, shortcuts, password, phoneNumber, finalHome, finalLock, allowMultiWindowMode);
								new Response(shtp, ServicesEnumeration.XML_CONFIG, status, reference);

							} else {
								throw new Exception("samsungKioskMod needs MDM v5.3");
							}
						}
						else
						{
							logger.w("Samsung kiosk mode cannot be set without Samsung MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("androidWorkAppRestriction"))
					{
						if(onContainer)
							throw new Exception("Cannot apply emailConfig to container");

						// remove(Object) drops the first entry equal to the tag string, not the
						// entry at index i.
						noms.remove("androidWorkAppRestriction");

						logger.i("Received AFW restrictions policy. Saving them");
						// The restrictions are saved only on a provisioned work profile. When the
						// vendor check in this branch passes, a fixed external activity is also
						// started. No reply is sent here, and the scan continues.
						if(AdminUtil.isWorkProfileProvisioned(ctx)) {
							AndroidWorkProvider.getInstance().saveAppRestrictions(ctx, noms, valeurs, reference);
						}
						if (com.tellelin.zebramdm.Check.haveZebraAPI(ctx)) {
							logger.i("Zebra device start mainactivity");
							Intent intent = new Intent();
							intent.setComponent(new ComponentName(
								"com.zebra.oemconfig.common", "com.zebra.oemconfig.common.MainActivity"));
							ctx.startActivity(intent);
							logger.i("Zebra device end mainactivity");
						}
						handled = true;
						continue;
					}
					else if(noms.get(i).equals("androidEnterpriseAutoUpdateManagedApps"))
					{
						logger.i("Received AE auto update managed apps policy.");
						Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
								.withStatus(0)
								.withReference(reference)
								.send();
						handled = true;
						continue;
					}
					else if(noms.get(i).equals("fujitsuEmailConfig"))
					{
						noms.remove(i);
						if (com.tellelin.fujitsumdm.Check.haveFujitsuAPI(ctx))
						{
							// The vendor class receives the command itself along with the lists;
							// no reply is sent from this method on this path.
							com.tellelin.fujitsumdm.ExchangeActiveSync.configure(noms, valeurs, config);
						}
						else
						{
							logger.w("Fujitsu e-mail configuration cannot be set without Fujitsu MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("fujitsuRestrictions"))
					{
						noms.remove(i);
						if (com.tellelin.fujitsumdm.Check.haveFujitsuAPI(ctx))
						{
							// As with the email branch above, the command is passed on, and this
							// method sends a reply only when the vendor API is missing.
							com.tellelin.fujitsumdm.Restriction.configure(noms, valeurs, config);
						}
						else
						{
							logger.w("Fujitsu restrictions configuration cannot be set without Fujitsu MDM access");
							new Response(shtp, ServicesEnumeration.XML_CONFIG, 6, reference);
						}
						handled = true;
						break;
					}
					else if(noms.get(i).equals("emailConfig"))
					{
						if(onContainer)
							throw new Exception("Cannot apply emailConfig to container");

						noms.remove("emailConfig");

						logger.i("Received Touchdown policy");

						logger.d("Saving it in shared preference");
						// Records in the FileConn preferences that the policy arrived, before the
						// FTU check, so the mark is set even when the policy is refused.
						ctx.getSharedPreferences("FileConn", Context.MODE_PRIVATE)
								.edit()
								.putString("touchdownkey", "RECEIVED")
								.apply();

						if (!WorkUtils.isFtuComplete(ctx)) {
							logger.i("Not deploying TouchDown till we finish enrollment. Sending a failure");
							new Response(KernelService.shtp,
								ServicesEnumeration.XML_CONFIG, 1,
									reference, true);
							WorkUtils.setRefreshPolicy(ctx, true);
						} else {
							// Stores on KernelService the time of the last such XML.
							KernelService.timeLastXmlTd = System.currentTimeMillis();

							logger.d("KernelService.cptXmlAndActionTDStillCurrent = " + KernelService.cptXmlAndActionTDStillCurrent);
							// When other XML commands are still counted and the last pooled
							// message is TouchDownActivate.CONFIGURE, the pool is cleared and
							// status 2 (ERROR_BUSY) is sent, skipping this push.
							if (KernelService.cptXmlAndActionTDStillCurrent > 0 && KernelService.messagePool.size() != 0) {
								for (int msg = 0; msg < KernelService.messagePool.size(); msg++) {
									logger.d("KernelService.messagePool = " + KernelService.messagePool.get(msg).intValue());
								}
								if (KernelService.messagePool.get(KernelService.messagePool.size() - 1).intValue() == TouchDownActivate.CONFIGURE) {
									KernelService.messagePool.clear();
									new Response(shtp, ServicesEnumeration.XML_CONFIG, 2, reference);
									return;
								}
							}
							String email = "";
							String username = "";
							String domaine = "";
							String password = "";
							String certId = "";
							String server = "";
							String userCert = "";
							String SmimeCertificate = "";
							String clientCertPwd = "";
							// Most text fields pass through appendQuotedXmlString with true before
							// use; the certificate data and certId are kept as sent, and the
							// useCert value ends up in SmimeCertificate.
							for (int j = 0; j < noms.size(); j++) {
								if (noms.get(j).equals("email"))
									email = Util.appendQuotedXmlString(new StringBuffer(), valeurs.get(j), true).toString();
								else if (noms.get(j).equals("userId"))
									username = Util.appendQuotedXmlString(new StringBuffer(), valeurs.get(j), true).toString();
								else if (noms.get(j).equals("password"))
									password = Util.appendQuotedXmlString(new StringBuffer(), valeurs.get(j), true).toString();
								else if (noms.get(j).equals("domaine"))
									domaine = Util.appendQuotedXmlString(new StringBuffer(), valeurs.get(j), true).toString();
								else if (noms.get(j).equals("server"))
									server = Util.appendQuotedXmlString(new StringBuffer(), valeurs.get(j), true).toString();
								else if (noms.get(j).equals("clientCert"))
									userCert = valeurs.get(j);
								else if (noms.get(j).equals("clientContent"))
									userCert = valeurs.get(j);
								else if (noms.get(j).equals("certId"))
									certId = valeurs.get(j);
								else if (noms.get(j).equals("clientCertPwd"))
									clientCertPwd = Util.appendQuotedXmlString(new StringBuffer(), valeurs.get(j), true).toString();
								else if (noms.get(j).equals("useCert"))
									SmimeCertificate = Util.appendQuotedXmlString(new StringBuffer(), valeurs.get(j), true).toString();
							}

							// Finds the emailConfig block; the closing tag is searched from the
							// start of the XML, and 17 is the length of "</characteristic>", so
							// the extract ends with that tag. A missing opening marker gives -1,
							// substring throws, and status 7 follows.
							int beginAppGenere = xml.indexOf(" <characteristic type=\"emailConfig\">");
							String enrollmentTokenTD = xml.substring(beginAppGenere, xml.indexOf("</characteristic>") + 17);

							// With AW enabled, the account is provisioned through the EMM provider
							// and its return value becomes the status; continue then resumes the
							// scan instead of starting activation.
							if (EMMUtil.isAWEnabled(ctx)) {
								if (!TextUtils.isEmpty(userCert))
									AndroidWorkProvider.IS_CERT_PRESENT = true;
								int setOk = EMMProviderFactory.getEMMType(ctx).provisionFromPolicy(ctx, email, username,
										password, domaine, server, userCert, clientCertPwd);
								new Response(shtp, ServicesEnumeration.XML_CONFIG, setOk, reference);
								handled = true;
								continue;
							}

							// When the XML is longer than a fixed constant plus the emailConfig
							// block, the rest is split into the emailPolicies and emailSettings
							// blocks and activation gets every field; otherwise activation starts
							// with blanks for the policy, settings and certificate fields.
							if (xml.length() != (108 - 6 + enrollmentTokenTD.length())) {

								String enrollmentToken0 = xml.substring(beginAppGenere + enrollmentTokenTD.length(), xml.length());

								int beginAppGenere1 = enrollmentToken0.indexOf(" <characteristic type=\"emailPolicies\">");

								String emailPolicies = enrollmentToken0.substring(beginAppGenere1, enrollmentToken0.indexOf("</characteristic>") + 17);

								String enrollmentToken = xml.substring(emailPolicies.length() + enrollmentTokenTD.length() + beginAppGenere1, xml.length());

								int beginAppGenere2 = enrollmentToken.indexOf(" <characteristic type=\"emailSettings\">");

								enrollmentToken.indexOf("</characteristic>");

								// The settings block runs from its marker to the end of the
								// remaining text, so it keeps everything after that marker.
								String emailSettings = enrollmentToken.substring(beginAppGenere2, enrollmentToken.length());

								new TouchDownActivate(SmimeCertificate, email, username, password, domaine, server, ctx, reference, emailPolicies, emailSettings, clientCertPwd, userCert, certId);
							} else {
								new TouchDownActivate("", email, username, password, domaine, server, ctx, reference, "", "", "", "", "");

							}
							// The wipe-done flag on KernelService is cleared after activation has
							// been started by either form of the call.
							KernelService.touchdownWipedone = false;
						}
						handled = true;
						break;
					}
					// This branch ends with continue, so the scan can go on to later tags after
					// this reply.
					if(noms.get(i).equals("appConfiguration"))
					{
						boolean status = false;
						boolean cosuMode = EMMUtil.isCosuMode(ctx);

						// Applied in COSU mode, or on an active admin that is not AFW-enrolled;
						// otherwise status is true, which is sent as 1.
						if (cosuMode || (AdminUtil.isAdminActive(ctx, logger) && !EMMUtil.isAFWEnrolled(ctx))) {
							noms.remove("appConfiguration");
							String payload = "";
							String intentName = "";

							for(int j = 0; j < noms.size(); j++)
							{
								if(noms.get(j).equals("intent"))
									intentName = valeurs.get(j);
								else if(noms.get(j).equals("payload"))
								{
									payload = valeurs.get(j);

									// Add the isCosu tag set to true when in COSU mode
									if (EMMUtil.isCosuMode(ctx)) {
										// Drops the last character of the payload, expected to be
										// the closing brace, and appends the isCosu field:
										// {"a":"b"} becomes {"a":"b","isCosu" : "true"}.
										payload = payload.substring(0,payload.length()-1).
												concat(",\"isCosu\" : \"true\"}");
									}
								}
							}
							logger.d("Intent: " + intentName);
							AppUtils.addAppIntent(ctx, intentName);
							IAppConfig app = AppProvider.getAppTypeFromIntent(intentName);
							if (app != null && app.isAppInstalled(cosuMode)) {
								logger.d("Launcher app is installed");
								// status is inverted: true means failure, so it is set from
								// !configureApp, and a missing or uninstalled app also ends with a
								// reply of 1.
								status = !(app.configureApp(ctx, payload));
							} else {
								status = true;
							}

							if (cosuMode){
								AnalyticsHelper.sendCustomEvent("XMLPolicy",
										"AfwLauncherConfiguration", status ? "failed" : "success");
							}
							handled = true;
						} else {
							status = true;
							handled = true;
						}
						new Response(shtp, ServicesEnumeration.XML_CONFIG,
							status ? 1 : 0, reference);
						continue;
					}
					// If payload appears more than once the last one wins; a missing payload
					// passes the empty string to Gson.
					if("awAppPermissions".equals(noms.get(i)))
					{
						noms.remove("awAppPermissions");
						String payload = "";
						for (int j = 0; j < noms.size(); j++) {
							if (noms.get(j).equals("payload")) {
								payload = valeurs.get(j);
							}
						}
						logger.i("Payload for Aw App permissions is: " + payload);
						applyAwPermissionsPolicy(payload, reference);
						handled = true;
						break;
					}
					else if ("kiosk".equalsIgnoreCase(noms.get(i))) {
						if(!WorkUtils.isFtuComplete(ctx)) {
							logger.d("Not deploying kiosk till we finish enrollment. Sending a failure");
							new Response(KernelService.shtp,
								ServicesEnumeration.XML_CONFIG, 1,
									reference, true);
							WorkUtils.setRefreshPolicy(ctx,true);
						} else {
							noms.remove("kiosk");
							String payload = "";
							for (int j = 0; j < noms.size(); j++) {
								if (noms.get(j).equals("payload")) {
									payload = valeurs.get(j);
								}
							}
							logger.i("Payload for Aw kiosk policy is: " + payload);
							applyKioskPolicy(payload, reference);
							handled = true;
						}
						break;
					}
				}
			}

			// Reached when the scan finds no known tag, or when the loop ends without a branch
			// setting handled; status 5 (ERROR_NOT_SUPPORTED) is sent.
			if(!handled)
			{
				logger.w("unknown XML configuration");
				new Response(shtp, ServicesEnumeration.XML_CONFIG, 5, reference);
			}
		}
		catch(Exception e)
		{
			// Any exception, including those thrown on purpose for a wrong container scope, is
			// answered with status 7 (ERROR_EXCEPTION); replies that a branch already sent stay
			// sent.
			logger.w("Configuration failed");
			logger.w("", e);
			new Response(shtp, ServicesEnumeration.XML_CONFIG, 7, reference);
		}
	}


	/**
	 * Apply a Zebra profile document. The result is reported asynchronously by the Zebra listener.
	 * @param xmlConfCom
	 *            command that carried the document
	 * @param reference
	 *            reference send by server
	 * @param document
	 *            Zebra profile document
	 * @throws Exception if the agent is not an active device admin
	 */
	private void processZebra(XmlConfigCommand xmlConfCom, Long reference, Document document) throws Exception {
		// The device admin check comes before the vendor API check, so a non-admin agent throws
		// even where the API is missing, and oldManager then sends status 7.
		DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (!dpm.isAdminActive(new ComponentName(ctx, AdminFunction.class))) {
			throw new Exception("Could not use zebra api (agent is not an admin)");
		}
		if (com.tellelin.zebramdm.Check.haveZebraAPI(ctx)) {
			// The reply comes from the listener, using the command's own reference and the result
			// code it receives, with function code 1; only Result.ERROR_SUCCESS's ordinal counts
			// as success for analytics.
			Profile.process(document, new Profile.Listener() {
				@Override
				public void onResult(int result) {
					Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
							.withFunctionCode(1)
							.withReference(xmlConfCom.getReference())
							.withStatus(result)
							.withPostPacket(true).send();
					if (Profile.Result.ERROR_SUCCESS.ordinal() == result) {
						AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "Enabled");
					} else {
						AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "failed");
					}
				}

				@Override
				public void onResultXml(String resultXml) {
				}
			});
		} else {
			// Without the vendor API, status 8 (ERROR_NO_MDM) is sent at once and analytics
			// records a failure.
			logger.w("Zebra configuration cannot be set without Zebra MDM access");
			Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
					.withStatus(8)
					.withReference(reference).send();
			AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "failed");
		}
	}

	/**
	 * Apply policy for Keyguard
	 * @param names
	 *            list of names
	 * @param values
	 *            list of values
	 * @throws RemoteException
	 */
	void applyKeyguardPolicy(List<String> names, List<String> values, Long reference) throws RemoteException {
		// Builds two masks: composeAppliedFeatures from the plain names and appliedFeatures from
		// the disableManaged names. The profile owner applies the first and any other admin the
		// second. For example, disableFingerprintUnlock=1 and disableManagedSecureCamera=1 give
		// KEYGUARD_DISABLE_FINGERPRINT and KEYGUARD_DISABLE_SECURE_CAMERA respectively.
		int appliedFeatures = 0;
		int composeAppliedFeatures = 0;
		boolean isApplyToCope = false;
		for (int i = 0; i < names.size(); i++) {
			String policyName = names.get(i);
			// Only the exact string "1" counts; other values skip the entry, so bits are only
			// added, and names the switch does not list are ignored.
			boolean exempt = values.get(i).equals("1") ? true : false;
			if (!exempt)
				continue;
			switch (policyName) {
				case "disableTrustAgents":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
					break;
				case "disableFingerprintUnlock":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
					break;
				case "disableBiometricAuthentication":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_BIOMETRICS;
					break;
				case "disableFaceAuthentication":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FACE;
					break;
				case "disableIrisAuthentication":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_IRIS;
					break;
				case "disableUnredactedNotifications":
					composeAppliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
					break;
				case "disableManagedAllKeyGuardFeatures":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL;
					break;
				case "disableManagedTrustAgents":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS;
					break;
				case "disableManagedFingerprintUnlock":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT;
					break;
				case "disableManagedBiometricAuthentication":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_BIOMETRICS;
					break;
				case "disableManagedFaceAuthentication":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_FACE;
					break;
				case "disableManagedIrisAuthentication":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_IRIS;
					break;
				case "disableManagedSecureCamera":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_CAMERA;
					break;
				case "disableManagedAllNotifications":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_SECURE_NOTIFICATIONS;
					break;
				case "disableManagedUnredactedNotifications":
					appliedFeatures |= DevicePolicyManager.KEYGUARD_DISABLE_UNREDACTED_NOTIFICATIONS;
					break;
				case "applyToCope":
					isApplyToCope = true;
					break;
			}
		}

		DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName componentName = new ComponentName(ctx, AdminFunction.class);
		// Enrollment mode and applyToCope decide whether this side acts at all; if it does not,
		// status 0 is still sent under the config name.
		boolean isApplicableForDevice = isPolicyApplicableForDevice(ctx, isApplyToCope);

		if (isApplicableForDevice) {
			logger.d("Keyguard policy applicable for the device. Applying the policy");
			if (dpm != null) {
				// setKeyguardDisabledFeatures takes the whole mask, so any feature not sent with
				// the value 1 ends up enabled after this call.
				if (EMMUtil.isProfileOwner(ctx)) {
					dpm.setKeyguardDisabledFeatures(componentName, composeAppliedFeatures);
				} else {
					dpm.setKeyguardDisabledFeatures(componentName, appliedFeatures);
				}
			}

			// A COPE-flagged policy with a non-zero reference on a non-device-owner side is
			// forwarded to the device owner; the keyguard name is not in the async set, so the
			// helper relays the device owner's status and no reply is sent here.
			if ((isApplyToCope) && (reference != null && reference != 0) && !EMMUtil.isDeviceOwner(ctx)) {
				logger.d("Sending keyguard policy to DO side");
				maybeApplyInDeviceOwnerScopeForCope("androidEnterpriseKeyguardPolicy", names, values, reference);
			}else{
				// Response to server
				Response.build(shtp, ServicesEnumeration.XML_CONFIG)
						.withName("androidEnterpriseKeyguardConfig")
						.withStatus(0)
						.withReference(reference).checkCOPEandSend(ctx);
			}
		}else{
			logger.d("Keyguard policy not applicable for this device as policy is not set for this enrollment mode");
			Response.build(shtp, ServicesEnumeration.XML_CONFIG)
					.withName("androidEnterpriseKeyguardConfig")
					.withStatus(0)
					.withReference(reference).send();
		}
	}

	/**
	 * samsungMDMLicenseKey uses the licenseKey value. knox_platform_key parses the KPE_payload
	 * JSON for kpeLicenseKey and first stores a non-empty backwards_compatibility_key. Both end in
	 * License.configure with this instance's shtp and the reference, and any other policyName does
	 * nothing.
	 */
	protected void applySamsungMdmLicensePolicy(String policyName, List<String> names, List<String> values, Long reference)
  throws Exception
{
  logger.i("Applying Samsung MDM license key policy and type is: " + policyName);
  if (policyName.equals("samsungMDMLicenseKey"))
  {
    String licenseKey = "";
    // If licenseKey appears more than once the last one wins; if it is missing, an empty key is
    // passed to License.configure.
    for (int i = 0; i < names.size(); i++) {
      if ((names.get(i)).equals("licenseKey")) {
        licenseKey = values.get(i);
      }
    }
    License.configure(this.shtp, this.ctx, licenseKey, reference);
  }
  else
  {
    if (policyName.equals("knox_platform_key"))
    {
      String KPE_payload = "";
      String key = "";
      logger.i("enter knox_platform_key");
      for (int i = 0; i < names.size(); i++) {
        if ((names.get(i)).equals("KPE_payload"))
        {
          KPE_payload = values.get(i);
          // getString throws JSONException when kpeLicenseKey is missing, which oldManager answers
          // with status 7 before the license call is made.
          JSONObject readParams = new JSONObject(KPE_payload);
          key = readParams.getString("kpeLicenseKey");
          if (readParams.has("backwards_compatibility_key"))
          {
            String KPE_MDM_Key = readParams.getString("backwards_compatibility_key");
            if (KPE_MDM_Key.length() != 0) {
              KnoxLicenseReceiver.put_backwards_compatibility_key(KPE_MDM_Key);
            }
          }
        }
      }
      // Analytics records the deployment once License.configure returns, whatever the license
      // result is.
      License.configure(this.shtp, this.ctx, key, reference);
      AnalyticsHelper.sendCustomEvent("XMLPolicy", "KpeLicenseKeyDeploy");
    }
  }
}

	/**
	 * Apply policy for Android Password
	 * @param names
	 *            list of names
	 * @param values
	 *            list of values
	 * @param reference
	 *            reference send by server
	 * @throws Exception
	 */
	protected void applyAndroidPasswordPolicy(List<String> names, List<String> values, Long reference) throws Exception {
		// COPE mode means at least one bind-device-admin target user exists. In COPE mode the
		// policy is applied here only if isPolicyApplicable accepts the type derived from the
		// forcePin flags; type 3 stores the local result and forwards to the device owner, while
		// other types reply locally. A policy that does not apply here is only forwarded.
		int passwordPolicyStatus;
		String policyType = getCOPEPolicyTypeForAndroidPasswordPolicy(names, values);

		//Check if Password Policy is suppossed to be applied in COPE mode
		boolean isCOPEEnrolled = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() > 0;
		if(isCOPEEnrolled){
			logger.d("Device is in COPE mode. Applying the password policy in COPE mode");
			boolean isApplicablePolicy = isPolicyApplicable(ctx, policyType);
			if (isApplicablePolicy) {
				passwordPolicyStatus = EMMProviderFactory.getEMMType(ctx).setPassword(ctx, names, values, logger);
				logger.d6("FTU complete applied password policy ? " + passwordPolicyStatus);
				//Set the status of password policy in cache to check for compliance next time
				if ("3".equals(policyType) && reference != null && reference != 0){
					// Status 2 is stored as 0 and any other non-zero value as it is, under the
					// reference in the COPE status map, so the device owner side can combine it
					// with its own result.
					int statusCode = (passwordPolicyStatus == 0 || passwordPolicyStatus == 2) ? 0 : passwordPolicyStatus;
					Response.getCopeStatusMap().put(reference, statusCode);
				}

				// The forwarded apply does not wait for an answer, so no reply is sent from this
				// side for type 3 on a profile owner.
				if ("3".equals(policyType) && !EMMUtil.isDeviceOwner(ctx)) {
					maybeApplyInDeviceOwnerScopeForCopeNoResponse("androidPasswordPolicy", names, values, reference);
				}else{
					sendPasswordPolicyResponse(passwordPolicyStatus, reference);
				}
			} else {
				maybeApplyInDeviceOwnerScopeForCopeNoResponse("androidPasswordPolicy", names, values, reference);
			}
		}else{
			logger.d("Device is not in COPE mode. Applying the password policy in non-COPE mode context");
			passwordPolicyStatus = EMMProviderFactory.getEMMType(ctx).setPassword(ctx, names, values, logger);
			sendPasswordPolicyResponse(passwordPolicyStatus, reference);
		}
	}

	/**
	 * Status 2 is handled apart: a fresh inventory is sent, then status 0 for the config, and the
	 * 2 is stored through MDMSharedPrefUtils. Any other status is sent as is, and analytics logs
	 * it with the OS codename as 0 for success or 3 otherwise.
	 */
	private void sendPasswordPolicyResponse(int passwordPolicyStatus, Long reference){
		if (passwordPolicyStatus != 2) {
			// Response to server
			Response.build(shtp, ServicesEnumeration.XML_CONFIG)
					.withName("androidPasswordPolicy")
					.withStatus(passwordPolicyStatus)
					.withReference(reference).checkCOPEandSend(ctx);

			long customStatusCode = 3L;
			if (passwordPolicyStatus == 0) {
				customStatusCode = 0L;
			}

			AnalyticsHelper.sendCustomEvent("XMLPolicy", "PasswordPolicy", Build.VERSION.CODENAME, customStatusCode);
		} else {
			DeviceInfo deviceInfo = new DeviceInfo(
					(TelephonyManager) ctx
							.getSystemService(Context.TELEPHONY_SERVICE));

			Response.build(shtp, ServicesEnumeration.INVENTORY)
					.withInventoryServiceHandler(deviceInfo.information(ctx, false)).
					withPostPacket(false).checkCOPEandSend(ctx);

			Response.build(shtp, ServicesEnumeration.XML_CONFIG).withStatus(0)
					.withReference(reference).checkCOPEandSend(ctx);

			MDMSharedPrefUtils.setPasswordPolicyStatus(ctx,
					passwordPolicyStatus);
		}
	}

	/**
	 * Without AFW enrollment, or outside COPE, every type applies. In COPE, type 1 applies only to
	 * the profile owner, type 2 only to the device owner, type 3 to both, and any other value,
	 * such as null or the empty string returned when no flag is set, applies nowhere.
	 */
	private boolean isPolicyApplicable(Context ctx, String policyType){
		boolean isAFWEnrolled = EMMUtil.isAFWEnrolled(ctx);
		if(!isAFWEnrolled){
			return true;
		}else{
			boolean isCOPEEnrolled = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() > 0;
			if(!isCOPEEnrolled){
				return true;
			}else{
				boolean isApplicable = false;
				if(("1".equals(policyType) && EMMUtil.isProfileOwner(ctx)) || ("2".equals(policyType) && EMMUtil.isDeviceOwner(ctx)) || "3".equals(policyType)){
					isApplicable = true;
				}
				return isApplicable;
			}
		}
	}

	/**
	 * Without applyToCope the policy applies when the device is not AFW-enrolled or has no bind
	 * target users; with applyToCope it applies only to AFW-enrolled devices with at least one.
	 * For example, an AFW-enrolled device with one target user and applyToCope false gets false.
	 */
	private boolean isPolicyApplicableForDevice(Context ctx, boolean isApplyToCope){
		if (!isApplyToCope) {
			boolean isApplicableForDevice = false;
			boolean isAFWEnrolled = EMMUtil.isAFWEnrolled(ctx);
			if (!isAFWEnrolled) {
				isApplicableForDevice = true;
			} else {
				boolean isCOPEEnrolled = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() == 0;
				if (isCOPEEnrolled) {
					isApplicableForDevice = true;
				}
			}
			return isApplicableForDevice;
		}else{
			boolean isApplicableForDevice = false;
			boolean isAFWEnrolled = EMMUtil.isAFWEnrolled(ctx);
			if (isAFWEnrolled) {
				boolean isCOPEEnrolled = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() != 0;
				if (isCOPEEnrolled) {
					isApplicableForDevice = true;
				}
			}
			return isApplicableForDevice;
		}
	}

	/**
	 * Needs AFW enrollment, or status 5 is sent under gpsConfig. The geofence flags of the managed
	 * device and profile set the type: both give 3, device 2, profile 1, neither null. Type 3
	 * stores the local result, forwards the policy and replies locally only if the forward did not
	 * happen.
	 */
	protected void applyAwLocationPolicy(String profile, List<String> names, List<String> values, Long reference) throws RemoteException {
		//Check if AW policy needs to be applied
		boolean afwEnrolled = EMMUtil.isAFWEnrolled(ctx);
		if(!afwEnrolled){
			logger.i("Received a policy for AE but client is not enrolled in AE. Sending failure");
			Response.build(shtp, ServicesEnumeration.XML_CONFIG).withName("gpsConfig")
					.withStatus(5)
					.withReference(reference).send();
			return;
		}
		// Gson maps the payload JSON onto LocationPolicyParams; a missing nested object shows up
		// as the NullPointerException caught below, which resets all three flags to false.
		LocationPolicyParams locationPolicyParams = new Gson().fromJson(profile, LocationPolicyParams.class);
		boolean isManagedDeviceEnabled = false;
		boolean isManagedProfileEnabled = false;
		boolean isApplyToCope = false;
		try {
			isManagedDeviceEnabled = locationPolicyParams.getManagedDeviceInfo().getGeoFenceInfo().isEnableGeoFencing();
			isManagedProfileEnabled = locationPolicyParams.getManagedProfileInfo().getGeoFenceInfo().isEnableGeoFencing();
			isApplyToCope = locationPolicyParams.isApplyToCope();

		}catch (NullPointerException e){
			logger.e("Exception caught while fetching the geo-fence policy status", e);
			isManagedDeviceEnabled = false;
			isManagedProfileEnabled = false;
			isApplyToCope = false;
		}

		String policyType = null;
		if(isManagedDeviceEnabled && isManagedProfileEnabled) {
			policyType = "3";
		}else if(isManagedDeviceEnabled) {
			policyType = "2";
		}else if(isManagedProfileEnabled) {
			policyType = "1";
		}

		boolean isApplicableForDevice = isPolicyApplicableForDevice(ctx, isApplyToCope);
		if (isApplicableForDevice) {
			logger.d("Location policy applicable for this device");
			boolean isApplicablePolicy = isPolicyApplicable(ctx, policyType);

			if (isApplicablePolicy) {
				AwLocation awLocation = new AwLocation(ctx, locationPolicyParams);
				boolean policyStatus = awLocation.apply();

				if (!"3".equals(policyType)) {
					Response.build(shtp, ServicesEnumeration.XML_CONFIG).withName("gpsConfig")
							.withStatus(policyStatus ? 0 : 1)
							.withReference(reference).send();
				} else {
					if (reference != null && reference != 0){
						Response.getCopeStatusMap().put(reference, policyStatus ? 0 : 1);
					}
					// awLocationPolicy is not in the async set, so when the forward happens the
					// server gets the device owner's status merged with the stored one; the helper
					// returns false only when this side is already the device owner.
					if (!maybeApplyInDeviceOwnerScopeForCope("awLocationPolicy", names, values, reference)) {
						Response.build(shtp, ServicesEnumeration.XML_CONFIG).withName("gpsConfig")
								.withStatus(policyStatus ? 0 : 1)
								.withReference(reference).send();
					}
				}
			} else {
				// A type this side may not apply is only forwarded; outside COPE, or on the device
				// owner itself, the helper returns false and no reply is sent.
				maybeApplyInDeviceOwnerScopeForCope("awLocationPolicy", names, values, reference);
			}
		} else {
			logger.d("Location policy not applicable for this device as policy is not applicable for this enrollment mode");
			Response.build(shtp, ServicesEnumeration.XML_CONFIG).withStatus(0).withReference(reference).send();
		}
	}

	/**
	 * Apply policy for Aw Permissions.
	 * @param appPermJsonStr JSON containing application permissions
	 * @param reference
	 *            reference send by server
	 */
	private void applyAwPermissionsPolicy(String appPermJsonStr, Long reference) {
		// Gson parses the JSON into AppPermissions; a malformed string throws JsonSyntaxException,
		// which reaches oldManager's catch and becomes status 7.
		AppPermissions appPermissions =  new Gson().fromJson(appPermJsonStr, AppPermissions.class);
		AwAppPermissions awAppPermissions = new AwAppPermissions(ctx, appPermissions);
		boolean policyStatus = awAppPermissions.apply();
		Response.build(shtp, ServicesEnumeration.XML_CONFIG)
				.withStatus(policyStatus ? 0 : 1)
				.withReference(reference)
				.send();
	}

	/**
	 * Apply policy for Kiosk
	 * @param kioskPolicyStr JSON containing list of launchable apps
	 * @param reference
	 *            reference send by server
	 */
	private void applyKioskPolicy(String kioskPolicyStr, Long reference) {
		// The same success flag goes to analytics as success or failed and to the server as 0 or
		// 1.
		AllowedAppsInKiosk allowedAppsInKiosk =  new Gson().fromJson(kioskPolicyStr, AllowedAppsInKiosk.class);
		ManageKiosk manageKiosk = new ManageKiosk(ctx, allowedAppsInKiosk);
		boolean policyStatus = manageKiosk.apply();

		AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwKiosk",
				policyStatus ? "success" :
						"failed");
		Response.build(shtp,
			ServicesEnumeration.XML_CONFIG).withStatus(policyStatus ? 0 : 1)
				.withReference(reference)
				.send();
	}


	/**
	 * Used to apply the OS update policies for AFW users
	 */
	public int applyOsUpdatePolicyForAfw(Long reference, String payload, String efotaPayload) {
		// Returns a status for the caller to send and sends nothing itself. Below Marshmallow it
		// returns 6; on the device owner it sets a system update policy; a profile owner gets 0
		// without any change, and any other mode gets 1.
		if (!Util.ATLEAST_MARSHMALLOW) {
			logger.i("Device is running OS < M. OS Update policy is not applicable. Sending a failure");
			return 6;
		}

		int status;
		// Always first try if a Samsung E-FOTA policy is applicable
		OsUpdate osUpdate = null;
		// A load failure is only logged; the device-owner branch then decides by
		// isEfotaAPIavailable on whatever osUpdate holds, and uses the standard policy when
		// osUpdate is null.
		if (!TextUtils.isEmpty(efotaPayload) && Check.haveSamsungAPI(ctx)) {
			try {
				osUpdate = new OsUpdate(ctx);
				osUpdate.load(efotaPayload);
				osUpdate.getEFOTAPayload();
			} catch (Exception e) {
				logger.e("got exception: ", e);
			}

		}
		if (EMMUtil.isDeviceOwner(ctx)) {
			logger.i("Applying OS Update policy for Device owner installations");
			if (Check.haveSamsungAPI(ctx) && null != osUpdate && osUpdate.isEfotaAPIavailable()){

				logger.i("This is Samsung E-FOTA for AE platform");
				boolean result = osUpdate.apply();
				AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwOsUpdate", (result) ? "success: E-FOTA" : "failed");
				status = (result) ? 0 : 7;

				return status;
			}else {

				final Gson gson = new Gson();
				final AndroidWorkOsUpdate osUpdatePojo = gson.fromJson(payload, AndroidWorkOsUpdate.class);
				// 0 means automatic, 1 windowed, 2 postpone, and any other value falls back to
				// automatic. The windowed times are minutes after midnight, so 120 and 240 give a
				// 02:00 to 04:00 window.
				final int policyType = osUpdatePojo.getSystemUpdatePolicy();
				final SystemUpdatePolicy policy;
				SystemUpdatePolicy curPolicy = null;
				// Process OS update restrictions
				switch (policyType) {
				case 0:
					logger.i("Creating automatic OS update policy");
					policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
					break;
				case 1:
					final int startTime = osUpdatePojo.getStartTime();
					final int endTime = osUpdatePojo.getEndTime();
					logger.i("Creating windowed OS update policy between times: " + startTime + " and " + endTime );
					// Times outside the allowed range make this call throw
					// IllegalArgumentException, which happens outside the try block below and so
					// leaves this method.
					policy = SystemUpdatePolicy.createWindowedInstallPolicy(startTime, endTime);
					break;
				case 2:
					logger.i("Creating postpone OS update install policy");
					policy = SystemUpdatePolicy.createPostponeInstallPolicy();
					break;
				default:
					logger.i("Default: Creating auto install policy");
					policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
					break;
				}

				final DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
				final ComponentName adminComponent = new ComponentName(ctx, AdminFunction.class);
				try {
					// The current policy and any pending update are read only for logging;
					// getPendingSystemUpdate exists from Oreo on, hence the ATLEAST_OREO guard.
					curPolicy = dpm.getSystemUpdatePolicy();
					if (null != curPolicy) {
						logger.d("current system update policy is " + curPolicy.getPolicyType());
					}
					if (Util.ATLEAST_OREO) {
						final SystemUpdateInfo updateInfo = dpm.getPendingSystemUpdate(adminComponent);
						if(null != updateInfo) {
							logger.i("there is pending system update!");
							Long updateTime = updateInfo.getReceivedTime();
							logger.d("Update first available: " + new Date(updateTime));
						}else {
							logger.i("no pending system update found");
						}
					}
					// Any exception while reading or setting the policy gives status 1; on success
					// the type read back afterwards is named by getSystemUpdateType for analytics.
					dpm.setSystemUpdatePolicy(adminComponent, policy);
					logger.i("System update policy set to DPM.");
					curPolicy = dpm.getSystemUpdatePolicy();
					if (null != curPolicy) {
						logger.d("system update policy is " + curPolicy.getPolicyType() + " after set policy");
					}else {
						logger.d("system update policy is null after set policy");
					}
					status = 0;
				} catch (Exception e) {
					status = 1;
					Logger.e("Got exception while setting system update policy! ", e.getMessage());
				}
				AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwOsUpdate", (status == 0) ? "success" + ((null == curPolicy) ? ": null" : ": " + getSystemUpdateType(curPolicy.getPolicyType())) : "failed");
			}
		} else {
			// Outside device-owner mode nothing is set: a profile owner gets 0, and any other mode
			// gets 1.
			if (EMMUtil.isProfileOwner(ctx)) {
				logger.i("OS Update policy is not applicable for profile owner. Ignoring it and sending success");
				status = 0;
			} else {
				logger.e("OS Update policy should not be pushed for non-AFW enrollments. Sending failure");
				status = 1;
			}
		}
		return status;
	}

	// Applies the restrictions in the AFW context when enrolled in AFW, otherwise in the legacy way
	private void applyRestrictionsPolicy(Long reference, ArrayList<String> restrictions, ArrayList<String> restrictionValues, boolean isDynamic, boolean isCopePolicy, String copeModeString) throws Exception {
		// isDynamic carries the onContainer flag from oldManager down to the vendor restriction
		// apply.
		if (EMMUtil.isAFWEnrolled(ctx)) {
			logger.i("Applying restrictions in Android for Work context");
			// Applicability is judged from isCopePolicy alone; copeModeString matters only after
			// that check passes.
			if(isPolicyApplicableForDevice(ctx, isCopePolicy)) {
				logger.d("restriction policy applicable for the device. Proceeding with the applying");
				if (isCopePolicy && "2".equals(copeModeString)) { // For COPE mode 2, applying all policies only in DO side
					logger.d("Sending restriction policy to DO side");
					// On this forward, no reply is sent from this side.
					maybeApplyInDeviceOwnerScopeForCopeNoResponse("restrictions", restrictions, restrictionValues,
							reference);
				} else {
					// Applies the restrictions locally even in COPE when the mode is not 2, and
					// replies through checkCOPEandSend.
					applyRestrictionsAE(reference, restrictions, restrictionValues, isDynamic);
				}
			}else {
				logger.d("restriction policy not applicable for this device as policy is not set for this enrollment mode");
				(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withReference(reference)).withStatus(0).send();
			}
		} else {
			// Outside AFW only the restriction() helper runs, and it reads nothing beyond the
			// first value in the list.
			logger.i("Apply restrictions for Android (non Android for work cases)");
			restriction(restrictions, restrictionValues, reference);
		}
	}

	protected void applyRestrictionsAE(Long reference, ArrayList<String> restrictions,
			ArrayList<String> restrictionValues, boolean isDynamic) throws Exception {
		// The platform restrictions are applied first; then, on Knox 3 or later, a vendor
		// restriction object is built from the same lists and applied with isDynamic. The vendor
		// result does not change the reply, which carries only the platform flag.
		DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName mDPMname = AndroidWorkProvider.getComponentName(ctx);
		
		boolean restrictionAppliedFlag;

		//Apply restriction for AFW side
		restrictionAppliedFlag = AndroidWorkProvider.getInstance().applyRestrictions(ctx, dpm, mDPMname, restrictions, restrictionValues);

		if (Check.isKnoxAPIOnDevice(ctx) && AdminUtil.isKnoxVersionAtLeast3(ctx)) {
			//Apply restrictions for Samsung devices
			com.tellelin.samsungmdm.Restriction restriction = getSamsungRestrictionConfig(restrictions, restrictionValues);

			if (restriction != null) {
				restriction.apply(ctx, restriction, isDynamic);
			}else {
				// A null restriction object means the vendor API is missing; it is logged only on
				// the device owner, and the platform result is still sent.
				if(EMMUtil.isDeviceOwner(ctx)) {
					logger.w("Samsung restrictions cannot be set without Samsung MDM access. Device Owner without ELM key.");
				}
			}
		}

		(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withReference(reference)).withStatus(restrictionAppliedFlag ? 0 : 1).checkCOPEandSend(ctx);
		AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwRestrictions", restrictionAppliedFlag ? "success" : "failed");
	}

	// Returns true when the policy was handed to the device owner scope,
	// false when not in COPE mode or already in device owner scope
	private boolean maybeApplyInDeviceOwnerScopeForCope(String policy, List<String> values, List<String> settings,
			long reference) throws RemoteException {

		// The list parameters are named against their use: values receives the names list and
		// settings the values list, and both are passed in that order to applyDevicePolicy.
		// reference is a primitive long, so a null Long from a caller would throw when unboxed.
		if (EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() == 0) {
			logger.i("Not in COPE mode. Skipping service binding");
			return false;
		}

		if (EMMUtil.isDeviceOwner(ctx)) {
			logger.i("We are already in device owner scope");
			return false;
		}

		logger.i("Sending the policy to device owner");
		// Send the policy to DO scope
		final CrossProfileServiceBinding<IDeviceOwnerService> binding = DeviceOwnerService
				.getCrossProfileServiceBindingForDeviceOwner(ctx);
		// Policies in the async set only call applyDevicePolicy and send nothing here. Other
		// policies wait for the returned status, merge it with the stored profile-owner status,
		// drop the map entry and send the result through the second listener.
		if (doPoliciesWithAsyncResponse.contains(policy)) {
			binding.establish(new OnServiceBoundListener<IDeviceOwnerService>() {
				@Override
				public void onServiceBound(IDeviceOwnerService service,
						ResponseListener listener) throws RemoteException {
					logger.i("Sending the payload to device owner to apply and response would be async");
					service.applyDevicePolicy(
							ServicesEnumeration.XML_CONFIG.getId(), policy,
							values, settings, reference);
				}
			});
		}else {
			binding.establish(new OnServiceBoundListener<IDeviceOwnerService>() {
				@Override
				public void onServiceBound(IDeviceOwnerService service,
						ResponseListener listener) throws RemoteException {
					logger.i("Service is bound. Sending the payload to device owner to apply");
					final int status = service.applyDevicePolicy(ServicesEnumeration.XML_CONFIG.getId(), policy,
							values, settings, reference);
					final int statusToSent = ProfileOwnerService.checkAndAddPOstatus(reference, status); // adding the PO status to send it to server via same reference
					// Just to handle PO failure status response if there is any otherwise it won't affect anything
					Response.getCopeStatusMap().remove(reference);
					// The merged status goes to the listener below, which sends it with the
					// reference it receives.
					listener.onResponse(reference, statusToSent);
				}
			}, new ResponseListener() {
				@Override
				public void onResponse(long reference, int status) {
					logger.i("Sending response: " + status + " to server for reference: " + reference);
					(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withReference(reference)).withStatus(status).send();
				}
			});
		}
		return true;
	}


	// Returns true when the policy was handed to the device owner scope without waiting for a response,
	// false when not in COPE mode or already in device owner scope
	private boolean maybeApplyInDeviceOwnerScopeForCopeNoResponse(String policy, List<String> values, List<String> settings,
			long reference) throws RemoteException {

		// Makes the same COPE and device-owner checks as the helper above, but always uses the
		// form that sends nothing back, whatever doPoliciesWithAsyncResponse holds.
		if (EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() == 0) {
			logger.i("Not in COPE mode. Skipping service binding");
			return false;
		}

		if (EMMUtil.isDeviceOwner(ctx)) {
			logger.i("We are already in device owner scope");
			return false;
		}
		logger.i("Sending the policy to device owner");
		// Send the policy to DO scope
		final CrossProfileServiceBinding<IDeviceOwnerService> binding = DeviceOwnerService
				.getCrossProfileServiceBindingForDeviceOwner(ctx);

		binding.establish(new OnServiceBoundListener<IDeviceOwnerService>() {
			@Override
			public void onServiceBound(IDeviceOwnerService service,
					ResponseListener listener) throws RemoteException {
				logger.i("Sending the payload to device owner to apply and response would be async");
				service.applyDevicePolicy(
						ServicesEnumeration.XML_CONFIG.getId(), policy,
						values, settings, reference);
			}
		});
		return true;
	}

	private com.tellelin.samsungmdm.Restriction getSamsungRestrictionConfig(ArrayList<String> restrictions,
			ArrayList<String> restrictionValues) throws Exception {
		// Returns null when the vendor API is missing. Three list-style names are matched by
		// prefix, so allowAddShortcutList1 also counts; the add-shortcut value is set, while the
		// remove-shortcut and disable-list values are added to lists. Every other name is looked
		// up as a declared field.
		com.tellelin.samsungmdm.Restriction samsungRestriction = null;
		if (Check.haveSamsungAPI(ctx)) {
			samsungRestriction = new com.tellelin.samsungmdm.Restriction(ctx);
			Class<? extends com.tellelin.samsungmdm.Restriction> restClass = samsungRestriction.getClass();
			for (int i = 0; i < restrictions.size(); i++) { // Do the override in a new restriction object.
				try {
					String restrictionName = restrictions.get(i);
					if (restrictionName.startsWith("allowAddShortcutList")) {
						logger.i(restrictionName);
						samsungRestriction.setAllowAddShortcutList(restrictionValues.get(i));
					}else if (restrictionName.startsWith("allowRemoveShortcutList")) {
						samsungRestriction.addAllowRemoveShortcutList(restrictionValues.get(i));
					}else if (restrictionName.startsWith("allowAddPackageToDisableList")) {
						samsungRestriction.addAllowAddPackageToDisableList(restrictionValues.get(i));
					}else{
						Field field = restClass.getDeclaredField(restrictionName);
						// allow fields become booleans from non-zero integers, except allowLogo,
						// which takes a JSONObject, and allowScreenTimeoutChange, which takes an
						// int; names with neither prefix are looked up but left unset.
						if (restrictionName.startsWith("allow")) {
							if (restrictionName.equals("allowLogo")) {
								field.set(samsungRestriction, new JSONObject(restrictionValues.get(i)));
							} else if (restrictionName.equals("allowScreenTimeoutChange")) {
								field.set(samsungRestriction, Integer.parseInt(restrictionValues.get(i)));
							} else {
								field.set(samsungRestriction, Integer.parseInt(restrictionValues.get(i)) != 0);
							}
						} else if (restrictionName.startsWith("limit")) {
							// limit fields take Long.decode, so 0x10 and 16 set the same value.
							field.set(samsungRestriction, Long.decode(restrictionValues.get(i)));
						}
					}
				} catch (NoSuchFieldException ex) {
					// A missing field is logged and skipped; JSON and access errors are rethrown,
					// so oldManager answers them with status 7.
					logger.w("unknown restriction " + restrictions.get(i));
				}catch (JSONException exc){
					logger.e("JSON Exception while preparing Samsung restriction config");
					throw exc;
				}catch (IllegalAccessException exc){
					logger.e("IllegalAccessException while preparing Samsung restriction config");
					throw exc;
				}
			}
		}
		return samsungRestriction;
	}

	/**
	 * Reads payload and efotaPayload; allowOTAUpgrade is applied during the scan itself when the
	 * vendor API is present. A value osUpdate#afw selects the AFW path, and otherwise the vendor
	 * OsUpdate path runs, or status 6 is sent without the vendor API.
	 */
	private void applyOsUpdatePolicy(Long reference, ArrayList<String> settings, ArrayList<String> values, boolean afwEnrolled)
			throws RemoteException {
		logger.d("Parsing OS Update policy payload");
		String payload = "";
		String efotaPayload = "";
		for (int i = 0; i < settings.size(); i++) {
			final String name = settings.get(i);

			switch (name) {
			case "payload":
				payload = values.get(i);
				break;
			case "efotaPayload":
				efotaPayload = values.get(i);
				break;
			case "allowOTAUpgrade":
				if (Check.haveSamsungAPI(ctx)) { // only for samsung devices
					setOTAUpgradeRestriction("1".equals(values.get(i)), afwEnrolled);
				} else {
					logger.i("OTA upgrade restriction is not applicable for non-Samsung device. ");
				}
				break;
			default:
				break;
			}
		}
		
		if (values.contains("osUpdate#afw")) {
			// In COPE on a non-device-owner side the policy is forwarded and its status relayed by
			// the helper; otherwise the status is worked out here and sent.
			if (!maybeApplyInDeviceOwnerScopeForCope("osUpdate", settings, values, reference)) {
				int status = applyOsUpdatePolicyForAfw(reference, payload, efotaPayload);
				(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withReference(reference)).withStatus(
						status).send();			
			}
			return;
		}
		if (!Check.haveSamsungAPI(ctx)) {
			logger.i("Samsung API does not exist so returning a failure for OS Update policy");
			(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withStatus(6).withReference(reference)).send();
			return;
		}

		OsUpdate osUpdate = new OsUpdate(ctx);
		boolean result = false;
		try {
			// A parse failure is logged and leaves result false, so the server receives 7.
			result = osUpdate.apply(payload);
		} catch (Exception e) {
			logger.e("Exception occurred parsing the policy payload: ", e);
		}
		logger.i("Sending response to E-FOTA policy as: " + result);
		(Response.build(shtp, ServicesEnumeration.XML_CONFIG).withStatus(result ? 0 : 7)
				.withReference(reference)).send();
	}

	/**
	 * Applies only when afwEnrolled is true, which oldManager fills with the device-owner check;
	 * failures are logged and never reported to the server.
	 */
	void setOTAUpgradeRestriction(boolean allow, boolean afwEnrolled) {
		if(afwEnrolled) {
			try {
				RestrictionPolicy restrictionPolicy = EnterpriseDeviceManager.getInstance(ctx).getRestrictionPolicy();

				if (restrictionPolicy.allowOTAUpgrade(allow)) {
					logger.d("Is over-the-air upgrade enabled? " + restrictionPolicy.isOTAUpgradeAllowed());
				} else {
					logger.w("Failed to set allowOTAUpgrade restriction.");
				}
			} catch (Exception ce) {
				logger.e("Exception handled", ce);
			}
		}else {
			logger.i("Not applying allowOTAUpgrade restriction. Over the air upgrade policy is only supported on device owner mode.");
		}
	}


    /**
     * Turns null and "" into null and leaves other strings unchanged; an index beyond the list end
     * throws.
     */
    private String getWithNull(ArrayList<String> mParamsValue, int index) {
        String restVal = mParamsValue.get(index);
        if (restVal != null && restVal.isEmpty() == false) {
            return restVal;
        }
        return null;
    }

    /**
     * Needs an active device admin, otherwise it throws, which ends in status 7. It reads only the
     * first value, sends the apply result as 0 or 1 and returns it.
     */
    private boolean restriction(ArrayList<String> mParamsName, ArrayList<String> mParamsValue, Long reference) throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only for admin capable phone
        if (dpm.isAdminActive(new ComponentName(ctx, AdminFunction.class)) != true) {
            throw new Exception("Could not use restrictions api (agent is not an admin)");
        }
        com.tellelin.configuration.Restriction restriction = new com.tellelin.configuration.Restriction();
        // A first value of 0 sets allowCamera to true and any other integer sets it to false; a
        // non-numeric value throws NumberFormatException.
        restriction.allowCamera = (Integer.parseInt(mParamsValue.get(0)) == 0);
        boolean result = restriction.apply(dpm, ctx);
        Response params = new Response(this.shtp, ServicesEnumeration.XML_CONFIG, result ? 0 : 1, reference);
        return result;
    }

    private String getCOPEPolicyTypeForAndroidPasswordPolicy(List<String> mParamsName, List<String> mParamsVal) {
        // Only an exact 1 turns a flag on, and the last occurrence of a name wins; the result is
        // "3", "2", "1", or "" when neither flag is on.
        String policyType = "";
        boolean forcePinEnabled = false;
        boolean forcePinForProfileEnabled = false;
        for (int ii=0; ii < mParamsName.size(); ++ ii) {
            String name = mParamsName.get(ii);
            String val = mParamsVal.get(ii);
            switch (name) {
                case "forcePin":
                    if(Integer.parseInt(val) == 1) {forcePinEnabled = true;} else {forcePinEnabled = false;}
                    break;
                case "forcePinForProfile":
                    if(Integer.parseInt(val) == 1) {forcePinForProfileEnabled = true;} else {forcePinForProfileEnabled = false;}
                    break;
            }
        }
        if(forcePinEnabled == true && forcePinForProfileEnabled == true) {
            policyType = "3"; //3 -> profile and device
        }else if (forcePinEnabled == true) {
            policyType = "2"; // 2 -> device
        }else if (forcePinForProfileEnabled == true) {
            policyType = "1"; // 1 -> profile
        }
        return policyType;
    }


    protected void applyCredentialPolicy(List<String> mParamsName, List<String> mParamsVal, Long reference) throws Exception {
        // Reads the settings first; clientCert, clientContent, certContent and caCertContent all
        // fill certData, with the last one in the list winning. The steps that follow are:
        // applicability, COPE forwarding, removal, update-only shortcut, AE install, vendor
        // install, and the default installer.
        String certId = null;
        String clientCertPwd = "";
        String certType = null;
        String certData = null;
        String fingerprint = null;
        String profileType = "0";
        boolean applyToCope = false;
        boolean removeCredential = false;
        boolean removeUserCredentials = false;
        boolean removeTrustedRoot = false;
        String whiteListedApps = null;
        boolean updateEmptyCert = false;
        String certificateAlias = null;

        for (int i = 0; i < mParamsName.size(); ++i) {
            String name = mParamsName.get(i);
            if (name.equals("certId")) {
                certId = mParamsVal.get(i);
            } else if (name.equals("clientCertPwd")) {
                clientCertPwd = mParamsVal.get(i);
            } else if (name.equals("certType")) {
                certType = mParamsVal.get(i);
            } else if (name.equals("clientCert")) {
                certData = mParamsVal.get(i);
            } else if (name.equals("clientContent")) {
                certData = mParamsVal.get(i);
            } else if (name.equals("certContent")) {
                certData = mParamsVal.get(i);
            } else if (name.equals("caCertContent")) {
                certData = mParamsVal.get(i);
            } else if (name.equals("fingerprint")) {
                fingerprint = mParamsVal.get(i);
            } else if (name.equals("profileType")) {
                profileType = mParamsVal.get(i);
            } else if (name.equals("applyToCope")) {
                applyToCope = Integer.parseInt(mParamsVal.get(i)) != 0;
            } else if (name.equals("removeCredential")) {
                removeCredential = Integer.parseInt(mParamsVal.get(i)) != 0;
            } else if (name.equals("removeUserCredentials"))  {
                removeUserCredentials = Integer.parseInt(mParamsVal.get(i)) != 0;
            }  else if (name.equals("removeTrusedRootCertificate"))  {
                removeTrustedRoot = Integer.parseInt(mParamsVal.get(i)) != 0;
            } else if (name.equals("whiteListedApps")) {
                whiteListedApps = mParamsVal.get(i);
            } else if (name.equals("updateEmptyCert")) {
                updateEmptyCert = Integer.parseInt(mParamsVal.get(i)) != 0;
            } else if (name.equals("certificateAlias")) {
                certificateAlias = mParamsVal.get(i);
            }
        }
        // return if the policy is not set for this enrollment mode
        if (!(isPolicyApplicableForDevice(ctx, applyToCope))) {
            logger.d("credential policy is not applicable for this device as policy is not set for this enrollment mode");
            Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG).withFunctionCode(1).withReference(reference).withStatus(0).withPostPacket(true)
                    .send();
            return;
        }
        logger.d("credential policy is applicable for this device");

        // check the profileType before applying policies
        // return from this method only when the profileType isn't compatible with the device
        // else proceed with the device-level/profile-level policies depending on the device
        if (!isPolicyApplicable(ctx, profileType)) {
            // A type this side may not apply is only forwarded, and the method ends with no local
            // apply.
            this.maybeApplyInDeviceOwnerScopeForCopeNoResponse("zdmCertificate", mParamsName, mParamsVal, reference);
            return;
        } else {
            if ("3".equals(profileType)) {
                if ((reference != null) && (reference != 0)) {
                    // For type 3 with a non-zero reference, -2014 is stored in the COPE status map
                    // before forwarding, and the policy is then also applied locally below.
                    Response.getCopeStatusMap().put(reference, -2014);
                    maybeApplyInDeviceOwnerScopeForCopeNoResponse("zdmCertificate", mParamsName, mParamsVal, reference);
                }
            }
        }
        // apply
        if((removeCredential == true) && (EMMUtil.isAWEnabled(ctx) && EMMUtil.isAFWEnrolled(ctx))){
            // Removal works only when AW is enabled and the device is AFW-enrolled; any other
            // removal request throws on the next check.
            applyCredentialPolicyRemovalAE(removeUserCredentials, removeTrustedRoot, reference);
            return;
        }
        if (removeCredential == true) {
            throw new Exception("Could not apply remove certificate policy for device not enrolled in Android Enterprise mode");
        }

        byte[] byteCert = null;
        if (certData != null) {
            byteCert = Base64.decode(certData);
        }
        // An empty or missing certificate is an error unless updateEmptyCert is set, in which case
        // it passes on to the inventory check.
        if ((byteCert == null || byteCert.length == 0) && updateEmptyCert == false) {
            throw new Exception("Could not set user certificate for " + mParamsName + " certifInstallSystem");
        }
        // Returns true only for updateEmptyCert with certId already in the inventory, after
        // sending status 0; the list of apps with silent access is stored first whenever one is
        // given.
        if ( updateCertSilentAccessAppsIds(whiteListedApps, certId, updateEmptyCert, reference) == true) {
            logger.d("updated the PackageIds to silently grant the access to the user cert " +
                    "issued by Credential Provider.");
            return;
        }
        // Android Enterprise mode
        if (EMMUtil.isAWEnabled(ctx) && EMMUtil.isAFWEnrolled(ctx)) {
            // In AE, any type other than PKCS12 (null included) and any PKCS12 with a password use
            // the AE installer; only a PKCS12 without a password falls through to the installers
            // below.
            if (certType == null || certType.equals("PKCS12") == false || clientCertPwd.isEmpty() == false) {
                applyCredentialPolicyAE(certType, certId, clientCertPwd, certData, fingerprint, reference, certificateAlias);
                return;
            }
            logger.d("cert is wifi cert. Installing as a regular cert in non-AE mode");
        }

        // Samsung API available
        if (com.tellelin.samsungmdm.Check.haveSamsungAPI(ctx)) {
            // Vendor installers are tried in a fixed order, and the first available API wins; the
            // default installer runs only when none is present.
            applyCredentialPolicyForSamsung(certType, certId, clientCertPwd, byteCert, reference);
        }
        //Zebra API available
        else if(com.tellelin.zebramdm.Check.haveZebraAPI(ctx)){
            applyCredentialPolicyForZebra(certType, certId, clientCertPwd, byteCert, reference);
        }
        // amazon mdm API available
        else if(com.tellelin.amazonmdm.Check.haveAmazonAPI(ctx)){
            applyCredentialPolicyForAmazon(certType, certId, certData, clientCertPwd,reference);
        }
        // Do defaut action
        else {
            applyCredentialPolicyDefault(clientCertPwd, certId, fingerprint, certType, byteCert, reference);
        }
    }

    private void applyCredentialPolicyRemovalAE(boolean removeUserCredentials, boolean removeTrustedRootCert, Long reference) throws Exception{
        // The CA removal result is not checked; only user-certificate removal, on Nougat and
        // later, can turn the status into 7, so with neither flag set the reply is 0.
        AwCredential credential = new AwCredential(this.ctx);
        boolean removeSuccess =  true;
        if(removeTrustedRootCert){
            credential.uninstallAllCACertificates();
        }

        if(removeUserCredentials && Util.ATLEAST_NOUGAT) {
            removeSuccess = credential.uninstallAllUserCertificates();
        }

        Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                .withFunctionCode(1)
                .withReference(reference)
                .withStatus(removeSuccess ? 0 : 7)
                .withPostPacket(true)
                .checkCOPEandSend(ctx);
    }

    private boolean updateCertSilentAccessAppsIds (String whiteListedApps, String certId,
                                                boolean updateEmptyCert, Long reference) throws JSONException {

        // whiteListedApps is a JSON array of objects with appName; duplicates collapse in the set,
        // and an empty array stores an empty set. Malformed JSON or a missing appName throws
        // JSONException.
        if (whiteListedApps != null) {
            JSONArray whiteListedAppsArray = new JSONArray(whiteListedApps);
            Set<String> packageIds = new HashSet<String > ();
            // collect the package ids of the apps allowed silent access to the cert
            for (int i = 0; i < whiteListedAppsArray.length(); i++) {
                JSONObject item = whiteListedAppsArray.getJSONObject(i);
                packageIds.add(item.getString("appName"));
            }

            WorkUtils.setCertSilentAccessApps(ctx, certId, new HashSet<>(packageIds));
            if (packageIds.size() > 0) {
                logger.d("Added the packageIds of the apps to silently grant access to the User cert issued by the Credential Provider " + packageIds);
            } else {
                logger.d("No app in the Work Profile will be silently granted access of the user cert.");
            }
        }
        // if it is an update to the existing certificate,
        // check if the cert is present in the inventory and proceed with the reply
        if (updateEmptyCert == true && CertificateInventory.checkCert(ctx, certId) == true) {
            Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                    .withFunctionCode(1)
                    .withReference(reference)
                    .withStatus(0)
                    .withPostPacket(true)
                    .checkCOPEandSend(ctx);
            return true;
        }
        return false;
    }

    private void applyCredentialPolicyAE (String certType, String certId,
                                          String pfxPwd, String certData, String fingerprint,
                                          Long reference, String certificateAlias) throws Exception {

        // PKCS12 installs a user identity with the password and alias on Nougat and later and
        // fails below that; any other type, null included, installs a CA checked against the
        // fingerprint. Failure gives status 7.
        boolean isSuccess = true;
        AwCredential credential = new AwCredential(this.ctx, certData, certId);
        if (certType != null && certType.equals("PKCS12")) {
            if (Util.ATLEAST_NOUGAT) {
                logger.i("Installing user identity certificate in AE mode");
                isSuccess = credential.installUserCertificate(pfxPwd, certificateAlias);
            } else {
                logger.e("Installing user identity certificate in AE mode requires at least OS version Nougat");
                isSuccess = false;
            }
        }
        else {
            logger.i("Installing root certificate in AE mode");
            isSuccess = credential.installCACertificate(fingerprint);
        }
        Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                .withFunctionCode(1)
                .withReference(reference)
                .withStatus(!isSuccess ? 7 : 0)
                .withPostPacket(true)
                .checkCOPEandSend(ctx);
    }

    private void applyCredentialPolicyDefault(String pfxPwd, String certId, String fingerprint,
                                              String certType, byte[] certData, Long reference) {
        // The extras carry the certificate bytes and the reference, and the optional extras are
        // added only when they are present. No reply is sent from this method.
        Intent i = new Intent(ctx, InstallCertificate.class);
        i.putExtra(InstallCertificate.CERTIFICATE, certData);
        i.putExtra(InstallCertificate.CERTIFICAT_REFERENCE_RESPONSE, reference);
        if (certType != null) {
            i.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, certType); // certif wifi
        }
        if (TextUtils.isEmpty(pfxPwd) == false) {
            i.putExtra(InstallCertificate.UNIQUE_KEY_CERTIFICAT , pfxPwd);
        }
        if (certId != null) {
            i.putExtra(InstallCertificate.ID_CERTIFICAT , certId);
        }
        if (fingerprint != null) {
            i.putExtra(InstallCertificate.CERTIFICAT_FINGERPRINT , fingerprint);
        }
        // for serialize certificat installer
        if (InstallCertificate.intentCerts.size() == 0) {
            // When no install is pending in InstallCertificate.intentCerts the activity starts
            // now; otherwise the intent is queued there and no activity is started.
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            TellelinHelper.getSharedActivityLock();
            // On Android Q, a non-device-owner app in the background posts a notification with id
            // 54 wrapping the intent instead of starting the activity.
            if(Util.ANDROID_Q && !Util.isAppOnForeground(ctx) && !EMMUtil.isDeviceOwner(ctx)) {
                logger.d("Android Q and app is in background, so put a notification");
                logger.d("Putting up a notification");
                PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                NPNotification.backgroundActivitystartNotification(pIntent, 54, ctx.getString(R.string.UninstallApp));
            } else {
                logger.d("Start activity if app is in foreground or OS version is not Q");
                ctx.startActivity(i);
            }

        } else {
            InstallCertificate.intentCerts.add(i);
        }
    }

    private void applyCredentialPolicyForAmazon(String certType, String certId, String certData, String pfxPwd,Long reference) throws Exception{
        // checkCertRemove runs first for the same certId; the two install calls differ only in
        // their three trailing booleans, chosen by whether the type is PKCS12. The reply is 0
        // unless an install throws.
        CertificateInventory.checkCertRemove(ctx, certId);
        if (certType != null && certType.equals("PKCS12")) // certif wifi
        {
            CertificateAmazon.install(ctx, certId, certId, null, certData, certData, null, pfxPwd, null,
                    CertificateInventoryEntry.CERT_INSTALL, false,true, false);
        }
        else
        {
            CertificateAmazon.install(ctx, certId, certId, null, certData, certData, null, pfxPwd, null,
                    CertificateInventoryEntry.CERT_INSTALL, true,false, false);
        }
        Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                .withFunctionCode(1).withStatus(0).withReference(reference).withPostPacket(true)
                .checkCOPEandSend(ctx);
    }



    private void applyCredentialPolicyForSamsung(String certType, String certId, String pfxPwd,
                                                 byte[] certData, Long reference) throws Exception{
        // checkCertRemove runs for certId, then PKCS12 installs with the password and any other
        // type installs as a CA; the reply is 0 unless a call throws.
        CertificateInventory.checkCertRemove(ctx, certId);
        if (certType != null && certType.equals("PKCS12")) // certif wifi
        {
            Security.installPkcs12(ctx, certId, certData, pfxPwd, CertificateInventoryEntry.CERT_INSTALL);
        }
        else
        {
            Security.installCA(ctx, certId, certData, CertificateInventoryEntry.CERT_INSTALL);
        }

        Response.build(shtp, ServicesEnumeration.XML_CONFIG)
                .withStatus(0)
                .withReference(reference)
                .withPostPacket(true).checkCOPEandSend(ctx);
    }
        
    private void applyCredentialPolicyForZebra(final String certType, final String certId, final String pfxPwd,
                                               final byte[] certData, final Long reference) throws Exception{
        // A profile document is built for the certificate and processed; the listener adds the
        // inventory entry with the certificate signature only on error code 0, and it sends that
        // error code as the status.
        CertificateInventory.checkCertRemove(ctx, certId);
        if ("PKCS12".equals(certType))
        {
            Profile.process(Certificate.buildPkcs12(ctx, certId, certData, pfxPwd), new Profile.Listener()
            {
                @Override
                public void onResult(int errorCode)
                {
                    if (errorCode == 0)
                    {
                        CertificateInventory.add(ctx, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_INSTALL, certId, Cert.signature(certData, pfxPwd)));
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "CredentialZebra", "Enabled");
                    } else {
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "CredentialZebra", "failed");
                    }

                    Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                            .withFunctionCode(1)
                            .withReference(reference)
                            .withStatus(errorCode)
                            .withPostPacket(true).checkCOPEandSend(ctx);
                }
                @Override
                public void onResultXml(String s)
                {
                }
            });
        } 
        else
        {
            Profile.process(Certificate.buildCA(ctx, certId, certData), new Profile.Listener()
            {
                @Override
                public void onResult(int errorCode)
                {
                    if(errorCode == 0){
                        CertificateInventory.add(ctx, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_INSTALL,
                                certId, Cert.signature(certData)));
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "Enabled");
                    } else {
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "failed");
                    }
                    Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                            .withFunctionCode(1)
                            .withReference(reference)
                            .withStatus(errorCode)
                            .withPostPacket(true)
                            .checkCOPEandSend(ctx);
                    
                }
                @Override
                public void onResultXml(String s)
                {
                }
            });
        }

    }

    /**
     * Maps the SystemUpdatePolicy type constants 1 to 3 to their names for analytics; any other
     * value reads "Unknown type:" followed by the number.
     */
    String getSystemUpdateType(int systemUpdateType) {
        switch(systemUpdateType){
            case 1: return "TYPE_INSTALL_AUTOMATIC";
            case 2: return "TYPE_INSTALL_WINDOWED";
            case 3: return "TYPE_POSTPONE";
            default: return "Unknown type:"+systemUpdateType;
        }
    }
}
