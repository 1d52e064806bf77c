/*
 * Connects the app's device-management layer to a work-profile policy manager. It provisions a
 * managed profile, applies lock, password and per-app restriction policies, and performs selective
 * wipes. A lazily created singleton holds enrollment data, while a static policy manager, created
 * and bound on first use by initializePolicyManager, is shared by the methods and is dropped after
 * a successful wipe so the next call rebinds it. initialize registers this object for the admin
 * callbacks and whitelists hard-coded app signatures. provision opens the provisioning activity,
 * onMdmConnected starts provisioning, and onProfileProvisioningComplete installs a certificate
 * whose result arrives as a local broadcast that completes enrollment.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.afw.app.admin.AfwAppAdminReceiver;
import android.afw.app.admin.AfwAppEnterpriseAppInfo;
import android.afw.app.admin.AfwAppPolicyManager;
import android.afw.app.admin.AfwAppPolicyManagerException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelvaro.work.EMM.EMMProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo;
import com.pelvaro.work.enrollment.Enrollment;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.enrollment.ZdmParameters;
import com.pelvaro.work.job.DeviceCheckinJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.google.gcm.GCM;
import com.tellelin.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Android for Work implementation of the EMMProvider interface.
 */


public class AfwAppProvider extends AfwAppAdminReceiver implements EMMProvider {

	private static Logger logger = Logger.getLogger(AfwAppProvider.class);
	/**
	 * Shared by every instance and static caller. It stays null until initializePolicyManager runs
	 * and is set back to null after a successful wipe in selectiveWipe, so code that reads it
	 * should call initializePolicyManager first.
	 */
	public static AfwAppPolicyManager mAfwAppPolicyManager;
	/**
	 * Holds the single instance handed out by getInstance.
	 */
	private static AfwAppProvider singletonInstance = null;
	public static String TAG = "AfwApp";
	/**
	 * Enrollment parameters from the last provision call. doPostEnroll and mMessageReceiver read
	 * user, password, token, pin and cemAuthToken from it, so provision has to run before profile
	 * provisioning completes.
	 */
	private Map<String, String> localEnrollmentMap;
	// Keys for the email app restrictions
	public static final String HOST = "Host";
	public static final String USERNAME = "Username";
	public static final String LOGIN_CERTIFICATE = "LoginCertificate";
	public static final String LOGIN_CERTIFICATE_PASSWORD = "LoginCertificatePassword";
	public static final String EMAIL_ADDRESS = "EmailAddress";
	public static final String PASSWORD = "Password";
	public static final String DEVICE_IDENTIFIER = "DeviceIdentifier";
	public static final String IS_SSL_REQUIRED = "RequireSSL";
	public static final String DEFAULT_EMAIL_SIGNATURE = "EmailSignatureDefault";
	public static final String TRUST_ALL_CERTIFICATES = "TrustAllCertificates";
	public static final String EMAIL_MAX_ATTACHMENT_SIZE = "EmailMaxAttachmentSize";
	public static final String ENABLE_TASK = "EnableTasks";
	public static final String SERVER_TYPE = "ServerType";
	/**
	 * Separator between the entries of an m+ restriction value. It is matched literally through
	 * Pattern.quote, because characters such as $ and . would otherwise act as regex operators.
	 */
	public static final String MULTI_DELMITER = "#$!.!$#";
	/**
	 * 0x00010000 is 65536; provisionFromPolicy writes this value under SERVER_TYPE.
	 */
	public static final int SERVER_TYPE_EXCHANGE = 0x00010000;
	public static final int SERVER_TYPE_LOTUS = 0x00020000;
	// Provisioning bundle keys
	private static final String AFWAPP_PROVISIONING_USERNAME = "username";
	private static final String AFWAPP_PROVISIONING_PASSWORD = "password";
	// Encryption status
	private static final int ENCRYPTION_STATUS_UNSUPPORTED = 0;
	private static final int ENCRYPTION_STATUS_INACTIVE = 1;
	private static final String ACTION_START_ENCRYPTION = "android.app.action.START_ENCRYPTION";

	// Signing certificates of whitelisted apps, keyed by package name
	private static Map<String, byte[]> WHITELIST_APPS_MAP = null;

	/**
	 * These equal the suffixes that saveAppRestrictions and checkAndSetAppRestrictions append to a
	 * package name to form the two vault keys, so com.example.app becomes
	 * com.example.appnameArray. Those methods spell the suffixes out as literals, so a change has
	 * to be made in all three places.
	 */
	private final String NAME_APPENDER = "nameArray";
	private final String VALUE_APPENDER = "valueArray";

	/**
	 * Private, so code outside the class obtains the object through getInstance.
	 */
	private AfwAppProvider() {

	}

	/**
	 * Uppercase digits, so encodeHex output is always uppercase; decodeHex accepts either case.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Give the high and low hex digit for each unsigned byte value 0-255. They are filled in the
	 * static block, so encodeHex only needs two table lookups per byte.
	 */
	private static final char[] FIRST_CHAR = new char[256];
	private static final char[] SECOND_CHAR = new char[256];
	/**
	 * Maps a character code to its hex value, or to -1 when the character is not a hex digit.
	 */
	private static final byte[] DIGITS;

	static {
		// For example, i = 0x3C (60) gives FIRST_CHAR '3' from 60 >> 4 = 3 and SECOND_CHAR 'C'
		// from 60 & 0x0F = 12.
		for (int i = 0; i < 256; i++) {
			FIRST_CHAR[i] = HEX_DIGITS[(i >> 4) & 0x0F];
			SECOND_CHAR[i] = HEX_DIGITS[i & 0x0F];
		}

		// The table is indexed by character code up to 'f' (102), so it needs 103 entries. 0-9,
		// A-F and a-f map to 0-15, and every other code is -1.
		DIGITS = new byte[103];
		// Every code starts out as -1, so any character not set by the loops below is rejected by
		// decodeHex.
		for (int i = 0; i < DIGITS.length; i++) {
			DIGITS[i] = -1;
		}
		// Codes 48-57 are '0'-'9' and map to 0-9.
		for (byte i = 0; i < 10; i++) {
			DIGITS[i + 48] = i;
		}
		// Codes 65-70 are 'A'-'F' and 97-102 are 'a'-'f'; both cases map to 10-15.
		for (byte i = 0; i < 6; i++) {
			DIGITS[i + 65] = (byte) (i + 10);
			DIGITS[i + 97] = (byte) (i + 10);
		}
	}

	// Converts bytes to a string representation.
	public static String encodeHex(byte[] array, boolean zeroTerminated) {
		// Sized for two characters per byte. When a trailing zero byte is skipped, only the first
		// j characters are used.
		char[] cArray = new char[array.length * 2];
		int j = 0;
		for (int i = 0; i < array.length; i++) {
			// Masking turns the signed byte into 0-255 so it can index the tables: (byte) 0xAB is
			// -85, which becomes 171 and yields AB.
			int index = array[i] & 0x00FF;
			// With zeroTerminated set, a zero byte is dropped only in the last position. {0x1F,
			// 0x00} gives 1F, the same array with false gives 1F00, and a zero byte anywhere else
			// is still encoded.
			if (zeroTerminated && index == 0 && i == array.length - 1) {
				break;
			}
			cArray[j++] = FIRST_CHAR[index];
			cArray[j++] = SECOND_CHAR[index];
		}

		// An empty input array gives an empty string.
		return new String(cArray, 0, j);
	}

