/*
 * Stores and reads site rows in the SQLite "Sites" table and keeps the vault entries that let a
 * site sign in offline in step with them. Lookup methods return either a Site loaded through
 * refresh or a Cursor that the caller must close. addAccount first sets up the vault from the
 * password and worxPin, then writes the site with its gateways, beacons, services, password rules
 * and Account row inside one database transaction. The offline methods branch on three Site flags,
 * isUserEntropyFlagEnabled, isOfflinePasswordFlagEnabled and isPasswordCachingFlagEnabled, move
 * the worxPin hash, salt and iteration count, the cached password and the password random-number
 * check between EntropySecretVault keys, and write Site fields back with site.update(). Past
 * worxPins are kept as one length-prefixed blob under "worxPinHistory" in GenericSecretVault.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.Utils;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authmanager.networklocation.Beacon;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.fingerprint.RSAModel;
import com.pelvaro.work.fingerprint.TouchIDHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.securityutils.SecretKeyDecryptor;
import com.pelvaro.work.securityutils.SecretKeyEncryptor;
import com.pelvaro.work.securityutils.SecretKeySecurity;
import com.tellelin.monitor.Monitor;
import com.tellelin.service.Upgrade64bitHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>This Helper class is for data retrieval/save of those property values which affect the app environment. i.e.<li> Sites.</li><li> Gateways</li><li> Application.</li></p>
 */
public class SiteHelper
{
	private static final Logger logger = Logger.getLogger(SiteHelper.class.getSimpleName());

	/**
	 * Iteration count used for every worxPin hash, password encryption and history entry created
	 * here; it is also written to the vault under "worxPinIterationCount" so that later decryption
	 * uses the count the value was made with.
	 */
	public static final int WORXPIN_DEFAULT_ITERATION_COUNT = 10000;
	/**
	 * Floor for an iteration count read back from the vault: wherever the stored count is lower,
	 * the decrypt step is skipped, so such values are treated as unusable rather than decrypted.
	 */
	public static final int WORXPIN_MINIMUM_ITERATION_COUNT = 1024;
	/**
	 * Only siteName is projected because callers of the server-address lookup just test whether a
	 * row exists.
	 */
	private static final String[] PROFILE_EXISTS_PROJECTION = { "siteName" };

	/**
	 * True when the Sites table holds at least one row of any type; the two-column projection
	 * keeps the query small, and the cursor is closed before returning.
	 */
	public static boolean isAnyAccountConfigured(final AndroidDatabaseHelper dbHelper)
	{
		boolean returnVal = false;
		final String[] profileColumns = { "_id", "siteType" };
		final Cursor profileCursor = SiteHelper.getAllProfilesWithColumns(dbHelper, profileColumns);
		returnVal = profileCursor.moveToFirst();
		profileCursor.close();
		return returnVal;
	}

	public static Cursor getProfileByServerAddress(final AndroidDatabaseHelper dbHelper, final String serverAddress)
	{
		final SQLiteDatabase sqldb = dbHelper.getReadableDatabase();
		// This is a substring match on both sides, so "host" also matches "myhost.example". A % or
		// _ inside the address matches only itself. The caller must close the returned cursor.
		final Cursor profileCursor = sqldb.query("Sites",
			PROFILE_EXISTS_PROJECTION, "hostName LIKE ? ESCAPE '\\'", new String[] { "%" + serverAddress.replaceAll("[\\\\%_]", "\\\\$0") + "%" }, null, null, null);

		return profileCursor;
	}

	/**
	 * Resolves a gateway address to its owning site: the first gateway row matching AGFqdn
	 * supplies m_profileId, which is then loaded by id. Returns null when no gateway matches or
	 * when the profile row no longer exists.
	 */
	public static Site getProfileByAGAddress(final AndroidDatabaseHelper dbHelper, final String AGFqdn)
	{
		Site site = null;
		final Cursor profileCursor = GatewayHelper.getGatewayByAddress(dbHelper, AGFqdn);
		if (profileCursor.moveToFirst())
		{
			final Gateway gateway = Gateway.createFromCursor(dbHelper, profileCursor);

			// The gateway cursor is closed before getAccount runs its own query, and the else
			// branch closes it too, so neither path leaves it open.
			profileCursor.close();
			site = getAccount(dbHelper, gateway.m_profileId);
		}
		else
		{
			profileCursor.close();
		}

		return site;
	}

	/**
	 * @param dbHelper
	 * @param serverAddress String of server name field in onboarding
	 * @return Flag of whether profile exists in db.
	 */
	public static boolean isProfilePresentWithServerAddress(final AndroidDatabaseHelper dbHelper, final String serverAddress)
	{
		boolean returnVal = false;
		final Cursor profileCursor = getProfileByServerAddress(dbHelper, serverAddress);
		returnVal = profileCursor.moveToFirst();
		if (returnVal == false)
		{
			/*
			 * The Server address column can either be the App Controller or NetScaler gateway ip.
			 * The above query handles the server address case, so just adding the check for a gateway with the matching address.
			 */
			returnVal = (getProfileByAGAddress(dbHelper, serverAddress) != null);
		}

		// The first cursor stays open across the gateway fallback and is closed only here,
		// whatever the outcome.
		profileCursor.close();
		return returnVal;
	}

	/**
	 * True only when the username stored in GenericSecretVault matches case-insensitively and a
	 * gateway with AGAddress maps to an existing site; because of the short-circuit, the gateway
	 * query runs only after the names match.
	 */
	public static boolean isProfilePresentForCredentials(final AndroidDatabaseHelper dbHelper, final String AGAddress, final String username)
	{
		return (Utils.convertBytesToString(GenericSecretVault.getValue(Monitor.getAppContext(), "username")).equalsIgnoreCase(username)
			&& getProfileByAGAddress(dbHelper, AGAddress) != null);
	}

	/**
	 * Loads a Site by primary key. The cursor only proves that the row exists and is closed at
	 * once; refresh() on a new Site with m_siteId set does the actual load. Returns null for an
	 * unknown id.
	 */
	public static Site getAccount(final AndroidDatabaseHelper dbHelper, final int accountId)
	{
		Site account = null;
		final Cursor cursor = dbHelper.getReadableDatabase().query(
			"Sites",
			null, "_id = ?", new String[] { Integer.toString(accountId) },
			null, null, null);

		if (cursor.moveToFirst())
		{
			cursor.close();
			account = new Site(dbHelper);
			account.m_siteId = accountId;
			account.refresh();
		}
		else
		{
			cursor.close();
		}

		return account;
	}

	/**
	 * Builds a "host[:port]" string for a site. The join pairs each site with the gateway it owns
	 * that is also named as its DefaultGatewayId; only when no such pair exists does it fall back
	 * to the hostName of a Sites row. Returns null when both queries are empty or the chosen value
	 * does not parse as a URL.
	 */
	public static String getServerAddress(final Context context)
	{
		String serverAddress = null;
		final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
		final SQLiteDatabase sdb = dbHelper.getReadableDatabase();

		final String query =
			"select g.GatewayAddress,s.hostName from GatewaysTable g, Sites s"
				+ " where g.profileId == s._id and s.DefaultGatewayId == g._id";
		final Cursor agGatewaysCursor = sdb.rawQuery(query, null);

		String serverUrl = null;
		// Only the first joined row is read; the query has no ORDER BY, so with several sites the
		// row used is whichever one SQLite returns first.
		if (agGatewaysCursor.moveToFirst() == true)
		{
			serverUrl = agGatewaysCursor.getString(0);
			logger.d("Got a AG in the query...");
			agGatewaysCursor.close();
		}
		else
		{
			agGatewaysCursor.close();
			logger.d("Got only AppC in the query...");
			final Cursor appCCursor = sdb.query("Sites",
				new String[] { "hostName" }, null, null,
				null, null, null);
			if (appCCursor.moveToFirst() == true)
			{
				serverUrl = appCCursor.getString(0);
			}
			else
			{
				logger.d("Got nothing in the query...");
			}
			appCCursor.close();
		}

		if (serverUrl != null)
		{
			try
			{
				final URL url = new URL(serverUrl);
				serverAddress = url.getHost() + ((url.getPort() != -1) ? ":" + url.getPort() : "");
			}
			catch (final MalformedURLException e)
			{
			}
		}

		// This method gets its helper from the context itself and closes it before returning;
		// methods that receive a helper from the caller leave it open.
		dbHelper.close();
		return serverAddress;
	}

	/**
	 *
	 * @param dbHelper : Database Helper
	 * @param serviceRecordId : SID
	 * @return Site
	 */
	public static Site getAccount(final AndroidDatabaseHelper dbHelper, final String siteName, final String serviceRecordId)
	{
		// Delegates to the serviceRecordId lookup, so the returned site depends on serviceRecordId
		// alone.
		return getAccount(dbHelper, serviceRecordId);
	}

	/**
	 *
	 * @param dbHelper : Database Helper
	 * @return Site
	 */
	public static Site getDefaultAccount(final AndroidDatabaseHelper dbHelper)
	{
		// The default account is simply the first row of an unfiltered, unordered query on Sites;
		// its _id is set on the new Site and refresh(cursor) fills the model from that same row.
		// Returns null when the table is empty.
		Site account = null;
		final Cursor cursor = dbHelper.getReadableDatabase().query(
			"Sites",
			null, null, null, null, null, null);

		if (cursor.moveToFirst())
		{
			final int siteId = cursor.getInt(cursor.getColumnIndex("_id"));
			account = new Site(dbHelper);
			account.m_siteId = siteId;
			account.refresh(cursor);
		}
		else
		{
			cursor.close();
		}

		return account;
	}

	/**
	 *
	 * @param dbHelper : Database Helper
	 * @param serviceRecordId : SID
	 * @return Site
	 */
	public static Site getAccount(final AndroidDatabaseHelper dbHelper, final String serviceRecordId)
	{
		// Same pattern as the default lookup, filtered on serviceRecordId; when several rows share
		// it, the first one returned is used, and null comes back when none matches.
		Site account = null;
		final Cursor cursor = dbHelper.getReadableDatabase().query(
			"Sites",
			null, "serviceRecordId = ?", new String[] { serviceRecordId },
			null, null, null);

		if (cursor.moveToFirst())
		{
			final int siteId = cursor.getInt(cursor.getColumnIndex("_id"));
			account = new Site(dbHelper);
			account.m_siteId = siteId;
			account.refresh(cursor);
		}
		else
		{
			cursor.close();
		}
		return account;
	}

	/**
	 * Only the domain column is set to an empty string for this id; the result is true when at
	 * least one row was updated and false for an unknown id.
	 */
	public static boolean clearLoginCredentials(final AndroidDatabaseHelper dbHelper, final int accountId)
	{
		boolean returnVal = false;
		final ContentValues values = new ContentValues();
		values.put("domain", "");

		final SQLiteDatabase sqldb = dbHelper.getDatabase();
		final int numUpdated = sqldb.update("Sites", values, "_id = ?",
			new String[] { Integer.toString(accountId) });

		if (numUpdated > 0)
		{
			returnVal = true;
		}
		return returnVal;
	}

