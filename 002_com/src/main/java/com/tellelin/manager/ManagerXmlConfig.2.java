package com.tellelin.manager;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.appconfiguration.AppProvider;
import com.pelvaro.work.appconfiguration.AppUtils;
import com.pelvaro.work.appconfiguration.IAppConfig;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.location.geofence.GeofenceServiceManager;
import com.pelvaro.work.location.geofence.LocationJob;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XmlUtils;
import com.samsung.android.knox.seams.SEAMSPolicy;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.amazonmdm.Restriction;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.configuration.ConfigApn;
import com.tellelin.configuration.ConfigCitrixVpnApp;
import com.tellelin.configuration.ConfigVpnAnyConnect;
import com.tellelin.configuration.PackageDesinstallation;
import com.tellelin.configuration.Shortcut;
import com.tellelin.configuration.TouchDownActivate;
import com.tellelin.configuration.VpnProfileParams;
import com.tellelin.gui.NPNotification;
import com.tellelin.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.htcmdm.ReallyCheck2;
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
import com.tellelin.samsungmdm.OSCP;
import com.tellelin.samsungmdm.Seams;
import com.tellelin.samsungmdm.Security;
import com.tellelin.samsungmdm.Version;
import com.tellelin.samsungmdm.Vpn;
import com.tellelin.sonymdm.ExchangeActiveSync;
import com.tellelin.sonymdm.SecureSD;
import com.tellelin.xml.ParsingXML;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Applies XML_CONFIG commands from the server. It picks the policy by key, calls the vendor or
 * platform API, and answers with a numeric status. The branches here send 6 when the needed vendor
 * API is absent.
 */
public class ManagerXmlConfig
{
	static final Logger logger = Logger.getLogger(ManagerXmlConfig.class.getSimpleName());

    private Context ctx;

    private SHTP shtp;

    private DynamicDataHandler ddh;

    private AndroidEnterpriseVpnHelper androidEnterpriseVpnHelper;