	// Converts string representation to bytes
	public static byte[] decodeHex(String string) {
		int length = string.length();
		// Each byte needs two characters, so an odd length cannot be decoded. An empty string
		// passes this check and yields an empty array.
		if ((length & 1) != 0) {
			throw new IllegalArgumentException("Odd number of characters: "
					+ string);
		}

		byte[] out = new byte[length >> 1];
		int j = 0;
		boolean badHex = false;
		// Each pass consumes two characters: charAt(i++) reads the high digit and advances, then
		// charAt(i) reads the low digit before the loop's own i++ runs.
		for (int i = 0; i < length; i++) {
			int c1 = string.charAt(i++);
			// Codes above 102 ('f') are rejected before indexing. DIGITS has only 103 entries, so
			// a larger index would throw ArrayIndexOutOfBoundsException instead of the
			// IllegalArgumentException below.
			if (c1 > 102) {
				badHex = true;
				break;
			}

			byte d1 = DIGITS[c1];
			if (d1 == -1) {
				badHex = true;
				break;
			}

			int c2 = string.charAt(i);
			if (c2 > 102) {
				badHex = true;
				break;
			}

			byte d2 = DIGITS[c2];
			if (d2 == -1) {
				badHex = true;
				break;
			}

			// Combines the two nibbles: 1a gives d1 = 1 and d2 = 10, which produce the byte 0x1A
			// (26).
			out[j++] = (byte) ((d1 << 4) | d2);
		}

		// A bad digit stops the loop at once and the whole call fails, so no partial array is
		// returned.
		if (badHex) {
			throw new IllegalArgumentException("Invalid hexadecimal digit: "
					+ string);
		}

		return out;
	}

