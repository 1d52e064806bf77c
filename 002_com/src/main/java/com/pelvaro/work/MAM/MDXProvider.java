/*
 * Exposes managed-app services to other apps through a ContentProvider, mostly by answering
 * query() calls whose URI path picks a handler. query() runs slowInit() once and matches the path
 * to a code. Each handler then looks up the calling package in the database, resolves its profile
 * id, and asks the static MDXAgent.agent for data. Most results come back as a MatrixCursor with
 * one row, often holding a Bundle marshalled into a Parcel and sometimes Base64-encoded. Static
 * state (the agent, the URI matcher, the last server type) is shared by all instances. insert()
 * and update() handle only clipboard writes and the in-memory proxy and loopback values.
 */
package com.pelvaro.work.MAM;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgent;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.IMDXProfile;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXDevice;
import com.pelvaro.mdx.agent.interfaces.MDXProfileInfo;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.Utils;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXUserDictionary;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MamAppInstallHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppInstalledSignaturesHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.mdx.lib.TunnelWhitelistResolver;
import com.pelvaro.vpn.config.IVPNConfiguration;
import com.pelvaro.work.MAM.clipboard.MAMClipboardHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Two kinds of per-instance state are not in the database: the clipboard helper, built in
 * onCreate, and the MITM proxy and loopback values, held in memory. Handlers return an empty
 * cursor rather than null when the caller cannot be resolved, except for the disabled paths and
 * the clipboard path.
 */
public class MDXProvider extends ContentProvider {
	
	/**
	 * Sentinel profile id; every handler compares the ids returned by the MAMDBHelper and MDXAgent
	 * lookups against it before using them.
	 */
	public static final int INVALID_UID = -1;
	
	/**
	 * Loaded by name through the context class loader in initializeXMAgent, so this string must
	 * match the fully qualified name of a class that implements IMDXAgent and declares
	 * setApplicationContext(Context).
	 */
	private static final String MDX_AGENT_IMPLEMENTATION_CLASS = "com.pelvaro.work.MAM.MDXAgentImpl";

	private static final String WORX_WEB_LITE_PACKAGE_NAME 	= "com.pelvaro.worxweb";
	private static final String SECURE_MAIL_PACKAGE_NAME 	= "com.pelvaro.mail";

	/**
	 * Each URI path below maps to exactly one of these codes in onCreate; the values 1 to 31 are
	 * distinct and are the cases switched on in query() and update().
	 */
	private static final int CODE_APP_LAUNCH = 1;
	private static final int CODE_APP_REFRESH = 2;
	private static final int CODE_GET_POLICIES_XML = 3;
	private static final int CODE_ENUM_PROFILES = 4;
	private static final int CODE_REGISTER_WITH_PROFILE = 5;
	private static final int CODE_UNREGISTER = 6;
	private static final int CODE_CLIPBOARD  = 7;
	private static final int CODE_OPEN_IN = 8;
	private static final int CODE_DEVICE_CHECK = 9;
	private static final int CODE_CONTENT_PROVIDER = 10;
	private static final int CODE_GET_STA_TICKET = 11;
	private static final int CODE_GET_DATA_SAML_TOKEN = 12;
	private static final int CODE_SVC_LAUNCH = 13;
	private static final int CODE_GET_USERNAME = 14;
	private static final int CODE_GET_TRANSLATED_URL   = 15;
	private static final int CODE_GET_APP_CERT  = 16;
	private static final int CODE_REVOKE_APP_CERT  = 17;
	private static final int CODE_GET_MDM_POLICIES_XML  = 18;
	private static final int CODE_GET_ACCOUNT_INFO  = 19;
	private static final int CODE_GET_AG_CERT  = 20;
	private static final int CODE_REVOKE_AG_CERT  = 21;
	private static final int CODE_AG_FQDN_LIST  = 22;
	private static final int CODE_IS_INTERNAL_URL  = 23;
	private static final int CODE_UE_VAULT_STATUS = 24;
	private static final int CODE_GET_PINNED_KEYS = 25;
	private static final int CODE_IS_PINNING_REQUIRED = 26;
	private static final int CODE_MIGRATION_COMPLETED = 27;
	private static final int CODE_ADS_CERTIFICATE_UPDATE = 28;
	private static final int CODE_MITM_STATE = 29;
	private static final int CODE_MITM_LOOPBACK_PORT = 30;
	private static final int CODE_VPN_DNS_SERVER = 31;

	/**
	 * Path segments that clients append to any of the provider's authorities; they are part of the
	 * public contract, so renaming one breaks existing callers.
	 */
	public static final String URI_PATH_APP_LAUNCH = "appLaunch";
	public static final String URI_PATH_APP_REFRESH = "appRefresh";
	public static final String URI_PATH_GET_POLICIES_XML = "policiesXML";
	public static final String URI_PATH_GET_MDM_POLICIES_XML = "mdmPoliciesXML";
	public static final String URI_PATH_ENUM_PROFILES = "enumProfiles";
	public static final String URI_PATH_REGISTER_WITH_PROFILE = "registerWithProfile";
	public static final String URI_PATH_UNREGISTER = "unregister";
	public static final String URI_PATH_CLIPBOARD  = "clipboard";
	public static final String URI_PATH_OPEN_IN  = "openin";
	public static final String URI_PATH_DEVICE_CHECK = "deviceCheck";
	public static final String URI_PATH_CONTENT_PROVIDER = "contentprovider";
	public static final String URI_PATH_GET_STA_TICKET = "staTicket";
	public static final String URI_PATH_GET_DATA_SAML_TOKEN = "dataSAMLToken";
	public static final String URI_PATH_SVC_LAUNCH = "svcLaunch";
	public static final String URI_PATH_GET_USERNAME = "getUsername";
	public static final String URI_PATH_GET_TRANSLATED_URL   = "getTransLatedUrl";
	public static final String URI_PATH_GET_APP_CERT  = "getAppCert";
	public static final String URI_PATH_REVOKE_APP_CERT  = "revokeAppCert";
	public static final String URI_PATH_GET_ACCOUNT_INFO  = "accountInfo";
	public static final String URI_PATH_GET_AG_CERT  = "getAGCert";
	public static final String URI_PATH_REVOKE_AG_CERT  = "revokeAGCert";
	public static final String URI_PATH_GET_AG_FQDN  = "getAGFQDN";
	public static final String URI_PATH_IS_INTERNAL_URL  = "isInternalURL";
	public static final String URI_PATH_UE_VAULT_STATUS = "ueVaultStatus";
	public static final String URI_PATH_GET_PINNED_KEYS = "getPinnedPublicKeys";
	public static final String URI_PATH_IS_PINNING_REQUIRED = "isPinningRequired";
	public static final String URI_PATH_GET_MIGRATION_COMPLETED = "getMigrationCompleted";
	public static final String URI_PATH_ADS_CERTIFICATE_UPDATE = "getADSCertificates";
	public static final String URI_PATH_MITM_STATE = "mitmState";
	public static final String URI_PATH_MITM_LOOPBACK_PORT = "mitmLoopbackPort";
	public static final String URI_PATH_VPN_DNS_SERVER = "vpnDnsServer";

	/**
	 * Names of query-string parameters read with Uri.getQueryParameter; a parameter that is absent
	 * reads as null.
	 */
	public static final String URI_QUERY_GET_KEYS   = "getKeys";
	public static final String URI_QUERY_PKGID      = "pkgId";
	public static final String URI_QUERY_HALF_KEY   = "halfKey";
	public static final String URI_QUERY_APPTYPE    = "appType";
	public static final String URI_QUERY_PROFILE_HASH = "profileHash";
	public static final String URI_QUERY_REWRITE_URL = "urltorewrite";
	public static final String URI_QUERY_SB_CAPABLE = "SBCapable";
	public static final String URI_QUERY_PREFIX_AG = "prefixAG";
	public static final String URI_QUERY_POLICY_REFRESH = "policyRefresh";
	public static final String URI_QUERY_REVOKE_AG_CERT_ID = "idOfAGCertToRevoke";
	public static final String URI_QUERY_CERT_PINNING_VERSION = "certPinningVersion";
	public static final String URI_QUERY_URL = "url";
  
	/**
	 * Compared with equalsIgnoreCase, so "TRUE" or "True" in a query parameter also count as set.
	 */
	public static final String URI_VALUE_TRUE       = "true";
	
	/**
	 * Column names of the cursors returned to clients; clients read results by these names.
	 */
	public static final String COLUMN_APP_INFO_BUNDLE = "AppInfoBundle";
	public static final String COLUMN_POLICIES_XML = "PoliciesXML";
	public static final String COLUMN_STA_TICKET = "STATicket";
	public static final String COLUMN_DATA_SAML_TOKEN = "DataSAMLToken";
	public static final String COLUMN_DATA_SAML_RESULT = "DataSAMLResult";
	public static final String COLUMN_AG_FQDN = "AG_FQDN";
	public static final String COLUMN_IS_INTERNAL_URL = "InternalURL";
	public static final String COLUMN_VAULT_STATUS = "VaultStatus";
	public static final String COLUMN_PINNING_REQUIRED = "pinningRequired";
	public static final String COLUMN_MIGRATION_COMPLETED = "migrationCompleted";
	public static final String COLUMN_ACCOUNT_TYPE = "AccountType";
	public static final String COLUMN_ACCOUNT_AUTH_TYPE = "AccountAuthType";
	public static final String COLUMN_CERT = "cert";
	public static final String COLUMN_KEY = "pinnedPublicKey";
	public static final String COLUMN_HOST = "host";
	public static final String COLUMN_TRANSLATED_TOKEN = "translatedtoken";

	/**
	 * Separates the security group from the uid in the selection of a contentprovider query, as in
	 * "groupA:10123".
	 */
	public static final String CONTENT_PROVIDER_SELECTION_SEPERATOR = ":";
	
	public static final String KEY_SERVER_TYPE = "serverType";
	/**
	 * Last server type seen by getServerType; it starts empty, so the first real value always
	 * counts as a change in handleServerTypeChange.
	 */
	private static String SERVER_TYPE = "";
	
	/**
	 * Guarded by the class lock in initializeXMAgent so the agent is created at most once per
	 * process.
	 */
	private static boolean xmagentInitialized = false;
	private static final Logger m_logger = Logger.getLogger(MDXProvider.class);

