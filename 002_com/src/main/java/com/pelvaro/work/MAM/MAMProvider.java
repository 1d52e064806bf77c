/*
 * Serves other apps' requests for managed-app data through content-provider calls. Each request
 * URI uses path "p" plus a numeric code and passes its API version as query parameter "0". Each
 * call looks up the authorized calling package through MAMDBHelper and accepts only versions 1 to
 * 18. It then dispatches on the matched code to handlers that return in-memory cursors (query) or
 * row counts (update, delete). A static SparseArray, guarded by its own monitor, caches
 * last-interaction times per profile id and is written through to the interactions table. Key -1
 * holds a wall-clock reference that onTimeChange uses to detect clock rollback. Dictionary keys
 * are built from a caller half key, a per-security-group salt kept in the secret vault, and the
 * group name.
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
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.MDXProfileInfo;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.UserEntropyHelper;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.Dictionary;
import com.pelvaro.mdx.agent.subsystem.database.dao.DictionaryNotification;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MAMInteractionsTableHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXCredentialsDictionary;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXSpecialDictionary;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.mdx.lib.Encryption;
import com.pelvaro.mdx.lib.MDXDictionaryEncryption;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * query, update and delete read the database through mHelper, which attachInfo sets, and match
 * URIs with uriMatcher, which onCreate builds; both must be in place before any request is served.
 */
public class MAMProvider extends ContentProvider {

	/**
	 * Every registered path is this prefix followed by the decimal code, so CODE_READ_DICTIONARY
	 * (6) matches path "p6" under the provider authority.
	 */
	public static final String CODE_PATH = "p";
	/**
	 * Upper bound for the API version a caller may send; getApiVersion also reports it back, so a
	 * client can read it through code 0 before sending other requests.
	 */
	public static final int MY_API_VERSION = 18;

	private static final Logger m_logger = Logger.getLogger(MAMProvider.class);

	/**
	 * Keyed by profile id. For real profiles the values come from SystemClock.elapsedRealtime or
	 * from the client, while key -1 holds System.currentTimeMillis for clock checks. Every read
	 * and write locks this object, and a key missing from the map is loaded from the interactions
	 * table on first access.
	 */
	public static SparseArray<Long> mLastUserInteraction = new SparseArray<Long>();

	/**
	 * These indices are turned into decimal strings and used as query parameter names or
	 * ContentValues keys; for example, ARG_SECGROUP is read from parameter "6" and ARG_HALFKEY
	 * from "8".
	 */
	public static final int ARG_API_VERSION = 0;
	public static final int ARG_GET_KEYS = 1;
	public static final int ARG_REFRESH_POLICIES = 2;
	public static final int ARG_APP_TYPE = 3;
	public static final int ARG_LAST_USER_INTERACTION = 4;
	public static final int ARG_DICTIONARY = 5;
	public static final int ARG_SECGROUP = 6;
	public static final int ARG_SEQUENCE = 7;
	public static final int ARG_HALFKEY = 8;
	public static final int ARG_MESSENGER = 9;

	/**
	 * These codes double as UriMatcher results. query serves the read codes, update serves the
	 * write and notification codes, and delete acts only on CODE_DELETE_DICTIONARY.
	 */
	public static final int CODE_GET_API_VERSION = 0;
	public static final int CODE_GET_APP_INFO = 1;
	public static final int CODE_DEVICE_CHECK = 2;
	public static final int CODE_LAST_USER_INTERACTION = 3;
	public static final int CODE_SESSION_CHECK = 4;
	public static final int CODE_USER_ENTROPY_NOTIFICATION = 5;
	public static final int CODE_READ_DICTIONARY = 6;
	public static final int CODE_SAVE_DICTIONARY = 7;
	public static final int CODE_EDIT_DICTIONARY = 8;
	public static final int CODE_DELETE_DICTIONARY = 9;
	public static final int CODE_GET_SALT = 10;
	public static final int CODE_GET_CURRENT_LOCATION = 11;
	public static final int CODE_START_NOTIFY_DICTIONARY = 12;
	public static final int CODE_STOP_NOTIFY_DICTIONARY = 13;
	public static final int CODE_LOCATION_SERVICES_AVAILABLE = 14;
	public static final int CODE_GET_SHAREFILE_CONNECTOR = 15;
	public static final int CODE_GET_USER_ACCEPTED_KEYSTORE = 16;
	
	private static final int API_VERSION_1 = 1;
	private static final int API_VERSION_2 = 2;
	private static final int API_VERSION_3 = 3;
	private static final int API_VERSION_4 = 4;
	private static final int API_VERSION_5 = 5;
	private static final int API_VERSION_6 = 6;
	private static final int API_VERSION_7 = 7;
	private static final int API_VERSION_8 = 8;
	private static final int API_VERSION_9 = 9;
	private static final int API_VERSION_10 = 10;
	private static final int API_VERSION_11 = 11;
	private static final int API_VERSION_12 = 12;
	private static final int API_VERSION_13 = 13;
	private static final int API_VERSION_14 = 14;
	private static final int API_VERSION_15 = 15;
	private static final int API_VERSION_16 = 16;
	private static final int API_VERSION_17 = 17;
	private static final int API_VERSION_18 = 18;

	// Clock rollback tolerated before all profiles are logged off (70 minutes)
	private static final int ROLLBACK_MS_ALLOWED = 70 * 60 * 1000;

	/**
	 * Cursor column names "0", "1" and "2". readDictionary fills all three (application, sequence,
	 * value); every other handler returns a single column.
	 */
	public static final String COLUMN_0 = String.valueOf(0);
	public static final String COLUMN_1 = String.valueOf(1);
	public static final String COLUMN_2 = String.valueOf(2);