	/**
	 * Builds a map from package name to signature bytes out of hard-coded hex strings. The result
	 * is cached by whitelistKnownCompatibleApps, so the decoding runs once per process.
	 */
	private static Map<String, byte[]> createPackageNameSignatureMap(
			Context context) {
		Map<String, byte[]> map = new HashMap<String, byte[]>();

		// Each string has to decode cleanly, because decodeHex throws on an odd length or a bad
		// digit, and that would abort the whole map build.
		byte[] workDocs_Signature = decodeHex("30820252308201BB02044934987E300D06092A864886F70D01010405003070310B3009060355040613025553310B3009060355040813024341311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C652C20496E6331143012060355040B130B476F6F676C652C20496E633110300E06035504031307556E6B6E6F776E301E170D3038313230323032303735385A170D3336303431393032303735385A3070310B3009060355040613025553310B3009060355040813024341311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C652C20496E6331143012060355040B130B476F6F676C652C20496E633110300E06035504031307556E6B6E6F776E30819F300D06092A864886F70D010101050003818D00308189028181009F48031990F9B14726384E0453D18F8C0BBF8DC77B2504A4B1207C4C6C44BABC00ADC6610FA6B6AB2DA80E33F2EEF16B26A3F6B85B9AFACA909FFBBEB3F4C94F7E8122A798E0EBA75CED3DD229FA7365F41516415AA9C1617DD583CE19BAE8A0BBD885FC17A9B4BD2640805121AADB9377DEB40013381418882EC52282FC580D0203010001300D06092A864886F70D0101040500038181004086669ED631DA4384DDD061D226E073B98CC4B99DF8B5E4BE9E3CBE97501E83DF1C6FA959C0CE605C4FD2AC6D1C84CEDE20476CBAB19BE8F2203AFF7717AD652D8FCC890708D1216DA84457592649E0E9D3C4BB4CF58DA19DB1D4FC41BCB9584F64E65F410D0529FD5B68838C141D0A9BD1DB1191CB2A0DF790EA0CB12DB3A4");
		map.put("com.google.android.apps.docs.editors.work.docs",
				workDocs_Signature);

		byte[] workSlides_Signature = decodeHex("30820252308201BB02044934987E300D06092A864886F70D01010405003070310B3009060355040613025553310B3009060355040813024341311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C652C20496E6331143012060355040B130B476F6F676C652C20496E633110300E06035504031307556E6B6E6F776E301E170D3038313230323032303735385A170D3336303431393032303735385A3070310B3009060355040613025553310B3009060355040813024341311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C652C20496E6331143012060355040B130B476F6F676C652C20496E633110300E06035504031307556E6B6E6F776E30819F300D06092A864886F70D010101050003818D00308189028181009F48031990F9B14726384E0453D18F8C0BBF8DC77B2504A4B1207C4C6C44BABC00ADC6610FA6B6AB2DA80E33F2EEF16B26A3F6B85B9AFACA909FFBBEB3F4C94F7E8122A798E0EBA75CED3DD229FA7365F41516415AA9C1617DD583CE19BAE8A0BBD885FC17A9B4BD2640805121AADB9377DEB40013381418882EC52282FC580D0203010001300D06092A864886F70D0101040500038181004086669ED631DA4384DDD061D226E073B98CC4B99DF8B5E4BE9E3CBE97501E83DF1C6FA959C0CE605C4FD2AC6D1C84CEDE20476CBAB19BE8F2203AFF7717AD652D8FCC890708D1216DA84457592649E0E9D3C4BB4CF58DA19DB1D4FC41BCB9584F64E65F410D0529FD5B68838C141D0A9BD1DB1191CB2A0DF790EA0CB12DB3A4");
		map.put("com.google.android.apps.docs.editors.work.slides",
				workSlides_Signature);

		byte[] workSheets_Signature = decodeHex("30820252308201BB02044934987E300D06092A864886F70D01010405003070310B3009060355040613025553310B3009060355040813024341311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C652C20496E6331143012060355040B130B476F6F676C652C20496E633110300E06035504031307556E6B6E6F776E301E170D3038313230323032303735385A170D3336303431393032303735385A3070310B3009060355040613025553310B3009060355040813024341311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C652C20496E6331143012060355040B130B476F6F676C652C20496E633110300E06035504031307556E6B6E6F776E30819F300D06092A864886F70D010101050003818D00308189028181009F48031990F9B14726384E0453D18F8C0BBF8DC77B2504A4B1207C4C6C44BABC00ADC6610FA6B6AB2DA80E33F2EEF16B26A3F6B85B9AFACA909FFBBEB3F4C94F7E8122A798E0EBA75CED3DD229FA7365F41516415AA9C1617DD583CE19BAE8A0BBD885FC17A9B4BD2640805121AADB9377DEB40013381418882EC52282FC580D0203010001300D06092A864886F70D0101040500038181004086669ED631DA4384DDD061D226E073B98CC4B99DF8B5E4BE9E3CBE97501E83DF1C6FA959C0CE605C4FD2AC6D1C84CEDE20476CBAB19BE8F2203AFF7717AD652D8FCC890708D1216DA84457592649E0E9D3C4BB4CF58DA19DB1D4FC41BCB9584F64E65F410D0529FD5B68838C141D0A9BD1DB1191CB2A0DF790EA0CB12DB3A4");
		map.put("com.google.android.apps.docs.editors.work.sheets",
				workSheets_Signature);

		byte[] workPDFViewer_Signature = decodeHex("308203BF308202A7A003020102020900A2F08556D6036814300D06092A864886F70D01010505003076310B30090603550406130255533113301106035504080C0A43616C69666F726E69613116301406035504070C0D4D6F756E7461696E205669657731143012060355040A0C0B476F6F676C6520496E632E3110300E060355040B0C07416E64726F69643112301006035504030C09706466766965776572301E170D3134303731353230333331325A170D3431313133303230333331325A3076310B30090603550406130255533113301106035504080C0A43616C69666F726E69613116301406035504070C0D4D6F756E7461696E205669657731143012060355040A0C0B476F6F676C6520496E632E3110300E060355040B0C07416E64726F69643112301006035504030C0970646676696577657230820122300D06092A864886F70D01010105000382010F003082010A0282010100C6AC0D40A8974D78EEF4E368AC7DEB8C42B8B71440A82FA6EDF510E21AADF0BD0A5E7A9FE511BE7BD50243EEB940C2195102F7C4C95B4BDF8D90543037E93C8F378AF8B022CB66B3A4FEEE71EC24E297736AEFCF1512A4299DF2BD4B0FBFF21E9B53CD43F450D37482BE6466C3A449CF97986E2C6B854802D30B4DC9941CA70B1CE602007960459DBBF9C62DF4DCAAE2DD71C6C5DCC9634C989FE4E61DA3F67130B9E4DBBD1074DF996A5AD1969B2BA696D5E38D81061D5C75CD49BBDBA289EC716FFE0E1A10A3BE9A07CF44B5FE8F9759F6868F20A8EE801DF3CFCA169BBF9100BC31516C438947BA94DBF08B54A9B5A00578FD5493EC494D2D195297D71D1F0203010001A350304E301D0603551D0E0416041468BDF710FB581749AF7777E8778FC62C7E09D2F5301F0603551D2304183016801468BDF710FB581749AF7777E8778FC62C7E09D2F5300C0603551D13040530030101FF300D06092A864886F70D0101050500038201010037E6566BA787811F20F36550F8CDBBF76C2EA5C1C7A058D9A2939BD21E2645F972FBE2ED2B73BBD59AAD20F04899F4E58CA4C84B2EE396C41FCC0A80E8DF444F508B57B6E455809E661C6BAB311114D2571D0040AB4673FE4AC9C6950104E8C74C93FFE835B379627E6F65661DCD887DC4FDD585D1A0FD5C068A4F98181D4063D72BBB306DA8DB6989D238867831515E1E594EE05FDEAE88848FF23EF63CE1A57294F1CE24B7A049D9C219869C7062E0A07A5A9D404713F82221203D79126FBD41390A114E87C8A0C30A2C4DE30F7A6A28EF86BDBC36E61AF166351760B2F2779627029E96052E5CC4FE58A4D82452728648F94790CD5BA120757DC07571834F");
		map.put("com.google.android.apps.work.pdfviewer",
				workPDFViewer_Signature);

		byte[] workChrome_Signature = decodeHex("308204433082032BA003020102020900C2E08746644A308D300D06092A864886F70D01010405003074310B3009060355040613025553311330110603550408130A43616C69666F726E6961311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C6520496E632E3110300E060355040B1307416E64726F69643110300E06035504031307416E64726F6964301E170D3038303832313233313333345A170D3336303130373233313333345A3074310B3009060355040613025553311330110603550408130A43616C69666F726E6961311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C6520496E632E3110300E060355040B1307416E64726F69643110300E06035504031307416E64726F696430820120300D06092A864886F70D01010105000382010D00308201080282010100AB562E00D83BA208AE0A966F124E29DA11F2AB56D08F58E2CCA91303E9B754D372F640A71B1DCB130967624E4656A7776A92193DB2E5BFB724A91E77188B0E6A47A43B33D9609B77183145CCDF7B2E586674C9E1565B1F4C6A5955BFF251A63DABF9C55C27222252E875E4F8154A645F897168C0B1BFC612EABF785769BB34AA7984DC7E2EA2764CAE8307D8C17154D7EE5F64A51A44A602C249054157DC02CD5F5C0E55FBEF8519FBE327F0B1511692C5A06F19D18385F5C4DBC2D6B93F68CC2979C70E18AB93866B3BD5DB8999552A0E3B4C99DF58FB918BEDC182BA35E003C1B4B10DD244A8EE24FFFD333872AB5221985EDAB0FC0D0B145B6AA192858E79020103A381D93081D6301D0603551D0E04160414C77D8CC2211756259A7FD382DF6BE398E4D786A53081A60603551D2304819E30819B8014C77D8CC2211756259A7FD382DF6BE398E4D786A5A178A4763074310B3009060355040613025553311330110603550408130A43616C69666F726E6961311630140603550407130D4D6F756E7461696E205669657731143012060355040A130B476F6F676C6520496E632E3110300E060355040B1307416E64726F69643110300E06035504031307416E64726F6964820900C2E08746644A308D300C0603551D13040530030101FF300D06092A864886F70D010104050003820101006DD252CEEF85302C360AAACE939BCFF2CCA904BB5D7A1661F8AE46B2994204D0FF4A68C7ED1A531EC4595A623CE60763B167297A7AE35712C407F208F0CB109429124D7B106219C084CA3EB3F9AD5FB871EF92269A8BE28BF16D44C8D9A08E6CB2F005BB3FE2CB96447E868E731076AD45B33F6009EA19C161E62641AA99271DFD5228C5C587875DDB7F452758D661F6CC0CCCB7352E424CC4365C523532F7325137593C4AE341F4DB41EDDA0D0B1071A7C440F0FE9EA01CB627CA674369D084BD2FD911FF06CDBF2CFA10DC0F893AE35762919048C7EFC64C7144178342F70581C9DE573AF55B390DD7FDB9418631895D5F759F30112687FF621410C069308A");
		map.put("com.chrome.work", workChrome_Signature);

		byte[] divideProductivity_Signature = decodeHex("308203BB308202A3A003020102020900C64E23760C46F33F300D06092A864886F70D01010505003074310B30090603550406130255533113301106035504080C0A43616C69666F726E69613116301406035504070C0D4D6F756E7461696E205669657731143012060355040A0C0B476F6F676C6520496E632E3110300E060355040B0C07416E64726F69643110300E06035504030C076176656E676572301E170D3134303933303230313131395A170D3432303231353230313131395A3074310B30090603550406130255533113301106035504080C0A43616C69666F726E69613116301406035504070C0D4D6F756E7461696E205669657731143012060355040A0C0B476F6F676C6520496E632E3110300E060355040B0C07416E64726F69643110300E06035504030C076176656E67657230820122300D06092A864886F70D01010105000382010F003082010A0282010100A387338CD0BE519E83614EFCA09221F55C0FDFC279FD9C5905F4EB397D3D8F4D872DB4A510E95A024D4D201BE9222ABD839DF6A290CE2C26C6C3504CBB8F373AA3569D8F0EAEE489DED8C707F72057BDD3B265704CAE58D96E1399B477F42A1852E9A19EFB7BDFE6093E8B0B4B4E412297FD87689B363198E6099510DD4304246A86BAE28ED31E2BD7F7307B3B6D2BEB98237FEECC9380AAFB5A8DF3190786CE84964C0DBF647C411D853B3C6A9B4CE022139D53E9E8322D5071F832FABC1CB4B329BBFB0D7D07B97CB73F439DC16FC3233AB27AB4345AA755A309691BE7B97803405F3AAFF438D7D890FE66AA90C468238DA8A3B4AFB55BA6BDE86F493A89EF0203010001A350304E301D0603551D0E041604140D12B433F5242603F2D42F0477A5FAF95600D52C301F0603551D230418301680140D12B433F5242603F2D42F0477A5FAF95600D52C300C0603551D13040530030101FF300D06092A864886F70D010105050003820101004F24FD05E88118BA42BC86C822C8E63178ADF4FFB4A79A4FF8367B4E67A7425A7D3B52080C30CBEB2704B678ADE3FF6204E49E823CFC60B5E9F7D798EF00457AE18B1B9D86D8B96227914D3AF2B833325A4BC9093B42D3DC3C045947BC9D6EDEF23E3536D056F2C0C8AFD8E7BA6B6B60D0F5926DDBAC663E7E1C2AFFD5038BBBBFA2B7BC921C0FF427C9351720DCA50031D0493F2074D11D684C104CD84655C1C96711855173541857D95BEAA17053BD77E6A5F70065D679D712FC4F463DB1E45EEED29E5E210C8A0AC7D40EB2556A34537B44F11D1A514D940F9CD00169BF3614158E4C773CC2074C0995BF94123B8FA36A7317110CBCB75A265D6248BE6844");
		map.put("com.google.android.apps.work.pim.v14",
				divideProductivity_Signature);

		// Unmodifiable, so the cached WHITELIST_APPS_MAP cannot be altered through the reference
		// it shares.
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Registers every package and signature pair from WHITELIST_APPS_MAP with the policy manager
	 * in a single addEnterpriseAppSignatureToWhitelist call. It uses mAfwAppPolicyManager
	 * directly, so it has to run after initializePolicyManager, as initialize arranges.
	 */
	private void whitelistKnownCompatibleApps(Context context) {
		logger.d("whitelistKnownCompatibleApps");

		// Create an empty list for adding new entrants.
		List<AfwAppEnterpriseAppInfo> appInfoList = new ArrayList<AfwAppEnterpriseAppInfo>();

		// Populate the map only once.
		if (WHITELIST_APPS_MAP == null) {
			// Built on the first call and reused by later ones.
			WHITELIST_APPS_MAP = createPackageNameSignatureMap(context);
		}

		// Iterate through the map and log each entry.
		for (Map.Entry<String, byte[]> entry : WHITELIST_APPS_MAP.entrySet()) {
			String packageName = entry.getKey();
			byte[] signature = entry.getValue();

			// Add (package name, signature) pair to the white list.
			AfwAppEnterpriseAppInfo appInfo = new AfwAppEnterpriseAppInfo(
					packageName, signature);
			appInfoList.add(appInfo);

			// Logs the full signature re-encoded as uppercase hex; false keeps a trailing zero
			// byte in the output.
			logger.d("packageName: " + packageName + ", signature: "
					+ encodeHex(signature, false));
		}

		try {
			// Type conversion of the list to an array.
			AfwAppEnterpriseAppInfo whitelistAppInfoArray[] = appInfoList
					.toArray(new AfwAppEnterpriseAppInfo[appInfoList.size()]);

			mAfwAppPolicyManager
					.addEnterpriseAppSignatureToWhitelist(whitelistAppInfoArray);
			logger.d("addEnterpriseAppSignatureToWhitelist succeeded");
		} catch (AfwAppPolicyManagerException ame) {
			logger.e(ame.getMessage());
		} catch (Exception e) {
			logger.e(e.getMessage());
		}
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances; every later call
	 * returns the same object.
	 */
	public synchronized static AfwAppProvider getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new AfwAppProvider();
		}
		return singletonInstance;
	}