	/**
	 * Stores the flag as 1 or 0 in safeReadApplist; returns false when no row has siteId.
	 */
	public static boolean setSafeToReadCachedAppData(final AndroidDatabaseHelper dbHelper, final int siteId, final boolean canRead)
	{
		boolean returnVal = false;
		final ContentValues values = new ContentValues();
		final int canReadValue = (canRead ? 1 : 0);
		values.put("safeReadApplist", canReadValue);

		final SQLiteDatabase sqldb = dbHelper.getDatabase();
		final int numUpdated = sqldb.update("Sites", values, "_id = ?",
			new String[] { Integer.toString(siteId) });

		if (numUpdated > 0)
		{
			returnVal = true;
		}
		return returnVal;
	}

	/**
	 * <p>Fetch site name, given the primary identifier of the site.</p>
	 * @param dbHelperInstance
	 * @param siteId
	 * @return site name
	 */
	public static String getProfileName(final AndroidDatabaseHelper dbHelperInstance, final int siteId)
	{
		// Returns null when no row has siteId; the query fetches every column but only siteName is
		// read.
		String profileName = null;
		final SQLiteDatabase sqldb = dbHelperInstance.getDatabase();
		final Cursor cursor = sqldb.query("Sites",
			null, "_id = ?", new String[] { Integer.toString(siteId) },
			null, null, null);

		if (cursor.moveToFirst())
		{
			final int index = cursor.getColumnIndex("siteName");
			profileName = cursor.getString(index);
		}
		cursor.close();
		return profileName;
	}


	/**
	 * <p>Fetch site row, given the primary identifier of the site.</p>
	 * @param helper
	 * @param siteId
	 * @param columns
	 * @return site row in cursor
	 */
	public static Cursor getProfileWithColumns(final AndroidDatabaseHelper helper, final int siteId, final String[] columns)
	{
		// The returned cursor is open and owned by the caller; passing null for columns selects
		// all columns, as SQLiteDatabase.query does.
		final SQLiteDatabase sqldb = helper.getDatabase();
		final Cursor profileCursor = sqldb.query("Sites",
			columns, "_id = ?", new String[] { Integer.toString(siteId) },
			null, null, null);
		return profileCursor;
	}

	/**
	 * <p>Non-static variant of getProfileWithColumns.</p>
	 * @param helper
	 * @param siteId
	 * @param columns
	 * @return site row in cursor
	 */
	public Cursor getProfileWithColumnsNonStatic(final AndroidDatabaseHelper helper, final int siteId, final String[] columns)
	{
		// Uses no instance state; it forwards to the static method so that callers can go through
		// an instance.
		return getProfileWithColumns(helper, siteId, columns);
	}

	/**
	 * <p>Fetch all site rows in database.</p>
	 * @param helper
	 * @param columns
	 * @return sites row in cursor
	 */
	public static Cursor getAllProfilesWithColumns(final AndroidDatabaseHelper helper, final String[] columns)
	{
		// Unfiltered, so the cursor holds one row per site; callers close it, as
		// isAnyAccountConfigured does.
		final SQLiteDatabase sqldb = helper.getDatabase();
		final Cursor cursor = sqldb.query("Sites",
			columns, null, null, null, null, null);
		return cursor;
	}

	/**
	 * <p>Fetch all site rows in database.</p>
	 * @param helper
	 * @param siteId
	 * @return sites row saved in database
	 */
	public static Cursor getProfile(final AndroidDatabaseHelper helper, final int siteId)
	{
		// Returns every Sites row with every column; siteId does not filter the query.
		return SiteHelper.getAllProfilesWithColumns(helper, null);
	}