	/**
	 * Opened from the shared helper in attachInfo and closed in shutdown; each request fetches a
	 * fresh writable database from it.
	 */
	private MASSAndroidDatabaseHelper mHelper;
	private UriMatcher uriMatcher;
	private static final String INVALID_API_MSG = "Invalid API Version = ";

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// super.attachInfo runs first so that the context is attached before the agent is
		// initialized and the database helper is fetched from it.
		super.attachInfo(context, info);
		MDXProvider.initializeXMAgent(context);
		mHelper = MASSAndroidDatabaseHelper.getHelper(context);
	}

	@Override
	public void shutdown() {
		if (mHelper != null) {
			mHelper.close();
		}
		super.shutdown();
	}

	@Override
	public boolean onCreate() {
		PackageManager packageManager = getContext().getPackageManager();
		// Fallback authority used when the lookup below throws; the exception is swallowed so that
		// the matcher is still registered.
		String authority = "com.pelvaro.work.MAMProvider";
		try {
			// The component name is built from the runtime class, so the authority comes from
			// whichever manifest entry declares this class.
			ComponentName cn = new ComponentName(getContext().getPackageName(), this.getClass().getCanonicalName());
			authority = packageManager.getProviderInfo(cn, PackageManager.GET_META_DATA).authority;
		} catch (Exception ex) {
		}
		m_logger.i("MAMProvider authority = " + authority);

		// With a NO_MATCH root, any URI outside the paths registered below makes match return -1,
		// which the request methods log as "Unmatched URI".
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Each code is registered at its own path, for example "p0" for the API version and "p16"
		// for the accepted-certificate keystore; a code missing here would always reach the -1
		// branch.
		uriMatcher.addURI(authority, CODE_PATH + CODE_GET_API_VERSION, CODE_GET_API_VERSION);
		uriMatcher.addURI(authority, CODE_PATH + CODE_GET_APP_INFO, CODE_GET_APP_INFO);
		uriMatcher.addURI(authority, CODE_PATH + CODE_DEVICE_CHECK, CODE_DEVICE_CHECK);
		uriMatcher.addURI(authority, CODE_PATH + CODE_LAST_USER_INTERACTION, CODE_LAST_USER_INTERACTION);
		uriMatcher.addURI(authority, CODE_PATH + CODE_SESSION_CHECK, CODE_SESSION_CHECK);
		uriMatcher.addURI(authority, CODE_PATH + CODE_USER_ENTROPY_NOTIFICATION, CODE_USER_ENTROPY_NOTIFICATION);
		uriMatcher.addURI(authority, CODE_PATH + CODE_READ_DICTIONARY, CODE_READ_DICTIONARY);
		uriMatcher.addURI(authority, CODE_PATH + CODE_SAVE_DICTIONARY, CODE_SAVE_DICTIONARY);
		uriMatcher.addURI(authority, CODE_PATH + CODE_EDIT_DICTIONARY, CODE_EDIT_DICTIONARY);
		uriMatcher.addURI(authority, CODE_PATH + CODE_DELETE_DICTIONARY, CODE_DELETE_DICTIONARY);
		uriMatcher.addURI(authority, CODE_PATH + CODE_GET_SALT, CODE_GET_SALT);
		uriMatcher.addURI(authority, CODE_PATH + CODE_GET_CURRENT_LOCATION, CODE_GET_CURRENT_LOCATION);
		uriMatcher.addURI(authority, CODE_PATH + CODE_START_NOTIFY_DICTIONARY, CODE_START_NOTIFY_DICTIONARY);
		uriMatcher.addURI(authority, CODE_PATH + CODE_STOP_NOTIFY_DICTIONARY, CODE_STOP_NOTIFY_DICTIONARY);
		uriMatcher.addURI(authority, CODE_PATH + CODE_LOCATION_SERVICES_AVAILABLE, CODE_LOCATION_SERVICES_AVAILABLE);
		uriMatcher.addURI(authority, CODE_PATH + CODE_GET_SHAREFILE_CONNECTOR, CODE_GET_SHAREFILE_CONNECTOR);
		uriMatcher.addURI(authority, CODE_PATH + CODE_GET_USER_ACCEPTED_KEYSTORE, CODE_GET_USER_ACCEPTED_KEYSTORE);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The result stays null when the request is rejected by a check, when the code needs no
		// cursor, or when an exception is caught below, so a caller receives null rather than an
		// exception.
		Cursor result = null;

		try {
			SQLiteDatabase database = mHelper.getWritableDatabase();
			Context context = getContext();

			if (database == null) {
				m_logger.c("WTF: got null database");
			} else if (context == null) {
				m_logger.c("WTF: got null context");
			} else if (uri == null) {
				m_logger.c("WTF: got null Uri");
			} else {
				// A null package means the caller is not authorized. Only the version request, the
				// app-info request and, under MDM-only enrollment, dictionary reads are served to
				// such a caller.
				String authorizedAppPackage = MAMDBHelper.getAuthorizedAppPackage(context, database);
				int code = uriMatcher.match(uri);
				boolean allowMDMEnrollmentOnly = MDXProvider.isMDMOnlyEnrollment(context);

				if ((authorizedAppPackage != null) || (code == CODE_GET_API_VERSION) || (code == CODE_GET_APP_INFO)
						|| ((code == CODE_READ_DICTIONARY) && allowMDMEnrollmentOnly)) {
					// The version defaults to 0, so a missing or non-numeric parameter fails the
					// range check below. For example, "0=19" is rejected because 19 > 18, and
					// "0=abc" parses to nothing and stays 0.
					int apiVersion = 0;
					String temp = uri.getQueryParameter(String.valueOf(ARG_API_VERSION));
					if (!TextUtils.isEmpty(temp)) {
						try {
							apiVersion = Integer.valueOf(temp);
						} catch (NumberFormatException e) {
							m_logger.c("WTF: number format exception parsing " + temp + " for query code " + code);
						}
					}

					if ((apiVersion < API_VERSION_1) || (apiVersion > MY_API_VERSION)) {
						m_logger.e(INVALID_API_MSG + apiVersion + " for query code " + code);
					} else {
						// The profile id stays -1 for unauthorized callers, and commonInit also
						// returns -1 when the package has no profile; the handlers treat -1 as
						// having no profile.
						int profileId = -1;
						if (authorizedAppPackage != null) {
							// Besides resolving the profile, this seeds the interaction cache and,
							// on the first call in the process, runs onTimeChange.
							profileId = commonInit(context, database, authorizedAppPackage);
						}

						switch (code) {
						case CODE_GET_API_VERSION:
							result = getApiVersion(apiVersion, uri);
							break;
						case CODE_DEVICE_CHECK:
							result = deviceCheck(apiVersion, context, authorizedAppPackage, uri);
							break;
						case CODE_GET_APP_INFO:
							result = getAppInfo(apiVersion, context, authorizedAppPackage, uri);
							break;
						case CODE_LOCATION_SERVICES_AVAILABLE:
							result = isLocationServicesEnabled(apiVersion, context);
							break;
						case CODE_GET_CURRENT_LOCATION:
							result = getCurrentLocation(apiVersion, authorizedAppPackage, profileId);
							break;
						case CODE_LAST_USER_INTERACTION:
							result = getLastUserInteraction(apiVersion, context, database, uri, profileId);
							break;
						case CODE_SESSION_CHECK:
							result = getSessionCheck(apiVersion, authorizedAppPackage, database, uri);
							break;
						case CODE_READ_DICTIONARY: {
							String application = uri.getQueryParameter(String.valueOf(ARG_DICTIONARY));
							String secGroup = uri.getQueryParameter(String.valueOf(ARG_SECGROUP));
							// The key is either a static key derived from the calling package or a
							// half key from the URI combined with the group salt; getKey chooses
							// between them.
							byte key[] = getKey(uri, context, secGroup);

							result = readDictionary(apiVersion, context, application, secGroup, key,
									authorizedAppPackage, allowMDMEnrollmentOnly);

							break;
						}
						case CODE_GET_SHAREFILE_CONNECTOR:
							result = getShareFileConnector(apiVersion, context, authorizedAppPackage, uri);
							break;
						case CODE_GET_USER_ACCEPTED_KEYSTORE:
							result = getUserAcceptedKeystore(apiVersion, context, authorizedAppPackage, uri);
							break;
						case CODE_GET_SALT:
							result = getSalt(apiVersion, uri);
							break;
						// Dictionary writes and notification registration arrive through update,
						// so a query for these codes is only logged and returns null.
						case CODE_EDIT_DICTIONARY:
							m_logger.e("Unhandled URI Match = " + code);
							break;
						case CODE_SAVE_DICTIONARY:
							m_logger.e("Unhandled URI Match = " + code);
							break;
						case CODE_DELETE_DICTIONARY:
							m_logger.e("Unhandled URI Match = " + code);
							break;
						case CODE_START_NOTIFY_DICTIONARY:
							m_logger.e("Unhandled URI Match = " + code);
							break;
						case CODE_STOP_NOTIFY_DICTIONARY:
							m_logger.e("Unhandled URI Match = " + code);
							break;
						// The entropy notification is raised through update; a query for it
						// returns null without logging.
						case CODE_USER_ENTROPY_NOTIFICATION:
							break;
						// -1 is UriMatcher.NO_MATCH, the value given for any path that onCreate
						// did not register.
						case -1:
							m_logger.e("Unmatched URI = " + uri.toString());
							break;
						default:
							m_logger.e("Unhandled URI Match = " + code);
							break;
						}
					}
				}
			}
		} catch (NetworkOnMainThreadException e) {
			// Each catch logs the failure and leaves result at its last value, which is null here
			// because handlers assign result only after they return.
			m_logger.c("CRITICAL! NetworkOnMainThreadException from query for " + uri, e);
		} catch (NullPointerException e) {
			m_logger.c("CRITICAL! NullPointerException from query for " + uri, e);
		} catch (Exception e) {
			m_logger.c("CRITICAL! Exception from query for " + uri, e);
		}

		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Zero is returned for rejected, read-only, unmatched or failed updates; a value of 1
		// signals success for interaction, entropy and notification codes.
		int result = 0;

		try {
			SQLiteDatabase database = mHelper.getWritableDatabase();
			Context context = getContext();

			if (database == null) {
				m_logger.c("WTF: got null database");
			} else if (context == null) {
				m_logger.c("WTF: got null context");
			} else if (uri == null) {
				m_logger.c("WTF: got null Uri");
			} else {
				// Unlike query, update serves no code to an unauthorized caller.
				String authorizedAppPackage = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
				if (authorizedAppPackage != null) {
					int code = uriMatcher.match(uri);

					int apiVersion = 0;
					String temp = uri.getQueryParameter(String.valueOf(ARG_API_VERSION));
					if (!TextUtils.isEmpty(temp)) {
						try {
							apiVersion = Integer.valueOf(temp);
						} catch (NumberFormatException e) {
							m_logger.c("WTF: number format exception parsing " + temp + " for update code " + code);
						}
					}

					if ((apiVersion < API_VERSION_1) || (apiVersion > MY_API_VERSION)) {
						m_logger.e(INVALID_API_MSG + apiVersion + " for update code " + code);
					} else {
						// The profile id may be -1; setLastUserInteraction then declines to store
						// anything.
						int profileId = commonInit(getContext(), database, authorizedAppPackage);

						// Read-only codes are refused and leave the result at 0.
						if (code == CODE_GET_API_VERSION) {
							m_logger.e("Attempt to update Read-Only URI code = " + code);
						} else if (code == CODE_GET_APP_INFO) {
							m_logger.e("Attempt to update Read-Only URI code = " + code);
						} else if (code == CODE_DEVICE_CHECK) {
							m_logger.e("Attempt to update Read-Only URI code = " + code);
						} else if (code == CODE_LAST_USER_INTERACTION) {
							result = setLastUserInteraction(apiVersion, getContext(), uri, profileId, database, values);
						} else if (code == CODE_USER_ENTROPY_NOTIFICATION) {
							// Success is reported before the notification is created and
							// regardless of its outcome.
							result = 1;
							UserEntropyHelper.createNotification(getContext(), authorizedAppPackage, true);
						} else if (code == CODE_SAVE_DICTIONARY) {
							String application = uri.getQueryParameter(String.valueOf(ARG_DICTIONARY));
							String secGroup = uri.getQueryParameter(String.valueOf(ARG_SECGROUP));
							// A missing or non-numeric sequence makes Long.valueOf throw
							// NumberFormatException, which the generic catch below logs, so update
							// returns 0.
							long sequence = Long.valueOf(uri.getQueryParameter(String.valueOf(ARG_SEQUENCE)));
							// The long result of saveDictionary is narrowed to int, so -1 from a
							// read-only save reaches the caller as -1.
							return (int) saveDictionary(apiVersion, getContext(), application, secGroup, sequence,
									values, authorizedAppPackage);
						} else if (code == CODE_EDIT_DICTIONARY) {
							String application = uri.getQueryParameter(String.valueOf(ARG_DICTIONARY));
							String secGroup = uri.getQueryParameter(String.valueOf(ARG_SECGROUP));
							// The half key arrives Base64-encoded; when decoding fails halfKey
							// stays null and the edit still goes ahead with a null half key.
							String temporary = uri.getQueryParameter(String.valueOf(ARG_HALFKEY));
							byte halfKey[] = null;
							if (temporary != null) { 
								try {
									halfKey = Base64.decode(temporary, Base64.DEFAULT);
								} catch (IllegalArgumentException e) {
									m_logger.c("Half key was not a proper base64 encoded string", e);    
								}
							}
							return editDictionary(apiVersion, getContext(), application, secGroup, halfKey, values,
									authorizedAppPackage);
						} else if (code == CODE_START_NOTIFY_DICTIONARY) {
							// The notification codes read the dictionary name and security group
							// from ContentValues rather than from query parameters; null values
							// throw a NullPointerException, which is caught below and yields 0.
							String dictionary = values.getAsString(String.valueOf(ARG_DICTIONARY));
							String secGroup = values.getAsString(String.valueOf(ARG_SECGROUP));
							m_logger.i("Received Start DictionaryNotifications for " + authorizedAppPackage + ":"
									+ dictionary);
							// Returns 1 when the caller's package was registered for change
							// notifications on this dictionary, 0 otherwise.
							if (Dictionary.addNotification(mHelper, authorizedAppPackage, dictionary,
									secGroup))
							{
								result = 1;
							} else {
								result = 0;
							}
						} else if (code == CODE_STOP_NOTIFY_DICTIONARY) {
							String dictionary = values.getAsString(String.valueOf(ARG_DICTIONARY));
							m_logger.i("Received Stop DictionaryNotifications for " + authorizedAppPackage + ":"
									+ dictionary);
							// Removal is keyed by package and dictionary only; the security group
							// is not consulted.
							if (Dictionary.removeNotification(mHelper, authorizedAppPackage, dictionary))
							{
								result = 1;
							} else {
								result = 0;
							}
						} else if (code == -1) {
							m_logger.e("Unmatched URI = " + uri.toString());
							result = 0;
						} else {
							m_logger.e("Unhandled URI Match = " + code);
							result = 0;
						}
					}
				}
			}
		} catch (NetworkOnMainThreadException e) {
			m_logger.c("CRITICAL! NetworkOnMainThreadException from update for " + uri, e);
		} catch (NullPointerException e) {
			m_logger.c("CRITICAL! NullPointerException from update for " + uri, e);
		} catch (Exception e) {
			m_logger.c("CRITICAL! Exception from update for " + uri, e);
		}

		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Delete follows the same checks as update: an authorized caller is required, and an
		// invalid version or unknown code yields 0.
		int result = 0;

		try {
			SQLiteDatabase database = mHelper.getWritableDatabase();
			Context context = getContext();

			if (database == null) {
				m_logger.c("WTF: got null database");
			} else if (context == null) {
				m_logger.c("WTF: got null context");
			} else if (uri == null) {
				m_logger.c("WTF: got null Uri");
			} else {
				String authorizedAppPackage = MAMDBHelper.getAuthorizedAppPackage(getContext(), database);
				if (authorizedAppPackage != null) {
					int code = uriMatcher.match(uri);

					int apiVersion = 0;
					String temp = uri.getQueryParameter(String.valueOf(ARG_API_VERSION));
					if (!TextUtils.isEmpty(temp)) {
						try {
							apiVersion = Integer.valueOf(temp);
						} catch (NumberFormatException e) {
							m_logger.c("WTF: NumberFormatException parsing " + temp + " for delete code " + code);
						}
					}

					if ((apiVersion < API_VERSION_1) || (apiVersion > MY_API_VERSION)) {
						m_logger.e(INVALID_API_MSG + apiVersion + " for delete code = " + code);
					} else {
						// The returned profile id is not needed here; the call is kept for its
						// side effect of seeding the interaction cache.
						commonInit(getContext(), database, authorizedAppPackage);

						// Only dictionary deletion is served; any other matched code leaves the
						// result at 0 without logging.
						if (code == CODE_DELETE_DICTIONARY) {
							String application = uri.getQueryParameter(String.valueOf(ARG_DICTIONARY));
							String secGroup = uri.getQueryParameter(String.valueOf(ARG_SECGROUP));
							result = deleteDictionary(apiVersion, getContext(), application, secGroup, database);
						} else if (code == -1) {
							m_logger.e("Unmatched URI = " + uri.toString());
							result = 0;
						}

					}
				}
			}
		} catch (NetworkOnMainThreadException e) {
			m_logger.c("CRITICAL! NetworkOnMainThreadException from delete for " + uri, e);
		} catch (NullPointerException e) {
			m_logger.c("CRITICAL! NullPointerException from delete for " + uri, e);
		} catch (Exception e) {
			m_logger.c("CRITICAL! Exception from delete for " + uri, e);
		}

		return result;
	}

	/**
	 * Loads a profile's stored interaction time into the cache the first time the id is seen.
	 * After that the in-memory value is authoritative and the table is no longer re-read for that
	 * id.
	 */
	private static void commonInit(SQLiteDatabase database, int profileId) {
		synchronized (mLastUserInteraction) {
			if (mLastUserInteraction.indexOfKey(profileId) < 0) {
				mLastUserInteraction.put(profileId, MAMInteractionsTableHelper.getLastUserInteraction(database, profileId));
			}
		}
	}

	/**
	 * Resolves the package's profile id. When the id is valid and the cache is still empty, it
	 * runs onTimeChange first, which seeds key -1 and checks for rollback. It then caches the
	 * profile's own entry and returns the id, or -1 when no profile exists.
	 */
	private static int commonInit(Context context, SQLiteDatabase mMASSDB, String packageName) {
		int profileId = MobileAppManagementHelper.getMamAppProfileIdFromDb(mMASSDB, packageName);
		if (profileId != -1) {
			synchronized (mLastUserInteraction) {
				// onTimeChange takes the same lock again on this thread; Java monitors are
				// reentrant, so the nested synchronized blocks do not deadlock.
				if (mLastUserInteraction.size() == 0) {
					onTimeChange(context);
				}
			}
			commonInit(mMASSDB, profileId);
		}
		return profileId;
	}

	/**
	 * Builds the dictionary key. Under MDM-only enrollment the key is derived from the first
	 * calling package, and it is null when there is none. Otherwise the Base64 half key in
	 * parameter "8" is combined with the group salt and name. A missing or empty half key yields
	 * null, which readDictionary refuses for special dictionaries.
	 */
	private static byte[] getKey(Uri uri, Context context, String secGroup) {
		byte key[] = null;
		boolean allowMDMEnrollmentOnly = MDXProvider.isMDMOnlyEnrollment(context);

		if (allowMDMEnrollmentOnly == true) {
			String [] pkgs = MAMDBHelper.getCallingAppPackages(context);
			if ((pkgs == null) || (pkgs.length == 0))
				return key;

			key = MDXDictionaryEncryption.generateStaticEncKey(pkgs[0]);
		} else {
			String encKey = uri.getQueryParameter(String.valueOf(ARG_HALFKEY));

			if (!TextUtils.isEmpty(encKey)) {
				try {
					key = Base64.decode(encKey, Base64.DEFAULT);
				} catch (IllegalArgumentException e) {
					m_logger.c("Key was not a proper base64 encoded string", e);    
				}

				byte salt[] = getSecurityGroupSalt(context, secGroup);
				key = MDXDictionaryEncryption.buildKey(key, salt, secGroup);
			}	
		}
		return key;
	}

	/**
	 * The requested version is ignored; the cursor always carries one row holding MY_API_VERSION.
	 */
	private Cursor getApiVersion(int apiVersion, Uri uri) {
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });

		result.addRow(new Object[] { Integer.valueOf(MY_API_VERSION) });

		return result;
	}

	/**
	 * Returns a one-row cursor holding the raw salt bytes as a blob for the group in parameter
	 * "6", or null when no salt exists and one could not be created.
	 */
	private Cursor getSalt(int apiVersion, Uri uri) {
		String secGroup = uri.getQueryParameter(String.valueOf(ARG_SECGROUP));

		byte[] salt = getSecurityGroupSalt(getContext(), secGroup);
		MatrixCursor result = null;
		if (salt == null) {
			m_logger.e("getSalt() returned null salt!");
		} else {
			result = new MatrixCursor(new String[] { COLUMN_0 });
			result.addRow(new Object[] { salt });
		}
		return result;
	}

	/**
	 * The vault entry name is "salt" for a null or empty group and "salt.<group>" otherwise, so
	 * group "g1" maps to "salt.g1". The first request creates 128 random bytes and stores them,
	 * and later requests return the stored bytes. The method returns null only when random filling
	 * fails.
	 */
	public static byte[] getSecurityGroupSalt(Context context, String secGroup) {
		if (secGroup == null) {
			secGroup = "";
		}
		String key = "salt" + (secGroup.isEmpty() ? "" : ("." + secGroup));
		byte[] result = MDXAgent.agent.secretVaultAPIs().getGenericVaultValue(context, key);

		if (result == null) {
			result = new byte[128];
			if (Encryption.fillWithRandomBytes(result)) {
				m_logger.i("Salt was not found so a new salt was created (key=" + key + ").");
				MDXAgent.agent.secretVaultAPIs().setGenericVaultValue(context, key, result);
			} else {
				result = null;
				m_logger.e("Failed to create a salt!");
			}
		}
		return result;
	}

	/**
	 * Returns 0 when the profile has no cached entry, so callers cannot tell a missing entry from
	 * a stored zero.
	 */
	private static long getLastUserInteraction(int profileId) {
		long result = 0;

		Long currentLastUserInteraction;
		synchronized (mLastUserInteraction) {
			currentLastUserInteraction = mLastUserInteraction.get(profileId);
		}
		if (currentLastUserInteraction != null) {
			result = currentLastUserInteraction.longValue();
		}

		return result;
	}

	/**
	 * Makes sure the profile's entry is loaded from the table before reading it, so a profile
	 * never seen in this process still returns its persisted value.
	 */
	public static long getLastUserInteraction(Context context, SQLiteDatabase mMASSDB, int profileID) {
		commonInit(mMASSDB, profileID);
		return getLastUserInteraction(profileID);
	}

	/**
	 * Returns a cursor with no rows for profile -1; otherwise it returns one row and, like
	 * commonInit, fills the cache from the table on a miss.
	 */
	private Cursor getLastUserInteraction(int apiVersion, Context context, SQLiteDatabase mMASSDB, Uri uri,
			int profileId) {
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });
		if (profileId != -1) {
			long lastUserInteraction = 0;
			synchronized (mLastUserInteraction) {
				if (mLastUserInteraction.indexOfKey(profileId) < 0) {
					lastUserInteraction = MAMInteractionsTableHelper.getLastUserInteraction(mMASSDB, profileId);
					mLastUserInteraction.put(profileId, lastUserInteraction);
				} else  {
					Long lui = mLastUserInteraction.get(profileId);
					if (lui != null) {
						lastUserInteraction = lui;
					}
				}
			}
			result.addRow(new Object[] { lastUserInteraction });
		}

		return result;
	}

	/**
	 * The cursor is filled by MDXProvider.handleRefreshAPI. The two flags go through
	 * Boolean.valueOf, so an absent parameter or anything other than "true" (ignoring case) means
	 * false.
	 */
	private Cursor getAppInfo(int apiVersion, Context context, String authorizedPackage, Uri uri) {
		SQLiteDatabase mMASSDB = mHelper.getWritableDatabase();
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });

		MDXProvider.handleRefreshAPI(context, authorizedPackage, result, mMASSDB, uri,
				Boolean.valueOf(uri.getQueryParameter(String.valueOf(ARG_GET_KEYS))),
				Boolean.valueOf(uri.getQueryParameter(String.valueOf(ARG_REFRESH_POLICIES))),
				uri.getQueryParameter(String.valueOf(ARG_APP_TYPE)));

		return result;
	}

	/**
	 * The location bundle is marshalled into a Parcel and Base64-encoded without padding into one
	 * string column, so the client must unmarshall it with the same Parcel format.
	 */
	private Cursor getCurrentLocation(int apiVersion, String packageName, int profileId) {
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });
		Bundle current_location = GeofenceUtils.getCurrentLocation(getContext(), packageName, profileId);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(current_location);
		String current_Location = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
		// The Parcel goes back to the pool only after its bytes have been turned into the string.
		parcel.recycle();
		result.addRow(new Object[] { current_Location });

		return result;
	}

	/**
	 * One integer row whose value comes straight from GeofenceUtils.
	 */
	private Cursor isLocationServicesEnabled(int apiVersion, Context context) {
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });
		int availability = GeofenceUtils.isLocationServicesEnabled(context);
		result.addRow(new Object[] { availability });
		return result;
	}

	/**
	 * The single-column cursor is passed to MDXProvider.handleDeviceCheckAPI, which fills its
	 * rows.
	 */
	private Cursor deviceCheck(int apiVersion, Context context, String authorizedPackage, Uri uri) {
		SQLiteDatabase mMASSDB = mHelper.getWritableDatabase();
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });

		MDXProvider.handleDeviceCheckAPI(context, authorizedPackage, result, mMASSDB);

		return result;
	}

	/**
	 * Updates the cache first and then persists the value, trying an update and falling back to an
	 * insert when no row exists. If both change zero rows the failure is only logged and the cache
	 * keeps the new value.
	 */
	private static void setLastUserInteraction(SQLiteDatabase mMASSDB, int profileId, long lastUserInteraction) {
		synchronized (mLastUserInteraction) {
			mLastUserInteraction.put(profileId, lastUserInteraction);
		}

		long numUpdated = MAMInteractionsTableHelper.setLastUserInteraction(mMASSDB, profileId, lastUserInteraction);
		if (numUpdated == 0) {
			numUpdated = MAMInteractionsTableHelper.insertLastUserInteraction(mMASSDB, profileId, lastUserInteraction);
			if (numUpdated == 0) {
				m_logger.e("Failed to insert lastUserInteraction for profile ID = " + profileId);
			}
		}
	}

	/**
	 * Records the time since boot in milliseconds; because that counter restarts at boot,
	 * onBootCompleted clears the stored rows.
	 */
	public static void updateLastUserInteraction(SQLiteDatabase mMASSDB, int profileID) {
		setLastUserInteraction(mMASSDB, profileID, SystemClock.elapsedRealtime());
	}

	/**
	 * Stores wall-clock time under key -1, the reference point onTimeChange compares against.
	 */
	public static void updateValidClock(SQLiteDatabase mMASSDB) {
		setLastUserInteraction(mMASSDB, -1, System.currentTimeMillis());
	}

	/**
	 * Stores the client-supplied value from ContentValues key "4" and returns 1. It returns 0
	 * without storing when the value is absent, zero, or the profile is unknown.
	 */
	private int setLastUserInteraction(int apiVersion, Context context, Uri uri, int profileId, SQLiteDatabase mMASSDB,
			ContentValues values) {
		int result = 0;

		Long lastUserInteraction = values.getAsLong(String.valueOf(ARG_LAST_USER_INTERACTION));
		if ((lastUserInteraction != null) && (lastUserInteraction.longValue() != 0) && (profileId != -1)) {
			setLastUserInteraction(mMASSDB, profileId, lastUserInteraction.longValue());
			result = 1;
		}

		return result;
	}

	/**
	 * The profile id is looked up again here instead of reusing the one from commonInit, and -1 is
	 * passed through to SilentAuthHandler unchanged.
	 */
	private Cursor getSessionCheck(int apiVersion, String authorizedPackage, SQLiteDatabase mMASSDB, Uri uri) {
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });
		int profileId = MobileAppManagementHelper.getMamAppProfileIdFromDb(mMASSDB, authorizedPackage);

		result.addRow(new Object[] { SilentAuthHandler.getSessionCheck(getContext(), authorizedPackage, profileId) });

		return result;
	}

	/**
	 * Compares the current wall clock with the reference under key -1, which ROLLBACK_MS_ALLOWED
	 * (4,200,000 ms) bounds. With a stored 10,000,000, a current 5,000,000 gives 9,200,000 <
	 * 10,000,000, a rollback. A current 6,000,000 is a minor rollback, and 11,000,000 advances the
	 * reference.
	 */
	public static void onTimeChange(Context context) {
		SQLiteDatabase mMASSDB = MASSAndroidDatabaseHelper.getHelper(context).getWritableDatabase();
		commonInit(mMASSDB, -1);
		long lastUserInteraction = getLastUserInteraction(-1);
		long currentTime = System.currentTimeMillis();
		if ((currentTime + ROLLBACK_MS_ALLOWED) < lastUserInteraction) {
			m_logger.e("Clock rollback detected");
			MDXAgent.agent.authAPIs().logOffAllProfiles(context);
			// The reason is a 32-byte buffer holding the big-endian int 1 followed by zeros, saved
			// in the vault under "enterpriseLogonReason".
			byte[] reason = ByteBuffer.allocate(32).putInt(1).array();
			if (!MDXAgent.agent.secretVaultAPIs().setGenericVaultValue(context, "enterpriseLogonReason", reason)) {
				m_logger.e("Failed to set enterprise log on reason = " + 1);
			}
		} else if (currentTime > lastUserInteraction) {
			m_logger.i("Clock change detected");
			// Only forward moves update the reference. Minor rollbacks leave it in place, so
			// successive small rollbacks are all measured against the same highest time.
			setLastUserInteraction(mMASSDB, -1, currentTime);
		} else {
			m_logger.i("Minor Clock rollback");
		}
	}

	/**
	 * Clears the persisted interaction rows and closes the helper; the in-memory cache is left
	 * untouched.
	 */
	public static void onBootCompleted(Context context) {
		m_logger.i("Boot completed");
		MASSAndroidDatabaseHelper helper = MASSAndroidDatabaseHelper.getHelper(context);
		SQLiteDatabase mMASSDB = helper.getWritableDatabase();
		MAMInteractionsTableHelper.clearLastUserInteractions(mMASSDB);
		helper.close();
	}

	/**
	 * Special dictionaries need both an access check and a non-null key, while ordinary ones are
	 * read by group through the helper. The cursor holds one row (application, sequence, value) or
	 * none, and it is built in memory before the helper is closed.
	 */
	private static Cursor readDictionary(int apiVersion, Context context, String application, String secGroup, byte[] key, String AuthorizedApp,
			boolean allowMDMEnrollmentOnly) {
		m_logger.d("readDictionary " + application + ":" + secGroup + " MDM Only = " + allowMDMEnrollmentOnly);
		MASSAndroidDatabaseHelper helper = MASSAndroidDatabaseHelper.getHelper(context);
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0, COLUMN_1, COLUMN_2 });

		Dictionary dictionary = null;
		if (Dictionary.isSpecialDictionary(application)) {
			if (Dictionary.isSpecialDictionaryAccessAllowed(context, application, AuthorizedApp)) {
				if (key != null) {
					dictionary = MDXSpecialDictionary.getSpecialDictionary(context, application, secGroup, key);
				} else {
					m_logger.e("Did not get encryption key for " + application + " request");
				}

			} else {
				m_logger.e("Access not allowed to " + application);
			}
		} else {
			dictionary = new Dictionary(helper, application, secGroup);
		}

		if (dictionary != null) {
			result.addRow(new Object[] { application, Long.valueOf(dictionary.getSequence()), dictionary.getValue() });
		}

		helper.close();
		return result;
	}

	/**
	 * Returns -1 for read-only dictionaries. If access is refused, it returns the caller's
	 * sequence without writing anything. Otherwise it returns the update result: negative is
	 * logged as a failure, 0 notifies 65536, and any other value notifies 65537.
	 */
	private static long saveDictionary(int apiVersion, Context context, String application, String secGroup, long sequence,
			ContentValues values, String AuthorizedApp) {
		long result = -1;

		m_logger.d("saveDictionary " + application + ":" + secGroup);
		if (Dictionary.isReadOnly(application)) {
			m_logger.e("Attempt to save read-only Dictionary = " + application);
		} else {
			MASSAndroidDatabaseHelper helper = MASSAndroidDatabaseHelper.getHelper(context);
			result = sequence;
			if (Dictionary.isSpecialDictionaryAccessAllowed(context, application, AuthorizedApp)) {

				byte[] value = values.getAsByteArray(String.valueOf(ARG_DICTIONARY));
				result = Dictionary.updateDictionary(helper, application, secGroup, value, sequence);
				if (result < 0) {
					m_logger.e("Failed to update dictionary = " + application);
				} else {
					// 65536: new dictionary saved, 65537: existing dictionary updated
					DictionaryNotification.sendNotifications(
							context,
							helper.getReadableDatabase(),
							application,
							secGroup,
							(result == 0) ? 65536 : 65537
							);
				}
			}
			helper.close();
		}
		return result;
	}

	/**
	 * Returns null when no salt exists or the key cannot be built. After use only the first byte
	 * of the built key is set to zero.
	 */
	public static Bundle getDictionaryBundle(Context context, String application, String secGroup, byte halfKey[]) {
		Bundle b = null;
		MASSAndroidDatabaseHelper helper = MASSAndroidDatabaseHelper.getHelper(context);
		byte salt[] = getSecurityGroupSalt(context, secGroup);
		if (salt != null) {
			byte keyFinal[] = MDXDictionaryEncryption.buildKey(halfKey, salt, secGroup);
			if (keyFinal != null) {
				b = Dictionary.getDictionaryBundle(helper, application, secGroup, keyFinal);
			}
			if (keyFinal != null && keyFinal.length > 0)
				Array.set(keyFinal, 0, (byte)0);
		}

		return b;
	}    

	/**
	 * Returns 0 for read-only dictionaries, refused access, a null value or a missing salt. For
	 * the credentials dictionary it re-reads the bundle with the same half key, refreshes the
	 * stored password and notifies 65537 even when the edit changed nothing. Other dictionaries
	 * notify only when rows changed.
	 */
	private static int editDictionary(int apiVersion, Context context, String application, String secGroup, byte[] half_key, ContentValues values,
			String authorizedApp) {
		int result = 0;

		m_logger.d("editDictionary " + application + ":" + secGroup);
		if (Dictionary.isReadOnly(application)) {
			m_logger.e("Attempt to edit read-only Dictionary = " + application);
		} else {
			MASSAndroidDatabaseHelper helper = MASSAndroidDatabaseHelper.getHelper(context);
			if (Dictionary.isSpecialDictionaryAccessAllowed(context, application, authorizedApp)) {

				byte[] value = values.getAsByteArray(String.valueOf(ARG_DICTIONARY));
				if (value != null) {
					byte salt[] = getSecurityGroupSalt(context, secGroup);
					if (salt != null) {
						byte[] keyFinal = MDXDictionaryEncryption.buildKey(half_key, salt, secGroup);  
						result = Dictionary.editDictionary(helper, application, secGroup, value, keyFinal);
						if (MDXCredentialsDictionary.isMDXCredentialsDictionary(application) == true) {
							Bundle b = getDictionaryBundle(context, application, secGroup, half_key);
							if (b!=null) {
								MDXCredentialsDictionary.setPassword(b.getByteArray("password"));
								MDXCredentialsDictionary.dictionaryBundle.putByteArray("password", b.getByteArray("password"));
							}
							DictionaryNotification.sendNotifications(context, helper.getWritableDatabase(), application, secGroup,
									65537);
						} else if (result > 0) {
							DictionaryNotification.sendNotifications(context, helper.getWritableDatabase(), application, secGroup,
									65537);
						}
						if (keyFinal!=null && keyFinal.length>0)
							Array.set(keyFinal, 0, (byte)0);
					}
				}
			}
			helper.close();
		}
		return result;
	}

	/**
	 * The authorized package is resolved again through a new helper, while the delete and
	 * notification use the database passed in by the caller.
	 */
	private static int deleteDictionary(int apiVersion, Context context, String application, String secGroup, SQLiteDatabase mMASSDB) {
		int result = 0;

		m_logger.d("deleteDictionary " + application + ":" + secGroup);
		if (Dictionary.isReadOnly(application)) {
			m_logger.e("Attempt to delete read-only Dictionary = " + application);
		} else {
			MASSAndroidDatabaseHelper helper = MASSAndroidDatabaseHelper.getHelper(context);
			String authorizedPackage = MAMDBHelper.getAuthorizedAppPackage(context, helper.getWritableDatabase());
			if (Dictionary.isSpecialDictionaryAccessAllowed(context, application, authorizedPackage)) {
				result = Dictionary.deleteDictionary(mMASSDB, application, secGroup);
				if (result > 0) {
					// 65538: dictionary deleted
					DictionaryNotification.sendNotifications(context, mMASSDB, application, secGroup,
							65538);
				}
			}
		}
		return result;
	}

	/**
	 * Uses the package-manager lookup for the profile id rather than the one in commonInit. The
	 * connector bundle is marshalled and encoded like getCurrentLocation, and an unknown profile
	 * gives a cursor with no rows.
	 */
	private Cursor getShareFileConnector(int apiVersion, Context context,String authorizedPackage, Uri uri) {

		SQLiteDatabase mMASSDB = mHelper.getWritableDatabase();
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });

		int profileId = MAMDBHelper.getProfileId(mMASSDB, context.getPackageManager(), authorizedPackage);

		if (profileId != -1) {
			Bundle current_connector = SilentAuthHandler.getShareFileConnector(context, authorizedPackage, profileId);
			final Parcel parcel = Parcel.obtain();
			parcel.writeBundle(current_connector);
			String shareFileConnector = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
			parcel.recycle();
			result.addRow(new Object[] { shareFileConnector });
		}
		else {
			m_logger.e("Got invalid profile Id");
		}

		return result;


	}


	/**
	 * A failure looking up the profile is logged and treated as having no profile. A row is
	 * produced only when the profile has a cached keystore, with its char-array password and the
	 * keystore bytes in one marshalled bundle.
	 */
	private Cursor getUserAcceptedKeystore(int apiVersion, Context context,	String authorizedPackage, Uri uri) {
		SQLiteDatabase mMASSDB = mHelper.getWritableDatabase();
		MatrixCursor result = new MatrixCursor(new String[] { COLUMN_0 });

		int profileId = MAMDBHelper.getProfileId(mMASSDB, context.getPackageManager(), authorizedPackage);

		MDXProfileInfo mdxProfileInfo = null;
		try {
			mdxProfileInfo = MDXAgent.agent.profileAPIs().getProfileInfo(profileId);
		} catch (Exception ex) {
			m_logger.e("Exception thrown from getProfileInfo", ex);
		}

		if (mdxProfileInfo != null && mdxProfileInfo.userAcceptedCertsCacheAsKeystore != null) {
			// The capacity of 2 matches the two entries put below; the bundle is encoded the same
			// way as the location and connector bundles.
			final Bundle keystoreBundle = new Bundle(2);
			keystoreBundle.putCharArray("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", mdxProfileInfo.keystorePassword);
			keystoreBundle.putByteArray("USER_ACCEPTED_CERTS_KEY_STORE", mdxProfileInfo.userAcceptedCertsCacheAsKeystore);
			final Parcel parcel = Parcel.obtain();
			parcel.writeBundle(keystoreBundle);
			String encodedUserKeystore = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
			parcel.recycle();
			result.addRow(new Object[] {encodedUserKeystore});
		}

		return result;

	}

}