	/**
	 * Registers this object for the admin action broadcasts, binds the policy manager, and only
	 * then whitelists apps, because whitelisting needs the bound manager.
	 */
	@Override
	public void initialize(Activity context) {
		// Listen for the AfwApp admin callbacks, including profile provisioning
		// completion and failure.
		IntentFilter filter = new IntentFilter(
				"afwapp.intent.action.ACTION_AFWAPP_LOCKED");
		filter.addAction("afwapp.intent.action.ACTION_AFWAPP_UNLOCKED");
		filter.addAction("afwapp.intent.action.ACTION_AFWAPP_WIPED");
		filter.addAction("afwapp.intent.action.ACTION_MDM_CONNECTED");
		filter.addAction("afwapp.intent.action.ACTION_MDM_DISCONNECTED");
		filter.addAction("afwapp.intent.action.ACTION_AFWAPP_MDM_INCOMPATIBLE");
		filter.addAction("afwapp.intent.action.ACTION_MDM_CONNECT_ERROR");
		filter.addAction("afwapp.intent.action.ACTION_WORK_ACCOUNT_ADDED");
		filter.addAction("afwapp.intent.action.ACTION_PROFILE_PROVISIONING_COMPLETE");
		filter.addAction("afwapp.intent.action.ACTION_PROFILE_PROVISIONING_FAILED");
		filter.addAction("afwapp.intent.action.ACTION_AFWAPP_MDM_INCOMPATIBLE");

		// The registration is tied to this activity, so cleanUp has to be called with the same
		// activity to remove it.
		context.registerReceiver(this, filter);
		initializePolicyManager();
		logger.d("Policy Manager initialized");
		whitelistKnownCompatibleApps(context.getApplicationContext());
	}

	/**
	 * Creates the manager from the application context and binds the MDM client only when no
	 * manager exists. Repeated calls therefore do nothing, and a manager set through
	 * setAfwAppPolicyManager is kept.
	 */
	public static void initializePolicyManager() {
		if (mAfwAppPolicyManager == null) {
			Context appContext = Monitor.getAppContext();
			mAfwAppPolicyManager = AfwAppPolicyManager.getInstance(appContext);
			mAfwAppPolicyManager.bindMdmClient();
		}
	}

	@VisibleForTesting
	public void setAfwAppPolicyManager(AfwAppPolicyManager afwAppPolicyManager) {
		mAfwAppPolicyManager = afwAppPolicyManager;
	}

	/**
	 * Removes the receiver registered by initialize. unregisterReceiver throws
	 * IllegalArgumentException if this receiver was never registered with that context.
	 */
	public void cleanUp(Activity context) {
		// unregister the receiver
		context.unregisterReceiver(this);
		initializePolicyManager();

	}

	/**
	 * Stores one package's restrictions and applies them at once if that package is installed.
	 * Index 0 of value carries the target package with a p+ prefix; it is removed together with
	 * index 0 of name, and this changes the caller's lists.
	 */
	public void saveAppRestrictions(final Context context,
			ArrayList<String> name, ArrayList<String> value, Long reference) {
		// replace removes every occurrence of p+, not only the prefix: p+com.example.app becomes
		// com.example.app.
		final String packageName = value.get(0).replace("p+", "");
		String packageNameForByteArray = packageName + "nameArray";
		String packageNameForValueArray = packageName + "valueArray";
		logger.d("packageName is: " + packageName);
		name.remove(0);
		value.remove(0);
		// The name and value lists are stored as separate blobs that stay paired only by position.
		// checkAndSetAppRestrictions reads them back under the same two keys.
		GenericSecretVault.setValue(context, packageNameForByteArray,
				writeToByteArray(name));
		GenericSecretVault.setValue(context, packageNameForValueArray,
				writeToByteArray(value));
		new Response(KernelService.shtp,
				ServicesEnumeration.XML_CONFIG, 0, reference);
		PackageManager pm = context.getPackageManager();
		// Looks for an exact package-name match. If the package is not installed, the restrictions
		// are only saved and have to be applied later through checkAndSetAppRestrictions.
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		logger.d("List of packages: " + packs.toString());
		for (PackageInfo p : packs) {
			if (packageName.equals(p.packageName)) {
				logger.d("PackageName is: " + p.packageName);
				checkAndSetAppRestrictions(context, packageName);
			}
		}
	}