	private MAMClipboardHelper mMAMClipboardhelper = null;
	/**
	 * Static and empty until onCreate registers every path for every authority; match() returns
	 * NO_MATCH (-1) for unknown URIs, which falls to the default case.
	 */
	private static final UriMatcher mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	/**
	 * Obtained in attachInfo after onCreate has run, so it is not available inside onCreate; every
	 * handler that reads the database depends on it.
	 */
	private MASSAndroidDatabaseHelper mHelper;

	/**
	 * Creates the agent implementation reflectively, passes it the context through
	 * setApplicationContext, and installs it with MDXAgent.setMDXAgent. The flag is set even when
	 * one of the reflective steps throws, so a failed load is not retried in this process and
	 * MDXAgent.agent is left as it was.
	 */
	public static synchronized void initializeXMAgent(Context context) {
		if (!xmagentInitialized) {
			// Load the custom agent over here
			ClassLoader classLoader = context.getClassLoader();			
			try {
				Class<?> mdxAgentClass = classLoader.loadClass(MDX_AGENT_IMPLEMENTATION_CLASS);
				IMDXAgent agent = (IMDXAgent)mdxAgentClass.newInstance();
				Class[] paramSet = new Class[1];
				paramSet[0] = Context.class;
				// The method is looked up on the implementation class rather than the interface,
				// so it must be declared there with exactly one Context parameter.
				Method mdxAgentInitMethod = mdxAgentClass.getDeclaredMethod("setApplicationContext", paramSet);
				mdxAgentInitMethod.invoke(agent, context);
				MDXAgent.setMDXAgent(context, agent, false, false);
			} catch (ClassNotFoundException cnf) {
				m_logger.c("Exception occurred while loading the class", cnf);
			} catch (IllegalAccessException ia) {
				m_logger.c("Illegal access exception", ia);
			} catch (InstantiationException ie) {
				m_logger.c("Instance not created", ie);
			} catch (NoSuchMethodException nsme) {
				m_logger.c("Invalid method", nsme);
			} catch (InvocationTargetException ite) {
				m_logger.c("Invalid method invoked", ite);
			}
			xmagentInitialized = true;
		}
	}

	/**
	 * ContentProvider.attachInfo calls onCreate, so by the time the agent is created and the
	 * helper fetched, the URI matcher is already populated.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		initializeXMAgent(context);
		mHelper = MASSAndroidDatabaseHelper.getHelper(context);
	}

	/**
	 * Closes the database helper opened in attachInfo before the framework shuts the provider
	 * down.
	 */
	@Override
	public void shutdown() {
		if (mHelper != null) {
			mHelper.close();
		}
		super.shutdown();
	}
	
	/**
	 * Only the clipboard path does anything; every other URI is ignored. The method returns null
	 * in all cases, so callers cannot get an inserted row URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		slowInit();
		SQLiteDatabase database = mHelper.getReadableDatabase();
		int code = mURIMatcher.match(uri);
		switch (code) {
		case CODE_CLIPBOARD:
			handleClipboardInsert(database, values);
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * The security group is looked up first; when the package is null it is also null, and the
	 * insert is skipped and logged.
	 */
	private void handleClipboardInsert(SQLiteDatabase database, ContentValues values) {		
		String packageName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		String securityGroup = getSecurityGroupByPkgname(packageName);
		if (packageName != null) {
			mMAMClipboardhelper.handleInsert(values, securityGroup);
		} else {
			m_logger.d("Got invalid package name");
		}
	}

	/**
	 * Reads the provider's own authorities from the manifest so the same path table serves each of
	 * them. It builds the clipboard helper and initializes logging with the application context
	 * when there is one, and returns true so the provider stays loaded.
	 */
	@Override
	public boolean onCreate() {
		PackageManager pm = getContext().getPackageManager();
		String[] authorities;
		try {
			ProviderInfo info = pm.getProviderInfo(new ComponentName(getContext().getPackageName(), getClass().getCanonicalName()), PackageManager.GET_META_DATA);
			// Manifest authorities are separated by semicolons, so "a;b" yields two authorities
			// that both get every path.
			authorities = info.authority.split(";");
		} catch (Exception e) {
			// Any failure to read the provider info falls back to these two fixed authorities, so
			// matching still works.
			authorities = new String[]{"mdxmdm", "com.pelvaro.work.MDXProvider"};
		}

		Context context = getContext();

		mMAMClipboardhelper = new MAMClipboardHelper(context);

		// Logging is initialized with the application context when available, to avoid holding the
		// provider's own context; otherwise it uses the provider context.
		Context applicationContext = context.getApplicationContext();
		if (applicationContext != null) {
			context = applicationContext;
		} else {
			m_logger.c("WTF: Failed to get Application Context");
     	}
		Logger.initialize(context);

		// All 31 paths are registered under each authority with the same codes, so a URI resolves
		// to the same handler whichever authority it names.
		for (String authority : authorities) {
			mURIMatcher.addURI(authority, URI_PATH_APP_LAUNCH, CODE_APP_LAUNCH);
			mURIMatcher.addURI(authority, URI_PATH_APP_REFRESH, CODE_APP_REFRESH);
			mURIMatcher.addURI(authority, URI_PATH_GET_POLICIES_XML, CODE_GET_POLICIES_XML);
			mURIMatcher.addURI(authority, URI_PATH_ENUM_PROFILES, CODE_ENUM_PROFILES);
			mURIMatcher.addURI(authority, URI_PATH_REGISTER_WITH_PROFILE, CODE_REGISTER_WITH_PROFILE);
			mURIMatcher.addURI(authority, URI_PATH_UNREGISTER, CODE_UNREGISTER);
			mURIMatcher.addURI(authority, URI_PATH_CLIPBOARD, CODE_CLIPBOARD);
			mURIMatcher.addURI(authority, URI_PATH_OPEN_IN, CODE_OPEN_IN);
			mURIMatcher.addURI(authority, URI_PATH_DEVICE_CHECK, CODE_DEVICE_CHECK);
			mURIMatcher.addURI(authority, URI_PATH_CONTENT_PROVIDER, CODE_CONTENT_PROVIDER);
			mURIMatcher.addURI(authority, URI_PATH_GET_STA_TICKET, CODE_GET_STA_TICKET);
			mURIMatcher.addURI(authority, URI_PATH_GET_DATA_SAML_TOKEN, CODE_GET_DATA_SAML_TOKEN);
			mURIMatcher.addURI(authority, URI_PATH_SVC_LAUNCH, CODE_SVC_LAUNCH);
			mURIMatcher.addURI(authority, URI_PATH_GET_USERNAME, CODE_GET_USERNAME);
			mURIMatcher.addURI(authority, URI_PATH_GET_TRANSLATED_URL, CODE_GET_TRANSLATED_URL);
			mURIMatcher.addURI(authority, URI_PATH_GET_APP_CERT, CODE_GET_APP_CERT);
			mURIMatcher.addURI(authority, URI_PATH_REVOKE_APP_CERT, CODE_REVOKE_APP_CERT);
			mURIMatcher.addURI(authority, URI_PATH_GET_MDM_POLICIES_XML, CODE_GET_MDM_POLICIES_XML);
			mURIMatcher.addURI(authority, URI_PATH_GET_ACCOUNT_INFO, CODE_GET_ACCOUNT_INFO);
			mURIMatcher.addURI(authority, URI_PATH_GET_AG_CERT, CODE_GET_AG_CERT);
			mURIMatcher.addURI(authority, URI_PATH_REVOKE_AG_CERT, CODE_REVOKE_AG_CERT);
			mURIMatcher.addURI(authority, URI_PATH_GET_AG_FQDN, CODE_AG_FQDN_LIST);
			mURIMatcher.addURI(authority, URI_PATH_IS_INTERNAL_URL, CODE_IS_INTERNAL_URL);
			mURIMatcher.addURI(authority, URI_PATH_UE_VAULT_STATUS, CODE_UE_VAULT_STATUS);
			mURIMatcher.addURI(authority, URI_PATH_GET_PINNED_KEYS, CODE_GET_PINNED_KEYS);
			mURIMatcher.addURI(authority, URI_PATH_IS_PINNING_REQUIRED, CODE_IS_PINNING_REQUIRED);
			mURIMatcher.addURI(authority, URI_PATH_GET_MIGRATION_COMPLETED, CODE_MIGRATION_COMPLETED);
			mURIMatcher.addURI(authority, URI_PATH_ADS_CERTIFICATE_UPDATE, CODE_ADS_CERTIFICATE_UPDATE);
			mURIMatcher.addURI(authority, URI_PATH_MITM_STATE, CODE_MITM_STATE);
			mURIMatcher.addURI(authority, URI_PATH_MITM_LOOPBACK_PORT, CODE_MITM_LOOPBACK_PORT);
			mURIMatcher.addURI(authority, URI_PATH_VPN_DNS_SERVER, CODE_VPN_DNS_SERVER);
		}
		return true;
	}

	/**
	 * Returns null for every URI; clients are expected to read columns by name rather than by MIME
	 * type.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	/**
	 * Checked outside and inside the lock in slowInit, so the vault upgrade runs once per provider
	 * instance.
	 */
	private boolean mSlowInitComplete = false;
	
	/**
	 * Runs the secret vault upgrade on the first insert, query or update instead of at install
	 * time; later calls only read the flag.
	 */
	private void slowInit() {
		if (!mSlowInitComplete) {
			synchronized (this) {
				if (!mSlowInitComplete) {
					MDXAgent.agent.secretVaultAPIs().upgradeSecretVault(getContext());
					mSlowInitComplete = true;
				}
			}
		}
	}

	/**
	 * Returns null when the package name is null or empty, an empty string when the package has no
	 * stored policies, and otherwise the SecurityGroup value parsed from its policies. The
	 * clipboard and open-in paths use null to mean the caller was not recognised, while "" is
	 * still a valid group.
	 */
	private String getSecurityGroupByPkgname(String pkgName) {
		String securityGroup = null;
		if (!TextUtils.isEmpty(pkgName)) {
			securityGroup = "";
			String policies = MobileAppManagement.getAppPolicies(getContext(), pkgName);
			if (!TextUtils.isEmpty(policies)) {
				PolicyParser policyParser = new PolicyParser(policies);
				securityGroup = policyParser.getString("SecurityGroup");
			}
		}
		return securityGroup;
	}

	/**
	 * Resolves the caller's package through MAMDBHelper and maps it to its security group with the
	 * same null and empty rules.
	 */
	private String getSecurityGroupOfCaller(SQLiteDatabase database) {
		String packageName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		return getSecurityGroupByPkgname(packageName);
	}

