/*
 * Decides from manifest text whether an app may run on this device. isApplicationAllowed feeds the
 * text through a SAX reader whose handler is APKManifestParser, with an AppFilterManifestParser
 * callback. Each closing filter element runs DoFiltering on that unit's lists and stores the
 * result. DoFiltering checks features, then libraries, then configuration, and stops at the first
 * group that fails. The verdict of the last filter unit is returned.
 */
package com.pelvaro.work.util.apk.manifest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.ContentHandlersUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ApplicationFilter {
	private static final Logger m_logger = Logger.getLogger(ApplicationFilter.class.getSimpleName());

	/**
	 * Returns true when parsing fails with a configuration, SAX or I/O error, after printing the
	 * stack trace. It also returns true when the text contains no filter element, because the
	 * callback then never runs.
	 */
	public static boolean isApplicationAllowed(Context context, String manifestContent) {

		boolean bResult = true;
		try {
			AppFilterManifestParser filterCallback = new AppFilterManifestParser(context);

			SAXParserFactory factory = ContentHandlersUtils.getSaxParserFactoryInstance();

			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();

			APKManifestParser manifestParser = new APKManifestParser(filterCallback);
			reader.setContentHandler(manifestParser);

			InputSource source = new InputSource(new StringReader(manifestContent));
			reader.parse(source);

			bResult = filterCallback.isAllowed();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bResult;
	}

	/**
	 * Libraries are checked only if every required feature passes, and configuration only if the
	 * libraries pass. A failing feature therefore logs one warning and skips the later device
	 * queries.
	 */
	public static boolean DoFiltering(final Context context,
			ArrayList<String> lstNotSupportedScreen,
			ArrayList<ApkManifest.ManifestUsesFeature> lstFeature,
			ArrayList<String> lstLibrary, ArrayList<String> lstConfiguration) {

		PackageManager pm = context.getPackageManager();
		boolean bRet = DoFilterFeature(lstFeature, pm);
		if (bRet) {
			bRet = DoFilterLibrary(lstLibrary, pm);
			if (bRet) {
				bRet = DoConfiguration(lstConfiguration, context);
			}
		}
		return bRet;
	}

	/*
	 * returns true if the library is supported otherwise returns false.
	 */
	private static boolean DoFilterLibrary(ArrayList<String> lstLibrary, PackageManager pm) {
		// An empty list passes. Otherwise every entry, trimmed, must equal some system shared
		// library name ignoring case. bRet is reset to false for each entry, and the first entry
		// without a match logs a warning and ends the loop, so ["a.lib", "b.lib"] fails on b.lib
		// even when a.lib is found.
		boolean bRet = false;

		if (lstLibrary.size() > 0) {
			String[] availableLibraries = pm.getSystemSharedLibraryNames();
			bRet = true;
			for (int i = 0; i < lstLibrary.size(); i++) {
				bRet = false;
				for (String lib : availableLibraries) {
					if (lstLibrary.get(i).trim().equalsIgnoreCase(lib)) {
						bRet = true;
						break;
					}
				}

				if (false == bRet) {
					m_logger.w(lstLibrary.get(i) + " is not supported on this device");
					break;
				}
			}
		} else {
			bRet = true;
		}
		return bRet;
	}

	/*
	 * returns true if the feature is supported otherwise returns false.
	 */
	private static boolean DoFilterFeature(ArrayList<ApkManifest.ManifestUsesFeature> lstFeature,
			PackageManager pm) {
		// Features are checked in list order, and the first unsupported required one returns
		// false. An empty list returns true.
		Iterator<ApkManifest.ManifestUsesFeature> itr = lstFeature.iterator();

		while (itr.hasNext()) {
			ApkManifest.ManifestUsesFeature feature = itr.next();

			if (feature.getRequired() == false) {

				// Skip check for optional features
				continue;
			}

			String strFeature = feature.geName();
			if (strFeature == null) {

				// Skip check for features with invalid names
				continue;
			}

			// Orientation features get the looser test in CheckOrientationRequired. Every other
			// feature must be reported by hasSystemFeature.
			if (PackageManager.FEATURE_SCREEN_LANDSCAPE.equals(strFeature)
					|| PackageManager.FEATURE_SCREEN_PORTRAIT.equals(strFeature)) {
				if (!CheckOrientationRequired(strFeature, pm)) {
					m_logger.w(strFeature + " is not supported on this device");
					return false;
				}
			} else if (!pm.hasSystemFeature(strFeature)) {
				m_logger.w(strFeature + " is not supported on this device");
				return false;
			}
		}

		return true;
	}

	/**
	 * Passes when the device declares the requested orientation, or declares neither orientation.
	 * A portrait requirement thus fails only on a device that declares landscape alone.
	 */
	private static boolean CheckOrientationRequired(String strFeature, PackageManager pm) {
		boolean bRet = pm.hasSystemFeature(strFeature);
		if (!bRet) {
			// A device that declares neither orientation feature is treated as supporting both.
			bRet = !pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE)
					&& !pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT);
		}
		return bRet;
	}

	/*
	 * returns true if the configuration is supported otherwise returns false.
	 */
	private static boolean DoConfiguration(ArrayList<String> lstConfiguration, Context ctx) {
		// An empty list passes. Boolean entries are tested against bits in reqInputFeatures. Value
		// entries are split at the delimiter, and the word after it is looked up among the
		// matching enum's names, ignoring case.
		boolean bRet = false;
		if (lstConfiguration.size() > 0) {
			final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo configInfo = activityManager.getDeviceConfigurationInfo();
			bRet = true; // Assume supported until an unsupported entry is found
			for (String strCfg : lstConfiguration) {
				// Checks that the constant contains the entry. A boolean entry is stored as
				// exactly this name, so it matches, and it passes only if the
				// INPUT_FEATURE_FIVE_WAY_NAV bit is set.
				if (ApkManifestConstants.QNAME_ATTR_FIVEWAYNAV.contains(strCfg)) {
					if ((configInfo.reqInputFeatures & ConfigurationInfo.INPUT_FEATURE_FIVE_WAY_NAV) == 0) {
						bRet = false;
						m_logger.w("INPUT_FEATURE_FIVE_WAY_NAV is not supported on this device");
						break;
					}
				} else if (ApkManifestConstants.QNAME_ATTR_HARDKEYBOARD.contains(strCfg)) {
					if ((configInfo.reqInputFeatures & ConfigurationInfo.INPUT_FEATURE_HARD_KEYBOARD) == 0) {
						bRet = false;
						m_logger.w("INPUT_FEATURE_HARD_KEYBOARD is not supported on this device");
						break;
					}
				} else if (strCfg.contains(ApkManifestConstants.QNAME_ATTR_KEYBOARDTYPE)) {
					// For android:reqKeyboardType|qwerty, configName is qwerty, which maps to 2. A
					// word that matches no enum name leaves bRet as the previous entry set it.
					String configName = strCfg.substring(strCfg.indexOf(ApkManifestConstants.MANIFEST_ELE_DELIMITER) + 1, strCfg.length());
					for (ApkManifestConstants.KeyBoardType checkedConfig : ApkManifestConstants.KeyBoardType.values()) {
						if (configName.trim().equalsIgnoreCase(checkedConfig.name())) {
							if (checkedConfig.getKbType() != configInfo.reqKeyboardType) {
								bRet = false;
								m_logger.w(checkedConfig.name() + " is not supported on this device");
							} else {
								bRet = true;
							}
							break;
						}
					}
					if (!bRet) {
						break;
					}
				} else if (strCfg.contains(ApkManifestConstants.QNAME_ATTR_NAVIGATION)) {
					String configName = strCfg.substring(strCfg.indexOf(ApkManifestConstants.MANIFEST_ELE_DELIMITER) + 1, strCfg.length());
					for (ApkManifestConstants.NavigationType checkedConfig : ApkManifestConstants.NavigationType.values()) {
						if (configName.trim().equalsIgnoreCase(checkedConfig.name())) {
							if (checkedConfig.getNavType() != configInfo.reqNavigation) {
								bRet = false;
								m_logger.w(checkedConfig.name() + " is not supported on this device");
							} else {
								bRet = true;
							}
							break;
						}
					}
					if (!bRet) {
						break;
					}
				} else if (strCfg.contains(ApkManifestConstants.QNAME_ATTR_TOUCHSCREEN)) {
					// The same scheme applies to touch screens: android:reqTouchScreen|finger
					// yields finger, whose code 3 is compared with reqTouchScreen.
					String configName = strCfg.substring(strCfg.indexOf(ApkManifestConstants.MANIFEST_ELE_DELIMITER) + 1, strCfg.length());
					for (ApkManifestConstants.TouchScreenReq checkedConfig : ApkManifestConstants.TouchScreenReq.values()) {
						if (configName.trim().equalsIgnoreCase(checkedConfig.name())) {
							if (checkedConfig.getTouchScreen() != configInfo.reqTouchScreen) {
								bRet = false;
								m_logger.w(checkedConfig.name() + " is not supported on this device");
							} else {
								bRet = true;
							}
							break;
						}
					}
					if (!bRet) {
						break;
					}
				}
			}
		} else {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * m_bFilter starts true, so isAllowed reports allowed when no filter unit was parsed. Each
	 * later unit overwrites the earlier result.
	 */
	public static class AppFilterManifestParser implements APKManifestParser.IAPKManifestParserCallback {
		private boolean m_bFilter = true;
		private Context m_context = null;

		public AppFilterManifestParser(Context context) {
			m_context = context;
		}

		@Override
		public void onApkManifestParsed(ApkManifest apkManifest) throws SAXException {
			m_bFilter = DoFiltering(m_context, apkManifest.getNotSupportedScreenList(), apkManifest.getUsesFeatureList(), apkManifest.getUsesLibraryList(), apkManifest.getconfigurationList());
		}

		public boolean isAllowed() {
			return m_bFilter;
		}
	}
}