	/**
	 * <p>Fetch non workspace sites with given server address.</p><p> Non workspace sites have siteType != 1.</p>
	 * @param helper
	 * @param hostname
	 * @return sites ids in list
	 */
	public static ArrayList<Integer> getNonWIProfilesWithServerHost(final AndroidDatabaseHelper helper, final String hostname)
	{
		ArrayList<Integer> siteIds = new ArrayList<Integer>();
		final SQLiteDatabase sqldb = helper.getDatabase();

		final Cursor cursor = sqldb.query("Sites",
			new String[] { "_id", "hostName" },
			"siteType <> ? ",
			new String[] { String.valueOf(1) },
			null, null, null);

		if (cursor.moveToFirst())
		{
			do
			{
				URL siteUrl;
				try
				{
					// A hostName that is not a valid URL throws MalformedURLException; that row is
					// skipped and the loop goes on to the next one.
					siteUrl = new URL(cursor.getString(cursor.getColumnIndex("hostName")));
					String host = siteUrl.getHost();
					if (host.compareToIgnoreCase(hostname) == 0)
					{
						int siteId = cursor.getInt(cursor.getColumnIndex("_id"));
						if (siteId != -1)
						{
							siteIds.add(siteId);
						}
					}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return siteIds;
	}

	/**
	 * <p>Clears the offline password and adjusts the vault entropy after offline password or entropy property changes.</p>
	 * @param site
	 * @param newEntropy
	 * @param oldEntropy
	 * @param passwordHistoryCount
	 * @param newUserEntropyFlag
	 */
	public static void clearOfflinePassword(Site site, char[] newEntropy, char[] oldEntropy, int passwordHistoryCount, boolean newUserEntropyFlag)
		throws com.pelvaro.work.security.exception.InvalidEntropyException
	{
		// Nothing happens unless site is non-null and its offline password flag is on. With the
		// user-entropy flag on, the vault is re-keyed away from the old worxPin; with it off, the
		// branch taken depends on newUserEntropyFlag and on password caching. Each branch that
		// changes the vault also calls deleteWorxPinHistoryAndCreationTime, which clears the
		// history and sets the creation time to 0.
		logger.d("clearOfflinePassword called");
		if ((site != null) && (site.isOfflinePasswordFlagEnabled()))
		{
			Context ctx = Monitor.getAppContext();
			if (site.isUserEntropyFlagEnabled())
			{
				//Case1: UE flag is true and worxpin exists. Changing the entropy of UE vault from worxpin to either the cached ADPassword or the given entropy.
				byte[] ADpassword = EntropySecretVault.getValue(ctx, "agPassword");
				// A plain password cached under "agPassword" becomes the new entropy in place of
				// newEntropy; oldEntropy is passed to update as the entropy the vault is keyed
				// with now.
				if (ADpassword != null)
				{
					EntropySecretVault.update(ctx, oldEntropy, Utils.convertBytesToString(ADpassword).toCharArray());
					logger.d("Entropy changed from WorxPin to adPassword");
				}
				else
				{
					EntropySecretVault.update(ctx, oldEntropy, newEntropy);
					logger.d("Entropy changed from WorxPin to adPassword");
				}
				// After the re-key the worxPin no longer keys the vault, so its history, its
				// creation time and the cached password are removed.
				deleteWorxPinHistoryAndCreationTime(site);
				deleteADPasswordFromVault(site);
			}
			else
			{
				//Case2: UE flag is false and WorxPin exists.
				if (site.isUserEntropyFlagEnabled() != newUserEntropyFlag)
				{
					if (!site.isUserEntropyFlagEnabled() && newUserEntropyFlag)
					{
						//Case 2: The UE flag is changing from false to true.
						if (site.isPasswordCachingFlagEnabled())
						{
							byte[] passwordBytes = null;
							byte[] encryptedADPassword = EntropySecretVault.getValue(ctx, "agPasswordEncryptedWithWorxPin");
							// Recovering the password needs both the encrypted copy and the old
							// worxPin; when either is missing this branch changes nothing, and the
							// worxPin hash, salt and history stay in the vault.
							if (encryptedADPassword != null && oldEntropy != null)
							{
								byte[] salt = EntropySecretVault.getValue(ctx, "worxPinSalt");
								int numIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(ctx, "worxPinIterationCount"), 0);
								// A stored count under the minimum skips the decrypt and the
								// entropy change, yet the worxPin data is still deleted below,
								// leaving the vault keyed with its previous entropy.
								if (numIterations >= WORXPIN_MINIMUM_ITERATION_COUNT)
								{
									final SecretKeyDecryptor decryptor = new SecretKeyDecryptor(oldEntropy, salt, numIterations);
									passwordBytes = decryptor.getPlainText(encryptedADPassword);
									// The password recovered with the old worxPin becomes the
									// vault entropy, so the vault is opened with that password
									// from then on.
									EntropySecretVault.setUserEntropy(ctx, Utils.convertBytesToString(passwordBytes).toCharArray());
									logger.d("Entropy changed from default to ADPassword");
								}
								deleteWorxPinHashAndSalt(ctx);
								deleteWorxPinHistoryAndCreationTime(site);
								deleteADPasswordFromVault(site);
							}
						}
						else
						{
							// Without a cached password there is nothing to decrypt, so newEntropy
							// itself becomes the entropy.
							EntropySecretVault.setUserEntropy(ctx, newEntropy);
							logger.d("Entropy changed from default to ADPassword");
							deleteWorxPinHashAndSalt(ctx);
							deleteWorxPinHistoryAndCreationTime(site);
						}
					}
					else
					{
						//Case 2: the UE flag is changing from true to false.
						EntropySecretVault.downgrade(ctx, oldEntropy);
						logger.d("Entropy changed from WorxPin to default");
						deleteWorxPinHashAndSalt(ctx);
						deleteWorxPinHistoryAndCreationTime(site);
						deleteADPasswordFromVault(site);
					}
				}
				else if (site.isPasswordCachingFlagEnabled())
				{
					byte[] passwordBytes = null;
					byte[] encryptedADPassword = EntropySecretVault.getValue(ctx, "agPasswordEncryptedWithWorxPin");
					if (encryptedADPassword != null && oldEntropy != null)
					{
						byte[] salt = EntropySecretVault.getValue(ctx, "worxPinSalt");
						int numIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(ctx, "worxPinIterationCount"), 0);
						if (numIterations >= WORXPIN_MINIMUM_ITERATION_COUNT)
						{
							final SecretKeyDecryptor decryptor = new SecretKeyDecryptor(oldEntropy, salt, numIterations);
							passwordBytes = decryptor.getPlainText(encryptedADPassword);
							// The recovered password feeds only the random-number check; the
							// password itself is not stored.
							updateADPasswordHashInUnencryptedEntropyVault(Utils.convertBytesToString(passwordBytes));
						}
						deleteWorxPinHashAndSalt(ctx);
						deleteWorxPinHistoryAndCreationTime(site);
						deleteADPasswordFromVault(site);
					}
				}
				else
				{
					// Without a cached password, newEntropy is taken as the password text for the
					// random-number check.
					updateADPasswordHashInUnencryptedEntropyVault(new String(newEntropy));
					deleteWorxPinHashAndSalt(ctx);
					deleteWorxPinHistoryAndCreationTime(site);
				}
			}
		}
	}

	/**
	 * <p>Clears the offline password; wipes the entropy vault when user entropy is in use, otherwise moves the current pin into the history.</p>
	 * @param site
	 * @param passwordHistoryCount
	 */
	public static void clearOfflinePasswordAndDeleteVault(Site site, int passwordHistoryCount) throws InvalidEntropyException
	{
		// site must be non-null, since its flags are read at once. With the user-entropy flag on,
		// the whole entropy vault is wiped and recreated; otherwise the current worxPin's hash,
		// salt and count are first appended to the history and then deleted along with the cached
		// password. In both cases the creation time and expiry are reset only when the offline
		// password flag is on.
		logger.d("clearOfflinePassword called");
		if (site.isUserEntropyFlagEnabled())
		{
			if (site.isOfflinePasswordFlagEnabled())
			{
				SecretVaultUtil.wipeAndRecreateEntropySecretVault(Monitor.getAppContext());
				logger.d("wipeAndRecreateEntropySecretVault called");
				deleteWorxPinCreationTimeAndExpiry(site);
			}
		}
		else
		{
			if (site.isOfflinePasswordFlagEnabled())
			{
				byte[] salt = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinSalt");
				byte[] hash = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinHash");
				int numIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinIterationCount"), 0);
				// The history entry is built from the stored values before they are deleted; when
				// no salt is stored, addToPasswordHistory records nothing and leaves the history
				// as it was.
				addToPasswordHistory(hash, salt, numIterations, passwordHistoryCount);
				deleteWorxPinHashAndSalt(Monitor.getAppContext());
				logger.d("Deleted WorxPin and Salt from Vault");
				deleteWorxPinCreationTimeAndExpiry(site);
				deleteADPasswordFromVault(site);
			}
		}
	}

	/**
	 * <p>Resets the offline password creation time and expiry of the site.</p>
	 * @param site
	 */
	public static void clearOfflinePassword(Site site) throws InvalidEntropyException
	{
		// Only the creation time and expiry are reset, and only with the offline password flag on;
		// vault contents are left alone.
		if (site.isOfflinePasswordFlagEnabled())
		{
			deleteWorxPinCreationTimeAndExpiry(site);
		}
	}

	/**
	 * Called by addAccount before the site row is created, so the fields set directly on site here
	 * reach the database through that later create.
	 */
	private static void changeEntropyofUserEntropyVaultToWorxPinOrPassword(Site site, String ADPassword, String worxPinInput, int passwordHistoryCount) throws InvalidEntropyException
	{
		Context ctx = Monitor.getAppContext();
		byte[] salt = null, hash = null;
		SecretKeyEncryptor encryptor = null;
		int iterationCount = 0;
		// With the offline password flag on and a non-empty worxPin, the stored hash is the
		// worxPin encrypted under a key derived from the worxPin itself, a fresh random salt and
		// the default count; validateOfflinePassword later decrypts it with the typed worxPin and
		// compares bytes. The same encryptor is reused below to encrypt the cached password.
		if (site != null && site.isOfflinePasswordFlagEnabled() && !TextUtils.isEmpty(worxPinInput))
		{
			salt = SecretKeySecurity.getRandomSalt();
			byte[] iterationBytes = Utils.convertIntToByteArray(WORXPIN_DEFAULT_ITERATION_COUNT);
			encryptor = new SecretKeyEncryptor(worxPinInput.toCharArray(), salt,
				WORXPIN_DEFAULT_ITERATION_COUNT);
			hash = encryptor.getCipherText(Utils.convertStringToBytes(worxPinInput));
			EntropySecretVault.setValue(ctx, "worxPinSalt", salt);
			EntropySecretVault.setValue(ctx, "worxPinHash", hash);
			EntropySecretVault.setValue(ctx, "worxPinIterationCount", iterationBytes);
			iterationCount = WORXPIN_DEFAULT_ITERATION_COUNT;
		}

		// A null site skips both this branch and the worxPin branch below, so only the password
		// random-number check at the end can run.
		if (site != null && site.isUserEntropyFlagEnabled())
		{
			if (site.isOfflinePasswordFlagEnabled() && !TextUtils.isEmpty(worxPinInput))
			{
				// The worxPin becomes the vault entropy, the creation time is set to now and
				// expiry is cleared; the cached password is stored as plain bytes under
				// "agPassword", unlike the encrypted key used when the user-entropy flag is off.
				EntropySecretVault.setUserEntropy(ctx, worxPinInput.toCharArray());
				logger.d("User entropy changed from default to WorxPin");
				site.m_offlinePasswordCreationTime = Calendar.getInstance().getTimeInMillis();
				site.m_isOfflinePasswordExpired = 0;
				if (site.isPasswordCachingFlagEnabled() && !TextUtils.isEmpty(ADPassword))
				{
					saveADPasswordToVault(site, "agPassword", Utils.convertStringToBytes(ADPassword));
				}
				else
				{
					deleteADPasswordFromVault(site);
				}
				// The history entry reuses the hash, salt and count computed in the first block.
				addToPasswordHistory(hash, salt, iterationCount, passwordHistoryCount);
			}
			else
			{
				// With no worxPin the password itself is the entropy; ADPassword must be non-null
				// on this path because toCharArray is called on it.
				EntropySecretVault.setUserEntropy(ctx, ADPassword.toCharArray());
				logger.d("User entropy changed from default to AD Password");
			}
		}
		else
		{
			/**Case where offline password flag is true, UE flag is false and worxPinInput is not empty**/
			if (site != null && site.isOfflinePasswordFlagEnabled() && !TextUtils.isEmpty(worxPinInput))
			{
				logger.d("Hashed WorxPin saved in UE vault");
				site.m_offlinePasswordCreationTime = Calendar.getInstance().getTimeInMillis();
				site.m_isOfflinePasswordExpired = 0;
				// With workspace enabled and no password supplied, a random value is generated so
				// that the caching branch still has something to store.
				if (WorkUtils.isWorkspaceEnabled(Monitor.getAppContext()) && TextUtils.isEmpty(ADPassword))
				{
					ADPassword = generateRandomPassword();
				}
				if (site.isPasswordCachingFlagEnabled() && !TextUtils.isEmpty(ADPassword))
				{
					// encryptor is non-null here because it was created under the same flag and
					// worxPin condition as this branch.
					saveADPasswordToVault(site, "agPasswordEncryptedWithWorxPin",
						encryptor.getCipherText(Utils.convertStringToBytes(ADPassword)));
				}
				else
				{
					deleteADPasswordFromVault(site);
				}
			}
			else if (!TextUtils.isEmpty(ADPassword))
			{
				updateADPasswordHashInUnencryptedEntropyVault(ADPassword);
			}
		}
	}

	/**
	 * Fills six bytes from SecureRandom and decodes them as UTF-8 text; the result is used only as
	 * a password value when none was supplied.
	 */
	private static String generateRandomPassword()
	{
		// byte array of the data
		byte[] byteArray = new byte[6];
		// Generate random data
		new SecureRandom().nextBytes(byteArray);
		//Converting bytes to string
		String randomPwd = new String(byteArray, Charset.forName("UTF-8"));
		return randomPwd;
	}

	/**
	 * Add an account in the database.
	 * @param username User name of the account.
	 * @param password Password of the account.
	 * @param domain Domain of the account
	 * @param savePassword If the password may be saved or not.
	 * @param worxPin Offline password; an offline password is required when this is not empty.
	 * @param beaconTestEnabled Flag to test beacon reachability
	 * @param offlineTimer The time for which the secrets will be saved without going online.
	 * @param fipsModeEnabled if FIPS is enabled or not
	 * @param passcodeMaxAttempts How many times passcode is tried before erasing the data.
	 * @param containerSelfDestructPeriod
	 * @return Database row id of the newly added account.
	 * @throws InvalidEntropyException
	 */
	public static long addAccount(final AndroidDatabaseHelper dbHepler, final StoreInfo siteInfo, final DSServiceEndpoints serviceEndpoints,
		final String username, final String password, final String domain, final boolean savePassword,
		final String worxPin, final boolean beaconTestEnabled, final int offlineTimer,
		final EnumMap<PasswordRules.Rules, String> worxPinRulesMap, final boolean fipsModeEnabled, final boolean isUserEntropyEnabled,
		final int passcodeMaxAttempts, final boolean enforcePasscodeOnResume, final int containerSelfDestructPeriod,
		final boolean blockDNSFromUnmanagedAppInFullVPN, final String touchIdServeFlag, final int mobileAppAggregation,
		final String sfaccountUrl, final String athenaAuthDomain, final GatewayInfo.GatewayType gatewayType, final String athenaTokenDuration)
			throws InvalidEntropyException
	{
		// Database writes made through this connection after beginTransaction are committed only
		// if setTransactionSuccessful is reached; any exception ends in endTransaction without it,
		// so those writes roll back and -1 is returned rather than the exception.
		SQLiteDatabase database = dbHepler.getWritableDatabase();
		database.beginTransaction();
		long accountId = -1;
		try
		{
			Site siteAccount = new Site(dbHepler);
			siteAccount.m_siteName = siteInfo.getName();
			siteAccount.m_serviceRecordId = siteInfo.srid;
			siteAccount.m_hostName = siteInfo.getDiscoveryUrl().toExternalForm();

			// Type 2 marks a site with no gateways and type 4 one with at least one; these are the
			// only two values set here.
			if (siteInfo.getGateways().isEmpty() == true)
			{
				siteAccount.m_siteType = 2;
			}
			else
			{
				siteAccount.m_siteType = 4;
			}

			// The username is stored only when one is given and WorkUtils.isEnrollmentTypeIdp is
			// false; it goes both to the vault and to the direct-boot shared preferences.
			if ((username != null) && (!WorkUtils.isEnrollmentTypeIdp(Monitor.getAppContext())))
			{
				final Context context = Monitor.getAppContext();
				GenericSecretVault.setValue(context, "username", Utils.convertStringToBytes(username));

				/**
				 * Persist username in the direct boot shared preferences as well.
				 */
				com.pelvaro.work.common.androidkeystore.crypto.Utils.putString(
					com.pelvaro.work.common.androidkeystore.crypto.Utils.getDirectbootSharedPref(), "username", username, true);
			}
			// Stored as the bytes of the decimal string, so 10 attempts are stored as the text
			// "10".
			GenericSecretVault.setValue(Monitor.getAppContext(), "PASSCODE_MAX_ATTEMPTS", Utils.convertStringToBytes(String.valueOf(passcodeMaxAttempts)));
			siteAccount.m_domain = domain;
			siteAccount.m_passwordAllowedSave = (savePassword ? 1 : 0);
			// An empty or null worxPin means no offline password is required (0); any other value
			// means one is (1).
			siteAccount.m_OfflinePasswordRequired = (TextUtils.isEmpty(worxPin) ? 0 : 1);
			siteAccount.m_beaconTestEnabled = (beaconTestEnabled ? 1 : 0);
			siteAccount.m_userEntropyEnabled = (isUserEntropyEnabled ? 1 : 0);
			siteAccount.m_OfflineTimer = offlineTimer;
			siteAccount.m_fipsModeEnabled = (fipsModeEnabled ? 1 : 0);
			siteAccount.m_containerSelfDestructPeriod = containerSelfDestructPeriod;
			siteAccount.m_blockDnsFromUnmanagedAppInFullVpn = blockDNSFromUnmanagedAppInFullVPN;
			siteAccount.m_mobileAppAggregation = mobileAppAggregation;
			siteAccount.m_sfaasStoreURL = sfaccountUrl;
			siteAccount.m_athenaAuthDomain = athenaAuthDomain;
			siteAccount.m_athenaTokenDuration = athenaTokenDuration;

			// Five is the default history size; a numeric PASSCODE_HISTORY rule replaces it and a
			// non-numeric one is ignored. Example: "3" keeps three past worxPins, "abc" keeps
			// five, and "0" makes addToPasswordHistoryWithSalt delete the history instead.
			int passwordHistoryCount = 5;
			if (worxPinRulesMap != null)
			{
				String pwdHistoryCount = worxPinRulesMap.get(PasswordRules.Rules.PASSCODE_HISTORY);
				try
				{
					if (!TextUtils.isEmpty(pwdHistoryCount))
					{
						passwordHistoryCount = Integer.parseInt(pwdHistoryCount);
					}
				}
				catch (NumberFormatException e)
				{
				}
			}

			// When the credential store is enabled, a non-empty password is also put in the user
			// dictionary through WorkUtils.
			if (WorkUtils.isCredentialStoreEnabled(Monitor.getAppContext()) && !TextUtils.isEmpty(password))
			{
				WorkUtils.saveADPasswordInMDXUserDictionary(Utils.convertStringToBytes(password));
			}
			//generate RSAKey for touchId
			generateRSAKey();
			// Vault setup runs before the row exists; an InvalidEntropyException here jumps to the
			// catch, so no row is created and -1 is returned.
			changeEntropyofUserEntropyVaultToWorxPinOrPassword(siteAccount, password, worxPin, passwordHistoryCount);

			// create returns the new row id or -1; with -1 everything after is skipped, the
			// transaction is never marked successful and -1 is returned.
			accountId = siteAccount.create();
			//store the multiple gateway information
			if (accountId != -1)
			{
				// Every gateway is tied to the new row id and stored with the same gatewayType
				// value, so gatewayType must be non-null whenever there are gateways. A gateway
				// whose initialise or create throws MalformedURLException is skipped on its own
				// while the rest are kept.
				for (final com.pelvaro.work.deliveryservices.discoveryservice.parser.GatewayInfo gatewayInfo : siteInfo.getGateways())
				{
					try
					{
						Gateway gateway = new Gateway(dbHepler);
						gateway.initialise(
							accountId,
							gatewayInfo.name,
							gatewayInfo.bDefault,
							gatewayInfo.edition,
							gatewayInfo.auth,
							gatewayInfo.rewriteMode,
							gatewayInfo.location.toExternalForm(),
							gatewayType.getValue());
						gateway.create();

						//Check for the default gateway
						if (gatewayInfo.bDefault)
						{
							// The default gateway is kept on the model and written by
							// siteAccount.update() after all gateways and beacons exist; when
							// several are marked default, the last one wins.
							siteAccount.m_defaultGateway = gateway;
						}
					}
					catch (final MalformedURLException e)
					{
						e.printStackTrace();
					}
				}

				for (final Beacon beacon : siteInfo.getBeacons())
				{
					final com.pelvaro.work.database.Dao.Beacon beaconDao = new com.pelvaro.work.database.Dao.Beacon(dbHepler);
					beaconDao.initialise(accountId, beacon.url.toExternalForm(), beacon.beaconType);
					beaconDao.create();
				}
				// The touch-ID server flag is mapped and stored in the vault before the site row
				// is updated.
				setTouchIdAuthEnabled(Monitor.getAppContext(), touchIdServeFlag);
				siteAccount.update();

				//Create service rows in the database
				final SiteServices accountServices = AccountServicesHelper.getAccountServices(dbHepler, (int)accountId);
				long serviceId = -1;
				serviceId = accountServices.create();
				AccountServicesHelper.updateAccountServicesEndpointInformation(accountServices, serviceEndpoints);

				//update the app launch time when site is added
				byte[] updatedTime = ByteBuffer.allocate(Long.SIZE).putLong(Calendar.getInstance().getTimeInMillis()).array();
				// Records when the site was added; readers take the millisecond time from the
				// start of the array.
				GenericSecretVault.setValue(Monitor.getAppContext(), "UpdatedTime", updatedTime);

				// The new row id is recorded as the last user interaction, and the clock is marked
				// valid.
				MDXAgent.setLastUserInteraction(Monitor.getAppContext(), (int)accountId);
				//added since user interacted with the app, clock should not be invalid any more when user successfully adds account profile.
				MDXAgent.setValidClock(Monitor.getAppContext());

				// Each rule is inserted through the same database handle, so the rows join this
				// transaction and roll back with it.
				if (worxPinRulesMap != null)
				{
					final Iterator<Map.Entry<PasswordRules.Rules, String>> iterator = worxPinRulesMap.entrySet().iterator();
					while (iterator.hasNext())
					{
						final Map.Entry<PasswordRules.Rules, String> entry = iterator.next();
						final PasswordRules.Rules rule = entry.getKey();
						final String value = entry.getValue();
						OfflinePasswordHelper.insertOfflinePasswordDetails(database, (int)accountId, rule, value);
					}
				}

				// The Account row is created with the new site id and the services row id as its
				// third argument; only after it is written is the transaction marked successful.
				final Account accounts = getAccount(
					dbHepler, (int)accountId, (int)serviceId);
				accounts.create();
				database.setTransactionSuccessful();
			}
		}
		catch (final Exception e)
		{
			// Exceptions from any step, vault ones included, end here, so callers only ever see -1
			// on failure.
			logger.e("exception in AddAccount() : ", e);
			accountId = -1;
		}
		finally
		{
			database.endTransaction();
		}
		return accountId;
	}

	/**
	 * Removes only the Sites row; deleteProfile calls it alongside the other table helpers inside
	 * its transaction.
	 */
	protected static void onDeleteProfile(final SQLiteDatabase database, final int profileId)
	{
		database.delete("Sites", "_id = ?",
			new String[] { Long.toString(profileId) });
	}

	/**
	 * Each helper removes this profile's rows from its own table within one transaction; there is
	 * no catch, so an exception skips setTransactionSuccessful, every deletion made on this
	 * connection rolls back and the exception reaches the caller.
	 */
	public static void deleteProfile(final AndroidDatabaseHelper dbHelper, final int profileId)
	{
		logger.i("clearing the database.");
		final SQLiteDatabase db = dbHelper.getDatabase();
		db.beginTransaction();
		try
		{
			MDXAgent.onDeleteProfile(Monitor.getAppContext(), profileId);
			GatewayHelper.onDeleteProfile(db, profileId);
			DeviceManagementTableHelper.onDeleteProfile(db, profileId);
			BrandingResourceHelper.onDeleteProfile(db, profileId);
			BeaconHelper.onDeleteProfile(db, profileId);
			ApplicationHelper.onDeleteProfile(db, profileId);
			AccountServicesHelper.onDeleteProfile(db, profileId);
			SiteHelper.onDeleteProfile(db, profileId);
			OfflinePasswordHelper.onDeleteProfile(db, profileId);
			MobileOfflineKeysHelper.onDeleteProfile(db, profileId);
			AccountHelper.onDeleteProfile(db, profileId);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			logger.i("done with database cleanup.");
		}
	}

	/**
	 * Recovers the cached password. With the user-entropy flag on it is read in plain form from
	 * "agPassword"; otherwise it is decrypted from "agPasswordEncryptedWithWorxPin" with a key
	 * derived from userPassword, the stored salt and the stored count. Returns null for a null
	 * site, an empty userPassword on the second path, missing data, a count under the minimum, or
	 * an InvalidEntropyException.
	 */
	public static String getADPasswordFromWorxPin(Site site, String userPassword)
	{
		String ADPassword = null;
		try
		{
			if (site != null)
			{
				Context ctx = Monitor.getAppContext();
				if (site.isUserEntropyFlagEnabled())
				{
					byte[] passwordBytes = null;
					passwordBytes = EntropySecretVault.getValue(ctx, "agPassword");
					ADPassword = Utils.convertBytesToString(passwordBytes);
				}
				else if (!TextUtils.isEmpty(userPassword))
				{
					byte[] encryptedADPassword = EntropySecretVault.getValue(ctx, "agPasswordEncryptedWithWorxPin");
					byte[] salt = EntropySecretVault.getValue(ctx, "worxPinSalt");
					int numIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(ctx, "worxPinIterationCount"), 0);

					if (numIterations >= WORXPIN_MINIMUM_ITERATION_COUNT && encryptedADPassword != null && salt != null)
					{
						final SecretKeyDecryptor decryptor = new SecretKeyDecryptor(userPassword.toCharArray(), salt, numIterations);
						byte[] passwordBytes = decryptor.getPlainText(encryptedADPassword);
						ADPassword = Utils.convertBytesToString(passwordBytes);
					}
				}
			}
		}
		catch (InvalidEntropyException e)
		{
			logger.d("fetching AD password failed");
			e.printStackTrace();
		}
		return ADPassword;
	}