	/**
	 * Dispatches on the matched code to one handler and logs how long the call took. Paths that
	 * are disabled, and clipboard or open-in calls from an unrecognised caller, return null;
	 * unknown URIs get an empty cursor with no columns.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor returnCursor = null;
		SQLiteDatabase database = mHelper.getReadableDatabase();
		byte[] key = null;
		m_logger.d("uri = " + uri.toString());

		// uptimeMillis is monotonic, so the logged duration is not affected by wall-clock changes
		// during the call.
		long t1 = SystemClock.uptimeMillis();

		// We initialize lazily (and only once) on the first MDX API call, rather than immediately when installed.
		slowInit();

		int code = mURIMatcher.match(uri);
		switch (code) {
		// Refresh and launch share one handler; only the service-launch path passes true, which
		// forces key retrieval.
		case CODE_APP_REFRESH:
		case CODE_APP_LAUNCH:
			returnCursor = handleRefresh(getContext(), uri, false, database);
			break;

		case CODE_GET_POLICIES_XML:
			returnCursor = handlePoliciesXML(database);
			break;

		// These two paths are registered but deliberately answered with null and a log line.
		case CODE_ENUM_PROFILES:
			m_logger.e("enumProfiles disabled for this release");
			break;

		case CODE_REGISTER_WITH_PROFILE:
			String profileHash = uri.getQueryParameter(URI_QUERY_PROFILE_HASH);
			returnCursor = handleRegisterWithProfile(getContext(), database, uri, profileHash);
			break;

		case CODE_UNREGISTER:
			m_logger.e("unregisterWithProfile disabled for this release");
			break;

		// The security group is resolved first so the clipboard helper can scope its data to the
		// caller's group.
		case CODE_CLIPBOARD:
			String securityGroup = getSecurityGroupOfCaller(database);
			if (securityGroup != null) {
				returnCursor = handleClipboardQuery(database, uri, projection, securityGroup);
			}
			break;
			
		case CODE_OPEN_IN:
			securityGroup = getSecurityGroupOfCaller(database);
			if (securityGroup != null) {
				returnCursor = handleOpenInQuery(database, projection, securityGroup);
			}
			break;

		case CODE_DEVICE_CHECK:
			returnCursor = handleDeviceCheck(getContext(), database);
			break;

		case CODE_CONTENT_PROVIDER:
			returnCursor = handleContentProviderQuery(database, projection, selection);
			break;
			
		case CODE_GET_STA_TICKET:
			returnCursor = handleGetSTATicket(database);
			break;
			
		case CODE_GET_DATA_SAML_TOKEN:
			returnCursor = handleGetDataSAMLToken(database, selection);
			break;
		
		case CODE_SVC_LAUNCH:
			returnCursor = handleRefresh(getContext(), uri, true, database);
			break;
			
		case CODE_GET_USERNAME:
			returnCursor = handleGetUserName(database);
			break;
			
		case CODE_GET_TRANSLATED_URL:
			final String url = uri.getQueryParameter(URI_QUERY_REWRITE_URL);
			final String isSBCapable = uri.getQueryParameter(URI_QUERY_SB_CAPABLE);
			final String prefixAg = uri.getQueryParameter(URI_QUERY_PREFIX_AG);
			final String certPinningVersion = uri.getQueryParameter(URI_QUERY_CERT_PINNING_VERSION);
			// With no certPinningVersion parameter the handler uses version 1; a non-numeric value
			// makes Integer.valueOf throw out of query().
			final int certPinningVersionInt = certPinningVersion == null ? 1 : Integer.valueOf(certPinningVersion);
			// Boolean.valueOf maps null or any value other than a case-insensitive "true" to
			// false, so both flags default to off.
			returnCursor = handleGetTranslatedUrl(database, url, Boolean.valueOf(isSBCapable), Boolean.valueOf(prefixAg), certPinningVersionInt);
			break;
			
			
		case CODE_GET_APP_CERT:
			// The half key arrives Base64-encoded in the query string; if it is absent or not
			// valid Base64, key stays null and the handler skips the dictionary lookup.
			final String base64HalfKey = uri.getQueryParameter(URI_QUERY_HALF_KEY);
			if (base64HalfKey != null) {
				try {
					key = Base64.decode(base64HalfKey, Base64.DEFAULT);
				} catch (IllegalArgumentException ex) {
					// safely handle it if it's not base64
					m_logger.e("Half key was not a proper base64 encoded string", ex);
				}
			}
			returnCursor = handleAppCert(database, key);			
			break;
			
		case CODE_REVOKE_APP_CERT:
			final String revokeBase64HalfKey = uri.getQueryParameter(URI_QUERY_HALF_KEY);
			if (revokeBase64HalfKey != null) {
				try {
					key = Base64.decode(revokeBase64HalfKey, Base64.DEFAULT);
				} catch (IllegalArgumentException ex) {
					// safely handle it if it's not base64
					m_logger.e("Half key was not a proper base64 encoded string", ex);
				}
			}
			// The revoke path reads the certificate id from the same parameter the AG certificate
			// revoke uses, together with the decoded half key.
			returnCursor = handleRevokeAppCert(database, uri.getQueryParameter(URI_QUERY_REVOKE_AG_CERT_ID),key);			
			break;
			
		case CODE_GET_MDM_POLICIES_XML:
			returnCursor = handleMDMPoliciesXML();			
			break;
			
		case CODE_GET_ACCOUNT_INFO:
			returnCursor = handleGetAccountInfo(database);
			break;
		
		case CODE_GET_AG_CERT:
			returnCursor = handleAGCert(database);	
			break;
			
		case CODE_REVOKE_AG_CERT:
			returnCursor = handleRevokeAGCert(database, uri.getQueryParameter(URI_QUERY_REVOKE_AG_CERT_ID));	
			break;
			
		case CODE_AG_FQDN_LIST:
			returnCursor = handleAGFQDNList(database);	
			break;
			
		case CODE_IS_INTERNAL_URL:
			returnCursor = handleIsInternalURL(database, uri.getQueryParameter(URI_QUERY_URL));	
			break;
			
		case CODE_UE_VAULT_STATUS:
			returnCursor = handleUEVaultStatus();	
			break;
			
		// Same version rule as the translated URL: a missing version means 1, and values below 2
		// select the host-to-key layout.
		case CODE_GET_PINNED_KEYS:
			final String certPinningVersionCPKString = uri.getQueryParameter(URI_QUERY_CERT_PINNING_VERSION);
			final int certPinningVersionCPK = certPinningVersionCPKString == null ? 1 : Integer.valueOf(certPinningVersionCPKString);
			returnCursor = handleGetPinnedKeys(certPinningVersionCPK);
			break;
			
		case CODE_IS_PINNING_REQUIRED:
			returnCursor = handleIsPinningRequired();	
			break;
			
		case CODE_MIGRATION_COMPLETED:
			returnCursor = handleMigrationCompleted();	
			break;
			
		// The ADS certificate update path returns the same pinned-key cursor as
		// getPinnedPublicKeys.
		case CODE_ADS_CERTIFICATE_UPDATE:
			final String certPinningVersionCUString = uri.getQueryParameter(URI_QUERY_CERT_PINNING_VERSION);
			final int certPinningVersionCU = certPinningVersionCUString == null ? 1 : Integer.valueOf(certPinningVersionCUString);
			returnCursor = handleGetPinnedKeys(certPinningVersionCU);
			break;
			
		case CODE_MITM_STATE:
			returnCursor = handleMITMState();
			break;
			
		case CODE_MITM_LOOPBACK_PORT:
			returnCursor = handleMITMLoopbackPort();
			break;
			
		case CODE_VPN_DNS_SERVER:
			returnCursor = handleVpnDnsServer();
			break;

		default:
			// Log URIs that have no handler in this provider
			m_logger.e("Unhandled URI = " + uri.toString());
			// An empty cursor with no columns, rather than null, so a client that iterates the
			// result sees zero rows.
			returnCursor = new MatrixCursor(new String[0]);
			
			break;
		}
		
		long t2 = SystemClock.uptimeMillis();
		m_logger.d("uri = " + uri.toString() + " took " + (t2-t1) + " ms");
		return returnCursor;
	}

	/**
	 * Returns one Boolean row from the VPN configuration's internal-URL check. The cursor has no
	 * rows when the caller has no profile, the VPN configuration cannot be read, or the URL is
	 * null or empty.
	 */
	private Cursor handleIsInternalURL(SQLiteDatabase database, String url) {
		final String[] columns = {COLUMN_IS_INTERNAL_URL};
		final MatrixCursor cursor = new MatrixCursor(columns);
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (!TextUtils.isEmpty(pkgName)) {
			final Bundle appInfo = new Bundle();
			final int profileID = MAMDBHelper.getApplicationInfo(getContext(), pkgName, database, appInfo);
			if (profileID != MDXProvider.INVALID_UID) {
				IVPNConfiguration vpnConfig = null;
				try {
					vpnConfig = MDXAgent.agent.vpnAPIs().getVPNConfig(getContext(), profileID);
				} catch (Exception e) {
					m_logger.e("Exception thrown from getVPNConfig", e);
				}
				if (vpnConfig != null && !TextUtils.isEmpty(url)) {
					final Boolean isInternalURL = vpnConfig.isInternalURL(url);
					cursor.addRow(new Object[] { isInternalURL });
				}
			}
		}

		return cursor;
	}

	/**
	 * Lists the gateway FQDNs for the caller's profile inside a Bundle under "AG_FQDN_LIST",
	 * marshalled and Base64-encoded without line breaks into one row. For a mail package, the
	 * background services gateway is appended when both it and BackgroundServices are set, so
	 * gateways [g1] with BackgroundServicesGateway g2 become [g1, g2]; a value already listed is
	 * not added again.
	 */
	private Cursor handleAGFQDNList(SQLiteDatabase database) {
		final String[] columns = {COLUMN_AG_FQDN};
		final MatrixCursor cursor = new MatrixCursor(columns);
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		Log.e(getClass().getName(), "package name:"+pkgName);
		if (pkgName != null) {
			final Bundle appInfo = new Bundle();
			final int profileID = MAMDBHelper.getApplicationInfo(getContext(), pkgName, database, appInfo);
			if (profileID != MDXProvider.INVALID_UID) {
				ArrayList<String>	listOfGateways = MDXAgent.agent.profileAPIs().getGateways(getContext(), profileID);
				if(isSecureMailPkgName(pkgName))
				{
					String appPolicies= appInfo.getString("Policies");
					final PolicyParser policyParser = new PolicyParser(appPolicies);
					String bgSvcGw= policyParser.getString("BackgroundServicesGateway");
					String bgSvc = policyParser.getString("BackgroundServices");
					// Add the background services gateway if it is configured and not listed yet
					if(!TextUtils.isEmpty(bgSvcGw) && !TextUtils.isEmpty(bgSvc) && !listOfGateways.contains(bgSvcGw))
					{
						listOfGateways.add(bgSvcGw);
					}
					
				}
				
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("AG_FQDN_LIST", listOfGateways);
				Parcel parcel = Parcel.obtain();
				parcel.writeBundle(bundle);
				// NO_WRAP keeps the encoded string on one line, unlike the refresh and open-in
				// results, which use NO_PADDING and so keep Base64's line breaks.
				final String base64Encoded = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
				parcel.recycle();		

				cursor.addRow(new Object[]{base64Encoded});	
			}
		} else {
			m_logger.d("Got invalid package name");
		}
		return cursor;
	}
	
