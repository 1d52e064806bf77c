/*
 * Turns a set of nullable allow flags into Amazon device policies, setting or deleting each one
 * through AmazonPolicyManager on behalf of an admin component built from AdminFunction. apply
 * stores the manager and admin on the given instance, then walks the settings in a fixed order,
 * doubling errorMask before each step so that a failed set or delete adds that step's own bit to
 * result. The returned int is therefore a bitmask of failed steps, and zero means every call went
 * through. selectiveWipe deletes every policy that apply can touch and only logs failures.
 */
package com.tellelin.amazonmdm;

import android.content.ComponentName;
import android.content.Context;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;
import com.pelvaro.work.log.Logger;
import com.tellelin.configuration.AdminFunction;

public class Restriction
{
    static Logger logger = Logger.getLogger("amazonmdm.Restriction");

    /**
     * Each flag has three states: null leaves its policy alone, true deletes the policy and false
     * sets a restricting one. The Wi-Fi and WAN flags work differently and are handled inside
     * apply.
     */
    public Boolean allowNonMarketApps;
    public Boolean allowFactoryReset;
    public Boolean allowUsbDebugging;
    public Boolean allowLocation;
    public Boolean allowSocial;
    public Boolean allowBluetooth;
    public Boolean allowWiFi;
    public Boolean allowWiFiSettings;
    public Boolean allowCellularData;
    public Boolean allowRoamingData;
    public Boolean allowProfiles;
    
    private ComponentName mPolicyAdmin;
    private AmazonPolicyManager amznPolicyMgr;
    
    /**
     * Sum of the errorMask values of the failed steps; apply resets it and returns it.
     */
    private int result = 0;
    private int errorMask;

    public static int apply(Context context, Restriction restriction)
    {
        // set and delete use these two fields, so they must be assigned before the first policy
        // call; apply overwrites them on the caller's instance.
        restriction.mPolicyAdmin = new ComponentName(context, AdminFunction.class);
        restriction.amznPolicyMgr = AmazonPolicyManager.newInstance(context);

        // Bits by step: non-market apps 1, factory reset 2, USB 4, location 8, social 16,
        // Bluetooth 32, Wi-Fi 64, WAN 128, profiles 256; for example, failed USB and Bluetooth
        // calls return 4 + 32 = 36.
        restriction.errorMask = 1;
        restriction.result = 0;

        if (restriction.allowNonMarketApps != null) {
            if (restriction.allowNonMarketApps) {
                // Remove policy to enable installation of non-Market apps
                restriction.delete("POLICY_UNKNOWN_APPS");
            } else {
                // Enforce policy to disable installation of non-Market apps
                Policy p = Policy.newPolicy("POLICY_UNKNOWN_APPS");
                add(p, "ENABLED", false);
                add(p, "DISABLE_STATE_CHANGE", true);
                restriction.set(p);
            }
        }

        // The mask is doubled even when the flag was null, so each setting keeps a fixed bit
        // position whether or not it was acted on.
        restriction.errorMask *= 2;

        if (restriction.allowFactoryReset != null) {
            if (restriction.allowFactoryReset) {
                // Remove policy
                restriction.delete("POLICY_FACTORY_RESET");
            } else {
                // Enforce policy to disable factory reset
                Policy p = Policy.newPolicy("POLICY_FACTORY_RESET");
                add(p, "DISABLE", true);
                restriction.set(p);
            }
        }

        restriction.errorMask *= 2;

        if (restriction.allowUsbDebugging != null) {
            if (restriction.allowUsbDebugging) {
                // Remove policy to enable USB debugging
                restriction.delete("POLICY_USB");
            } else {
                // Enforce policy to disable USB debugging
                Policy p = Policy.newPolicy("POLICY_USB");
                add(p, "ENABLE_ADB_DEBUGGING", false);
                add(p, "DISABLE_STATE_CHANGE", true);
                restriction.set(p);
            }
        }

        restriction.errorMask *= 2;

        if (restriction.allowLocation != null) {
            if (restriction.allowLocation) {
                // Remove policy to enable location
                restriction.delete("POLICY_LBS");
            } else {
                // Enforce policy to disable location
                Policy p = Policy.newPolicy("POLICY_LBS");
                add(p, "ENABLED", false);
                add(p, "DISABLE_STATE_CHANGE", true);
                restriction.set(p);
            }
        }

        restriction.errorMask *= 2;

        if (restriction.allowSocial != null) {
            if (restriction.allowSocial) {
                // Remove policy to enable social network
                restriction.delete("POLICY_SOCIAL_NETWORK");
            } else {
                // Enforce policy to disable social network
                Policy p = Policy.newPolicy("POLICY_SOCIAL_NETWORK");
                add(p, "BLOCK", true);
                restriction.set(p);
            }
        }

        restriction.errorMask *= 2;

        if (restriction.allowBluetooth != null) {
            if (restriction.allowBluetooth) {
                // Remove policy to enable bluetooth
                restriction.delete("POLICY_BLUETOOTH");
            } else {
                // Enforce policy to disable bluetooth
                Policy p = Policy.newPolicy("POLICY_BLUETOOTH");
                add(p, "ENABLED", false);
                add(p, "DISABLE_STATE_CHANGE", true);
                restriction.set(p);
            }
        }

        restriction.errorMask *= 2;

        // Wifi policies are enforced in one call, so they share one error bit
        {
            // POLICY_WIFI is set even when both Wi-Fi flags are null, with no attributes, and true
            // is sent as a false attribute rather than as a delete.
            Policy p = Policy.newPolicy("POLICY_WIFI");

            if (restriction.allowWiFi != null) {
                add(p, "DISABLE_STATE_CHANGE", ! restriction.allowWiFi);
            }

            if (restriction.allowWiFiSettings != null) {
                add(p, "DISABLE_SETTINGS_CHANGE", ! restriction.allowWiFiSettings);
            }

            restriction.set(p);
        }

        restriction.errorMask *= 2;

        // WAN policies are enforced in one call, so they share one error bit
        {
            Policy p = Policy.newPolicy("POLICY_WAN");

            if (restriction.allowCellularData != null) {
                // Mobile data is switched off only when it is disallowed; allowing it only unlocks
                // the state change and does not switch data back on.
                if (! restriction.allowCellularData) {
                    add(p, "ENABLE_MOBILE_DATA", false);
                }
                add(p, "DISABLE_MOBILE_DATA_STATE_CHANGE", ! restriction.allowCellularData);
            }

            if (restriction.allowRoamingData != null) {
                if (! restriction.allowRoamingData) {
                    add(p, "ENABLE_ROAMING_DATA", false);
                }
                add(p, "DISABLE_ROAMING_DATA_STATE_CHANGE", ! restriction.allowRoamingData);
            }

            restriction.set(p);
        }

        restriction.errorMask *= 2;

        // Unlike the other steps, false here sets only ENABLED and adds no state-change lock.
        if (restriction.allowProfiles != null) {
            if (restriction.allowProfiles) {
                restriction.delete("POLICY_PROFILES");
            } else {
                // Disable profile installs
                Policy p = Policy.newPolicy("POLICY_PROFILES");
                add(p, "ENABLED", false);
                restriction.set(p);
            }
        }

        return restriction.result;
    }