	/**
	 * Reloads the two vault blobs saved by saveAppRestrictions, rebuilds the bundle and pushes it
	 * to the policy manager for packageName. Nothing happens if either blob is missing. A null
	 * bundle is only logged, so one bad entry blocks the whole package rather than being skipped.
	 */
	@Override
	public void checkAndSetAppRestrictions(final Context context,
			final String packageName) {
		String packageNameForByteArray = packageName + "nameArray";
		ArrayList<String> name;
		ArrayList<String> value;
		String packageNameForValueArray = packageName + "valueArray";
		byte[] readNameBytes = GenericSecretVault.getValue(context,
				packageNameForByteArray);
		byte[] readValueBytes = GenericSecretVault.getValue(context,
				packageNameForValueArray);
		if (readNameBytes != null && readValueBytes != null) {
			// readFromByteArray returns null for a truncated blob. getRestrictionsBundle then
			// fails inside call and returns null, which leads to the log line below.
			name = readFromByteArray(readNameBytes);
			value = readFromByteArray(readValueBytes);
			Bundle restrictions = getRestrictionsBundle(name, value);
			if (restrictions != null) {
				try {
					// Rebinds the manager if a wipe or a fresh process left it null.
					initializePolicyManager();
					mAfwAppPolicyManager.setApplicationRestrictions(packageName,
							restrictions);
				} catch (Exception e) {
					e.printStackTrace();
					logger.e("setApplicationRestrictions exception: ", e);
				}

			} else {
				logger.d("Unable to apply the app restrictions");
			}
		} else {
			logger.d("No restrictions found for package: " + packageName);
		}
	}

	/**
	 * Turns parallel name and value lists into a Bundle, choosing each value's type from its
	 * two-character prefix. Any exception, such as a malformed number or a value list shorter than
	 * the name list, makes the method return null instead of a partial bundle.
	 */
	private Bundle getRestrictionsBundle(ArrayList<String> name,
			ArrayList<String> value) {
		Bundle restrictions = null;
		// The work runs through a local Callable that is called synchronously, so the checked
		// exception that call declares is caught just below.
		class GetBundle implements Callable<Bundle> {
			final ArrayList<String> name;
			final ArrayList<String> value;

			GetBundle(ArrayList<String> name, ArrayList<String> value) {
				this.name = name;
				this.value = value;
			}

			@Override
			public Bundle call() throws Exception {
				Bundle bundle = new Bundle();
				// Each value is tested against every prefix. A value with no recognized prefix
				// adds no key, and a repeated name keeps the last value put.
				for (int i = 0; i < name.size(); i++) {
					// b+true stores true. Boolean.parseBoolean gives false for anything other than
					// a case-insensitive true, so b+yes is stored as false.
					if (value.get(i).startsWith("b+")) {
						bundle.putBoolean(name.get(i),
								Boolean.parseBoolean(value.get(i).replace("b+",
										"")));

					}
					// i+42 stores 42. A value that is not an int throws NumberFormatException and
					// voids the whole bundle.
					if (value.get(i).startsWith("i+")) {
						bundle.putInt(name.get(i),
								Integer.parseInt(value.get(i).replace("i+", "")));
					}
					// s+, c+ and h+ are all stored as plain strings with the two-character prefix
					// cut off, so s+abc stores abc.
					if (value.get(i).startsWith("s+")) {
						bundle.putString(name.get(i),
								value.get(i).substring(2));
					}
					if (value.get(i).startsWith("c+")) {
						bundle.putString(name.get(i),
								value.get(i).substring(2));
					}
					if (value.get(i).startsWith("h+")) {
						bundle.putString(name.get(i),
								value.get(i).substring(2));
					}
					// Splits on the literal delimiter into a string array: m+a#$!.!$#b gives {a,
					// b}. Pattern.split drops trailing empty strings, so a value that ends with
					// the delimiter loses its last empty element.
					if (value.get(i).startsWith("m+")) {
						Pattern pattern = Pattern.compile(Pattern
								.quote(MULTI_DELMITER));
						final String[] multiList = pattern.split(value.get(i)
								.substring(2));
						bundle.putStringArray(name.get(i), multiList);
					}
				}
				return bundle;
			}
		}
		GetBundle gb = new GetBundle(name, value);
		try {
			restrictions = gb.call();
		} catch (Exception e) {
			logger.e("getBundle exception: ", e);
		}
		return restrictions;
	}

	/**
	 * Unpacks ProvisionInfo into the overload that takes a map and a bundle.
	 */
	@Override
	public void provision(Activity context, ProvisionInfo provisionInfo) {
		provision(context, provisionInfo.getEnrollmentMap(), provisionInfo.getConfigBundle());
	}

	/**
	 * Keeps the map for the post-provisioning steps and opens the provisioning activity with it.
	 * The map has to be a HashMap, because it is cast to one for the intent extra.
	 */
	@Override
	public void provision(Activity context, Map<String, String> map, Bundle restrictions) {
		localEnrollmentMap = map;
		Intent avengerIntent = new Intent(context,
				AfwAppProvisioningActivity.class);

		if (map != null) {
			avengerIntent.putExtra("silentEnrollmentMap", (HashMap) map);

			// The activity is started, and the caller finished, only while the app is in the
			// foreground. Otherwise the map is still stored but no provisioning screen opens.
			if (Utils.isTellelinAppRunningInForeground(
					context.getPackageName(), context)) {
				context.startActivity(avengerIntent);
				context.finish();
			}
		} else {
			logger.d("Provisioning map is empty");
		}
	}

	/**
	 * Same as the four-argument form with showFTU set to true, so an unenroll through this
	 * overload always starts re-enrollment.
	 */
	@Override
	public void selectiveWipe(final SHTP shtpSecurity,
			final Context ctxSecurity, final boolean unenrolling) {
		selectiveWipe(shtpSecurity, ctxSecurity, unenrolling, true);
	}