	/**
	 * Lower-cases the name and checks it as a prefix, so "COM.PELVARO.MAIL" and any longer package
	 * name that begins with the constant also match.
	 */
	private boolean isSecureMailPkgName(String pkgName) {
		return pkgName.toLowerCase().startsWith(SECURE_MAIL_PACKAGE_NAME);
	}


	/**
	 * Asks the agent to revoke the certificate with the given id and returns the Bundle it hands
	 * back. Unlike the Base64 results, the row holds the raw marshalled Parcel bytes as a blob;
	 * the cursor is empty when there is no package, no profile or no Bundle.
	 */
	private Cursor handleRevokeAGCert(SQLiteDatabase database,
			String certificateID) {
		final String[] columns = {"cert"};
		final MatrixCursor cursor = new MatrixCursor(columns);
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (pkgName != null) {
			final Bundle appInfo = new Bundle();
			final int profileID = MAMDBHelper.getApplicationInfo(getContext(), pkgName, database, appInfo);
			if (profileID != MDXProvider.INVALID_UID) { 
				Bundle silentAuthClientCert = MDXAgent.agent.profileAPIs().revokeAGCertificate(getContext(), profileID, certificateID);
				if (silentAuthClientCert != null) {
					Parcel parcel = Parcel.obtain();
					parcel.writeBundle(silentAuthClientCert);
					// marshall() copies the bytes before recycle(), so the row stays valid after
					// the parcel is returned to the pool.
					cursor.addRow(new Object[] { parcel.marshall() });
					parcel.recycle();
				}
			}
		}
		return cursor;
	}


	/**
	 * Returns the agent's AG client certificate Bundle for the caller's profile as one blob row of
	 * marshalled Parcel bytes, or an empty cursor when any lookup fails.
	 */
	private Cursor handleAGCert(SQLiteDatabase database) {
		final String[] columns = {"cert"};
		final MatrixCursor cursor = new MatrixCursor(columns);
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (pkgName != null) {
			final Bundle appInfo = new Bundle();
			final int profileID = MAMDBHelper.getApplicationInfo(getContext(), pkgName, database, appInfo);
			if (profileID != MDXProvider.INVALID_UID) { 
				Bundle silentAuthClientCert = MDXAgent.agent.profileAPIs().getAGCertificate(getContext(), profileID);
				if (silentAuthClientCert != null) {
					Parcel parcel = Parcel.obtain();
					parcel.writeBundle(silentAuthClientCert);
					cursor.addRow(new Object[] { parcel.marshall() });
					parcel.recycle();
				}
			}
		}
		return cursor;
	}

	/**
	 * Classifies the first calling package's account. A valid profile gives "MDM_MDX" when MDM
	 * enrolled and "MDX" otherwise, both with auth type "Unknown". No profile but MDM enrolled
	 * gives "MDM" and "Other". Neither gives "Unknown" for both, and the row is still added. Only
	 * a caller with no packages gets an empty cursor.
	 */
	private Cursor handleGetAccountInfo(SQLiteDatabase database)
	{
		final String[] columns = {COLUMN_ACCOUNT_TYPE, COLUMN_ACCOUNT_AUTH_TYPE};
		final MatrixCursor cursor = new MatrixCursor(columns);

		String accountType = "Unknown";
		String accountAuthType = "Unknown";

		String packages[] =  MAMDBHelper.getCallingAppPackages(getContext());

		if (packages != null && packages.length > 0 ) {
			String pkgName = packages[0];

			boolean mdmEnrolled = MDXAgent.agent.profileAPIs().isMDMEnrolled(getContext());

			// Uses the first package of the calling uid, not the authorized package the other
			// handlers resolve, so an app that is not yet managed still gets a classification.
			int profileId = MAMDBHelper.getProfileId(database, getContext().getPackageManager(), pkgName);
			if (profileId != MDXProvider.INVALID_UID) {
				accountType = mdmEnrolled ? "MDM_MDX" : "MDX";
			} else if (mdmEnrolled) {
				accountType = "MDM";
				accountAuthType = "Other";
			} else {
				m_logger.w("Neither MAM nor MDM Account configured");
			}
			cursor.addRow(new Object[] { accountType, accountAuthType });
		} else {
			m_logger.d("Got invalid package name");
		}

		return cursor;
	}

	/**
	 * Returns the secure browse policy from shared preferences only when the first calling package
	 * equals WORX_WEB_LITE_PACKAGE_NAME exactly; any other caller gets an empty cursor.
	 */
	private Cursor handleMDMPoliciesXML() {
		String policiesXML = null;

		final String[] columns = {COLUMN_POLICIES_XML};
		final MatrixCursor cursor = new MatrixCursor(columns);
		
		String packages[] =  MAMDBHelper.getCallingAppPackages(getContext());

		if (packages != null && packages.length > 0 ) {
			if (WORX_WEB_LITE_PACKAGE_NAME.equals(packages[0])) {
				policiesXML = MDXAgent.agent.applicationAPIs().getSharedPrefsSecureBrowsePolicy(getContext());
				cursor.addRow(new Object[]{ policiesXML });
			} else {
				m_logger.d("Got invalid package name");
			}
		} else {
			m_logger.d("Got invalid package name");
		}

		return cursor;
	}

	/**
	 * Revokes the caller's client certificate and returns whichever certificate Bundle is then
	 * available, as one blob row. With no CertificateLabel policy, a mail package and a non-empty
	 * id, it revokes the AG certificate by id. In every other case it revokes by label, then tries
	 * the dictionary with the half key and falls back to SilentAuthHandler.getClientCertificate.
	 */
	private Cursor handleRevokeAppCert(SQLiteDatabase database, String idOfCertToRevoke, byte[] key) {
		final String[] columns = {"cert"};
		final MatrixCursor cursor = new MatrixCursor(columns);

		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);

		if (pkgName != null) {
			final Bundle appInfo = new Bundle();
			final int profileID = MAMDBHelper.getApplicationInfo(getContext(), pkgName, database, appInfo);
			if (profileID != MDXProvider.INVALID_UID) {
				String policies = appInfo.getString(
						"Policies");
				PolicyParser policyParser = new PolicyParser(policies);
				String certificateLabel = policyParser.getString("CertificateLabel");
				String securityGroup = policyParser.getString("SecurityGroup");

				Bundle silentAuthClientCert = null;
				// All three conditions must hold for the AG branch; a mail app with an empty id
				// still takes the label branch, with an empty label.
				if (TextUtils.isEmpty(certificateLabel) && isSecureMailPkgName(pkgName) && !TextUtils.isEmpty(idOfCertToRevoke)) {	
					silentAuthClientCert = MDXAgent.agent.profileAPIs().revokeAGCertificate(getContext(), profileID, idOfCertToRevoke);
				} else {
					MDXAgent.agent.profileAPIs().revokeCertificate(getContext(), profileID, certificateLabel);
					if (key != null) {
						silentAuthClientCert = SilentAuthHandler.getClientCertificateFromDictionary(getContext(),
								certificateLabel, securityGroup, key);
					}
					if (silentAuthClientCert == null) {
						silentAuthClientCert =
								SilentAuthHandler.getClientCertificate(getContext(), pkgName, profileID, certificateLabel, securityGroup);
					}
				}

				if (silentAuthClientCert != null) {
					Parcel parcel = Parcel.obtain();
					parcel.writeBundle(silentAuthClientCert);
					cursor.addRow(new Object[] { parcel.marshall() });
					parcel.recycle();
				}
			}
		} else {
			m_logger.d("Got invalid package name");
		}