    /**
     * Wraps the value as a boolean PolicyAttribute, attaches it to the policy and logs the pair at
     * debug level.
     */
    private static Policy add(Policy policy, String kind, boolean value)
    {
        logger.d("adding " + kind + "=" + value + " to " + policy.getName());
        return policy.addAttribute(PolicyAttribute.newBoolAttribute(kind, value));
    }

    /**
     * Any exception from the manager is logged and adds the current errorMask to result, so the
     * bit recorded depends on which step of apply is running.
     */
    private void set(Policy policy)
    {
        try {
            logger.d("setting " + policy.getName());
            amznPolicyMgr.setPolicy(mPolicyAdmin, policy);
        } catch (Exception e) {
            this.error(e, policy.getName());
            this.result += this.errorMask;
        }
    }

    /**
     * Works the same way as set, removing the named policy for the admin component.
     */
    private void delete(String name)
    {
        try {
            logger.d("deleting " + name);
            amznPolicyMgr.deletePolicy(mPolicyAdmin, name);
        } catch (Exception e) {
            this.error(e, name);
            this.result += this.errorMask;
        }
    }

    /**
     * set and delete both log through this method, so the same warning text appears for either
     * kind of failure.
     */
    private void error(Exception e, String name)
    {
        logger.w("Could not remove " + name, e);
    }

    /**
     * Uses a fresh instance whose errorMask stays 0, so failures add nothing to result and show up
     * only in the log. Each delete catches its own exception, so one failure does not stop the
     * later deletes.
     */
    public static void selectiveWipe(Context context)
    {
        Restriction r = new Restriction();

        r.mPolicyAdmin = new ComponentName(context, AdminFunction.class);
        r.amznPolicyMgr = AmazonPolicyManager.newInstance(context);

        r.delete("POLICY_UNKNOWN_APPS");
        r.delete("POLICY_FACTORY_RESET");
        r.delete("POLICY_USB");
        r.delete("POLICY_LBS");
        r.delete("POLICY_SOCIAL_NETWORK");
        r.delete("POLICY_BLUETOOTH");
        r.delete("POLICY_WIFI");
        r.delete("POLICY_WAN");
        r.delete("POLICY_PROFILES");
    }
}