	/**
	 * Runs the whole wipe on a new thread and returns at once. It wipes through the policy
	 * manager, acknowledges and disconnects the server link, then clears local credentials,
	 * vaults, jobs and preferences. unenrolling selects the acknowledgement code and whether
	 * re-enrollment follows; showFTU matters only when unenrolling.
	 */
	@Override
	public void selectiveWipe(final SHTP shtpSecurity,
			final Context ctxSecurity, final boolean unenrolling,
			final boolean showFTU) {
		Thread wipeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// wipe data
				initializePolicyManager();

				if (!mAfwAppPolicyManager.isMdmConnected()) {
					logger.i("Wipe- MDM has disconnected");
				} else {
					try {

						// After a successful wipe the manager is unbound and the shared field is
						// cleared, so the next initializePolicyManager call creates and binds a
						// new one. If wipeData throws, the binding is kept.
						mAfwAppPolicyManager.wipeData();
						mAfwAppPolicyManager.unbindMdmClient();
						mAfwAppPolicyManager = null;
					} catch (AfwAppPolicyManagerException ame) {
						ame.printStackTrace();
						logger.e("Wipe- MDM exception: " + ame.getErrorCode());

					}
				}

				// An unenroll is acknowledged with code 19 and a selective wipe with code 6.
				// Either one is skipped when the link is down.
				if (unenrolling) {
					if (TellelinHelper.isSHTPConnected()) {
						// unenroll acknowledgement
						new Response(shtpSecurity, ServicesEnumeration.SECURITY,
								0, 19, false, null);
						// Waits one second between sending the acknowledgement and disconnecting.
						SHTP.Sleep(1000);
						shtpSecurity.disconnect();
					} else {
						logger.i("Disconnected. Not sending unenroll ack.");
					}

				} else {
					logger.i("Wipe-1");
					if (TellelinHelper.isSHTPConnected()) {
						logger.i("Wipe-2");
						// selective wipe acknowledgement
						new Response(shtpSecurity, ServicesEnumeration.SECURITY,
								0, 6, false, null);
						SHTP.Sleep(1000);
						shtpSecurity.disconnect();
					} else {
						logger.i("Disconnected. Not sending selective wipe ack.");
					}
				}
				// The local cleanup below runs whether or not the wipe or the acknowledgement
				// succeeded.
				GCM.unregister(ctxSecurity);
				Cert.deleteCerts(ctxSecurity);
				KernelService.userService = "";
				WorkUtils.setFtuComplete(ctxSecurity.getApplicationContext(),
						false);
				// Only an unenroll removes the stored username, ahead of the re-enrollment started
				// below.
				if (unenrolling) {
					Boolean deletedUsername = GenericSecretVault.deleteItem(
							ctxSecurity, "username");
					logger.d("Delete username before starting re-enrollment returned value: "
							+ deletedUsername);
				}

				// A vault wipe failure is logged, and the remaining steps still run.
				try {
					SecretVaultUtil.wipeSecretVaults(ctxSecurity);
				} catch (Exception e) {
					logger.w("failed to wipe secret vaults", e);
				}

				TellelinHelper.clearZDMSettings(ctxSecurity);
				cancelAllJobs();

				SharedPreferences sp = ctxSecurity.getSharedPreferences(
						"FileConn", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				// The FileConn preference selectiveWipe links the two paths. A selective wipe sets
				// it with commit, and a later unenroll that finds it set clears the whole FileConn
				// file. Logs are cleared only on a selective wipe.
				if (unenrolling) {
					if (sp.getBoolean("selectiveWipe", false)) {
						ed.clear().apply();
					}
					if (showFTU) {
						EnrollClient.startReEnrollment(ctxSecurity);
					}
				} else {
					Logger.clearLogs(ctxSecurity);
					ed.putBoolean("selectiveWipe", true);
					ed.commit();
				}
			}
		});
		wipeThread.start();
	}

	private void cancelAllJobs() {
		logger.i("Cancel all pending jobs...");
		DeviceCheckinJob.cancelJobs();
	}

	/**
	 * Optionally resets the password and sets the password quality, then locks the device. It
	 * posts a lock acknowledgement (command 3) whose return code is 0 on success and -1 otherwise.
	 * Returns true only when the MDM is connected and every step completed.
	 */
	@Override
	public boolean lock(Context context, String password, Integer passQuality) {
		boolean result = false;
		initializePolicyManager();

		if (!mAfwAppPolicyManager.isMdmConnected()) {
			logger.d("Lock- MDM has disconnected");
		} else {
			try {

				// A null or empty password leaves the current one unchanged. A reset that returns
				// false is turned into an exception, so lockNow is not reached.
				if (password != null && !password.equals("")) {
					logger.d("ManagerSecurity LOCK_REQUEST - resetting password ");
					if (!mAfwAppPolicyManager.resetPassword(password)) {
						throw new Exception("Could not set password");
					}
				}
				if (passQuality != null) {
					mAfwAppPolicyManager.setPasswordQuality(passQuality);
				}
				logger.d("Lock- Avenger locking");
				mAfwAppPolicyManager.lockNow();
				result = true;
				logger.d("Lock- Avenger locked successfully");
			} catch (AfwAppPolicyManagerException ame) {
				ame.printStackTrace();
				logger.e("Lock- MDM exception: " + ame.getErrorCode());
			} catch (Exception e) {
				logger.e("", e);
			}
		}

		// The acknowledgement is built and posted even when the MDM is disconnected or locking
		// failed, so the server gets a reply in those cases too.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// lock acknowledgement
		SecurityCommand scRep = new SecurityCommand(3);

		scRep.setReturnCode(result ? 0L : -1L);
		SecurityServiceHandler secSerHand = new SecurityServiceHandler(scRep);
		Packet p = new Packet(secSerHand);

		try {
			// If serialization fails, the error is logged and the bytes written so far are still
			// posted.
			p.writeUncounted(os, null);
		} catch (IOException e) {
			logger.e("", e);
		}

		ByteBuffer packetBuffer = ByteBuffer.wrap(os.toByteArray());
		logger.d(p.toString());
		KernelService.shtp.postPacket(packetBuffer);
		logger.d("Lock- Avenger finishing");
		return result;
	}

	/**
	 * Reads password policy values from parallel name and value lists and applies all six settings
	 * through the manager, but only when the work profile is provisioned. Returns 0 on success, or
	 * 1 if parsing, a setter or the password prompt failed. The logger parameter shadows the class
	 * field, so messages go to the caller's logger.
	 */
	@Override
	public int setPassword(Context ctx, List<String> name,
			List<String> value, Logger logger) {
		// Settings missing from the lists are applied with these defaults: 0 for the counts and
		// lengths, and null for maxTimeToLock.
		int maxFailedPassForWipe = 0;
		Long maxTimeToLock = null;
		int passMinLength = 0;
		int passQuality = 0;
		long expirationTimeout = 0;
		int historyLength = 0;
		boolean result = true;
		initializePolicyManager();

		try {
			logger.d("setPassword");

			boolean active = AdminUtil.isAfwAppProvisioned(ctx);
			if (active) {
				// name and value are paired by index. An unknown key is ignored, and a value list
				// shorter than the name list throws and is reported as a failure. The key
				// historyLenght is matched with exactly that spelling.
				for (int i = 0; i < name.size(); i++) {
					final String n = name.get(i);
					final String v = value.get(i);
					if (n.equals("maximumFailedPasswordsForWipe")) {
						maxFailedPassForWipe = Integer.parseInt(v);
					} else if (n.equals("maximumTimeToLock")) {
						maxTimeToLock = Long.valueOf(v);
					} else if (n.equals("passwordMinimumLength")) {
						passMinLength = Integer.parseInt(v);
					} else if (n.equals("passwordQuality")) {
						passQuality = Integer.parseInt(v);
					} else if (n.equals("expirationTimeout")) {
						// Parsed as an int, then widened to long for the day-to-millisecond
						// conversion.
						expirationTimeout = Integer.parseInt(v);
					} else if (n.equals("historyLenght")) {
						historyLength = Integer.parseInt(v);
					}
				}
				mAfwAppPolicyManager
						.setMaximumFailedPasswordsForWipe(maxFailedPassForWipe);
				mAfwAppPolicyManager.setMaximumTimeToLock(maxTimeToLock);
				mAfwAppPolicyManager.setPasswordMinimumLength(passMinLength);
				// The expiration timeout that follows is converted from days to milliseconds in
				// long arithmetic. For 30 days, 86400 x 30 x 1000 = 2,592,000,000, which is larger
				// than an int can hold.
				mAfwAppPolicyManager.setPasswordQuality(passQuality);
				// expiration timeout is given in days
				mAfwAppPolicyManager
						.setPasswordExpirationTimeout(86400 * expirationTimeout * 1000);
				mAfwAppPolicyManager.setPasswordHistoryLength(historyLength);
			}

		} catch (Exception e) {
			logger.e("", e);
			result = false;
		}

		// Runs even when the profile is not provisioned or the settings above failed, prompting
		// the user whenever the current password does not meet the active policy.
		try {
			if (!mAfwAppPolicyManager.isActivePasswordSufficient()) {
				mAfwAppPolicyManager.promptForNewPassword();
			}
		} catch (AfwAppPolicyManagerException ame) {
			logger.e("promptForNewPassword exception" + ame.getErrorCode());
			result = false;
		}

		return result ? 0 : 1;
	}

	/**
	 * This and the lock, unlock, wipe, incompatibility and connection callbacks below only log and
	 * change no state.
	 */
	@Override
	public void onAfwAppLock(Context context, Intent intent) {
		logger.i("onAvengerLock Callback ");

	}

	@Override
	public void onAfwAppMdmIncompatible(Context context, Intent intent) {
		logger.i("onAvengerMdmIncompatible Callback ");
	}

	@Override
	public void onAfwAppExtensionConfigInsufficient(Context context,
			Intent intent) {
		logger.i("onAfwAppExtensionConfigInsufficient Callback ");
	}

	/**
	 * Completes provisioning with an empty enterprise-app array once the work account is ready.
	 * Failures are only logged.
	 */
	@Override
	public void onWorkAccountReady(Context context, Intent intent) {
		logger.i("onWorkAccountReady Callback ");

		try {
			initializePolicyManager();
			mAfwAppPolicyManager.finishProvisioning(new AfwAppEnterpriseAppInfo[0]);
		} catch (AfwAppPolicyManagerException ame) {
			ame.printStackTrace();
			logger.e("Finish provisioning exception: " + ame.getErrorCode());
		}
	}

	@Override
	public void onExtensionsConfigurationReady(Context context, Intent intent) {
		logger.i("onAfwAppExtensionConfigInsufficient Callback ");
	}

	/**
	 * Returns null, so this receiver chooses no private key alias.
	 */
	@Override
	public String onChoosePrivateKeyAlias(Context context, Intent intent,
			long arg2, String arg3, int arg4, String arg5, String arg6) {
		logger.i("onChoosePrivateKeyAlias Callback ");

		return null;
	}

	@Override
	public void onAfwAppUnlocked(Context context, Intent intent) {
		logger.i("onAvengerUnlocked Callback ");
	}

	@Override
	public void onAfwAppWiped(Context context, Intent intent) {
		logger.i("onAvengerWiped Callback ");

	}

	/**
	 * Starts profile provisioning as soon as the MDM connects. doProvision returns true only when
	 * provisioning reports an existing profile; a normal start returns false, and the outcome then
	 * arrives through the provisioning callbacks.
	 */
	@Override
	public void onMdmConnected(Context context, Intent intent) {
		logger.i("onMdmConnected Callback ");
		if (doProvision()) {
			logger.i("onMdmConnected Callback - already provisioned ");
		} else {
			logger.i("onMdmConnected Callback - Not provisioned, waiting for callback ");
		}

	}

	@Override
	public void onMdmDisconnected(Context context, Intent intent) {
		logger.i("onMdmDisConnected Callback ");

	}

	@Override
	public void onMdmConnectError(Context context, Intent intent) {
		logger.i("onMdmConnectError Callback ");
	}

	/**
	 * Marks the profile as provisioned through AdminUtil, then starts certificate installation and
	 * post-enrollment.
	 */
	@Override
	public void onProfileProvisioningComplete(Context context, Intent intent) {
		logger.i("onProfileProvisioningComplete callback");
		AdminUtil.setAfwAppProvisioned(context, true);
		doPostEnroll();
	}

	/**
	 * Reads the credentials stored by provision, then installs the ZDM certificate on a new
	 * thread. The result arrives as a CERT_INTENT local broadcast handled by mMessageReceiver.
	 * Both localEnrollmentMap and AfwAppProvisioningActivity.activity must be set before this
	 * runs.
	 */
	private void doPostEnroll() {
		final String upn = localEnrollmentMap.get("user");
		final String password = localEnrollmentMap.get("password");
		final String token = localEnrollmentMap.get("token");
		final String pin = localEnrollmentMap.get("pin");

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// Unregistering first keeps a repeated call from registering mMessageReceiver
					// twice and handling the result twice.
					LocalBroadcastManager.getInstance(
							AfwAppProvisioningActivity.activity)
							.unregisterReceiver(mMessageReceiver);
					LocalBroadcastManager.getInstance(
							AfwAppProvisioningActivity.activity)
							.registerReceiver(
									mMessageReceiver,
									new IntentFilter(
											"com.tellelin.intent.CERT_INTENT"));
					Enrollment em = EnrollmentFactory
							.getServerEnrollment(AfwAppProvisioningActivity.activity);
					// The install is requested as non-blocking, and the outcome is taken from the
					// CERT_INTENT broadcast registered above.
					em.installZdmCert(AfwAppProvisioningActivity.activity, new ZdmParameters.Builder()
							.withToken(token).withPass(password).withPin(pin).withBlocking(false).build());
				} catch (InterruptedException e) {
					logger.e("Interrupted Exception " + e);
					wipeAndShowToast(AfwAppProvisioningActivity.activity
							.getString(R.string.STR_INSTALL_CERT_INTERRUPTED));
					logger.e("Performed Selective wipe : Enrollment is interrupted");
				}
			}
		});
		thread.start();
	}

	/**
	 * Handles the certificate-install result. A missing Success extra counts as success, and a
	 * missing ErrorCode counts as 200. On success it completes server enrollment with the stored
	 * credentials and cemAuthToken; on failure only error code 6 produces a dialog, and other
	 * codes end after the log line.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			logger.d("got local broadcast for device certificate: " + action);

			boolean success = intent.getBooleanExtra("Success", true);
			int errorCode = intent.getIntExtra("ErrorCode", 200);

			if (success) {

				final String upn = localEnrollmentMap.get("user");
				final String password = localEnrollmentMap.get("password");
				final String token = localEnrollmentMap.get("token");
				final String pin = localEnrollmentMap.get("pin");
				logger.d("Installing zdm cert successful");
				Enrollment em = EnrollmentFactory
						.getServerEnrollment(AfwAppProvisioningActivity.activity);
				em.postEnroll(AfwAppProvisioningActivity.activity, upn,
						password, token, pin, localEnrollmentMap.get("cemAuthToken"));
			} else {
				// device registration limit reached
				if (errorCode == 6) {
					logger.d("Device Registration limit reached. Cancelling the flow and going back to FTU");
					// Posted to the UI thread because dialogs have to be shown there.
					AfwAppProvisioningActivity.activity
							.runOnUiThread(new Runnable() {
								public void run() {
									logger.d("Device registration limit reached. Showing the dialog and going back to FTU");
									Utils.showDeviceRegistrationLimitDialog(
											AfwAppProvisioningActivity.activity,
											AfwAppProvisioningActivity.activity
													.getResources()
													.getString(
															R.string.max_device_registration_reached));
								}
							});
				}
			}

		}
	};

	/**
	 * A missing error extra is read as 0. The code is logged and the provisioning activity is
	 * closed, with no wipe or retry.
	 */
	@Override
	public void onProfileProvisioningFailed(Context context, Intent intent) {
		int errorCode = intent.getIntExtra(
				"afwapp.intent.extra.PROVISIONING_ERROR", 0);
		logger.w("onProfileProvisioningFailed callback with error code: "
				+ errorCode);
		AfwAppProvisioningActivity.doFinish();
	}

	/**
	 * Pushes an email account configuration to a fixed package as application restrictions.
	 * Returns 0 on success and 7 if the restrictions could not be set. aliasName and aliasPassword
	 * do not go into the bundle.
	 */
	@Override
	public int provisionFromPolicy(Context context, String emailID,
			String username, String password, String domain, String endPoint,
			String aliasName, String aliasPassword) {
		logger.i("provisionFromPolicy");

		int result = 0;
		final String mUsername = domain + "\\" + username;

		Bundle bundle = new Bundle();
		bundle.putString(EMAIL_ADDRESS, emailID);
		bundle.putString(PASSWORD, password);
		bundle.putString(HOST, endPoint);
		bundle.putInt(SERVER_TYPE, SERVER_TYPE_EXCHANGE);
		bundle.putString(USERNAME, mUsername);
		bundle.putString(DEVICE_IDENTIFIER, DEVICE_IDENTIFIER);
		bundle.putBoolean(IS_SSL_REQUIRED, true);
		bundle.putBoolean(TRUST_ALL_CERTIFICATES, false);
		// 1024 x 1024 = 1,048,576.
		bundle.putInt(EMAIL_MAX_ATTACHMENT_SIZE, 1024 * 1024);
		bundle.putBoolean(ENABLE_TASK, true);

		try {
			initializePolicyManager();
			mAfwAppPolicyManager.setApplicationRestrictions(
					"com.google.android.apps.work.pim", bundle);
		} catch (Exception e) {
			result = 7;
			logger.e("setting App Restrictions error " + e.getMessage());
			e.printStackTrace();

		}
		return result;
	}

	/**
	 * Returns false when the check throws, so an error reads the same as an insufficient password.
	 */
	@Override
	public boolean isDevicePasswordSufficient(Context context) {
		boolean result = false;
		if (null == mAfwAppPolicyManager)
			initializePolicyManager();
		try {
			result = mAfwAppPolicyManager.isActivePasswordSufficient();
		} catch (AfwAppPolicyManagerException e) {
			logger.e("Got exception " + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Starts provisioning for this app's package with empty credentials. Returns true only when
	 * startProvisioning fails with error code 5; a successful start, a disconnected MDM and any
	 * other error all return false. AfwAppProvisioningActivity.activity must be set, because its
	 * package name is read first.
	 */
	private boolean doProvision() {
		boolean result = false;

		String packageName = AfwAppProvisioningActivity.activity
				.getPackageName();
		logger.d("Current package name:" + packageName);
		initializePolicyManager();

		if (!mAfwAppPolicyManager.isMdmConnected()) {
			logger.i("Mdm has disconnected!");
		} else {
			try {
				logger.i("START PROVISIONING!");

				Bundle bundle = new Bundle();
				bundle.putString(AFWAPP_PROVISIONING_USERNAME, "");
				bundle.putString(AFWAPP_PROVISIONING_PASSWORD, "");
				mAfwAppPolicyManager
						.startProvisioning(
								AfwAppProvisioningActivity.activity
										.getPackageName(), 0,
								4,
								bundle);

				logger.i("STARTED PROVISIONING!");
			} catch (AfwAppPolicyManagerException ame) {
				ame.printStackTrace();
				logger.i("START PROVISIONING error " + ame.getErrorCode());
				// error code 5: the profile already exists
				if (ame.getErrorCode() == 5) {
					result = true;
				}
			} catch (Exception af) {
				af.printStackTrace();
				logger.e("START PROVISIONING unknown exception"
						+ af.getMessage());
			}
		}
		return result;
	}

	/**
	 * Wipes through the manager when it is connected. Unlike selectiveWipe, it keeps the binding
	 * and sends no acknowledgement or local cleanup.
	 */
	public void wipe() {
		initializePolicyManager();

		if (!mAfwAppPolicyManager.isMdmConnected()) {
			logger.i("Mdm has disconnected!");
		} else {
			try {
				logger.i("START wiping!");
				mAfwAppPolicyManager.wipeData();
			} catch (AfwAppPolicyManagerException ame) {
				ame.printStackTrace();
				logger.e("START wiping error " + ame.getErrorCode());
			}
		}
	}

	/**
	 * Applies browser settings as restrictions for a fixed package: bookmark editing disabled,
	 * incognito availability 1, the given managed bookmarks and blacklist, and a fixed default
	 * search provider. Every value is stored as a string, booleans included. mBlacklist must be
	 * non-null, because toString is called on it.
	 */
	public void setBrowserPolicies(String mBookmarks, String mBlacklist) {
		Bundle item_settings = new Bundle();

		item_settings.putString("EditBookmarksEnabled", "false");
		item_settings.putString("IncognitoModeAvailability", "1");
		item_settings.putString("ManagedBookmarks", mBookmarks);

		item_settings.putString("DefaultSearchProviderEnabled", "true");
		item_settings.putString("DefaultSearchProviderName", "\"LMGTFY\"");
		item_settings.putString("DefaultSearchProviderSearchURL",
				"\"http://lmgtfy.com/?q={searchTerms}\"");

		item_settings.putString("URLBlacklist", mBlacklist.toString());

		StringBuilder sb = new StringBuilder("Setting Chrome restrictions:");
		for (String key : item_settings.keySet()) {
			sb.append("\n").append(key).append(": ")
					.append(item_settings.getString(key));
		}
		logger.i("setAppRestrictions");

		try {
			initializePolicyManager();
			mAfwAppPolicyManager.setApplicationRestrictions(
					"divide.com.chrome.beta", item_settings);

		} catch (AfwAppPolicyManagerException ame) {
			ame.printStackTrace();
			logger.e("Set app restrictions exception: " + ame.getErrorCode());

		}

	}

	/**
	 * Unenrolls through whichever provider the factory returns, with re-enrollment enabled. It
	 * then shows msg as a long toast, moves the provisioning task to the back and finishes the
	 * activity. The wipe runs on its own thread, so the activity can finish before the wipe
	 * completes.
	 */
	private void wipeAndShowToast(String msg) {
		EMMProvider emmProvider = EMMProviderFactory
				.getEMMType(AfwAppProvisioningActivity.activity);
		emmProvider.selectiveWipe(KernelService.shtp,
				AfwAppProvisioningActivity.activity, true);
		final String toastMessage = msg;
		AfwAppProvisioningActivity.activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(AfwAppProvisioningActivity.activity,
						toastMessage, Toast.LENGTH_LONG).show();
			}
		});
		AfwAppProvisioningActivity.activity.moveTaskToBack(true);
		AfwAppProvisioningActivity.activity.finish();
	}

	/**
	 * Serializes each string with writeUTF, which writes a two-byte length followed by modified
	 * UTF-8, so [ab, c] becomes 00 02 61 62 00 01 63, seven bytes. An empty list gives an empty
	 * array. A string longer than 65,535 encoded bytes throws UTFDataFormatException, which is
	 * caught, and the method returns null.
	 */
	private byte[] writeToByteArray(ArrayList<String> arrayList) {
		byte[] buf = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (String str : arrayList) {
				dos.writeUTF(str);
			}
			buf = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf;
	}

	/**
	 * Reads writeUTF records until the buffer is used up; available gives the exact remaining
	 * count for a byte-array stream. An empty array gives an empty list. A truncated record raises
	 * EOFException, and the method returns null instead of a partial list.
	 */
	private ArrayList<String> readFromByteArray(byte[] buf) {
		ArrayList<String> arrayList = new ArrayList<String>();
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bais);
			while (dis.available() > 0) {
				String element = dis.readUTF();
				arrayList.add(element);
			}
		} catch (IOException e) {
			e.printStackTrace();
			arrayList = null;
		}
		return arrayList;
	}


	/**
	 * Always returns false without touching the policy manager.
	 */
	@Override
	public boolean reset(@NonNull Context context) throws Exception {
		return false;
	}
}