		return cursor;
	}

	/**
	 * Stores proxy settings in memory for the MITM paths and returns 1 when values were supplied,
	 * otherwise 0; other URIs are ignored and selection is unused. The stored values live only in
	 * this provider instance and reset to their defaults when the process restarts.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		slowInit();
		int updatedRows = 0;
		int uriCode = mURIMatcher.match(uri);
		switch (uriCode) {
		case CODE_MITM_STATE:
			if (values != null) {
				// Each key is applied only if present, so an update can change the proxy id or the
				// port alone.
				if (values.containsKey(KEY_MITM_PROXY_ID)) {
					mMITMProxyId = values.getAsString(KEY_MITM_PROXY_ID);
				}
				if (values.containsKey(KEY_MITM_PROXY_PORT)) {
					mMITMProxyPort = values.getAsInteger(KEY_MITM_PROXY_PORT);
				}
				updatedRows = 1;
			}
			break;
		case CODE_MITM_LOOPBACK_PORT:
			if (values != null) {
				// This path reads the loopback key without a presence check, so callers include it
				// in every update sent here.
				mMITMLoopbackPort = values.getAsInteger(KEY_MITM_LOOPBACK_PORT);
				updatedRows = 1;
			}
			break;
		}
		return updatedRows;
	}
	
	/**
	 * Fetches the current server type from the agent and passes the previous and new values to
	 * handleServerTypeChange before storing the new one, so the change check sees the old value.
	 * The method is synchronized so two callers cannot both act on the same old value.
	 */
	private static synchronized String getServerType(Context context) {
		String newServerType = MDXAgent.agent.profileAPIs().getServerType(context);
		handleServerTypeChange(context, SERVER_TYPE, newServerType);
		SERVER_TYPE = newServerType;
		return SERVER_TYPE;
	}
	
	/**
	 * True only when the freshly fetched server type is exactly "MDM_TYPE"; the fetch also runs
	 * the change handling as a side effect.
	 */
	public static boolean isMDMOnlyEnrollment(Context context) {
		String serverType = getServerType(context);
		return "MDM_TYPE".equals(serverType);
	}

	/**
	 * Acts only on a real change to "MDM_TYPE" by enabling simple encryption for the user
	 * dictionary. "INVALID" returns early, but getServerType still stores it. So the sequence "" →
	 * "MDM_TYPE" enables once, "MDM_TYPE" → "MDM_TYPE" does nothing, and "MDM_TYPE" → "INVALID" →
	 * "MDM_TYPE" enables again.
	 */
	public static synchronized void handleServerTypeChange(Context context, String oldServerType, String newServerType) {
		if ("INVALID".equals(newServerType)) {
			// Server type cannot be invalid, skip execution
			return;
		}
		if (!oldServerType.equals(newServerType)) {
			// Server Type changed
			if ("MDM_TYPE".equals(newServerType)) {
				// Supporting only MDM
				MDXUserDictionary.enableSimpleEncryption(context);
			}
		}
	}

	/**
	 * Turns the agent's asynchronous key request into a blocking call by waiting on a
	 * ConditionVariable that every callback path opens. On success the result Bundle is merged
	 * into the caller's bundle; on failure or cancel the bundle is left unchanged.
	 */
	public static void readEncryptionKeys(Context context, final Bundle bundle, String pkgName, int profileId) {
		final ConditionVariable cv = new ConditionVariable();
		IMDXAgentCallback callback =  new IMDXAgentCallback() {
			@Override
			public void onSuccess(MDXAgentResult result) {
				bundle.putAll(result.bundle);
				cv.open();
			}

			@Override
			public void onFailure(MDXAgentResult result) {
				m_logger.w("EncryptionKey Failure = " + result.asyncTaskStatus);
				cv.open();
			}

			@Override
			public void onCancel() {
				m_logger.w("EncryptionKey Cancelled");
				cv.open();
			}
		};
		MDXAgentParams params = new MDXAgentParams(context, 0L, 0, pkgName, profileId);
		// The agent returns false when it will not run the request; in that case no callback is
		// awaited and the method returns at once with the bundle untouched.
		boolean keysAvailable = MDXAgent.agent.asyncTaskAPIs().getEncryptionKeys(params, callback);
		// Wait for the callback only if the request was started
		if (keysAvailable) {
			// block() has no timeout, so the calling binder thread waits as long as the agent
			// takes to call back.
			cv.block();
		}
	}

	/**
	 * Builds the refresh or launch response for the authorized caller. A service launch always
	 * fetches keys and never refreshes policies. Otherwise both flags come from query parameters,
	 * so "?getKeys=true&policyRefresh=TRUE" sets both. The app type is read in both cases and is
	 * used when an unregistered app opts in.
	 */
	public static Cursor handleRefresh(Context context, Uri uri,
			boolean isSvcLaunch, SQLiteDatabase database) {
		boolean policyRefresh;
		boolean getKeys;
		String pkgName = MAMDBHelper.getAuthorizedAppPackage(context, database);
		final MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_APP_INFO_BUNDLE});

		if (isSvcLaunch) {
			policyRefresh = false;
			getKeys = true;
		} else {
			policyRefresh = URI_VALUE_TRUE.equalsIgnoreCase(uri.getQueryParameter(URI_QUERY_POLICY_REFRESH));
			getKeys = URI_VALUE_TRUE.equalsIgnoreCase(uri.getQueryParameter(URI_QUERY_GET_KEYS));
		}
		String appType = uri.getQueryParameter(URI_QUERY_APPTYPE);

		return handleRefreshAPI(context, pkgName, cursor, database, uri, getKeys, policyRefresh, appType);
	}
	
	/**
	 * Public entry that fills a cursor supplied by the caller instead of creating one, for use
	 * outside query().
	 */
	public static Cursor handleRefreshAPI(Context context, String pkgName,
			MatrixCursor cursor,  SQLiteDatabase database, Uri uri, boolean getKeys, boolean policyRefresh, String appType) {
		handleRefreshWorker(context, pkgName, cursor, database, uri, getKeys, policyRefresh, appType);
		return cursor;
	}

	/**
	 * Fills one Bundle and writes it, marshalled and Base64-encoded, as the single row of the
	 * cursor. An unknown caller first tries the opt-in flow. A known profile then adds keys, auth
	 * state, split-tunnel settings and optionally fresh policies. Migration, account, sign-off,
	 * client property and server-type fields are added in every case. Failures inside the profile
	 * section are logged, and the row is still written with whatever was gathered.
	 */
	private static void handleRefreshWorker(Context context, String pkgName,
			MatrixCursor cursor,  SQLiteDatabase database, Uri uri, boolean getKeys, boolean policyRefresh, String appType) {
		IVPNConfiguration vpnCfg = null;
		Bundle appInfo = new Bundle();
		
		if (pkgName == null) {
			/*
			    For Optin apk, it may never be registered. In this case, we need to make sure the apk can represent the interests to the profile.
			    Register the Optin apk to the profile through the first ProfileID... Since the Optin App is not a managed app yet,
			    regsiterWithProfile would bind it to the profileID.
			*/
			String[] packages = MAMDBHelper.getCallingAppPackages(context);
			// Uses the first package of the calling uid and the first profile that accepts its
			// signatures; other packages and profiles are not tried.
			if ((packages != null) && (packages.length > 0)) {
				ArrayList<IMDXProfile.ProfileID> profileIDList = handleEnumProfiles(context, uri, packages[0], null);
				if ((profileIDList != null) && (profileIDList.size() > 0)) {
					IMDXProfile.ProfileID profileID = profileIDList.get(0);
					int profileId = profileID.profileId;
					if (profileId != MDXProvider.INVALID_UID) {
						// We are dealing with an 'OPT IN' app
						if ("General".equalsIgnoreCase(appType)) {
							// Tell the calling app that it is time to opt-in
							appInfo.putInt("OPT_IN_PROFILE_ID", profileId);
							appInfo.putString("OPT_IN_PROFILE_HASH", String.valueOf(profileID.profileHash));
						} else {
							// Any app type other than "General" registers at once;
							// registerWithProfile returns the package name even when registration
							// found no application, so the managed-app lookup below still runs.
							pkgName = registerWithProfile(context, database, uri, String.valueOf(profileID.profileHash), appInfo);
						}
					}
				}
			}
		}
		/*
		    At this point a registered OPT IN app is a managed application
		*/
		if (pkgName != null) {
			// The profile id comes from the UE-checked lookup, and getKeys is passed through to it
			// as well as deciding whether readEncryptionKeys runs.
			int profileId = MAMDBHelper.getApplicationInfoWithUECheck(context, pkgName, database, appInfo, getKeys);
			if (profileId != MDXProvider.INVALID_UID) {
				// Get key details
				try {
					if (getKeys) {
						readEncryptionKeys(context, appInfo, pkgName, profileId);
					}
					MAMDBHelper.getAuthState(context, profileId, database, appInfo);
					try {
						vpnCfg = MDXAgent.agent.vpnAPIs().getVPNConfig(context, profileId);
					} catch (Exception e) {
						m_logger.e("Exception thrown from getVPNConfig", e);
					}
					if (vpnCfg != null) {
						// addSplitTunnelSettingsToBundle returns the bundle to use, so its result
						// replaces appInfo rather than relying on in-place changes.
						appInfo = vpnCfg.addSplitTunnelSettingsToBundle(appInfo);
					} else {
						m_logger.w("Failed to get VPN Config for handleRefreshWorker.");
					}
					// On refresh, a non-empty policy XML replaces "Policies" and stamps
					// "PolicyTime" with the current epoch milliseconds. App and device states are
					// copied only when they are not the unknown value, so an unknown answer leaves
					// any earlier state in place.
					if (policyRefresh) {
						SilentAuthGetPoliciesResult policiesXMLresult = SilentAuthHandler.getPoliciesXML(context, pkgName, profileId);
						if (!TextUtils.isEmpty(policiesXMLresult.policiesXML)) {
							appInfo.putString("Policies", policiesXMLresult.policiesXML);
							appInfo.putLong("PolicyTime", Calendar.getInstance().getTimeInMillis());
						} else {
							// An empty policy answer removes the stored policies from the response
							// instead of returning the older copy read by the lookup above.
							appInfo.remove("Policies");
						}
						if (policiesXMLresult.appState != MAMAppInfo.AppState.Unknown) {
							appInfo.putSerializable("AppState", policiesXMLresult.appState);
						}

						if (policiesXMLresult.devState != MAMAppInfo.DeviceState.UNKNOWN) {
							appInfo.putSerializable("DeviceState", policiesXMLresult.devState);
						}
					}
				} catch (Exception e) {
					m_logger.e("Exception thrown trying to getAppInfo", e);
				}
			}
		} else {
			m_logger.w("Failed to find package name from uid or pid");
		}

		appInfo.putBoolean("MigrationStatus", MDXAgent.agent.getMigrationCompleted(context));
 		appInfo.putBoolean("accountConfigured", MDXAgent.agent.profileAPIs().isAccountConfigured(context));

		// Get current user info & set in appInfo
		int profileId = MDXAgent.getProfileId(context, context.getPackageManager(), pkgName);
		boolean acouuntLoggedOff = MDXAgent.getUserSignedOff(profileId);
		m_logger.i("Account logged off = " + acouuntLoggedOff);
		appInfo.putBoolean("acouuntLoggedOff", acouuntLoggedOff);

		// Get client properties and add to appInfo
		Bundle clientProperties = new Bundle();
		// Each client property becomes a string entry of a nested Bundle under "ClientProperties",
		// so the caller reads them as one group.
		Map<String, String> clientPropertiesFromAgent = MDXAgent.agent.profileAPIs().getClientProperties(context, profileId);
		m_logger.i("Client Properties from agent = " + clientPropertiesFromAgent.toString());
		for (Map.Entry<String, String> entry : clientPropertiesFromAgent.entrySet()) {
			clientProperties.putString(entry.getKey(), entry.getValue());
		}
		appInfo.putBundle("ClientProperties", clientProperties);
		// getServerType also runs the server-type change handling, so every refresh can enable
		// simple encryption when the server turns MDM-only.
		String serverType = getServerType(context);
		m_logger.i("Server Type = " + serverType);
		appInfo.putString("ServerType", serverType);

		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(appInfo);
		// NO_PADDING omits trailing '=' but keeps Base64's line breaks, so clients must decode
		// with flags that accept both.
		String parcelString = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
		parcel.recycle();		

		cursor.addRow(new Object[]{parcelString});
	}

	/**
	 * Returns the caller's stored "Policies" string in one row, which may be null if the stored
	 * info has no policies; an unknown package or profile gives an empty cursor.
	 */
	private Cursor handlePoliciesXML(SQLiteDatabase database) {
		final String[] columns = {COLUMN_POLICIES_XML};
		final MatrixCursor cursor = new MatrixCursor(columns);
		Bundle appInfo = new Bundle();
		String packageName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (packageName != null) {
			int profileId = MAMDBHelper.getApplicationInfo(getContext(), packageName, database, appInfo);
			if (profileId != MDXProvider.INVALID_UID) {
				cursor.addRow(new Object[]{appInfo.getString("Policies")});
			} else {
				m_logger.e("Got invalid profile id getting policies xml");
			}
		} else {
			m_logger.d("Got invalid package name");
		}

		return cursor;
	}

	/**
	 * Asks the agent for profiles that accept this package's signing certificates. With no
	 * certificates from PackageManager it returns null without calling the agent.
	 */
	public static ArrayList<IMDXProfile.ProfileID> handleEnumProfiles(Context context, Uri uri, String pkgName, String profileHashStr) {
		ArrayList<IMDXProfile.ProfileID> profileIDs = null;
		Integer[] exchangedSignatures = MAMDBHelper.getCertsFromPM(context.getPackageManager(), pkgName);
		if ((exchangedSignatures != null) && (exchangedSignatures.length > 0)) {
			int profileHashInt = 0;
			if (!TextUtils.isEmpty(profileHashStr)) {
				try {
					// A missing or non-numeric hash stays 0, so "abc" and null are sent to the
					// agent the same way, while "1234" is sent as 1234.
					profileHashInt = Integer.valueOf(profileHashStr);
				} catch (NumberFormatException e) {
					m_logger.e("Trying to read profileHash as integer");
				}
			}
			profileIDs = MDXAgent.agent.profileAPIs().enumProfiles(
					context,
					new IMDXProfile.AppID(
							-1,
							profileHashInt,
							pkgName,
							null,
							exchangedSignatures));
		}

		return profileIDs;
	}

	/**
	 * Always returns one row, the Base64 of the marshalled app info; if registration did not
	 * happen the row encodes an empty Bundle.
	 */
	private static Cursor handleRegisterWithProfile(Context context, SQLiteDatabase database, Uri uri, String profileHash) {
		final MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_APP_INFO_BUNDLE});
		Bundle appInfo = new Bundle();
		registerWithProfile(context, database, uri, profileHash, appInfo);

		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(appInfo);
		String parcelString = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
		parcel.recycle();		

		cursor.addRow(new Object[]{parcelString});
		return cursor;
	}

	/**
	 * Registers the first calling package with the first profile that matches its signatures and
	 * hash, then copies the resulting app info and opt-in ids into destAppInfo. It returns the
	 * first calling package whenever there is one, or null when the caller has no packages.
	 */
	private static String registerWithProfile(Context context, SQLiteDatabase database, Uri uri, String profileHash, Bundle destAppInfo) {
		String packages[] =  MAMDBHelper.getCallingAppPackages(context);
		String pkgName = null;
		int profileId = MDXProvider.INVALID_UID;
		if (packages != null && packages.length > 0 ) {
			pkgName = packages[0];
			ArrayList<IMDXProfile.ProfileID> profileIDs = handleEnumProfiles(context, uri, pkgName, profileHash);
			if ((profileIDs != null) && (profileIDs.size() > 0)) {
				profileId = profileIDs.get(0).profileId;
			}
		}
		// Registration runs only with both a package and a valid profile; otherwise nothing is
		// written and destAppInfo is unchanged.
		if (!TextUtils.isEmpty(pkgName) && (profileId != MDXProvider.INVALID_UID)) {
			try {
				MobileAppManagementHelper.removeMAMApp(database, pkgName);

				Integer[] myExchangedSignatures = MAMDBHelper.getCertsFromPM(context.getPackageManager(), pkgName);
				IMDXProfile.AppID myAppID = new IMDXProfile.AppID(-1, 0, pkgName, null, myExchangedSignatures);
				MDXApplication mdxApp = MDXAgent.agent.profileAPIs().findMDXApplication(context, myAppID);

				// The install record, MAM row, signature rows and app info are written inside one
				// transaction; it is marked successful only when the agent found the application,
				// so otherwise endTransaction rolls back.
				database.beginTransaction();
				if (mdxApp != null) {
					// Record the app installation and add its signature
					MamAppInstallHelper.updateOrInsertMAMInstallerPackage(database, mdxApp, 3);
					Integer[] exchangedSignatures = {mdxApp.certificatehash};
					MobileAppManagementHelper.insertAppMAMTable(database, mdxApp);
					for (int i = 0; i < exchangedSignatures.length; i++) {
						Integer localSignatureHash = exchangedSignatures[i];
						MobileAppInstalledSignaturesHelper.insertInstallingPackageSignature(database, mdxApp.pkgName, localSignatureHash,"not used");
					}
					MAMDBHelper.onAppInstallSuccess(context, database, mdxApp);
					MDXAgent.agent.applicationAPIs().onAppInstalled(context, mdxApp.profileId, mdxApp.pkgName, mdxApp.resourceId);
					MAMDBHelper.getApplicationInfo(context, pkgName, database, destAppInfo);
					// Get actual profile hash
					int actualProfileHash = MDXAgent.agent.profileAPIs().getProfileHash(context, profileId);
					destAppInfo.putInt("OPT_IN_PROFILE_ID", profileId);
					destAppInfo.putString("OPT_IN_PROFILE_HASH", String.valueOf(actualProfileHash));
					database.setTransactionSuccessful();
				}
			} finally {
				database.endTransaction();
			}
		}

		return pkgName;
	}

	/**
	 * Returns null for every call and only logs.
	 */
	public Cursor handleUnregister() {
		m_logger.e("handleUnregister requires porting");
		return null;
    }

	/**
	 * Delegates to the clipboard helper with the caller's security group; returns null, not an
	 * empty cursor, when the caller's package cannot be resolved.
	 */
	private Cursor handleClipboardQuery(SQLiteDatabase database, Uri uri, String[] projection, String securityGroup) {

		Cursor cursor = null;
		String packageName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (packageName != null) {
			cursor = mMAMClipboardhelper.handleQuery(projection, securityGroup);	
		}
		else{
			m_logger.d("Got invalid package name");
		}			
		return cursor;
	}
	
	/**
	 * Lists the packages in the caller's profile that share its security group, compared
	 * case-insensitively, and whose signatures match the records. The list is stored under
	 * "MamAppPackages" and returned Base64-encoded. An unrecognised or signature-mismatched caller
	 * gets the same row with an empty list.
	 */
	private Cursor handleOpenInQuery(SQLiteDatabase database, String[] projection, String securityGroup) {
		Bundle appInfo = new Bundle();
		ArrayList<String> allAppPolicies = new ArrayList<String>();
		String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (pkgName != null) {
			int profileId = MAMDBHelper.getApplicationInfo(getContext(), pkgName, database, appInfo);
			PackageManager pm = getContext().getPackageManager();
			if (profileId != MDXProvider.INVALID_UID) {
				// Verify that the caller app is a valid MDX app before sending the valid MDX App list
				if (MAMDBHelper.isAppSignaturesMatch(pm, database, pkgName)) {
					// The caller's own package is in this list too, so it appears in the result
					// when it passes the same checks.
					for (String packageName : MobileAppManagementHelper.getAllPackageNames(database, profileId)) {
						String policies = MobileAppManagement.getAppPolicies(getContext(), packageName);
					    PolicyParser policyParser = new PolicyParser(policies);
					    String appSecurityGroup = policyParser.getString("SecurityGroup");
					    if ((appSecurityGroup != null) && appSecurityGroup.equalsIgnoreCase(securityGroup)) {
					    	if (MAMDBHelper.isAppSignaturesMatch(pm, database, packageName)) {
					    		m_logger.i("App - " + packageName + " OK, Open-In to this app allowed.");
					    		allAppPolicies.add(packageName);
					    	} else {
								m_logger.w("App - " + packageName + ", may be compromised. Open-In to this app not allowed.");		    		
					    	}
					    }
					}
				} else {
					m_logger.e("Caller application " + pkgName + ", may be compromised. Open-In not allowed.");
				}
			}
		} else {
			m_logger.d("Got invalid package name");
		}

		Bundle resultBundle = new Bundle();
		resultBundle.putStringArrayList("MamAppPackages", allAppPolicies);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(resultBundle);
		String parcelString = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
		parcel.recycle();		

		// The caller's projection becomes the column list and exactly one value is added, so
		// callers must pass a single-column projection.
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(new Object[]{parcelString});
		return cursor;
	}

	/**
	 * Decides whether another app may be served by the caller's content provider and returns that
	 * decision as one Boolean row, false by default. The selection names the expected security
	 * group and the uid of the app asking the caller. Only the first package of that uid is
	 * judged.
	 */
	private Cursor handleContentProviderQuery(SQLiteDatabase database, String[] projection, String selection) {
		Bundle appInfo = new Bundle();
		MatrixCursor cursor = new MatrixCursor(projection);
		boolean appSeemsValid = false;
		String securityGroupToCompare = null;
		String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		int callingAppUid = INVALID_UID;
		if (pkgName != null) {
			int profileId = MAMDBHelper.getApplicationInfo(getContext(), pkgName, database, appInfo);
			PackageManager pm = getContext().getPackageManager();
			if (profileId != MDXProvider.INVALID_UID) {
				// The selection has the form "<securityGroup>:<uid>"
				if (selection != null && selection.contains(CONTENT_PROVIDER_SELECTION_SEPERATOR)) {
					// "groupA:10123" splits into group "groupA" and uid 10123; a uid that does not
					// parse leaves INVALID_UID and is logged.
					String[] parts = selection.split(CONTENT_PROVIDER_SELECTION_SEPERATOR);
					securityGroupToCompare = parts[0];
					String clientProviderUid = parts[1];
					try {
						callingAppUid = Integer.parseInt(clientProviderUid);					
					} catch (NumberFormatException e) {
						m_logger.e("Caller provider's client Uid cannot be translated is number", e);
					}
				}
				// One fixed camera package is always allowed; system provider packages and apps
				// whose signatures do not match the records are refused. Any other app must have a
				// stored app record whose SecurityGroup equals the expected group, ignoring case.
				if (securityGroupToCompare != null || callingAppUid != INVALID_UID ) {
					String [] Packages = pm.getPackagesForUid(callingAppUid);
					if (null != Packages) {
						String tmpPackageName = Packages[0];
						if (tmpPackageName.equals("com.google.android.GoogleCamera")) {
							m_logger.w("Allowing com.google.android.GoogleCamera");
							appSeemsValid = true;
						} else if (tmpPackageName.startsWith("com.android.providers") ||
									!MAMDBHelper.isAppSignaturesMatch(pm, database, tmpPackageName)) {
							m_logger.w(tmpPackageName + " is not a valid MDX application as required by " + pkgName);
							appSeemsValid = false;
						} else {
							Bundle clientProviderAppInfo = new Bundle();
							if (-1 != MAMDBHelper.getApplicationInfo(getContext(), tmpPackageName, database, clientProviderAppInfo)) {
								String appPolicies = clientProviderAppInfo.getString("Policies");
								PolicyParser policyParser = new PolicyParser(appPolicies);
								String sgroup = policyParser.getString("SecurityGroup");
								if ((sgroup != null) && sgroup.equalsIgnoreCase(securityGroupToCompare)) {
									// MDX applications seem to be valid, coming from the same security group and MDM profile owner.
									appSeemsValid = true;
								}
							}
						}							
					}
				}
			}
		} else {
			m_logger.d("Got invalid package name");
		}
		cursor.addRow(new Object[] { appSeemsValid });
		return cursor;
	}

	/**
	 * Resolves the authorized caller and delegates to the shared worker with a fresh one-column
	 * cursor.
	 */
	private static Cursor handleDeviceCheck(Context context, SQLiteDatabase database) {
		String pkgName = MAMDBHelper.getAuthorizedAppPackage(context, database);
		final MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_APP_INFO_BUNDLE});
		return handleDeviceCheckWorker(context, cursor, pkgName, database);
	}
	
	/**
	 * Public entry for callers outside query() that supply their own cursor and package name.
	 */
	public static Cursor handleDeviceCheckAPI(Context context, String pkgName,
			MatrixCursor cursor,  SQLiteDatabase database) {
		return handleDeviceCheckWorker(context, cursor, pkgName, database);
	}

	private static Cursor handleDeviceCheckWorker(Context context, MatrixCursor cursor,
			String pkgName, SQLiteDatabase database) {
		if (pkgName != null) {
			m_logger.d("Got DeviceCheck request from " + pkgName);

			int profileId = MAMDBHelper.getProfileId(database, context.getPackageManager(), pkgName);
			if (profileId != MDXProvider.INVALID_UID) {
				// Only query device and app state when the managementId is valid
				MDXDevice mdxDevice = MDXAgent.agent.deviceAPIs().getMDXDevice(context, profileId);
				// Device and app state are refreshed only when the device has a management id
				// other than -1; the stored app info is returned either way.
				if(mdxDevice != null && mdxDevice.managementId != -1){
					SilentAuthHandler.getDeviceAndAppState(context, pkgName, profileId, mdxDevice.managementId);
				}
				Bundle appInfo = new Bundle();
				MAMDBHelper.getApplicationInfo(context, pkgName, database, appInfo);
				Parcel parcel = Parcel.obtain();
				parcel.writeBundle(appInfo);
				String parcelString = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
				parcel.recycle();		

				cursor.addRow(new Object[]{parcelString});
			} else {
				m_logger.e("Got invalid profile ID for package = " + pkgName);
			}
		} else {
			m_logger.d("Got invalid package name");
		}
		return cursor;
	}
	
	/**
	 * Returns one row with an STA ticket for the caller's profile. An empty fresh ticket is
	 * replaced by the cached one when that is non-empty; otherwise the empty or null value is
	 * still written.
	 */
	private Cursor handleGetSTATicket(SQLiteDatabase database) {
		final String[] columns = {COLUMN_STA_TICKET};
		final MatrixCursor cursor = new MatrixCursor(columns);
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (pkgName != null) {
			int profileId = MAMDBHelper.getProfileId(database, getContext().getPackageManager(), pkgName);
			if (profileId != MDXProvider.INVALID_UID) {
				String staTicket = SilentAuthHandler.getSTATicket(getContext(), pkgName, profileId);
				if (TextUtils.isEmpty(staTicket)) {
					String cachedTicket = Utils.getStaTicket(getContext());
					if (!TextUtils.isEmpty(cachedTicket)) {
						m_logger.i("handleGetSTATicket: writing cached ticket to cursor");
						staTicket = cachedTicket;
					}
				}
				cursor.addRow(new Object[] { staTicket });
			} else {
				m_logger.e("Got invalid profile Id");
			}
		} else {
			m_logger.d("Got invalid package name");
		}
		return cursor;
	}
	
	/**
	 * Returns one row of token and result for the caller's profile and the selection data. The
	 * handler expects at least two elements in SilentAuthHandler's array; anything shorter gives
	 * an empty cursor.
	 */
	private Cursor handleGetDataSAMLToken(SQLiteDatabase database, String data) {
		final String[] columns = {COLUMN_DATA_SAML_TOKEN, COLUMN_DATA_SAML_RESULT};
		final MatrixCursor cursor = new MatrixCursor(columns);
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (pkgName != null) {
			int profileId = MAMDBHelper.getProfileId(database, getContext().getPackageManager(), pkgName);
			if (profileId != MDXProvider.INVALID_UID) {
				String[] tokenResult = SilentAuthHandler.getDataSAMLToken(getContext(), pkgName, profileId, data);
				if (tokenResult != null && tokenResult.length >= 2) {
					String token = tokenResult[0];
					String result = tokenResult[1];
					if (token != null) {
						m_logger.i("handleGetDataSAMLToken: writing token to cursor; result is " + result);
					} else {
						// With no fresh token, a non-empty cached token is used and the result is
						// reported as SUCCESSFUL; an empty cached value becomes null and keeps the
						// original result.
						token = Utils.getSAMLToken(getContext());
						if (!TextUtils.isEmpty(token)) {
							result = MAMAppInfo.AuthResult.SUCCESSFUL.toString();
							m_logger.i("handleGetDataSAMLToken: writing cached token to cursor; result is " + result);
						} else {
							token = null;
						}
					}
					if (token == null) {
						m_logger.w("handleGetDataSAMLToken: no token to write; result is " + result);
					}
					cursor.addRow(new Object[] { token, result });
				} else {
					m_logger.e("Got invalid string array");
				}
			} else {
				m_logger.e("Got invalid profile Id");
			}
		} else {
			m_logger.d("Got invalid package name");
		}
		return cursor;
	}
	
	/**
	 * Returns the profile username as one row once the caller is authorized, converting the
	 * agent's bytes with Utils; nothing is added when the agent has none.
	 */
	private Cursor handleGetUserName(SQLiteDatabase database) {
		final String[] columns = {"Username"};
		final MatrixCursor cursor = new MatrixCursor(columns);		
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		if (pkgName != null) {
			byte[] userNameInBytes = MDXAgent.agent.profileAPIs().getUsername(getContext());
			if (userNameInBytes != null) {
				String userName = Utils.convertBytesToString(userNameInBytes);
				cursor.addRow(new Object[] { userName });
			} else {
				m_logger.e("Failed to get username for pkg = " + getContext().getPackageName());
			}
		} else {
			m_logger.d("Got invalid package name = " + getContext().getPackageName());
		}
		return cursor;
	}
	
	/**
	 * Returns the caller's client certificate Bundle as one blob row. With no CertificateLabel
	 * policy, only mail packages get the AG certificate and others get an empty cursor. With a
	 * label, a non-empty half key is tried against the dictionary first, then
	 * SilentAuthHandler.getClientCertificate is used when that finds nothing.
	 */
	private Cursor handleAppCert(SQLiteDatabase database, byte[] key) {
		
		final String[] columns = {"cert"};
		final MatrixCursor cursor = new MatrixCursor(columns);
		
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		
		if (pkgName != null) {
			final Bundle appInfo = new Bundle();
			final int profileID = MAMDBHelper.getApplicationInfo(getContext(), pkgName, database, appInfo);
			if (profileID != MDXProvider.INVALID_UID) {
				String policies = appInfo.getString(
						"Policies");
				PolicyParser policyParser = new PolicyParser(policies);
				String certificateLabel = policyParser.getString("CertificateLabel");
				String securityGroup = policyParser.getString("SecurityGroup");
				Bundle silentAuthClientCert = null;
				if (TextUtils.isEmpty(certificateLabel)) {
					if (isSecureMailPkgName(pkgName)) {	
						silentAuthClientCert = MDXAgent.agent.profileAPIs().getAGCertificate(getContext(), profileID);
					}
				} else {
					// An empty decoded key is treated like a missing one, so only a key of at
					// least one byte triggers the dictionary lookup.
					if (key != null && key.length > 0) {
						m_logger.d("Looking for cert " + certificateLabel + " in MDXCertStore");
						silentAuthClientCert = SilentAuthHandler.getClientCertificateFromDictionary(getContext(), certificateLabel, securityGroup, key);
						if (silentAuthClientCert != null) {
							m_logger.d("Found cert " + certificateLabel + " in MDXCertStore");
						}
					}
					if (silentAuthClientCert == null) {
						silentAuthClientCert = SilentAuthHandler.getClientCertificate(getContext(), pkgName, profileID, certificateLabel, securityGroup);
					}
				}

				if (silentAuthClientCert != null) {
					Parcel parcel = Parcel.obtain();
					parcel.writeBundle(silentAuthClientCert);
					cursor.addRow(new Object[] { parcel.marshall() });
					parcel.recycle();
				}
			}
		} else {
			m_logger.d("Got invalid package name");
		}
		return cursor;
	}
	
	/**
	 * Builds the gateway URL with a ticket for the caller and adds tunnel and TLS settings to the
	 * returned Bundle. The result is written as one Base64 row without line breaks. Nothing is
	 * written when the profile has no gateway address or SilentAuthHandler returns no Bundle.
	 */
	private Cursor handleGetTranslatedUrl(SQLiteDatabase database, String url, boolean sbCapable, boolean prefixAg, int certPinningVersion) {
		final String pkgName = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
		MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_TRANSLATED_TOKEN});
		if (pkgName != null) {
			int profileId = MAMDBHelper.getProfileId(database, getContext().getPackageManager(), pkgName);
			if (profileId != MDXProvider.INVALID_UID) {
				IVPNConfiguration vpnCfg = null;
				MDXProfileInfo profileInfo = null;
				try {
					profileInfo = MDXAgent.agent.profileAPIs().getProfileInfo(profileId);
				} catch (Exception e) {
					m_logger.e("Exception thrown from getProfileInfo", e);
				}
				if ((profileInfo != null) && (profileInfo.AGAddress != null)) {
					if (prefixAg) {
						// With prefixAG set, the URL is treated as relative: address A and url
						// "/path" become "A/path".
						url = profileInfo.AGAddress + url;
					}
					Bundle appInfo = SilentAuthHandler.getAGUrlWithTicket(getContext(), pkgName, profileId, url, sbCapable);
					// Schedules the whitelist resolver before reading its IP and domain sets
					// below, so those sets reflect what was resolved up to this call.
					TunnelWhitelistResolver.schedule(getContext(), true);
					if (appInfo != null) {
						try {
							vpnCfg = MDXAgent.agent.vpnAPIs().getVPNConfig(getContext(), profileId);
						} catch (Exception e) {
							m_logger.e("Exception thrown from getVPNConfig", e);
						}
					    if (TextUtils.isEmpty(profileInfo.NSC_AAAC_Cookie)) {
						    m_logger.e("Failed to get AAAC Cookie from AGTicketing!");
					    }
					    // The cookie is stored even when empty, so clients always find the
					    // "COOKIE" key.
					    appInfo.putString("COOKIE", profileInfo.NSC_AAAC_Cookie);
					    appInfo.putStringArrayList("ExcludeIPs", new ArrayList<String>(TunnelWhitelistResolver.getWhitelistIps()));
					    appInfo.putStringArrayList("ExcludeDomains", new ArrayList<String>(TunnelWhitelistResolver.getWhitelistDomains()));

					    if (vpnCfg != null) {
						appInfo = vpnCfg.addSplitTunnelSettingsToBundle(appInfo);
					    } else {
						m_logger.w("Failed to get VPN Config for AGTicketing");
					    }
					    
					    // The keystore password and bytes are added together, and only when a
					    // cached keystore exists.
					    if(profileInfo.userAcceptedCertsCacheAsKeystore != null) {    		        
					        appInfo.putCharArray("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", profileInfo.keystorePassword);
					        appInfo.putByteArray("USER_ACCEPTED_CERTS_KEY_STORE", profileInfo.userAcceptedCertsCacheAsKeystore);
					    }
					    
					    // FIPS mode
					    appInfo.putBoolean("fips", profileInfo.bFipsModeEnabled);
					    m_logger.d("fipsMode = " + profileInfo.bFipsModeEnabled);
					    
						boolean bIsCertPinned = MDXAgent.agent.profileAPIs().getIsCertPinned(getContext());
						if (bIsCertPinned) {
							m_logger.i("Cert pinning is enabled, sending it.");
							
							// Below version 2, entry j holds "PINNED_HOSTj" as the host and
							// "PINNED_KEYj" as the key bytes. From version 2, "PINNED_KEYj" is the
							// key string and "PINNED_HOSTj" is its host list. Two map entries give
							// NUM_PINNED_KEYS 2 and indices 0 and 1, in the map's iteration order.
							if(certPinningVersion < 2) {
								Map<String, byte[]> mPinnedKeys = MDXAgent.agent.profileAPIs().getPinnedKeys();
								appInfo.putInt("NUM_PINNED_KEYS", mPinnedKeys.keySet().size());
								m_logger.i("Number of pinned keys: " + mPinnedKeys.keySet().size());
								int j = 0;
								for (String keyName : mPinnedKeys.keySet()) {
									appInfo.putString("PINNED_HOST" + Integer.toString(j), keyName);
									appInfo.putByteArray("PINNED_KEY" + Integer.toString(j), mPinnedKeys.get(keyName));
									m_logger.i(keyName + " --> " + Base64.encodeToString(mPinnedKeys.get(keyName), 0));
									j++;
								}
							} else {
								Map<String, ArrayList<String>> mPinnedKeys = MDXAgent.agent.profileAPIs().getPinnedKeysPKToArrayList();
								appInfo.putInt("NUM_PINNED_KEYS", mPinnedKeys.keySet().size());
								m_logger.i("Number of pinned keys: " + mPinnedKeys.keySet().size());
								int j = 0;
								for (String keyName : mPinnedKeys.keySet()) {
									appInfo.putString("PINNED_KEY" + Integer.toString(j), keyName);
									appInfo.putStringArrayList("PINNED_HOST" + Integer.toString(j), mPinnedKeys.get(keyName));
									j++;
								}
							}
						}
						else{
							// -1 tells the client pinning is off, as distinct from 0 pinned keys
							// while pinning is on.
							appInfo.putInt("NUM_PINNED_KEYS", -1);
						}
						Parcel parcel = Parcel.obtain();
						parcel.writeBundle(appInfo);
						String parcelString = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
						parcel.recycle();		

						cursor.addRow(new Object[] { parcelString });
					}
				}
			} else {
				m_logger.e("Got invalid profile Id");
			}
		} else {
			m_logger.d("Got invalid package name");
		}
		return cursor;
	}
	
	/**
	 * Chooses the cursor layout by version: below 2 gives one row per host with its key bytes, 2
	 * or more gives one row per key and host pair.
	 */
	private Cursor handleGetPinnedKeys(int certPinningVersion) {
		if (certPinningVersion < 2) {
			return handleGetPinnedKeysV1();
		} else {
			return handleGetPinnedKeysV2();
		}
	}

		/**
		 * Columns are host then key bytes; a null map or an exception yields an empty cursor, or a
		 * partial one if the exception comes mid-loop.
		 */
		private Cursor handleGetPinnedKeysV1() {
			final String[] columns = {COLUMN_HOST, COLUMN_KEY};
			final MatrixCursor cursor = new MatrixCursor(columns);
			try {
				Map<String, byte[]> keys = MDXAgent.agent.profileAPIs().getPinnedKeys();
				if (keys != null) {
					for (String host : keys.keySet()) {
						cursor.addRow(new Object[] {host, keys.get(host)});
					}
				}
			} catch (Exception e) {
				m_logger.e("Error at handleGetPinnedKeys", e);
			}
			return cursor;
		}
		
		/**
		 * Columns are key then host, the reverse of version 1, and a key pinned to three hosts
		 * gives three rows.
		 */
		private Cursor handleGetPinnedKeysV2() {
			final String[] columns = {COLUMN_KEY, COLUMN_HOST};
			final MatrixCursor cursor = new MatrixCursor(columns);
			try {
				Map<String, ArrayList<String>> keys = MDXAgent.agent.profileAPIs().getPinnedKeysPKToArrayList();
				ArrayList<String> keyHosts;
				if (keys != null) {
					for (String key : keys.keySet()) {
						keyHosts = keys.get(key);
						for (String host : keyHosts) {
							cursor.addRow(new Object[] {key, host});
						}
					}
				}
			} catch (Exception e) {
				m_logger.e("Error at handleGetPinnedKeysV2: " + e.getLocalizedMessage());
			}
			return cursor;
		}
	
	/**
	 * Writes the string "true" or "false" rather than a boolean; if the agent throws, the cursor
	 * is returned with no rows.
	 */
	private Cursor handleIsPinningRequired() {
		final String[] columns = {COLUMN_PINNING_REQUIRED};
		final MatrixCursor cursor = new MatrixCursor(columns);
		try {
			boolean bIsCertPinned = MDXAgent.agent.profileAPIs().getIsCertPinned(getContext());
			cursor.addRow(new Object[] {(bIsCertPinned ? URI_VALUE_TRUE : "false")});
		} catch (Exception e) {
			m_logger.e("Exception at handleIsPinningRequired = " + e.getMessage());
		}
		return cursor;
	}
	
	/**
	 * Returns the vault status integer from the agent as one row, without checking the caller's
	 * package.
	 */
	private Cursor handleUEVaultStatus() {
		final String[] columns = {COLUMN_VAULT_STATUS};
		final MatrixCursor cursor = new MatrixCursor(columns);
		
		int status = MDXAgent.agent.secretVaultAPIs().getUEVaultStatus(getContext());
		cursor.addRow(new Object[]{ status });
		
		return cursor;
	}
	
	/**
	 * Reports the agent's migration flag as one Boolean row, the same value refresh returns as
	 * "MigrationStatus".
	 */
	private Cursor handleMigrationCompleted() {
		final String[] columns = {COLUMN_MIGRATION_COMPLETED};
		final MatrixCursor cursor = new MatrixCursor(columns);
		
		boolean completed = MDXAgent.agent.getMigrationCompleted(getContext());
		cursor.addRow(new Object[]{ completed });

		return cursor;
	}

	/**
	 * Returns the proxy id and port last stored through update(), or "" and -1 if none has been
	 * stored in this instance.
	 */
	private Cursor handleMITMState() {
		final String[] columns = {KEY_MITM_PROXY_ID, KEY_MITM_PROXY_PORT};
		final MatrixCursor cursor = new MatrixCursor(columns);
		
		cursor.addRow(new Object[]{ mMITMProxyId, mMITMProxyPort});
		return cursor;
	}

	/**
	 * Returns the loopback port last stored through update(), or -1 before any update.
	 */
	private Cursor handleMITMLoopbackPort() {
		final String[] columns = { KEY_MITM_LOOPBACK_PORT };
		final MatrixCursor cursor = new MatrixCursor(columns);
		cursor.addRow(new Object[] { mMITMLoopbackPort });
		return cursor;
	}

	/**
	 * Reads the DNS server value from the VPN service messenger as an int and returns it unchanged
	 * in one row.
	 */
	private Cursor handleVpnDnsServer() {
		final String[] columns = { KEY_VPN_DNS_SERVER };
		final MatrixCursor cursor = new MatrixCursor(columns);
		int server = VpnServiceMessenger.instance().getDnsServerIp();
		cursor.addRow(new Object[] { server });
		return cursor;
	}

	
	private static final int MITM_ID_LENGTH = 32;
	public static final String KEY_MITM_PROXY_ID = "proxyId";
	public static final String KEY_MITM_PROXY_PORT = "proxyPort";
	public static final String KEY_MITM_LOOPBACK_PORT = "loopbackPort";
	public static final String KEY_VPN_DNS_SERVER = "vpnDnsServerIp";

	/**
	 * Defaults returned by the MITM paths until update() stores values; they are per instance and
	 * not persisted.
	 */
	private int mMITMProxyPort = -1;
	private String mMITMProxyId = "";
	private int mMITMLoopbackPort = -1;

	/**
	 * Deletion is not supported; every call reports 0 rows removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