	/**
	 * <p>Validate the input ADPassword offline, either by opening the UE vault with it
	 * or against the values derived from it that were saved in the UE vault.</p>
	 * @return Flag for user authentication
	 */
	public static boolean validateADPasswordOffline(Site site, String inputADPassword)
	{
		// The result stays false unless one path proves the password. User-entropy on without an
		// offline password: opening the vault with the password is the check. With an offline
		// password, in either mode, the password is not checked offline and the result is false.
		// User-entropy off without an offline password: the random-number check decides.
		// inputADPassword must be non-null on the vault-opening path.
		boolean result = false;
		if (site != null)
		{
			if (site.isUserEntropyFlagEnabled())
			{
				if (site.isOfflinePasswordFlagEnabled())
				{
					logger.d("AdPassword is not validated offline.");
				}
				else
				{
					result = EntropySecretVault.open(Monitor.getAppContext(), inputADPassword.toCharArray());
					if (result)
					{
						MDXAgent.onMAMVaultUnlocked(Monitor.getAppContext(), site.m_siteId);
						AuthManagerSingleton.onUEVaultUnlocked();
						result = true;
					}
					else
					{
						// After a failed open, a device still flagged as upgraded from 32-bit gets
						// one more check against the saved entropy; on success the vault is
						// re-keyed with this password and the flag is cleared, so later failures
						// skip this fallback.
						if (WorkUtils.isUpgradeFrom32Bit(Monitor.getAppContext()))
						{
							Upgrade64bitHelper upgrdHelper = new Upgrade64bitHelper(Monitor.getAppContext());
							result = upgrdHelper.validateADPasswordwithSavedEntropy(inputADPassword);
							if (result)
							{
								EntropySecretVault.setUserEntropy(Monitor.getAppContext(), inputADPassword.toCharArray());
								WorkUtils.setUpgradeFrom32Bit(Monitor.getAppContext(), false);
								MDXAgent.onMAMVaultUnlocked(Monitor.getAppContext(), site.m_siteId);
								AuthManagerSingleton.onUEVaultUnlocked();
								logger.i("Updated user entropy for 64bit upgrade case");
								result = true;
							}
							else
							{
								logger.i("User entered AdPassword failed to validate with the saved entropy for 64bit upgrade");
								result = false;
							}
						}
					}
				}
			}
			else
			{
				if (site.isOfflinePasswordFlagEnabled())
				{
					logger.d("AdPassword is not validated offline.");
				}
				else
				{
					result = validateADPasswordOffline(inputADPassword);
				}
			}
		}
		if (result)
		{
			logger.d("validating ADPassword offline successful");
		}
		else
		{
			logger.d("validating ADPassword offline failed");
		}
		return result;
	}

