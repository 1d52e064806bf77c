/*
 * Creates, updates and removes Exchange ActiveSync accounts through the Knox
 * ExchangeAccountPolicy, either on the device or inside a Knox container. It records what it sets
 * up in private SharedPreferences: managed identifiers, the user, server and domain stored under
 * each display name, and, on ICS and later, a JSON-keyed pending entry for each newly added
 * account. selectiveWipe and refreshCertInventory read these same stores to decide which accounts
 * and email certificates to remove, and clearManaged resets them. An account is only recognised as
 * managed after configure has recorded its identifiers through setManaged.
 */
package com.tellelin.samsungmdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActiveSync {
    /**
     * Each key is the JSON text of a PendingAccount; the stored value is never read.
     */
    private static final String PREFS_PENDING = "samsungEASPending";
    /**
     * Keys are account identifiers (email, domain, server or display name) mapped to true;
     * isManaged treats any such key as managed.
     */
    public static final String PREFS_MANAGED = "managedSamsungEAS";
    /**
     * This store and the next two map an account display name to the user, server or domain last
     * configured for it.
     */
    private static final String PREFS_USERS = "samsungEASUsers";
    private static final String PREFS_SERVERS = "samsungEASServers";
    private static final String PREFS_DOMAINS = "samsungEASDomains";

    private static Logger logger = Logger.getLogger("samsungmdm.ExchangeActiveSync");

    /**
     * Removes pending accounts first (ICS and later), then deletes each device-level EAS account
     * whose display name or email is marked managed. After that it clears the email certificate,
     * broadcasts the change and erases the managed tracking. Only the device policy is used, so
     * accounts in a Knox container are not examined here.
     */
    public static void selectiveWipe(Context context) throws SecurityException {
        EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(context);
        ExchangeAccountPolicy eas = mgr.getExchangeAccountPolicy();

        if (Version.getSdkVersionInt(context) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ArrayList<PendingAccount> pendingAccounts = retrievePendingAccounts(context);
            for (PendingAccount pa : pendingAccounts) {
                ExchangeActiveSyncV4.removePendingAccount(eas, pa.getEmail(), pa.getUser(), pa.getDomain(), pa.getServer());
            }
            // Cleared even when a removal did nothing, because removePendingAccount returns no
            // result that is checked.
            clearPendingAccounts(context);
        }

        // Only wipe managed email accounts.
        // An account counts as managed when its display name or email address
        // is in our list of managed accounts; all others are kept.
        Account[] accounts = eas.getAllEASAccounts();
        // Returning here also skips the certificate clear, the broadcast and clearManaged, so the
        // managed stores survive when the policy reports no accounts.
        if (accounts == null) {
            return;
        }

        for (Account account : accounts) {
            HashSet<String> identifiers = new HashSet<String>();
            if (account.displayName != null) {
                identifiers.add(account.displayName);
            }
            if (account.emailAddress != null) {
                identifiers.add(account.emailAddress);
            }

            if (isManaged(context, identifiers)) {
                logger.d("wiping " + account.displayName);
                // A failed delete is only logged, and the loop goes on to the remaining accounts.
                if (!eas.deleteAccount(account.id)) {
                    logger.w("Could not wipe " + account.displayName);
                }
            } else {
                logger.d("keeping " + account.displayName);
            }
        }

        CertificateInventory.clear(context, CertificateInventoryEntry.CERT_SAMSUNG_EMAIL);


        // Notify that the accounts have changed
        eas.sendAccountsChangedBroadcast();

        // Must run after the loop, because isManaged reads these stores; clearing them first would
        // make every account look unmanaged and keep it.
        clearManaged(context);
    }

    /**
     * Prefers a non-empty device ID from the Knox container and falls back to the device-level
     * policy; returns null only when the fallback throws.
     */
    public static String getActiveSyncId(Context context) {
        try {
            if(Check.haveKnoxAPI(context)) {
                ExchangeAccountPolicy eas = Container.getEAS(context);
                if (eas != null) {
                    String id = eas.getDeviceId();
                    if (id != null && id.length() > 0) {
                        logger.d("Fetching ActiveSync ID from container");
                        return id;
                    }
                }
            }
        } catch (Exception e) {
            logger.w("", e);
        }

        try {
            EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(context);
            ExchangeAccountPolicy eas = mgr.getExchangeAccountPolicy();
            logger.d("Fetching ActiveSync ID from device");
            // Whatever the device policy reports is returned as is, including null or an empty
            // string.
            return eas.getDeviceId();
        } catch (Exception e) {
            logger.w("", e);
            return null;
        }
    }

    /**
     * Creates or updates one EAS account, then marks its identifiers managed and refreshes the
     * email certificate inventory. An existing account is looked up by domain, user and server,
     * then by email or display name; if its stored user, server or domain differ, it is deleted
     * and added again. Any failed step throws Exception, and settings applied before that step
     * stay applied.
     */
    public static void configure(Context context,
                                 String emailAddress,
                                 String userName,
                                 String domain,
                                 String server,
                                 String password,
                                 boolean useSSL,
                                 boolean acceptAllCerts,
                                 boolean defaultAccount,
                                 boolean contactSyncing,
                                 boolean calendarSyncing,
                                 boolean useCert,
                                 String certBase64,
                                 String certUserName,
                                 String certPassword,
                                 boolean useContainer,
                                 boolean enableEmailSettingsChange,
                                 Long emailPolicyId,
                                 boolean enableEmailForward
                                ) throws Exception {
        ExchangeAccountPolicy eas;
        EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(context);
        if (useContainer) {
            if (!Check.haveKnoxAPI(context)) {
                throw new Exception("Knox API not available");
            }

            eas = Container.getEAS(context);
            if (eas == null) {
                throw new Exception("Knox container not available");
            }
        } else {
            eas = mgr.getExchangeAccountPolicy();
        }
        // Email policy settings need Knox API level 14 and a non-null emailPolicyId, and they
        // always go through the device manager even when useContainer is set. Forwarding is only
        // ever set to true here.
        if (EnterpriseDeviceManager.getAPILevel() >= 14) {
        	if (emailPolicyId != null) {
        		mgr.getEmailPolicy().allowEmailSettingsChange(enableEmailSettingsChange, emailPolicyId);
        		if (enableEmailForward) {
        			mgr.getEmailPolicy().setAllowEmailForwarding(emailAddress, enableEmailForward);
        		}
        	}
        }
        // An empty array stands for "no certificate"; the later branches test cert.length rather
        // than useCert alone.
        byte[] cert = new byte[0];
        // With useCert set but certBase64 null, cert stays empty and no error is raised.
        if (useCert && certBase64 != null) {
            cert = Base64.decode(certBase64);

            if (cert == null || cert.length == 0) {
                logger.e(certBase64);
                throw new Exception("Could not set " + emailAddress + " certificate");
            }

            // certUserName is required because it becomes the label of the certificate inventory
            // entry stored at the end.
            if (certUserName == null || certUserName.length() == 0) {
                throw new Exception("Could not set " + emailAddress + " certificate");
            }
        }

        // These identifiers are later passed to setManaged, so selectiveWipe also matches accounts
        // whose display name equals the domain or the server.
        HashSet<String> identifiers = new HashSet<String>();
        if (emailAddress != null) {
            identifiers.add(emailAddress);
        }
        if (domain != null) {
            identifiers.add(domain);
        }
        if (server != null) {
            identifiers.add(server);
        }

        if (Logger.isDebugEnabled())
            logger.d("Configuring Exchange account: " + emailAddress + " " + userName + " " + domain + " " + server);

        // Display name: the domain, else the part of the email after '@', else the server
        String accountDisplayName = domain;
        if (accountDisplayName == null || accountDisplayName.length() <= 0) {
            if (emailAddress != null && emailAddress.length() > 0) {
                int atPos = emailAddress.indexOf("@");
                if (atPos > 0 && atPos < emailAddress.length() - 2) {
                    accountDisplayName = emailAddress.substring(atPos + 1);
                } else {
                    accountDisplayName = emailAddress;
                }
            } else {
                accountDisplayName = server;
            }
        }

        // A negative id triggers the fallback search below, while a positive id counts as found.
        // An id of exactly 0 does neither and leads to a new account being added.
        long accountId = eas.getAccountId(domain, userName, server);

        logger.i("Account id == " + accountId + " for : " + server + ", " + userName);

        // The fallback search is case-insensitive, matches either the email or the computed
        // display name, and stops at the first match.
        if (accountId < 0 && emailAddress != null) {
            Account[] allAccounts = eas.getAllEASAccounts();
            if (allAccounts != null) {
                for (Account account : allAccounts) {
                    logger.d("Checking account: " + account.emailAddress + " " + account.displayName);
                    if ((account.emailAddress != null && account.emailAddress.equalsIgnoreCase(emailAddress)) ||
                            (account.displayName != null && account.displayName.equalsIgnoreCase(accountDisplayName))) {
                        accountId = account.id;
                        break;
                    }
                }
            }
        }

        Account easData = null;
        if (accountId > 0) {
            logger.d("Exchange account found..." + accountId);
            easData = eas.getAccountDetails(accountId);
            if (easData == null) {
                throw new Exception("Could not get details for account " + accountId);
            }

            if (easData.displayName != null) {
                String oldServer = retrieveServer(context, easData.displayName);
                String oldUser = retrieveUser(context, easData.displayName);
                String oldDomain = retrieveDomain(context, easData.displayName);

                // A stored value is only compared when one exists. A non-null stored value against
                // a null new value fails equalsIgnoreCase and forces recreation.
                if ((oldDomain != null && !oldDomain.equalsIgnoreCase(domain)) ||
                        (oldServer != null && !oldServer.equalsIgnoreCase(server)) ||
                        (oldUser != null && !oldUser.equalsIgnoreCase(userName))) {
                    logger.i("Removing and recreating " + easData.displayName + " EAS account");
                    eas.deleteAccount(accountId);
                    // Setting the id to -1 sends the flow into the add-new-account branch below,
                    // which also stores the pending entry.
                    accountId = -1;
                }
            }
        }

        // easData is non-null here, because a positive id can only remain after getAccountDetails
        // succeeded above.
        if (accountId > 0) {
            if (easData.emailAddress != null) {
                identifiers.add(easData.emailAddress);
            }

            if (defaultAccount) {
                if (!eas.setAsDefaultAccount(accountId)) {
                    throw new Exception("Could not set " + emailAddress + " as default account");
                }
            }

            // Task and note syncing are passed back unchanged from the current details; only
            // calendar and contact syncing come from the caller.
            if (!eas.setDataSyncs(calendarSyncing, contactSyncing, easData.syncTasks, easData.syncNotes, accountId)) {
                throw new Exception("Could not set " + emailAddress + " sync options");
            }

            // A null or empty password leaves the account's current password in place.
            if (password != null && password.length() > 0) {
                if (!eas.setPassword(password, accountId)) {
                    throw new Exception("Could not set " + emailAddress + " Exchange account password");
                }
            }

            if (!eas.setSSL(useSSL, accountId)) {
                throw new Exception("Could not set " + emailAddress + " SSL");
            }

            // Certificate settings are only touched when SSL is on; with SSL off, any existing
            // client certificate is left as it is.
            if (useSSL) {
                if (!eas.setAcceptAllCertificates(acceptAllCerts, accountId)) {
                    throw new Exception("Could not set " + emailAddress + " AcceptAllCertificates");
                }
                if (useCert) {
                    // When useCert is set but no certificate data was given, the account keeps
                    // whatever client certificate it already has.
                    if (cert.length > 0) {
                        eas.setClientAuthCert(cert, certPassword, accountId);
                    }
                } else {
                    // Remove the cert
                    eas.setClientAuthCert(null, null, accountId);
                }
            }

            // Existing accounts are keyed by the display name the policy reports, while new
            // accounts are keyed by the computed accountDisplayName.
            if (easData.displayName != null) {
                storeUser(context, easData.displayName, userName);
                storeServer(context, easData.displayName, server);
                storeDomain(context, easData.displayName, domain);
            }
        } else {
            logger.w("Account not found. Adding new account");
            // The earlier entry is removed before the new one is stored, so that selectiveWipe can
            // later remove an account that was requested but may not have finished being added.
            if (Version.getSdkVersionInt(context) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Remove any earlier pending account and keep track of this one,
                // so it can be removed later
                ExchangeActiveSyncV4.removePendingAccount(eas, emailAddress, userName, domain, server);
                storePendingAccount(context, new PendingAccount(emailAddress, userName, domain, server));
            }

            // Any exception from building or adding the account becomes id -1, so the prefs below
            // are still written before the failure is thrown.
            try {
                ExchangeAccount newAcct = new ExchangeAccount(emailAddress, userName, domain, server, password);
                // Fixed sync, schedule and notification defaults used for every new account; only
                // the address, credentials, SSL, default flag, sync choices and certificate come
                // from the parameters.
                newAcct.syncLookback = 3; 
                newAcct.syncInterval = -2;
                newAcct.isDefault = defaultAccount;
                newAcct.protocolVersion = "12.1";
                newAcct.signature = null;
                newAcct.emailNotificationVibrateAlways = false;
                newAcct.useSSL = useSSL;
                newAcct.acceptAllCertificates =acceptAllCerts;
                newAcct.serverPathPrefix = null;
                newAcct.peakStartTime =480;
                newAcct.peakEndTime = 1080;
                newAcct.peakDays = 62;
                newAcct.offPeak = -2;
                newAcct.roamingSchedule = 0;
                newAcct.retrivalSize = 9;
                newAcct.periodCalendar =  3;
                newAcct.isNotify = true;
                newAcct.syncContacts = contactSyncing ? 1 : 0;  
                newAcct.syncCalendar = calendarSyncing ? 1 : 0; 
                newAcct.certificateData= cert;
                // An empty certificate password is passed as null.
                newAcct.certificatePassword = certPassword != null && certPassword.length()>0 ? certPassword : null;
                accountId= eas.addNewAccount(newAcct); 
                logger.d(" Addnewaccount returned : "+accountId); 

            } catch (Exception e) {
                logger.e("Exception handled", e);
                accountId = -1;
            }
            // These are written before success is checked, so a failed creation still leaves
            // entries under the computed display name.
            storeUser(context, accountDisplayName, userName);
            storeServer(context, accountDisplayName, server);
            storeDomain(context, accountDisplayName, domain);

            if (accountId < 0) {
                throw new Exception("Could not create " + emailAddress + " Exchange account");
            }
        }

        // Reached only when no step above threw, so the broadcast and the managed marking happen
        // only for a successful configuration.
        eas.sendAccountsChangedBroadcast();

        // This only adds identifiers; names recorded by earlier calls stay managed until
        // clearManaged runs.
        setManaged(context, identifiers);

        // The old certificate is dropped when certificates are off or a new one is supplied. With
        // useCert set and no data given, the inventory is left as is.
        if (!useCert || cert.length > 0) {
            // Remove the old cert
            CertificateInventory.clear(context, CertificateInventoryEntry.CERT_SAMSUNG_EMAIL);
        }

        // Recorded under certUserName, which was checked as non-empty whenever cert data is
        // present.
        if (cert.length > 0) {
            // Store the new cert
            Security.addCertToInventory(context, CertificateInventoryEntry.CERT_SAMSUNG_EMAIL, certUserName, cert, certPassword);
        }
    }

    /**
     * Resets the managed identifiers and all three per-display-name stores; the pending store is
     * left for clearPendingAccounts.
     */
    private static void clearManaged(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();

        pref = context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.clear();
        editor.apply();

        pref = context.getSharedPreferences(PREFS_SERVERS, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.clear();
        editor.apply();

        pref = context.getSharedPreferences(PREFS_DOMAINS, Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Only identifiers longer than four characters are recorded, so "corp" is skipped while
     * "corp.example" is kept. Existing keys are never removed here.
     */
    public static void setManaged(Context context, Set<String> identifiers) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        for (String team: identifiers) {
            if (team.length() > 4) {
                editor.putBoolean(team, true);
            }
        }
        editor.apply();
    }

    /**
     * Returns true as soon as any one identifier is a key set to true; an empty set gives false.
     */
    private static boolean isManaged(Context context, Set<String> identifiers) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        for (String team: identifiers) {
            if (pref.getBoolean(team, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by substring over the whole JSON key, so the email counts as found if it appears in
     * any field of a pending entry, not only in "email".
     */
    public static boolean isAccountInSP(Context context, String email) {
        logger.d("EAS : isAccountInSP called ");
        // The keys in this pref should be a string in json format of class
        // PendingAccount , with the attributes set.Just enough to recreate
        // an account.
        SharedPreferences pref = context.getSharedPreferences(PREFS_PENDING,
                Context.MODE_PRIVATE);

        Map<String, ?> ems = pref.getAll();
        for (Map.Entry<String, ?> entry : ems.entrySet()) {
            String keys= entry.getKey();
            if (keys.contains(email)){
                return true;
            }
        }

        logger.d(" No matching accounts found in sp...");
        return false;
    }

    /**
     * Gathers accounts from the device and, when available, from the Knox container. If none of
     * them is managed, it clears the managed stores and the email certificate; the pending store
     * is not touched, and every exception is only logged.
     */
    public static void refreshCertInventory(Context context) {
        try {
            EnterpriseDeviceManager mgr = EnterpriseDeviceManager.getInstance(context);
            ExchangeAccountPolicy eas = mgr.getExchangeAccountPolicy();

            ArrayList<Account> accounts = new ArrayList<Account>();
            Account[] remoteAccounts = eas.getAllEASAccounts();
            if (remoteAccounts != null) {
                Collections.addAll(accounts, remoteAccounts);
            }

            // A container failure is caught separately so that the accounts already collected from
            // the device are still checked.
            try {
                if(Check.haveKnoxAPI(context)) {
                    eas = Container.getEAS(context);
                    if (eas != null) {
                        remoteAccounts = eas.getAllEASAccounts();
                        if (remoteAccounts != null) {
                            Collections.addAll(accounts, remoteAccounts);
                        }
                    }
                }
            } catch(Exception e) {
                logger.w("", e);
            }

            boolean managedEASAccountExists = false;
            for (Account account : accounts) {
                HashSet<String> identifiers = new HashSet<String>();
                if (account.displayName != null) {
                    identifiers.add(account.displayName);
                }
                if (account.emailAddress != null) {
                    identifiers.add(account.emailAddress);
                }

                if (isManaged(context, identifiers)) {
                    managedEASAccountExists = true;
                    break;
                }
            }

            if (!managedEASAccountExists) {
                clearManaged(context);
                CertificateInventory.clear(context, CertificateInventoryEntry.CERT_SAMSUNG_EMAIL);
            }
        } catch (Exception e) {
            logger.w("", e);
        }
    }

    /**
     * Keyed by display name, so storing again under the same name overwrites the earlier value;
     * the domain and server helpers work the same way.
     */
    private static void storeUser(Context context, String displayName, String user) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(displayName, user);
        editor.apply();
    }

    private static void storeDomain(Context context, String displayName, String domain) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_DOMAINS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(displayName, domain);
        editor.apply();
    }

    /**
     * Returns null when nothing was stored, which configure treats as "no earlier value" and never
     * as a change.
     */
    private static String retrieveUser(Context context, String displayName) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_USERS, Context.MODE_PRIVATE);
        return pref.getString(displayName, null);
    }

    private static void storeServer(Context context, String displayName, String server) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_SERVERS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(displayName, server);
        editor.apply();
    }

    private static String retrieveServer(Context context, String displayName) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_SERVERS, Context.MODE_PRIVATE);
        return pref.getString(displayName, null);
    }

    private static String retrieveDomain(Context context, String displayName) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_DOMAINS, Context.MODE_PRIVATE);
        return pref.getString(displayName, null);
    }

    /**
     * Rebuilds each PendingAccount by parsing its JSON key. A malformed key, or one lacking any of
     * the four fields, throws and ends the loop, while accounts parsed before it are still
     * returned.
     */
    public static ArrayList<PendingAccount> retrievePendingAccounts(Context context) {
        // The keys in this pref should be a string in json format of class
        // PendingAccount , with the attributes set.Just enough to recreate
        // an account.
        SharedPreferences pref = context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE);

        ArrayList<PendingAccount> accounts = new ArrayList<PendingAccount>();
        try {
            Set<String> keys = pref.getAll().keySet();
            for (String s : keys) {
                JSONObject obj = new JSONObject(s);
                accounts.add(new PendingAccount(obj.getString("email"),
                                                obj.getString("user"),
                                                obj.getString("domain"),
                                                obj.getString("server")));
            }
        } catch (Exception e) {
            logger.w("retrievePendingAccounts", e);
        }
        return accounts;
    }

    /**
     * The account is encoded in the key, so the same four values stored again produce the same key
     * instead of a second entry. If building the JSON fails, the partly built object is still
     * stored.
     */
    private static void storePendingAccount(Context context, PendingAccount account) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE);
        JSONObject obj = new JSONObject();
        try {
            obj.put("email", account.getEmail());
            obj.put("user", account.getUser());
            obj.put("domain", account.getDomain());
            obj.put("server", account.getServer());
        } catch (JSONException e) {
            logger.e("storePendingAccounts", e);
        }

        SharedPreferences.Editor editor = pref.edit();
        // Only the key carries data; the value is a placeholder that no reader uses.
        editor.putString(obj.toString(), "dummy");
        editor.apply();
    }

    /**
     * Clears only the pending store; the managed stores are handled by clearManaged.
     */
    private static void clearPendingAccounts(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Runs configure once with fixed sample values inside the Knox container, with SSL on, no
     * client certificate and no email policy, and logs any exception instead of throwing it.
     */
    public static void test(Context context) {
        try {
            configure(context, "test@corp.example", "test", "corp", "mobile.corp.example", "test", true, true, true, true, false, false, null, null, "", true,false,null,false);
        } catch (Exception e) {
            logger.e("", e);
        }
    }
}