	/**
	 * Handles the first queued XML config command. Each path sends at most the responses shown;
	 * status 7 marks an exception and 5 an unrecognised command.
	 */
	private void oldManager()
	{
		XmlConfigServiceHandler xmlConfigServiceHandler =
			(XmlConfigServiceHandler) ddh.getDataHandler();

		List<XmlConfigCommand> commandList = new ArrayList<XmlConfigCommand>();
		commandList = xmlConfigServiceHandler.getCmdList();

		// Only the first command in the list is handled. This runs before the try, so an empty
		// list raises IndexOutOfBoundsException to the caller and no response is sent.
		XmlConfigCommand config = (XmlConfigCommand) commandList.get(0);
		Long reference = config.getReference();
		logger.d("Reference " + reference);
		boolean handled = false;

		try
		{
			// Code 0 clears and code 3 sets KernelService.messageXmlAdvenced before anything is
			// applied.
			if (config.getCommandCode() == 0)
			{
				KernelService.messageXmlAdvenced = false;
			}
			else if (config.getCommandCode() == 3)
			{
				KernelService.messageXmlAdvenced = true;
			}

			// Any code other than 0 or 3 skips all processing, leaves handled false, and gets
			// status 5.
			if (config.getCommandCode() == 0 ||
				config.getCommandCode() == 3)
			{
				// A request for the XML result is answered with status 3 and nothing is applied.
				if (config.isGetXmlResult())
				{
					new Response(shtp, ServicesEnumeration.XML_CONFIG, 3,
						reference);
					logger.w("XML config result not supported");
					return;
				}

				boolean onContainer = config.isApplyOnContainer();
				boolean onContainerLight = config.isApplyOnContainerLight();
				// KNOX availability is checked before container creation, so a missing KNOX API
				// gives status 4 and creates nothing.
				if (onContainer)
				{
					if (!Check.haveKnoxAPI(ctx))
					{
						new Response(shtp, ServicesEnumeration.XML_CONFIG, 4,
							reference);
						logger.w("KNOX not available");
						return;
					}

					if (!Container.exists(ctx))
					{
						logger.i("Creating container...");
						Container.create(ctx);
					}
				}
				if (onContainerLight)
				{
					logger.w("profile SEAMS detected");
					// A SEAMS container needs Knox API level 14 or higher; below that, status 4 is
					// sent. A new one is created only when the ID array is null or empty.
					if (Version.getKnoxAPILevel(ctx) >= 14)
					{
						SEAMSPolicy pol = (SEAMSPolicy) SEAMSPolicy.getInstance(ctx);
						int[] seContainerIDs = pol.getSEContainerIDs();
						if (seContainerIDs == null || seContainerIDs.length == 0)
						{
							logger.d("create SEAMS " + pol.createSEContainer());
						}
					}
					else
					{
						new Response(shtp, ServicesEnumeration.XML_CONFIG, 4,
							reference);
						logger.w("KNOX version < 2.3 not available");
						return;
					}
				}
				String xml = null;
				// Variables are substituted first, so both the XPath test and ParsingXML see the
				// substituted text.
				xml = Util.replaceVariables(KernelService.getContext(),
					config.getXmlContent(), true);

				Document doc = XmlUtils.readXml(new InputSource(new StringReader(xml)));
				XPath xpath = XPathFactory.newInstance().newXPath();

				// A Profile characteristic whose ProfileName is CitrixZebraProfile goes wholly to
				// processZebra. None of the policy keys below are examined.
				if ("CitrixZebraProfile".equals(
					xpath.compile("/wap-provisioningdoc/characteristic[@type='Profile']/parm[@name='ProfileName']/@value").
						evaluate(doc, XPathConstants.STRING)))
				{
					processZebra(config, reference, doc);
					return;
				}

				// This is a plain substring test on the whole XML. Any match goes to the Android
				// Enterprise VPN helper, which answers through the response built here.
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

				// The parser yields parallel lists, noms for keys and valeurs for values. The loop
				// dispatches on the first key it recognises.
				ParsingXML pxml = new ParsingXML(xml);
				pxml.read(KernelService.getContext());

				ArrayList<String> noms = pxml.getNom();
				ArrayList<String> valeurs = pxml.getValeur();

				// Passwords are masked before debug logging. Each CRLF-separated line is logged on
				// its own.
				if (Logger.isDebugEnabled())
				{
					for(String s : Util.maskPasswords(xml).split("\r\n")) {
						logger.d(s);
					}
				}

				String name;
				// A branch that ends with break stops the scan after its policy. A branch that
				// ends with continue lets later keys in the same document be dispatched too.
				for (int i = 0; i < noms.size(); i++)
				{
					// After "UnInstall" is removed, every remaining name other than "uninstall"
					// (any case) is treated as a package to remove. The Samsung API is tried
					// first, then the Amazon API, then the stock PackageManager.
					if (noms.get(i).equals("UnInstall"))
					{
						logger.i("Uninstall policy received");
						noms.remove(i);

						if (Check.haveSamsungAPI(ctx))
						{
							for (int j = 0; j < noms.size(); j++)
							{
								name = (String) noms.get(j);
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
								name = (String) noms.get(k);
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
							// On the stock path a request is raised for each installed package,
							// passing its index k.
							boolean atLeastOneUninstall = false;
							PackageManager pm = ctx.getPackageManager();
							for (int k = 0; k < noms.size(); k++)
							{
								name = (String) noms.get(k);
								if (!name.equalsIgnoreCase("uninstall"))
								{
									logger.i("uninstalling " + name);
									try
									{
										// getPackageInfo is used as an installed check.
										// NameNotFoundException means the package is already gone
										// and needs no request.
										pm.getPackageInfo(name, 0);
										atLeastOneUninstall = true;
										//need to ask for an uninstall
										PackageDesinstallation.request(ctx, name, reference, k, true);
									}
									catch (PackageManager.NameNotFoundException nnfe)
									{
										logger.i(name + " already uninstalled");
										//ignore
									}
								}
							}
							// A response is sent here only when no listed package was installed.
							// Otherwise none is sent from this method.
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
						noms.remove(i);
						logger.i("AnyConnectProfile policy received");

						Intent intent = new Intent(ctx, ConfigVpnAnyConnect.class);

						VpnProfileParams params = new VpnProfileParams();
						for (int j = 0; j < noms.size(); j++)
						{
							name = (String) noms.get(j);
							if (name.equals("useCert"))
								intent.putExtra("useCert", (String) valeurs.get(j));
							else if (name.equals("HostAddress"))
								params.setHostAddress((String)valeurs.get(j));
							else if (name.equals("certId"))
								params.setClientCertId((String)valeurs.get(j));
							else if (name.equals("clientCert"))
								params.setClientCertBase64((String)valeurs.get(j));
							else if (name.equals("clientCertPwd"))
								params.setClientCertPwd((String)valeurs.get(j));
						}
						params.setRef(reference).setXmlString(xml);
						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
						// non-Activity context.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("vpnProfileParams", params);
						// On Android Q and later, a background app cannot start an activity unless
						// it is device owner or holds overlay permission. In that case a
						// notification with a PendingIntent is posted instead.
						if (Util.ANDROID_Q && !Util.isAppOnForeground(ctx) && !EMMUtil.isDeviceOwner(ctx) && !Settings.canDrawOverlays(ctx)) {
							logger.d("Android Q and app is in background, so put a notification");
							logger.d("Putting up a notification");
							// FLAG_UPDATE_CURRENT with request code 0 makes a later profile
							// replace the extras of an existing pending intent.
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
						noms.remove(i);
						logger.i("CitrixVPN profile policy received");

						// Without the Citrix VPN app, status 1 is sent as a post packet and the
						// method returns at once.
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

						Intent intent = new Intent(ctx, ConfigCitrixVpnApp.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						VpnProfileParams params = new VpnProfileParams();

						for (int j = 0; j < noms.size(); j++) {
							name = (String) noms.get(j);
							if (name.equals("ProfileName")) {
								params.setProfileName((String) valeurs.get(j));
							} else if (name.equals("PolicyName")) {
								params.setPolicyName((String) valeurs.get(j));
							} else if (name.equals("authMethod")) {
								params.setAuthMethod((String) valeurs.get(j));
							} else if (name.equals("certId")) {
								params.setClientCertId((String) valeurs.get(j));
							} else if (name.equals("clientCert")) {
								params.setClientCertBase64((String) valeurs.get(j));
							} else if (name.equals("clientCertPwd")) {
								params.setClientCertPwd((String) valeurs.get(j));
							}
						}

						params.setRef(reference).setXmlString(xml).setAction(1);
						// During a selective wipe the profile is dropped. handled is still set, so
						// no response is sent for it.
						if (!DefaultProvider.getInstance().isSelectiveWipeBeingPerformed()) {
							ConfigCitrixVpnApp.addProfile(params);
							// The profile is always queued. An activity start or notification
							// happens only when none is already processing, so profiles that
							// arrive meanwhile are only queued.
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
						// name keeps the matched key, samsungMDMLicenseKey or knox_platform_key,
						// for the helpers below. The responses always use the name
						// "samsungMDMLicenseKey".
						name = noms.remove(i);
						logger.i("Samsung MDM License Key policy pushed");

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

						// Before first-time use (FTU) is complete, the policy is refused with
						// status 1 as a post packet, and a policy refresh is flagged. The same
						// pattern recurs for the Wi-Fi, password, certificate, keyguard, email and
						// kiosk policies.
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
								// packages is the same list object as noms, not a copy.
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

							// Exceptions thrown in this method are caught below and reported as
							// status 7.
							if (!onContainer && !onContainerLight)
								throw new Exception("Cannot apply copyAppContainer to container");
						}
						handled = true;
						// keep scanning the remaining entries
						continue;
					}
					else if(noms.get(i).equals("applicationUninstallPermissions"))
					{
						// The container check runs before the key is removed. The throw ends the
						// command with status 7.
						if(onContainer)
							throw new Exception("Cannot apply applicationUninstallPermissions to container");

						noms.remove(i);
						logger.i("Application uninstall permissions policy pushed");
						String name2 = null;
						if(Check.haveSamsungAPI(ctx))
						{
							// Entries are expected to alternate between a package name and
							// "allow". Each "allow" applies to the most recent non-"allow" name.
							// With names [pkgA, allow, pkgB, allow], pkgA gets the first value
							// taken from valeurs and pkgB the second. An "allow" with no name
							// before it passes a null package.
							for(int k = 0; k < noms.size(); k++)
							{
								name = (String) noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									// Values are consumed from the front of valeurs with
									// remove(0), not by index k. Only 1 allows; any other integer
									// denies, and a non-integer throws, which gives status 7.
									int allowInt = Integer.parseInt((String)valeurs.remove(0));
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
								name = (String) noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									int allowInt = Integer.parseInt((String)valeurs.remove(0));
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
							// The Fujitsu call takes one flag for the whole list, so only the last
							// "allow" value reaches it and applies to every collected package.
							ArrayList<String> appList = new ArrayList<String>();
							boolean allow = false;

							for(int k = 0; k < noms.size(); k++)
							{
								name = (String) noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									int allowInt = Integer.parseInt((String)valeurs.remove(0));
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
						noms.remove(i);
						applyOsUpdatePolicy(reference, noms, valeurs, EMMUtil.isDeviceOwner(ctx));
						handled = true;
						break;
					}
					else if(noms.get(i).equals("applicationEnableInKnox"))
					{
						// Outside a container the Fujitsu API is required. With the Knox API
						// present, Container.enableApp is still used first.
						if(!onContainer)
						{
							if (!com.tellelin.fujitsumdm.Check.haveFujitsuAPI(ctx)) {
								throw new Exception("Need Knox or Fujitsu for app restriction");
							}
						}

						noms.remove(i);
						String name2 = null;
						if(Check.haveKnoxAPI(ctx))
						{
							for(int k = 0; k < noms.size(); k++)
							{
								name = (String) noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									int allowInt = Integer.parseInt((String)valeurs.remove(0));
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
								name = (String) noms.get(k);
								if(name.equalsIgnoreCase("allow"))
								{
									int allowInt = Integer.parseInt((String)valeurs.remove(0));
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
							ConfigWifiXml wifiXml = new ConfigWifiXml(ctx, xml, reference, shtp, noms, valeurs);
							wifiXml.apply();
							handled = true;
						}
						break;
					}

					if (noms.get(i).equals("CM_GPRSentries"))
					{
						if(onContainer)
							throw new Exception("Cannot apply CM_GPRSentries to container");

						TelephonyManager telmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
						// With no SIM card the user gets an error notification and the server gets
						// status 1. No APN is written.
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

						// Vendor SDK level 14 or higher uses Apn, whose boolean result picks
						// status 0 or 1. Older levels use ConfigApn and always report 0.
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
						noms.remove(i);
						// A "gpsConfig#afw" value anywhere in valeurs selects the Android-for-Work
						// path.
						if (valeurs.contains("gpsConfig#afw")) {
							// indexOf on noms gives the payload position in valeurs. A missing
							// "payload" key yields -1, which throws and gives status 7.
							String s = valeurs.get(noms.indexOf("payload"));
							applyAwLocationPolicy(s, noms, valeurs, reference);
						}
						else
						{
							// The response reflects only the result of setPolicy. The service is
							// started when geofencing or location tracking is enabled; otherwise
							// pending location jobs are cancelled.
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
									int enc = Integer.parseInt((String) valeurs.get(j));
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
						new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
						handled = true;
						break;
					}
					else if(noms.get(i).equals("sonyEmailConfig"))
					{
						noms.remove(i);
						if (com.tellelin.sonymdm.Check.haveSonyAPI(ctx))
						{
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
							// Flag values here and in the parsers below use 0 for false and any
							// other integer for true ("2" gives true). A non-numeric value throws
							// NumberFormatException and ends the command with status 7.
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
							// A missing or zero port falls back by SSL setting. useSSL=1 gives
							// 443, useSSL=0 gives 80.
							if (port == 0)
								port = usessl ? 443 : 80;//if port not provided, choose default for SSL/non-SSL
							ExchangeActiveSync.configure(this.ctx, email, displayname, username, domain, hostname, port, password, usessl, acceptallcert, synccontacts, synccalendar, useCert, clientCert, certId, clientCertPwd);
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
						noms.remove(i);
						String profileType = "0";
						boolean applyToCope = false;
						for (int j = 0; j < noms.size(); j++)
						{
							name = (String) noms.get(j);
							if (name.equals("applyToCope"))
								applyToCope = Integer.parseInt((String) valeurs.get(j)) != 0;
							else if (name.equals("profileType"))
								profileType = (String) valeurs.get(j);
						}
						// applyToCope is true for any nonzero integer, and profileType defaults to
						// "0". Both keys stay in the lists handed on.
						applyRestrictionsPolicy(reference, noms, valeurs, onContainer, applyToCope, profileType);
						handled = true;
						break;
					}
					else if(noms.get(i).equals("samsungRestrictions"))
					{
						noms.remove(i);
						com.tellelin.samsungmdm.Restriction samsungRestriction = getSamsungRestrictionConfig(noms, valeurs);
						// A null restriction config is reported as status 6, the same as a missing
						// vendor API.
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
							name = (String) noms.get(j);
							if (name.equals("email"))
								email = (String) valeurs.get(j);
							else if (name.equals("userId"))
								username = (String) valeurs.get(j);
							else if (name.equals("password"))
								password = (String) valeurs.get(j);
							else if (name.equals("domaine"))
								domain = (String) valeurs.get(j);
							else if (name.equals("server"))
								hostname = (String) valeurs.get(j);
							else if (name.equals("useSSL"))
								usessl = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
							else if (name.equals("htcMdmConfigDisplayName"))
								displayName = (String) valeurs.get(j);
						}
						IZpHtcMdmExecutor htcMdmExecutor = null;
						// The HTC executor is loaded only when the HTC API check passes. Without
						// it, the v2 HTC API is tried, then status 6 is sent.
						if (ReallyCheck2.checkForHtcAPI())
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

							// The account is remembered only when the operation succeeds.
							if (easRes.opWasSuccessful()) {
								htcMdmExecutor.rememberEasAccount(ctx, email);
							}

							htcMdmExecutor.logRememberedEasAccounts(ctx);

							// The status sent depends on getResult_AccountAdded, not on
							// opWasSuccessful.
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
							Long accid = null;

							// accid goes through Long.decode, which also accepts hex and octal:
							// "0x1F" gives 31 and "010" gives 8. A missing accid stays null.
							for (int j = 0; j < noms.size(); j++) {
								name = (String) noms.get(j);
								if (name.equals("email"))
									email = (String) valeurs.get(j);
								else if (name.equals("userId"))
									username = (String) valeurs.get(j);
								else if (name.equals("password"))
									password = (String) valeurs.get(j);
								else if (name.equals("domaine"))
									domain = (String) valeurs.get(j);
								else if (name.equals("server"))
									hostname = (String) valeurs.get(j);
								else if (name.equals("useSSL"))
									usessl = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("acceptAllCertificates"))
									acceptallcert = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("isDefault"))
									isdefault = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("syncContacts"))
									synccontacts = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("syncCalendar"))
									synccalendar = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("useCert"))
									useCert = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("certId"))
									certId = (String) valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = (String) valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = (String) valeurs.get(j);
								else if (name.equals("allowEmailSettings"))
									allowEmailSettings = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("accid"))
									accid = Long.decode((String) valeurs.get(j));
							}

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
								name = (String) noms.get(j);
								if (name.equals("disableBrowser"))
									disableBrowser = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("disablePopup"))
									disablePopup = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("disableJavascript"))
									disableJs = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("disableCookies"))
									disableCookies = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("disableAutofill"))
									disableAutofill = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("forceFraudWarning"))
									forceFraudW = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("port"))
									port = (String) valeurs.get(j);
								else if (name.equals("url"))
									url = (String) valeurs.get(j);
								else if (name.equals("proxy"))
									proxy = (String) valeurs.get(j);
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
							Restriction restriction = new Restriction();
							// Each remaining name must be a field declared on Restriction. Unknown
							// names are logged and skipped. Only fields whose names start with
							// "allow" are set: nonzero means true, so "2" sets true.
							Class restrictionClass = restriction.getClass();
							for(int j = 0; j < noms.size(); j++) {
								try {
									name = (String) noms.get(j);
									Field field = restrictionClass.getDeclaredField(name);
									if (name.startsWith("allow")) {
										// An IllegalAccessException from Field.set is not caught
										// here. It reaches the outer handler and gives status 7.
										field.set(restriction,
												Integer.parseInt(valeurs.get(j)) != 0);
									}
								} catch(NoSuchFieldException e) {
									logger.w("unknown restriction " + noms.get(j));
								}
							}
							// The response status is whatever Restriction.apply returns.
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
							if(!onContainer)
								throw new Exception("Cannot apply containerBarrier outside of container");

							ArrayList<String> importPkgList = new ArrayList<String>();
							ArrayList<String> exportPkgList = new ArrayList<String>();
							ArrayList<String> santizePkgList = new ArrayList<String>();

							for (int j = 0; j < noms.size(); j++)
							{
								name = (String) noms.get(j);
								if (name.equals("importPackage"))
									importPkgList.add((String) valeurs.get(j));
								else if (name.equals("exportPackage"))
									exportPkgList.add((String) valeurs.get(j));
								else if (name.equals("sanitizePackage"))
									santizePkgList.add((String) valeurs.get(j));
							}

							// the last applied barrier decides the result
							boolean res = false;
							// When all three lists are empty, res stays false and status 1 is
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
							Boolean enableOSCP = false;
							String packageName = "";
							for (int j = 0; j < noms.size(); j++)
							{
								name = (String) noms.get(j);
								if (name.equals("enableOscp"))
									enableOSCP = Boolean.valueOf((Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true);
								else if (name.equals("packageName"))
									packageName = (String) valeurs.get(j);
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
								name = (String) noms.get(j);
								if (name.equals("allow"))
									allowRules.add((String) valeurs.get(j));
								else if (name.equals("deny"))
									denyRules.add((String) valeurs.get(j));
								else if (name.equals("reroute"))
									rerouteRules.add((String) valeurs.get(j));
								else if (name.equals("url"))
									urlRules.add((String) valeurs.get(j));
								else if (name.equals("proxy"))
									proxy = (String) valeurs.get(j);
							}
							// All four rule sets are applied even when empty. proxy stays null
							// when no "proxy" key is present. URL rules are applied without the
							// container flag.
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
								name = (String) noms.get(j);
								if (name.equals("requiredPasswordPattern"))
									pattern = (String) valeurs.get(j);
								else if (name.equals("minimumLength"))
									minLength = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("maximumCharacterOccurrences"))
									maxOccurrences = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("maximumCharacterSequenceLength"))
									maxSequence = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("maximumFailedPasswordsForDeviceDisable"))
									maxFailedPasswordForDeviceDisabled = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("maximumNumericSequenceLength"))
									maxNumericSequence = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("maximumTimeToLock"))
									maxTimeToLock = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("minPasswordComplexChars"))
									minComplex = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("minimumCharacterChangeLength"))
									changeLength = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("maximumFailedPasswordsForWipeDevice"))
									maxFailedPasswordWipeExternalSD = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("passwordExpires"))
									passwordExpirationTimeout = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("passwordHistory"))
									passwordHistoryEntryCount = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("passwordVisibilityEnabled"))
									passwordVisibility = Integer.parseInt((String) valeurs.get(j)) == 0 ? false : true;
								else if (name.startsWith("forbiddenString"))
									forbiddenPhrases.add((String) valeurs.get(j));
							}
							logger.d("setting Knox password policy");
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
								name = (String) noms.get(j);
								if (name.equals("internal"))
									Security.setEncryption(ctx, 1, ((Integer.parseInt((String) valeurs.get(j)) == 0) ? Boolean.valueOf(false) : Boolean.valueOf(true)));
								if (name.equals("external"))
									Security.setEncryption(ctx, 2, ((Integer.parseInt((String) valeurs.get(j)) == 0) ? Boolean.valueOf(false) : Boolean.valueOf(true)));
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
								name = (String) noms.get(j);
								if (name.equals("name"))
									name_vpn = (String) valeurs.get(j);
								else if (name.equals("type"))
									type = (String) valeurs.get(j);
								else if (name.equals("host"))
									host = (String) valeurs.get(j);
								else if (name.equals("user"))
									username = (String) valeurs.get(j);
								else if (name.equals("password"))
									password = (String) valeurs.get(j);
								else if (name.equals("psk"))
									psk = (String) valeurs.get(j);
								else if (name.equals("pptpEncryption"))
									pptpEncryption = (Integer.parseInt((String) valeurs.get(j)) == 0) ? Boolean.valueOf(false) : Boolean.valueOf(true);
								else if (name.equals("useCert"))
									useCert = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("certId"))
									certId = (String) valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = (String) valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = (String) valeurs.get(j);
								else if (name.equals("caCert"))
									caCert = (String) valeurs.get(j);
							}
							// L2TP_IPSEC_CRT reaches Vpn.configure as L2TP_IPSEC. The certificate
							// side is carried by useCert, clientCert, certId and caCert.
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
								name = (String) noms.get(j);
								if (name.equals("name"))
									name_vpn = (String) valeurs.get(j);
								else if (name.equals("type"))
									type = (String) valeurs.get(j);
								else if (name.equals("host"))
									host = (String) valeurs.get(j);
								else if (name.equals("user"))
									username = (String) valeurs.get(j);
								else if (name.equals("password"))
									password = (String) valeurs.get(j);
								else if (name.equals("dns"))
									dns = (String) valeurs.get(j);
								else if (name.equals("searchDomain"))
									smartCard = (String) valeurs.get(j);
								else if (name.equals("routes"))
									forwardRoutes = (String) valeurs.get(j);
								else if (name.equals("l2tpSecret"))
									l2tpSecret = (String) valeurs.get(j);
								else if (name.equals("ipSecIdentifier"))
									ipSecIdentifier = (String) valeurs.get(j);
								else if (name.equals("ipSecPreSharedKey"))
									ipSecPreSharedKey = (String) valeurs.get(j);
								else if (name.equals("mppe"))
									mppe = (Integer.parseInt((String) valeurs.get(j)) == 0) ? Boolean.valueOf(false) : Boolean.valueOf(true);
								else if (name.equals("useCert"))
									useCert = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("useCaCert"))
									useCaCert = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("useServCert"))
									useServCert = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								else if (name.equals("certId"))
									clientCertId = (String) valeurs.get(j);
								else if (name.equals("servCertId"))
									servCertId = (String) valeurs.get(j);
								else if (name.equals("servCertContent"))
									servCertContent = (String) valeurs.get(j);
								else if (name.equals("servCertPwd"))
									servCertPwd = (String) valeurs.get(j);
								else if (name.equals("certContent"))
									clientCert = (String) valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = (String) valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = (String) valeurs.get(j);
								else if (name.equals("caCertContent"))
									caCertContent = (String) valeurs.get(j);
								else if (name.equals("caCert"))
									caCertContent = (String) valeurs.get(j);
								else if (name.equals("caCertId"))
									caCertId = (String) valeurs.get(j);
							}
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
							name = (String) noms.get(j);
							if (name.equals("label"))
								labelShort = (String) valeurs.get(j);
							else if (name.equals("url"))
								urlShort = (String) valeurs.get(j);
							else if (name.equals("delete"))
								delete = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
							else if (name.equals("iconName"))
								iconE = (String) valeurs.get(j);
						}
						// Deleting always reports 0. A failed creation returns early with status 1
						// so the server pushes the policy again.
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
							ArrayList<String> forwardRoute = new ArrayList<String>();
							ArrayList<String> appname = new ArrayList<String>();

							// Keys beginning with forwardRoute or appVpn are collected in order
							// into lists. For example, forwardRoute1 and forwardRoute2 both land
							// in forwardRoute. The flags deadPeerDetect, isUserAuthEnabled,
							// mobikeEnabled and pfs become the text "true" only for the value "1";
							// anything else becomes "false".
							for (int j = 0; j < noms.size(); j++)
							{
								name = (String) noms.get(j);
								if (name.equals("packageNameVpn"))
									packageNameVpn = (String) valeurs.get(j);
								else if (name.equals("identity"))
									identity = (String) valeurs.get(j);
								else if (name.equals("ikeSA-lifeTimeInMinutes"))
									ikeSA_lifetime = (String) valeurs.get(j);
								else if (name.equals("ipsec-lifeTimeInMinutes"))
									ipsec_lifetime = (String) valeurs.get(j);
								else if (name.equals("ipsec_encryption_algorithm"))
									ipsecEN_algo = (String) valeurs.get(j);
								else if (name.equals("ipsec_integrity_algorithm"))
									ipsecIN_algo = (String) valeurs.get(j);
								else if (name.equals("ike_encryption_algorithm"))
									ikeEN_algo = (String) valeurs.get(j);
								else if (name.equals("ike_integrity_algorithm"))
									ikeIN_algo = (String) valeurs.get(j);
								else if (name.equals("ssl_algorithm"))
									sslLevel = (String) valeurs.get(j);
								else if (name.equals("knox"))
									isKnoxEnabled = (String) valeurs.get(j);
								else if (name.equals("vendor"))
									vendor = (String) valeurs.get(j);
								else if (name.equals("authMethodGeneric"))
									authNHybridTypeSamsung = (String) valeurs.get(j);
								else if (name.equals("backupServerEnabled"))
									isBackVpnEnabled = (String) valeurs.get(j);
								else if (name.equals("backupVPNServer"))
									backupVpnServer = (String) valeurs.get(j);
								else if (name.equals("deadPeerDetect"))
									isIKEDeadPeerDetectEnabled = ((String) valeurs.get(j)).equals("1") ?
											"true" : "false";
								else if (name.startsWith("forwardRoute"))
									forwardRoute.add((String) valeurs.get(j));
								else if (name.equals("groupname"))
									groupname = (String) valeurs.get(j);
								else if (name.equals("host"))
									host = (String) valeurs.get(j);
								else if (name.equals("iPSecIDType"))
									iPSecIDType = (String) valeurs.get(j);
								else if (name.equals("ikeVersion"))
									ikeVer = (String) valeurs.get(j);
								else if (name.equals("isDefaultrouteEnabled"))
									isDefaultRouteEnabled = (String) valeurs.get(j);
								else if (name.equals("isSmartcardEnabled"))
									isSmartcardEnabled = (String) valeurs.get(j);
								else if (name.equals("isUserAuthEnabled"))
									isUserAuthEnabled = ((String) valeurs.get(j)).equals("1") ?
											"true" : "false";
								else if (name.equals("mobikeEnabled"))
									mobikeEnabled = ((String) valeurs.get(j)).equals("1") ?
											"true" : "false";
								else if (name.equals("name"))
									name1 = (String) valeurs.get(j);
								else if (name.equals("p1DHGroupGeneric"))
									p1DHGroup = (String) valeurs.get(j);
								else if (name.equals("p1Mode"))
									p1Mode = (String) valeurs.get(j);
								else if (name.equals("password"))
									password = (String) valeurs.get(j);
								else if (name.equals("pfs"))
									isPFSEnabled = ((String) valeurs.get(j)).equals("1") ?
											"true" : "false";
								else if (name.equals("psk"))
									psk = (String) valeurs.get(j);
								else if (name.equals("splitTunnelType"))
									splitTunnelType = (String) valeurs.get(j);
								else if (name.equals("suiteBType"))
									suiteBtype = (String) valeurs.get(j);
								else if (name.equals("type"))
									type_samsung = (String) valeurs.get(j);
								else if (name.equals("username"))
									username = (String) valeurs.get(j);
								else if (name.equals("typeVpn")) {
									// typeVpn maps "IPSEC" to "ipsec". Every other value,
									// including an empty one, maps to "ssl".
									String typeNP = (String) valeurs.get(j);
									if (typeNP.equals("IPSEC")){
										type = "ipsec";
									} else {
										type = "ssl";
									}
								}
								// parsed but not passed on
								else if (name.equals("useCert"))
									Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("useCaCert"))
									Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("certId"))
									certId = (String) valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = (String) valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = (String) valeurs.get(j);
								else if (name.equals("caCertId"))
									caCertId = (String) valeurs.get(j);
								else if (name.equals("caCert"))
									caCert = (String) valeurs.get(j);
								else if (name.startsWith("appVpn"))
									appname.add((String) valeurs.get(j));
							}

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
						// This branch needs both the Samsung MDM and the Knox API. Either one
						// missing gives status 6.
						if (Check.haveSamsungAPI(ctx) && Check.isKnoxAPIOnDevice(ctx))
						{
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
								name = (String) noms.get(j);
								if (name.equals("name"))
									vpnProfile.name = (String) valeurs.get(j);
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
									vpnProfile.mobikeEnabled = Boolean.valueOf(Integer.parseInt((String) valeurs.get(j)) != 0);
								else if (name.equals("pfs"))
									vpnProfile.pfs = Boolean.valueOf(Integer.parseInt((String) valeurs.get(j)) != 0);
								else if (name.equals("deadPeerDetect"))
									vpnProfile.deadPeerDetect = Boolean.valueOf(Integer.parseInt((String) valeurs.get(j)) != 0);
								else if (name.equals("isUserAuthEnabled"))
									vpnProfile.isUserAuthEnabled = Boolean.valueOf(Integer.parseInt((String) valeurs.get(j)) != 0);
								else if (name.equals("iPSecIDType"))
									vpnProfile.iPSecIDType = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("p1DHGroup"))
									vpnProfile.p1DHGroup = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("p1Mode"))
									vpnProfile.p1Mode = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("splitTunnelType"))
									vpnProfile.splitTunnelType = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("suiteBType"))
									vpnProfile.suiteBType = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("authMethod"))
									vpnProfile.authMethod = Integer.parseInt((String) valeurs.get(j));
								else if (name.equals("ikeVersion"))
									vpnProfile.ikeVersion = Integer.parseInt((String) valeurs.get(j));
								else if (name.startsWith("forwardRoute"))
									vpnProfile.forwardRoutes.add((String) valeurs.get(j));
								else if (name.equals("useCert"))
									useCert = Boolean.valueOf(Integer.parseInt((String) valeurs.get(j)) != 0);
								else if (name.equals("useCaCert"))
									useCaCert = Boolean.valueOf(Integer.parseInt((String) valeurs.get(j)) != 0);
								else if (name.equals("certId"))
									certId = (String) valeurs.get(j);
								else if (name.equals("clientCert"))
									clientCert = (String) valeurs.get(j);
								else if (name.equals("clientCertPwd"))
									clientCertPwd = (String) valeurs.get(j);
								else if (name.equals("caCertId"))
									caCertId = (String) valeurs.get(j);
								else if (name.equals("caCert"))
									caCert = (String) valeurs.get(j);
								else if (name.equals("backupServerEnabled"))
									vpnProfile.backupServerEnabled = Boolean.valueOf(Integer.parseInt((String) valeurs.get(j))!= 0);
								else if (name.equals("backupVPNServer"))
									vpnProfile.backupVPNServer = (String) valeurs.get(j);
								else if (name.equals("isDefaultrouteEnabled"))
									vpnProfile.isDefaultrouteEnabled = Boolean.valueOf(Integer.parseInt((String) valeurs.get(j))!= 0);
								else
									logger.w("samsungEnterpriseVPN unknown field " + name);
							}
							// Certificate fields go to configure separately from the profile
							// object.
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
								name = (String) noms.get(j);
								if (name.equals("typeAddAccountsAddBlackList"))
									typeAddAccountsAddBlackList = (String) valeurs.get(j);
								else if (name.equals("typeAddAccountsAddWhiteList"))
									typeAddAccountsAddWhiteList = (String) valeurs.get(j);
								else if (name.equals("typeAddAccountsRemoveBlackList"))
									typeAddAccountsRemoveBlackList = (String) valeurs.get(j);
								else if (name.equals("typeAddAccountsRemoveWhiteList"))
									typeAddAccountsRemoveWhiteList = (String) valeurs.get(j);
								else if (name.equals("typeRemoveAccountsAddWhiteList"))
									typeRemoveAccountsAddWhiteList = (String) valeurs.get(j);
								else if (name.equals("typeRemoveAccountsAddBlackList"))
									typeRemoveAccountsAddBlackList = (String) valeurs.get(j);
								else if (name.equals("typeRemoveAccountsRemoveWhiteList"))
									typeRemoveAccountsRemoveWhiteList = (String) valeurs.get(j);
								else if (name.equals("typeRemoveAccountsRemoveBlackList"))
									typeRemoveAccountsRemoveBlackList = (String) valeurs.get(j);
								else if (name.equals("addUuidsBlackList"))
									addUuidsBlackList.add((String) valeurs.get(j));
								else if (name.equals("addUuidsWhiteList"))
									addUuidsWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeUuidsWhiteList"))
									removeUuidsWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeUuidsBlackList"))
									removeUuidsBlackList.add((String) valeurs.get(j));
								else if (name.equals("addDevicesBlackList"))
									addDevicesBlackList.add((String) valeurs.get(j));
								else if (name.equals("addDevicesWhiteList"))
									addDevicesWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeDevicesWhiteList"))
									removeDevicesWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeDevicesBlackList"))
									removeDevicesBlackList.add((String) valeurs.get(j));
								else if (name.equals("addAccountsAddBlackList"))
									addAccountsAddBlackList.add((String) valeurs.get(j));
								else if (name.equals("addAccountsAddWhiteList"))
									addAccountsAddWhiteList.add((String) valeurs.get(j));
								else if (name.equals("addAccountsRemoveBlackList"))
									addAccountsRemoveBlackList.add((String) valeurs.get(j));
								else if (name.equals("addAccountsRemoveWhiteList"))
									addAccountsRemoveWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeAccountsAddWhiteList"))
									removeAccountsAddWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeAccountsAddBlackList"))
									removeAccountsAddBlackList.add((String) valeurs.get(j));
								else if (name.equals("removeAccountsRemoveWhiteList"))
									removeAccountsRemoveWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeAccountsRemoveBlackList"))
									removeAccountsRemoveBlackList.add((String) valeurs.get(j));
								else if (name.equals("addAppPackageNameToBlackList"))
									addAppPackageNameToBlackList.add((String) valeurs.get(j));
								else if (name.equals("addAppPackageNameToWhiteList"))
									addAppPackageNameToWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeAppPackageNameFromBlackList"))
									removeAppPackageNameFromBlackList.add((String) valeurs.get(j));
								else if (name.equals("removeAppPackageNameFromWhiteList"))
									removeAppPackageNameFromWhiteList.add((String) valeurs.get(j));
								else if (name.equals("addAppNotifPackageNameToBlackList"))
									addAppNotifPackageNameToBlackList.add((String) valeurs.get(j));
								else if (name.equals("addAppNotifPackageNameToWhiteList"))
									addAppNotifPackageNameToWhiteList.add((String) valeurs.get(j));
								else if (name.equals("removeAppNotifPackageNameFromBlackList"))
									removeAppNotifPackageNameFromBlackList.add((String) valeurs.get(j));
								else if (name.equals("removeAppNotifPackageNameFromWhiteList"))
									removeAppNotifPackageNameFromWhiteList.add((String) valeurs.get(j));

							}

							boolean ResultConfigueBluetouth = false;
							boolean ResultConfigueAccount = false;
							boolean ResultConfigueApplication = false;


							// The checks run in order: vendor SDK 14 for Bluetooth, then Knox
							// level 14 and SDK 14 for accounts, then Knox level 14 for
							// applications. A device that fails a later check already has its
							// Bluetooth lists changed when the exception gives status 7.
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
							// Only the application result decides the response. The Bluetooth and
							// account results are only logged.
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
						continue;
					}
					else if(noms.get(i).equals("samsungKioskMod"))
					{
						if(onContainer)
							throw new Exception("Cannot apply samsungKioskMod to container");

						noms.remove(i);
						if (Check.haveSamsungAPI(ctx)) {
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
									name = (String) noms.get(j);
									if (name.equals("enable"))
										enable = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("allowNavigationBar"))
										isNavigationBar = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("allowStatusBar"))
										isStatusBar = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("allowSystemBar"))
										isSystemBar = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("allowTaskManager"))
										isTaskManager = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("password"))
										password = (String) valeurs.get(j);
									else if (name.equals("launcherPackage"))
										launcherPackage = (String) valeurs.get(j);
									else if (name.startsWith("shortcut"))
										shortcuts.add((String) valeurs.get(j));
									else if (name.equals("useHomeWallpaper"))
										useHome = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("useLockWallpaper"))
										useLock = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
									else if (name.equals("homeImgFileName"))
										home = (String) valeurs.get(j);
									else if (name.equals("lockImgFileName"))
										lock = (String) valeurs.get(j);
									else if (name.equals("emergencyPhoneNumber"))
										phoneNumber = (String) valeurs.get(j);
									else if (name.equals("allowMultiWindowMode"))
										allowMultiWindowMode = (Integer.parseInt((String) valeurs.get(j)) == 0) ? false : true;
								}
								// The wallpaper file names reach Kiosk.configure only when their
								// use flag is set. Otherwise null is passed.
								String finalHome = useHome ? home : null;
								String finalLock = useLock ? lock : null;
								int status =
									Kiosk.configure(ctx, enable, launcherPackage, isNavigationBar, isStatusBar, isSystemBar, isTaskManager, shortcuts, password, phoneNumber, finalHome, finalLock, allowMultiWindowMode);
								// The value returned by Kiosk.configure is sent unchanged as the
								// response status.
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

						// remove(Object) drops the first entry equal to the key, not the entry at
						// index i.
						noms.remove("androidWorkAppRestriction");

						logger.i("Received AFW restrictions policy. Saving them");
						if(AdminUtil.isWorkProfileProvisioned(ctx)) {
							AndroidWorkProvider.getInstance().saveAppRestrictions(ctx, noms, valeurs, reference);
						}
						// On Zebra devices the OEMConfig main activity is started after the
						// restrictions are saved.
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
						// This policy is acknowledged with status 0 and nothing is applied.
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
							com.tellelin.fujitsumdm.ExchangeActiveSync.configure(noms, valeurs, reference);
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
						// The TouchDown marker is stored before the FTU check, so it is recorded
						// even when deployment is deferred.
						ctx.getSharedPreferences("FileConn", 0)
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
							// The time of this XML is recorded before the pending-message check,
							// so it is set even when status 2 is returned.
							KernelService.timeLastXmlTd = System.currentTimeMillis();

							logger.d("KernelService.cptXmlAndActionTDStillCurrent = " + KernelService.cptXmlAndActionTDStillCurrent);
							// If TouchDown messages are still pending and the newest one is
							// CONFIGURE, the pool is emptied and status 2 is sent. Nothing is
							// deployed for this command.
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
							for (int j = 0; j < noms.size(); j++) {
								// email, userId, password, domaine, server, clientCertPwd and
								// useCert pass through Util.appendQuotedXmlString before they
								// reach TouchDownActivate. clientCert, clientContent and certId
								// are taken unchanged. clientCert and clientContent write the same
								// variable, so the later one in the list wins.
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

							// Cuts the emailConfig block out of the raw XML. It starts at the
							// first " <characteristic type=\"emailConfig\">" and ends after the
							// first "</characteristic>" in the whole string. The 17 added is the
							// length of "</characteristic>", so the closing tag is kept. If the
							// opening text is missing, indexOf gives -1, substring throws, and the
							// command is answered with status 7.
							int beginAppGenere = xml.indexOf(" <characteristic type=\"emailConfig\">");
							String enrollmentTokenTD = xml.substring(beginAppGenere, xml.indexOf("</characteristic>") + 17);

							// With Android Work enabled, the EMM provider does the provisioning
							// and its return value becomes the response status. The loop then
							// keeps scanning instead of running TouchDownActivate.
							if (EMMUtil.isAWEnabled(ctx)) {
								if (userCert != null)
									AndroidWorkProvider.IS_CERT_PRESENT = true;
								int setOk = EMMProviderFactory.getEMMType(ctx).provisionFromPolicy(ctx, email, username,
										password, domaine, server, userCert, clientCertPwd);
								new Response(shtp, ServicesEnumeration.XML_CONFIG, setOk, reference);
								handled = true;
								continue;
							}

							// This length test picks between the full TouchDownActivate call and
							// the one with empty policies, settings and certificate fields. Equal
							// lengths select the empty-fields call below.
							if (xml.length() != (108 - 6 + enrollmentTokenTD.length())) {

								String enrollmentToken0 = xml.substring(beginAppGenere + enrollmentTokenTD.length(), xml.length());

								// Looks for the emailPolicies block in the text after the
								// emailConfig block. It is cut the same way, through its first
								// "</characteristic>" (17 characters).
								int beginAppGenere1 = enrollmentToken0.indexOf(" <characteristic type=\"emailPolicies\">");

								String emailPolicies = enrollmentToken0.substring(beginAppGenere1, enrollmentToken0.indexOf("</characteristic>") + 17);

								String enrollmentToken = xml.substring(emailPolicies.length() + enrollmentTokenTD.length() + beginAppGenere1, xml.length());

								int beginAppGenere2 = enrollmentToken.indexOf(" <characteristic type=\"emailSettings\">");

								enrollmentToken.indexOf("</characteristic>");

								// emailSettings runs from its opening tag to the end of the
								// string, so any trailing markup goes along with it.
								String emailSettings = enrollmentToken.substring(beginAppGenere2, enrollmentToken.length());

								new TouchDownActivate(SmimeCertificate, email, username, password, domaine, server, ctx, reference, emailPolicies, emailSettings, clientCertPwd, userCert, certId);
							} else {
								new TouchDownActivate("", email, username, password, domaine, server, ctx, reference, "", "", "", "", "");

							}
							// The wipe flag is cleared once deployment has been started.
							KernelService.touchdownWipedone = false;
						}
						handled = true;
						break;
					}
					if(noms.get(i).equals("appConfiguration"))
					{
						// Here status means "failed": true is sent as 1 and false as 0.
						// configureApp's result is inverted to fit.
						boolean status = false;
						boolean cosuMode = EMMUtil.isCosuMode(ctx);

						// The policy only applies in COSU mode, or when device admin is active
						// without AFW enrollment. Otherwise it is reported as failed (1) without
						// being applied.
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
										// In COSU mode the last character of the payload, expected
										// to be the closing brace, is replaced. For example
										// {"a":"b"} becomes {"a":"b","isCosu" : "true"}. An empty
										// payload makes substring(0, -1) throw, which gives status
										// 7.
										payload = payload.substring(0,payload.length()-1).
												concat(",\"isCosu\" : \"true\"}");
									}
								}
							}
							logger.d("Intent: " + intentName);
							AppUtils.addAppIntent(ctx, intentName);
							IAppConfig app = AppProvider.getAppTypeFromIntent(intentName);
							// configureApp receives the payload with the isCosu addition when in
							// COSU mode.
							if (app != null && app.isAppInstalled(cosuMode)) {
								logger.d("Launcher app is installed");
								status = !(app.configureApp(ctx, payload));
							} else {
								// A null app type, or an app that is not installed, also counts as
								// a failure.
								status = true;
							}

							if (cosuMode){
								// Analytics are sent only in COSU mode. The event label follows
								// the inverted status.
								AnalyticsHelper.sendCustomEvent("XMLPolicy",
										"AfwLauncherConfiguration", status ? "failed" : "success");
							}
							handled = true;
						} else {
							status = true;
						}
						new Response(shtp, ServicesEnumeration.XML_CONFIG,
							status ? 1 : 0, reference);
						continue;
					}
					// Only the last "payload" value is used; with none, an empty string is passed.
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
						// The kiosk key stays in noms when deployment is deferred before FTU.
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

			// Status 5 is sent when no branch marked the command handled.
			if(!handled)
			{
				logger.w("unknown XML configuration");
				new Response(shtp, ServicesEnumeration.XML_CONFIG, 5, reference);
			}
		}
		catch(Exception e)
		{
			// Every exception lands here, including the deliberate container and version checks,
			// and is reported as status 7.
			logger.w("Configuration failed");
			logger.w("", e);
			new Response(shtp, ServicesEnumeration.XML_CONFIG, 7, reference);
		}
	}

}