	/**
	 * @return boolean
	 *         <ol>
	 *         <li>true if the pin validation was successful</li>
	 *         <li>false if the pin could not be validated</li>
	 *         </ol>
	 */
	public static boolean validateOfflinePassword(Site site, String inputWorxPin)
	{
		// A null site, or an empty or null worxPin, gives false; otherwise the worxPin is checked
		// against whatever holds it in the site's mode.
		boolean result = false;
		if (site != null)
		{
			if (site.isUserEntropyFlagEnabled())
			{
				if (!TextUtils.isEmpty(inputWorxPin))
				{
					// With the user-entropy flag on, the worxPin is the vault entropy, so a
					// successful open is the check; success tells MDXAgent and
					// AuthManagerSingleton that the vault is unlocked.
					result = EntropySecretVault.open(Monitor.getAppContext(), inputWorxPin.toCharArray());
					if (result)
					{
						MDXAgent.onMAMVaultUnlocked(Monitor.getAppContext(), site.m_siteId);
						AuthManagerSingleton.onUEVaultUnlocked();
						result = true;
					}
					else
					{
						// The same 32-bit upgrade fallback as for the password, but checked
						// against the saved hash instead of the saved entropy.
						if (WorkUtils.isUpgradeFrom32Bit(Monitor.getAppContext()))
						{
							Upgrade64bitHelper upgrdHelper = new Upgrade64bitHelper(Monitor.getAppContext());
							result = upgrdHelper.validateWorxPinWithSavedHash(inputWorxPin);
							if (result)
							{
								EntropySecretVault.setUserEntropy(Monitor.getAppContext(), inputWorxPin.toCharArray());
								WorkUtils.setUpgradeFrom32Bit(Monitor.getAppContext(), false);
								MDXAgent.onMAMVaultUnlocked(Monitor.getAppContext(), site.m_siteId);
								AuthManagerSingleton.onUEVaultUnlocked();
								logger.i("Updated user entropy for 64bit upgrade case");
								result = true;
							}
							else
							{
								logger.i("User entered OfflinePassword failed to validate with the saved hash for 64bit upgrade");
								result = false;
							}
						}
					}
				}
			}
			else
			{
				if (!TextUtils.isEmpty(inputWorxPin))
				{
					try
					{
						byte[] hash = null;
						byte[] salt = null;
						int numIterations = 0;

						Context context = Monitor.getAppContext();
						hash = EntropySecretVault.getValue(context, "worxPinHash");
						salt = EntropySecretVault.getValue(context, "worxPinSalt");
						numIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(context, "worxPinIterationCount"), 0);

						// Example: worxPin "1234" was stored as its own bytes encrypted under a
						// key built from "1234", the salt and 10000 iterations. Typing "1234"
						// rebuilds that key and decrypts back to the bytes of "1234", so the
						// arrays match; typing "1235" builds a different key, the bytes do not
						// match and the result stays false. A count under the minimum, or a
						// missing hash or salt, also gives false.
						if (numIterations >= WORXPIN_MINIMUM_ITERATION_COUNT && hash != null && salt != null)
						{
							final SecretKeyDecryptor decryptor = new SecretKeyDecryptor(inputWorxPin.toCharArray(), salt, numIterations);
							byte[] decryptedHash = decryptor.getPlainText(hash);
							if (decryptedHash != null)
							{
								byte[] inputPinHash = Utils.convertStringToBytes(inputWorxPin);
								if (inputPinHash != null && Arrays.equals(decryptedHash, inputPinHash))
								{
									result = true;
								}
							}
						}
					}
					catch (InvalidEntropyException e)
					{
						logger.e("Could not open the UE vault encrypted with device specific key");
						e.printStackTrace();
					}
				}
			}
		}
		if (result)
		{
			logger.d("validateOfflinePassword successful");
		}
		else
		{
			logger.d("validateOfflinePassword failed");
		}
		return result;
	}

	/**
	 * <p>Save the hash of the new WorxPIN in the vault. If Use entropy flag is true, we
	 * change the vault entropy from the old pin to the new one. If flag is false, a cached
	 * AD password is decrypted with the old pin and encrypted again with the new one.</p>
	 */
	public static void changeOfflinePassword(Site site, String currPassword, String newPassword, int passwordHistoryCount) throws DeliveryServicesException
	{
		// Any InvalidEntropyException from the vault reaches callers as DeliveryServicesException
		// with StatusOfflinePasswordInvalid, the same status as a failed decrypt.
		try
		{
			Context context = Monitor.getAppContext();
			// The old salt, hash and count are read before the new values overwrite them; they are
			// still needed to decrypt the cached password and to build the history entry.
			byte[] oldSalt = EntropySecretVault.getValue(context, "worxPinSalt");
			byte[] oldSHA = EntropySecretVault.getValue(context, "worxPinHash");
			int oldNumIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(context, "worxPinIterationCount"), 0);

			//Save the new Password in the vault
			byte[] salt = SecretKeySecurity.getRandomSalt();
			byte[] iterationBytes = Utils.convertIntToByteArray(WORXPIN_DEFAULT_ITERATION_COUNT);
			SecretKeyEncryptor encryptor = new SecretKeyEncryptor(newPassword.toCharArray(),
				salt, WORXPIN_DEFAULT_ITERATION_COUNT);
			byte[] shaValue = encryptor.getCipherText(Utils.convertStringToBytes(newPassword));
			EntropySecretVault.setValue(context, "worxPinHash", shaValue);
			EntropySecretVault.setValue(context, "worxPinSalt", salt);
			EntropySecretVault.setValue(context, "worxPinIterationCount", iterationBytes);
			// With both the user-entropy and offline password flags on, the vault is re-keyed from
			// the current to the new worxPin only when currPassword is non-empty. The history
			// entry is then built from currPassword with a fresh salt, so currPassword must be
			// non-null on this path.
			if (site.isUserEntropyFlagEnabled())
			{
				if (site.isOfflinePasswordFlagEnabled())
				{
					if (!TextUtils.isEmpty(currPassword))
					{
						EntropySecretVault.update(context, currPassword.toCharArray(), newPassword.toCharArray());
						logger.d("Entropy changed from oldWorxPin to newWorxPin");
						updateWorxPinCreationTime(site);
					}
				}
				addToPasswordHistory(currPassword, passwordHistoryCount);
			}
			else
			{
				// With the user-entropy flag off, the cached password moves from the old key to
				// the new one: it is decrypted with currPassword, the old salt and the old count,
				// then encrypted with the new encryptor. A null plain text ends in
				// StatusOfflinePasswordInvalid; with caching off or an old count under the minimum
				// the cached password is deleted instead.
				updateWorxPinCreationTime(site);
				logger.d("entropy changed from oldWorxPin to newWorxPin");
				if (site.isPasswordCachingFlagEnabled() && oldNumIterations >= WORXPIN_MINIMUM_ITERATION_COUNT)
				{
					//If AD Password is saved, read it from vault, decrypt to get the clear text password
					byte[] encryptedADPassword = EntropySecretVault.getValue(context, "agPasswordEncryptedWithWorxPin");
					final SecretKeyDecryptor decryptor = new SecretKeyDecryptor(currPassword.toCharArray(), oldSalt, oldNumIterations);
					byte[] plainTextADPassword = decryptor.getPlainText(encryptedADPassword);

					if (plainTextADPassword != null)
					{
						//Encrypt with new password and update the vault
						byte[] encryptedNewADPassword = encryptor.getCipherText(plainTextADPassword);
						saveADPasswordToVault(site, "agPasswordEncryptedWithWorxPin", encryptedNewADPassword);
					}
					else
					{
						throw new DeliveryServicesException(AsyncTaskStatus.StatusOfflinePasswordInvalid);
					}
				}
				else
				{
					deleteADPasswordFromVault(site);
				}
				// The old stored hash, salt and count go into the history, so the replaced worxPin
				// is recorded exactly as it was stored.
				addToPasswordHistory(oldSHA, oldSalt, oldNumIterations, passwordHistoryCount);
			}
		}
		catch (InvalidEntropyException e)
		{
			//Unable to change worxpin due to incorrect password
			throw new DeliveryServicesException(AsyncTaskStatus.StatusOfflinePasswordInvalid);
		}
	}

	/**
	 * <p>Empty current worxpin hash and Salt and copy the new one in the vault</p>
	 * <p>either change UE vault or just update SHA hash of entered worxpin</p>
	 */
	public static void recreateOfflinePassword(Site site, String newWorxPin, char[] adPasswordChar, boolean isInternetAvial, DSClientExecutionContext dsExecCtx, int passwordHistoryCount) throws DeliveryServicesException
	{
		// With the offline password flag off this only logs. Otherwise a new hash, salt and count
		// for newWorxPin are written first, and the branch then depends on the user-entropy flag.
		// An InvalidEntropyException is logged and not rethrown.
		try
		{
			if (site != null && site.isOfflinePasswordFlagEnabled())
			{
				Context context = Monitor.getAppContext();
				byte[] salt = null;
				byte[] shaValue = null;
				byte[] iterationBytes = Utils.convertIntToByteArray(WORXPIN_DEFAULT_ITERATION_COUNT);
				salt = SecretKeySecurity.getRandomSalt();
				SecretKeyEncryptor encryptor = new SecretKeyEncryptor(newWorxPin.toCharArray(),
					salt, WORXPIN_DEFAULT_ITERATION_COUNT);
				shaValue = encryptor.getCipherText(Utils.convertStringToBytes(newWorxPin));
				EntropySecretVault.setValue(context, "worxPinHash", shaValue);
				EntropySecretVault.setValue(context, "worxPinSalt", salt);
				EntropySecretVault.setValue(context, "worxPinIterationCount", iterationBytes);

				if (site.isUserEntropyFlagEnabled())
				{
					if (adPasswordChar != null)
					{
						// update tries to re-key from the password to the worxPin; when it returns
						// false the worxPin is set as entropy directly and the encryption secrets
						// of all apps are fetched again for the site.
						boolean isUpdated = EntropySecretVault.update(context, adPasswordChar, newWorxPin.toCharArray());
						if (!isUpdated)
						{
							EntropySecretVault.setUserEntropy(context, newWorxPin.toCharArray());
							EncryptionKeyManager.fetchEncryptionSecretsForAllApps(site.m_siteId);
							logger.d("changed the entropy of UE vault from default to WorxPin");
						}
						else
						{
							logger.d("changed the entropy of UE vault from AD Password to WorxPin");
						}
						// The cached password is deleted and then, with caching on, written again
						// in plain form under "agPassword", so m_passwordActuallySaved ends up
						// reflecting the fresh write.
						deleteADPasswordFromVault(site);
						updateWorxPinCreationTime(site);
						/*
						 *Save the password in the vault if password caching is enabled
						 * */
						if (site.isPasswordCachingFlagEnabled())
						{
							String ADPassword = new String(adPasswordChar);
							saveADPasswordToVault(site, "agPassword", Utils.convertStringToBytes(ADPassword));
						}
						// Unlike changeOfflinePassword, the history entry here is the new
						// worxPin's hash.
						addToPasswordHistory(shaValue, salt, WORXPIN_DEFAULT_ITERATION_COUNT, passwordHistoryCount);
					}
					else
					{
						EntropySecretVault.setUserEntropy(context, newWorxPin.toCharArray());
						logger.d("entropy changed to WorxPin");
						updateWorxPinCreationTime(site);
					}
				}
				else
				{
					// With the user-entropy flag off and caching on, the password random-number
					// check is removed and, when a password was given, the password is stored
					// encrypted with the new worxPin key.
					updateWorxPinCreationTime(site);
					logger.d("Saved the SH hash in UE vault with device entropy");

					if (site.isPasswordCachingFlagEnabled())
					{
						//Delete the values derived from the AD password from UE vault.
						EntropySecretVault.deleteItem(context, "adPasswordRandomNumber");
						EntropySecretVault.deleteItem(context, "adPasswordEncryptedRandomNumber");
						if (adPasswordChar != null)
						{
							String ADPassword = new String(adPasswordChar);
							saveADPasswordToVault(site, "agPasswordEncryptedWithWorxPin", encryptor.getCipherText(Utils.convertStringToBytes(ADPassword)));
						}
					}
					else
					{
						deleteADPasswordFromVault(site);
					}
				}
			}
			else
			{
				logger.e("recreateOfflinePassword called when Worxpin flag is set to false");
			}
		}
		catch (InvalidEntropyException e)
		{
			logger.d("Creating a WorxPin failed");
			e.printStackTrace();
		}

	}

	/**
	 *Clear the AD Password from Vault when an offline password is in use.
	 * */
	public static void clearADPassword(Site site)
	{
		// Deletes the cached password only when the offline password flag is on; without it the
		// password is kept in both user-entropy modes and only a log line is written.
		try
		{
			if (site != null)
			{
				if (site.isUserEntropyFlagEnabled())
				{
					if (site.isOfflinePasswordFlagEnabled())
					{
						deleteADPasswordFromVault(site);
					}
					else
					{
						logger.d("ADPassword was not being cached.It is used as entropy for UE vault though");
					}
				}
				else
				{
					if (site.isOfflinePasswordFlagEnabled())
					{
						deleteADPasswordFromVault(site);
					}
					else
					{
						logger.e("ADPassword should not be deleted, since there is no other way to authenticate offline");
					}
				}
			}
		}
		catch (InvalidEntropyException e)
		{
			logger.e("clear AD Passsword failed");
			e.printStackTrace();
		}
	}

	/**
	 * The random int's byte form serves both as the salt and as the plain text, under a key
	 * derived from adPassword at the default count. validateADPasswordOffline(String) compares a
	 * recomputed value with the stored one byte for byte, so it relies on the same password and
	 * number giving the same bytes.
	 */
	public static byte[] generateEncryptedRandomNumber(String adPassword, int randomValue)
	{
		byte[] randomNumberBytes = Utils.convertIntToByteArray(randomValue);
		SecretKeyEncryptor encryptor = new SecretKeyEncryptor(adPassword.toCharArray(),
			randomNumberBytes, WORXPIN_DEFAULT_ITERATION_COUNT);
		byte[] encryptedRandomNumber = encryptor.getCipherText(randomNumberBytes);
		return encryptedRandomNumber;
	}

	/**Save the Hash of ADPassword in Unencrypted vault*/
	public static void updateADPasswordHashInUnencryptedEntropyVault(String ADPassword) throws InvalidEntropyException
	{
		// Each call draws a new random int and overwrites both stored values, so only the latest
		// password passes the check.
		int randNumberForADPasswordEncryption = WorxCrypto.nextRandomInt();
		byte[] encryptedADPasswordRandomNumber = generateEncryptedRandomNumber(ADPassword, randNumberForADPasswordEncryption);
		byte[] randomNumberBytes = Utils.convertIntToByteArray(randNumberForADPasswordEncryption);
		Context context = Monitor.getAppContext();
		EntropySecretVault.setValue(context, "adPasswordRandomNumber", randomNumberBytes);
		EntropySecretVault.setValue(context, "adPasswordEncryptedRandomNumber", encryptedADPasswordRandomNumber);
		logger.d("Random numbers derived from AD Password are saved in UE vault");
	}

	/**Validating ADPassword against the values derived from it that were saved in the UE vault.*/
	public static boolean validateADPasswordOffline(String ADPassword)
	{
		// Reads the stored int back, recomputes the encrypted value with the candidate password
		// and compares; ADPassword must be non-null. An InvalidEntropyException while reading the
		// vault gives false.
		logger.d("validateADPasswordOffline called");
		boolean isADPasswordValid = false;
		try
		{
			Context context = Monitor.getAppContext();
			byte[] savedRandomNumberBytes = EntropySecretVault.getValue(context, "adPasswordRandomNumber");
			byte[] savedEncryptedADPasswordRandomNumber = EntropySecretVault.getValue(context, "adPasswordEncryptedRandomNumber");
			byte[] newEncryptedADPasswordRandomNumber = generateEncryptedRandomNumber(ADPassword, Utils.convertByteArrayToInt(savedRandomNumberBytes, 0));
			isADPasswordValid = Arrays.equals(savedEncryptedADPasswordRandomNumber, newEncryptedADPasswordRandomNumber);
		}
		catch (InvalidEntropyException e)
		{
			isADPasswordValid = false;
			logger.e("Could not open the UE vault encrypted with device specific key");
			e.printStackTrace();
		}

		return isADPasswordValid;
	}

	/**
	 * <p>Change the entropy of user entropy vault given worxpin</p>
	 */
	public static void updateVaultsEntropyWithExistingPin(Site site, char[] userPassword) throws InvalidEntropyException
	{
		// The encrypted password, salt and count are read before clearWorxPinFromVault deletes
		// them; reversing that order would lose what is needed to recover the password. When all
		// are present with a valid count, the password is decrypted with the worxPin and stored
		// plain under "agPassword". For any non-null site the worxPin then becomes the vault
		// entropy.
		logger.d("updateVaultsEntropyWithExistingPin called");
		Context context = Monitor.getAppContext();
		byte[] passwordBytes = null;
		if (site != null)
		{
			//===================Move case UE false to true ===================//
			byte[] encryptedADPassword = EntropySecretVault.getValue(context, "agPasswordEncryptedWithWorxPin");
			byte[] salt = EntropySecretVault.getValue(context, "worxPinSalt");
			int numIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(context, "worxPinIterationCount"), 0);

			clearWorxPinFromVault();

			if (encryptedADPassword != null && userPassword != null
				&& salt != null && numIterations >= WORXPIN_MINIMUM_ITERATION_COUNT)
			{
				//Case1: ADpassword was cached and we need to update the entropy of UE vault to worxpin.
				final SecretKeyDecryptor decryptor = new SecretKeyDecryptor(userPassword, salt, numIterations);
				passwordBytes = decryptor.getPlainText(encryptedADPassword);
				saveADPasswordToVault(site, "agPassword", passwordBytes);
			}
			EntropySecretVault.setUserEntropy(context, userPassword);
			logger.d("Entropy changed from default to WorxPin");
		}
		//===================End of change of UE vault to worxpin ===================//
	}

	/**
	 * <p>Change the entropy of user entropy vault given ADPassword</p>
	 */
	public static void updateVaultsEntropyWithADPassword(Site site, char[] userPassword) throws InvalidEntropyException
	{
		// The password becomes the vault entropy first; then the worxPin data, the password
		// random-number check and the encrypted cached password are removed.
		logger.d("updateVaultsEntropyWithADPassword called");
		if (site != null)
		{
			EntropySecretVault.setUserEntropy(Monitor.getAppContext(), userPassword);
			clearWorxPinFromVault();
			logger.d("Entropy changed from default to ADPassword");
		}
	}

	public static void downgradeVaultsEntropyWithExistingPin(Site site, char[] inputPassword) throws InvalidEntropyException
	{
		logger.d("downgradeVaultsEntropyWithExistingPin called");
		if (site != null)
		{
			// The vault is downgraded with inputPassword as its current entropy. With the offline
			// password flag on and a non-null input, the input is then hashed as a worxPin with a
			// fresh salt and the default count; otherwise the cached password and the history are
			// removed.
			EntropySecretVault.downgrade(Monitor.getAppContext(), inputPassword);
			//Offline password in use: save its hash with device entropy
			if (site.isOfflinePasswordFlagEnabled() && inputPassword != null)
			{
				byte[] salt = null;
				byte[] shaValue = null;

				byte[] iterationBytes = Utils.convertIntToByteArray(WORXPIN_DEFAULT_ITERATION_COUNT);
				salt = SecretKeySecurity.getRandomSalt();
				SecretKeyEncryptor encryptor = new SecretKeyEncryptor(inputPassword,
					salt, WORXPIN_DEFAULT_ITERATION_COUNT);
				shaValue = encryptor.getCipherText(Utils.convertStringToBytes(new String(inputPassword)));
				EntropySecretVault.setValue(Monitor.getAppContext(), "worxPinHash", shaValue);
				EntropySecretVault.setValue(Monitor.getAppContext(), "worxPinSalt", salt);
				EntropySecretVault.setValue(Monitor.getAppContext(), "worxPinIterationCount", iterationBytes);

				// The value under "agPassword" is the plain password; with caching on it is
				// encrypted with the worxPin key and stored under
				// "agPasswordEncryptedWithWorxPin".
				byte[] encryptedADPassword = EntropySecretVault.getValue(Monitor.getAppContext(), "agPassword");
				logger.d("Saved the SH hash in UE vault with device entropy");
				if (site.isPasswordCachingFlagEnabled())
				{
					if (encryptedADPassword != null)
					{
						//Encrypt the cached AD Password with the WorxPin value.
						String ADPassword = new String(encryptedADPassword);
						saveADPasswordToVault(site, "agPasswordEncryptedWithWorxPin", encryptor.getCipherText(Utils.convertStringToBytes(ADPassword)));
					}
				}
				else
				{
					deleteADPasswordFromVault(site);
				}
			}
			else
			{
				deleteADPasswordFromVault(site);
				GenericSecretVault.deleteItem(Monitor.getAppContext(), "worxPinHistory");
			}
		}
	}

	/**
	 * jsonBytes holds the password characters, used as the vault's current entropy for the
	 * downgrade.
	 */
	public static void downgradeVaultsEntropyWithExistingADPassword(Site site, char[] jsonBytes) throws InvalidEntropyException
	{
		logger.d("downgradeVaultsEntropyWithExistingADPassword called");
		if (site != null)
		{
			EntropySecretVault.downgrade(Monitor.getAppContext(), jsonBytes);
			//Without an offline password, keep values derived from the AD password for offline validation
			if (!site.isOfflinePasswordFlagEnabled() && jsonBytes != null && jsonBytes.length > 0)
			{
				// String.valueOf(char[]) builds the text from the characters, so the random-number
				// check is derived from that same password.
				updateADPasswordHashInUnencryptedEntropyVault(String.valueOf(jsonBytes));
			}
		}
	}

	/**
	 * Updates stored data after a password change; an empty or null adPwd does nothing, and an
	 * InvalidEntropyException is logged without being rethrown.
	 */
	public static void onPasswordUpdated(DSClientExecutionContext dsExecCtx, Site site, String adPwd, String worxPin)
	{
		logger.d("onPasswordUpdated called");
		if (site != null)
		{
			try
			{
				if (!TextUtils.isEmpty(adPwd))
				{
					if (site.isUserEntropyFlagEnabled())
					{
						if (site.isOfflinePasswordFlagEnabled())
						{
							byte[] password = EntropySecretVault.getValue(Monitor.getAppContext(), "agPassword");
							// With caching on, the new password replaces the plain copy under
							// "agPassword"; when a copy exists it is deleted first, which resets
							// m_passwordActuallySaved before the save sets it again.
							if (site.isPasswordCachingFlagEnabled())
							{
								if (password == null)
								{
									saveADPasswordToVault(site, "agPassword", Utils.convertStringToBytes(adPwd));
								}
								else
								{
									deleteADPasswordFromVault(site);
									saveADPasswordToVault(site, "agPassword", Utils.convertStringToBytes(adPwd));
								}
							}
						}
						else
						{
							// Without an offline password the vault is keyed by the password; if
							// the new password does not open it, the vault is wiped and recreated
							// with the new password and the site is marked as having a saved
							// password.
							boolean bValidPasscode = validateADPasswordOffline(site, adPwd);
							if (!bValidPasscode)
							{
								SecretVaultUtil.wipeAndRecreateEntropySecretVault(dsExecCtx, adPwd.toCharArray(), site.m_siteId);
								site.m_passwordActuallySaved = 1;
								site.update();
							}
						}
					}
					else
					{
						// User-entropy off with a worxPin in use (creation time above 0): the
						// password is encrypted with a worxPin key built from the stored salt and
						// count. When nothing is cached yet, it is written if the count is valid
						// and worxPin is given, and the cached value is deleted if the count is
						// under the minimum.
						if (site.isOfflinePasswordFlagEnabled() && isOfflinePasswordActuallySaved(site))
						{
							byte[] encryptedADPassword = EntropySecretVault.getValue(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPin");
							if (site.isPasswordCachingFlagEnabled() && encryptedADPassword == null)
							{
								byte[] salt = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinSalt");
								int numIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinIterationCount"), 0);

								if (site.isPasswordCachingFlagEnabled() && !TextUtils.isEmpty(adPwd) && numIterations >= WORXPIN_MINIMUM_ITERATION_COUNT)
								{
									if (worxPin != null)
									{
										//adPwd should be set to the value of ADPassword from the callback
										final SecretKeyEncryptor encryptor = new SecretKeyEncryptor(worxPin.toCharArray(), salt, numIterations);
										byte[] passwordBytes = encryptor.getCipherText(Utils.convertStringToBytes(adPwd));
										saveADPasswordToVault(site, "agPasswordEncryptedWithWorxPin", passwordBytes);
									}
								}
								else
								{
									deleteADPasswordFromVault(site);
								}
							}
							else if (site.isPasswordCachingFlagEnabled() && encryptedADPassword != null && worxPin != null && !TextUtils.isEmpty(adPwd))
							{
								byte[] salt = EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinSalt");
								int numIterations = Utils.convertByteArrayToInt(EntropySecretVault.getValue(Monitor.getAppContext(), "worxPinIterationCount"), 0);

								//adPwd should be set to the value of ADPassword from the callback and worxpin should be provided by the user
								final SecretKeyEncryptor encryptor = new SecretKeyEncryptor(worxPin.toCharArray(), salt, numIterations);
								byte[] passwordBytes = encryptor.getCipherText(Utils.convertStringToBytes(adPwd));
								// The recomputed value is compared with the stored one and written
								// only when they differ, so an unchanged password leaves the vault
								// untouched.
								if (!Arrays.equals(encryptedADPassword, passwordBytes))
								{
									deleteADPasswordFromVault(site);
									saveADPasswordToVault(site, "agPasswordEncryptedWithWorxPin", encryptor.getCipherText(Utils.convertStringToBytes(adPwd)));
								}
							}
						}
						else
						{
							// Without a worxPin in use, the new password replaces the
							// random-number check.
							updateADPasswordHashInUnencryptedEntropyVault(adPwd);
						}
					}
				}
			}
			catch (InvalidEntropyException e)
			{
				logger.d("ADPassword changed failed");
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>Flag entropy check and offline password save service enabled check prior to caling here.</p>
	 */
	public static boolean isOfflinePasswordActuallySaved(Site site)
	{
		// A creation time above 0 is the only marker; the delete helpers set it to 0 and account
		// creation and updateWorxPinCreationTime set it to the current time. site must be
		// non-null.
		return (site.m_offlinePasswordCreationTime > 0);
	}

	/**
	 * m_passwordActuallySaved is set by saveADPasswordToVault and deleteADPasswordFromVault, and
	 * directly by onPasswordUpdated.
	 */
	public static boolean isADPasswordSaved(Site site)
	{
		return (site.m_passwordActuallySaved == 1);
	}

	/**
	 * <p>Checks whether the AD password is cached in the UE vault while an offline password is in use.</p>
	 */
	@Deprecated
	public static boolean isADPasswordSavedInVault(Site site) throws InvalidEntropyException
	{
		// True only with the offline password flag and caching on and a value under the key used
		// in the site's mode; the vault read may throw InvalidEntropyException.
		boolean result = false;
		if (site.isUserEntropyFlagEnabled())
		{
			if (site.isOfflinePasswordFlagEnabled())
			{
				byte[] password = EntropySecretVault.getValue(Monitor.getAppContext(), "agPassword");
				if (site.isPasswordCachingFlagEnabled()
					&& (password != null))
				{
					result = true;
				}
			}
		}
		else
		{
			//worxpin is being saved, check if pwd is cached.
			if (site.isOfflinePasswordFlagEnabled())
			{
				byte[] encryptedADPassword = EntropySecretVault.getValue(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPin");
				if (site.isPasswordCachingFlagEnabled()
					&& (encryptedADPassword != null))
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * <p>Moves the user name of the first row of the cursor into the vault.</p>
	 * @param cursor
	 */
	public static void migrateMovedAccountDataToVaultOnUpgrade(Context context, Cursor cursor)
	{
		// Only the first row is read, and the cursor is neither closed nor moved back, so the
		// caller still owns it; it must include a "userName" column.
		if ((context != null) && cursor.moveToFirst())
		{
			/**
			 * save the user name to vault.
			 * */
			SecretVaultUtil.setUserName(context, cursor.getString(cursor.getColumnIndex("userName")));
		}
	}

	private static int getGenericVaultVersion(Context context)
	{
		byte[] versionBytes = GenericSecretVault.getValue(context, "vaultVersion");
		return Utils.convertByteArrayToInt(versionBytes, 1);
	}

	private static void setGenericVaultVersion(Context context, int version)
	{
		byte[] versionBytes = Utils.convertIntToByteArray(version);
		GenericSecretVault.setValue(context, "vaultVersion", versionBytes);
	}

	/**
	 * Migrates the application in the GenericVault one level forward.
	 * <p>
	 * Currently, we have two levels:
	 * <ol>
	 * <li>Original MAM version</li>
	 * <li>Avatar version</li>
	 * </ol>
	 * </p>
	 * This method first checks the vault version, and if it indicates we haven't done the migration to Avatar yet,
	 * it proceeds to do so.
	 *
	 * @param context The app context.
	 */
	public static void migrateToAvatar(Context context)
	{
		// Runs Application.migrateApplicationToAvatar at most once per successful pass: the
		// version is raised to 2 only after the migration returns, so a migration that throws
		// leaves the version unchanged and it runs again on the next call.
		int currentVaultVersion = getGenericVaultVersion(context);
		if (currentVaultVersion < 2)
		{
			logger.d("Generic vault at version " + currentVaultVersion + ", upgrading...");

			Application.migrateApplicationToAvatar(context);

			setGenericVaultVersion(context, 2);
			logger.d("Generic vault upgraded to version 2");
		}
		else
		{
			logger.d("Generic vault already at version " + currentVaultVersion);
		}
	}

	/**Save the ADPassword under the given key and set the password flag, update the Site model in db */
	private static boolean saveADPasswordToVault(Site site, String key, byte[] password) throws InvalidEntropyException
	{
		// m_passwordActuallySaved follows the result of setValue, 1 on success and 0 on failure,
		// and site.update() writes it to the database before returning; the key is compared only
		// to pick a log message.
		site.m_passwordActuallySaved = 
						(EntropySecretVault.setValue(Monitor.getAppContext(), key, password) ? 1
							: 0);
		site.update();
		if ("agPassword".equalsIgnoreCase(key))
		{
			logger.d("PlainText ADPasword saved in UE vault");
		}
		else if ("agPasswordEncryptedWithWorxPin".equalsIgnoreCase(key))
		{
			logger.d("Saved the AD password which is encrypted with worxpin, in UE vault with has entropy set to default ");
		}
		else
		{
			logger.d("saveADPasswordToVault called with unknown key");
		}
		return (site.m_passwordActuallySaved == 1);
	}

	/**Remove the saved ADPassword, set the password flag to false for given site model. */
	private static void deleteADPasswordFromVault(Site site) throws InvalidEntropyException
	{
		// The plain key is tried first; the encrypted key is deleted only when deleting the plain
		// one returned false, so a vault holding both loses just "agPassword" in one call. The
		// flag is left as it was when nothing is deleted, but site.update() runs in every case.
		if (EntropySecretVault.deleteItem(Monitor.getAppContext(), "agPassword"))
		{
			site.m_passwordActuallySaved = 0;
			logger.d("PlainText ADPasword deleted from in UE vault");
		}
		else if (EntropySecretVault.deleteItem(Monitor.getAppContext(), "agPasswordEncryptedWithWorxPin"))
		{
			site.m_passwordActuallySaved = 0;
			logger.d("ADPassword which was encrypted with WorxPin was deleted from UE vault");
		}
		else
		{
			logger.d("deleteADPasswordFromVault called but AD password was not saved inside vault");
		}
		site.update();
	}

	/** Removing worxpinHistory,
	 * creation time and setting expired value to false*/
	private static boolean deleteWorxPinHistoryAndCreationTime(Site site) throws InvalidEntropyException
	{
		// Setting the creation time to 0 makes isOfflinePasswordActuallySaved false; the return
		// value tells whether the history key was deleted.
		logger.d("deleteWorxPinHistoryAndCreationTime called");
		boolean result = GenericSecretVault.deleteItem(Monitor.getAppContext(), "worxPinHistory");
		site.m_offlinePasswordCreationTime = 0;
		site.m_isOfflinePasswordExpired = 0;
		site.update();
		return result;
	}

	/**Reset the creation Time and set expiry to false */
	private static void deleteWorxPinCreationTimeAndExpiry(Site site) throws InvalidEntropyException
	{
		// Same as deleteWorxPinHistoryAndCreationTime except that the history is kept.
		logger.d("deleteWorxPinCreationTimeAndExpiry called");
		site.m_offlinePasswordCreationTime = 0;
		site.m_isOfflinePasswordExpired = 0;
		site.update();
	}

	/**Delete the hash, salt and iteration count of the worxpin from the vault */
	private static void deleteWorxPinHashAndSalt(Context context) throws InvalidEntropyException
	{
		EntropySecretVault.deleteItem(context, "worxPinSalt");
		EntropySecretVault.deleteItem(context, "worxPinHash");
		EntropySecretVault.deleteItem(context, "worxPinIterationCount");
	}

	/**Delete the worxpin and ADPassword value from Vault */
	private static void clearWorxPinFromVault() throws InvalidEntropyException
	{
		// The plain "agPassword" key is not among the deleted items, so a plain cached password
		// survives this call.
		Context context = Monitor.getAppContext();
		deleteWorxPinHashAndSalt(context);
		EntropySecretVault.deleteItem(context, "adPasswordRandomNumber");
		EntropySecretVault.deleteItem(context, "adPasswordEncryptedRandomNumber");
		EntropySecretVault.deleteItem(context, "agPasswordEncryptedWithWorxPin");
	}

	/**Update the worxpin creation time with the current value */
	private static void updateWorxPinCreationTime(Site site)
	{
		// Expiry is cleared as well, so a new or changed worxPin starts out unexpired.
		logger.d("updateWorxPinCreationTime with the current time");
		site.m_offlinePasswordCreationTime = Calendar.getInstance().getTimeInMillis();
		site.m_isOfflinePasswordExpired = 0;
		site.update();
	}

	/**
	 * <p>Store current worxpin in local history of chained offline pins,
	 * keeping as many as passwordHistoryCount allows</p>
	 */
	public static void addToPasswordHistory(final String password, int passwordHistoryCount)
	{
		// The password is hashed like a stored worxPin, encrypted under a key derived from itself
		// with a fresh salt and the default count; password must be non-null.
		byte[] salt = SecretKeySecurity.getRandomSalt();
		SecretKeyEncryptor encryptor = new SecretKeyEncryptor(password.toCharArray(), salt, WORXPIN_DEFAULT_ITERATION_COUNT);
		final byte[] shaValue = encryptor.getCipherText(Utils.convertStringToBytes(password));
		addToPasswordHistory(shaValue, salt, WORXPIN_DEFAULT_ITERATION_COUNT, passwordHistoryCount);
	}

	public static void addToPasswordHistory(byte[] shaValue, byte[] salt, int numIterations, int passwordHistoryCount)
	{
		// With a null salt nothing is recorded, and the stored history is not trimmed either.
		if (salt != null)
		{
			addToPasswordHistoryWithSalt(shaValue, salt, numIterations, passwordHistoryCount);
		}
	}

	public static ArrayList<OfflinePasswordHistoryDetail> getOfflinePasswordHistory()
	{
		// Parses the history blob in stored order, oldest first, since new entries are appended.
		// Each record is a salt, the iteration bytes and a cipher, each preceded by a four-byte
		// length; parsing stops when fewer than 8 bytes remain, a salt or cipher is missing, or an
		// IOException occurs, keeping the records read so far.
		ArrayList<OfflinePasswordHistoryDetail> offlinePasswordHistoryDetails = new ArrayList<OfflinePasswordHistoryDetail>();
		byte[] value = GenericSecretVault.getValue(Monitor.getAppContext(), "worxPinHistory");
		if (value != null)
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(value);
			byte[] readBytes;

			byte[] salt;
			int iterationCount;
			byte[] pwdCipher;

			byte[] arrayLengthBuffer = new byte[4];

			while (stream.available() >= 8)
			{
				try
				{
					readBytes = readFromInputStream(arrayLengthBuffer, stream);
					salt = readBytes;

					readBytes = readFromInputStream(arrayLengthBuffer, stream);
					iterationCount = Utils.convertByteArrayToInt(readBytes, 0);
					if (salt == null)
					{
						break;
					}

					readBytes = readFromInputStream(arrayLengthBuffer, stream);
					if (readBytes == null)
					{
						break;
					}
					pwdCipher = readBytes;

					offlinePasswordHistoryDetails.add(new OfflinePasswordHistoryDetail(pwdCipher, salt, iterationCount));
				}
				catch (IOException e)
				{
					e.printStackTrace();
					break;
				}
			}
		}
		return offlinePasswordHistoryDetails;
	}

	public static void addToPasswordHistoryWithSalt(byte[] shaValue, byte[] salt, int numIterations, int passwordHistoryCount)
	{
		// Loads the history, appends the new entry when both arrays are non-null, drops entries
		// from the front until at most passwordHistoryCount remain and rewrites the whole blob.
		// Example: with a count of 3 and stored [A, B, C], adding D gives [A, B, C, D] and then
		// [B, C, D]. A count of 0 or less deletes the history.
		final int passwdHistoryLength = passwordHistoryCount;
		if (passwdHistoryLength > 0)
		{
			ArrayList<OfflinePasswordHistoryDetail> offlinePasswordHistoryDetails = getOfflinePasswordHistory();
			if (shaValue != null && salt != null)
			{
				offlinePasswordHistoryDetails.add(new OfflinePasswordHistoryDetail(shaValue, salt, numIterations));
			}
			while (offlinePasswordHistoryDetails.size() > passwdHistoryLength)
			{
				offlinePasswordHistoryDetails.remove(0);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] iteration;
			Iterator<OfflinePasswordHistoryDetail> iterator = offlinePasswordHistoryDetails.iterator();
			while (iterator.hasNext())
			{
				final OfflinePasswordHistoryDetail offlinePasswordHistoryDetail = iterator.next();
				try
				{
					iteration = Utils.convertIntToByteArray(offlinePasswordHistoryDetail.getIterationCount());
					writeToStream(offlinePasswordHistoryDetail.getSalt(), baos);
					writeToStream(iteration, baos);
					writeToStream(offlinePasswordHistoryDetail.getPassword(), baos);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					break;
				}
			}
			// The rebuilt blob replaces the stored one; after a write error the loop stops and the
			// records already written are what gets saved.
			GenericSecretVault.setValue(Monitor.getAppContext(), "worxPinHistory", baos.toByteArray());
		}
		else
		{
			GenericSecretVault.deleteItem(Monitor.getAppContext(), "worxPinHistory");
		}
	}

	/**
	 * Holds one history record; the constructor keeps the given arrays and the getters return
	 * those same arrays without copying.
	 */
	public static class OfflinePasswordHistoryDetail
	{
		private byte[] m_pwdCipher;
		private byte[] m_salt;
		private int m_iterationCount;

		public OfflinePasswordHistoryDetail(final byte[] pwdCipher, final byte[] salt, final int iterationCount)
		{
			m_pwdCipher = pwdCipher;
			m_salt = salt;
			m_iterationCount = iterationCount;
		}

		public byte[] getSalt()
		{
			return m_salt;
		}

		public byte[] getPassword()
		{
			return m_pwdCipher;
		}

		public int getIterationCount()
		{
			return m_iterationCount;
		}
	}

	/**
	 * arrayLengthBuffer is shared by all reads in one parse and is zeroed first. Returns the next
	 * length-prefixed field, or null when fewer than four prefix bytes are read, the length is 0
	 * or negative, or fewer bytes than the length remain.
	 */
	private static byte[] readFromInputStream(byte[] arrayLengthBuffer, ByteArrayInputStream stream) throws IOException
	{
		Arrays.fill(arrayLengthBuffer, (byte)0);
		int remaining = stream.read(arrayLengthBuffer);
		byte[] returnBytes = null;
		if (4 == remaining)
		{
			int length = Utils.convertByteArrayToInt(arrayLengthBuffer, 0);
			if (length > 0)
			{
				byte[] bytes = new byte[length];
				remaining = stream.read(bytes);
				if (length == remaining)
				{
					returnBytes = bytes;
				}
			}
		}
		return returnBytes;
	}

	/**
	 * Writes the length prefix from convertIntToByteArray and then the bytes; bytes must be
	 * non-null. The reader takes a four-byte prefix, so both sides must agree on that size.
	 */
	private static void writeToStream(byte[] bytes, ByteArrayOutputStream stream) throws IOException
	{
		final byte[] arrayLength = Utils.convertIntToByteArray(bytes.length);
		stream.write(arrayLength);
		stream.write(bytes);
	}

	/**
	 * <p>Temporarily saves the plain text password in the UE vault during first time use.</p>
	 * @param ADPassword
	 * @return status
	 */
	public static boolean savePasswordToVaultDuringFTU(String ADPassword) throws InvalidEntropyException
	{
		// Stores the plain password under "agPassword", the same key used for the cached password,
		// so both deletePasswordFromVaultDuringFTU and deleteADPasswordFromVault remove it. Empty
		// or null input stores nothing and returns false.
		boolean isADPwdSaved = false;
		if (!TextUtils.isEmpty(ADPassword))
		{
			Context context = Monitor.getAppContext();
			isADPwdSaved = EntropySecretVault.setValue(context, "agPassword", Utils.convertStringToBytes(ADPassword));
			if (isADPwdSaved)
			{
				logger.d("FTU plainText pasword saved in the UE vault");
			}
			else
			{
				logger.d("FTU plainText pasword failed to save in the UE vault");
			}
		}
		return isADPwdSaved;
	}

	/**
	 * Reads the same "agPassword" key that the FTU save writes, so it can also return a password
	 * cached by the offline methods.
	 */
	public static String getPasswordFromVaultDuringFTU() throws InvalidEntropyException
	{
		String ADPassword = Utils.convertBytesToString(EntropySecretVault.getValue(Monitor.getAppContext(), "agPassword"));
		if (ADPassword != null)
		{
			logger.d("FTU plainText pasword retrieved from the UE vault");
		}
		else
		{
			logger.w("getPasswordFromVaultDuringFTU failed to get password");
		}
		return ADPassword;
	}

	/**
	 * Deletes "agPassword" whatever wrote it; a false result from deleteItem is only logged.
	 */
	public static void deletePasswordFromVaultDuringFTU() throws InvalidEntropyException
	{
		if (EntropySecretVault.deleteItem(Monitor.getAppContext(), "agPassword"))
		{
			logger.d("FTU plainText Pasword deleted from the UE vault");
		}
		else
		{
			logger.w("deletePasswordFromVaultDuringFTU failed to save password");
		}
	}

	/**
	 * Thin delegate; securityKey goes straight to Account.getAccount.
	 */
	public static Account getAccount(final AndroidDatabaseHelper dbHelper, final int accountId, final int securityKey)
	{
		return Account.getAccount(dbHelper, accountId, securityKey);
	}

	/**
	 * The server flag string is mapped to an int by TouchIDHelper, once for the log and again for
	 * the stored value, and kept under "touchIdEnabled"; the vault write result is returned.
	 */
	public static boolean setTouchIdAuthEnabled(final Context context, final String touchIdServerFlag)
	{
		int mappedFlag = TouchIDHelper.mapTouchIdServeFlag(touchIdServerFlag);
		logger.d("TouchId :: setting touchId server flag in vault :: " + mappedFlag);
		return GenericSecretVault.setIntValue(context, "touchIdEnabled", TouchIDHelper.mapTouchIdServeFlag(touchIdServerFlag));
	}

	/**
	 * Reads the stored int and lets TouchIDHelper decide whether it means enabled.
	 */
	public static boolean isTouchIdAuthEnabled(final Context context)
	{
		int flag = GenericSecretVault.getIntValue(context, "touchIdEnabled");
		logger.d("TouchId :: getting touchId server flag from vault :: " + flag);
		return TouchIDHelper.isTouchIdServeFlagEnabled(flag);
	}

	/**
	 * Any exception while creating the key is logged and swallowed, so addAccount goes on without
	 * a key.
	 */
	private static void generateRSAKey()
	{
		RSAModel rsaModel = new RSAModel();
		try
		{
			rsaModel.createRsaKey();
		}
		catch (Exception e)
		{
			logger.e("TouchId :: Unable to generate RSA Key ::", e);
			return;
		}

	}
}
