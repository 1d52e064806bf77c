/*
 * Applies a registry-style configuration command received over SHTP. The constructor does the
 * whole job at once. It reads the command list from the dynamic data handler and mirrors set and
 * clear operations on keys under the NPC root into the private "FileConfig" shared preferences.
 * Keys containing "androidWork" go instead to setVpnAlwaysOnPolicy, which turns the command's
 * values into a device-policy restriction. All preference edits go through one editor that is
 * committed once after the loop, and a REGISTRY response with status 0 follows. Any exception
 * skips the commit and sends status 1.
 */
package com.tellelin.manager;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.manager.vpn.AndroidEnterpriseVpnHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ManagerRegistry { 

    private static final Logger logger = Logger.getLogger("ManagerRegistry");
    private static final String vpnAlwaysOnIcon = "VpnAlwaysOnIcon";
    private static final String vpnAlwaysOnPackage = "vpnPackage";
    /**
     * Whole-string value of VpnAlwaysOnIcon that switches always-on VPN off.
     */
    private static final String alwaysOnFlag = "dword:00000000";
    /**
     * This prefix is 40 characters; with the following backslash it gives the 41 used to cut
     * subkey names in manager().
     */
    private static final String npcRootKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Melveren\\NPC";
    private static final String tagNoTrayIcon = "noTrayIcon";

    private final Context context;
    private final SHTP shtpRegistry;
    private final DynamicDataHandler dynamicDataHandler;
    private final AndroidEnterpriseVpnHelper androidEnterpriseVpnHelper;

    /**
     * Construction has side effects: it flags a config change, writes preferences, may apply
     * device policy and sends a response, so create an instance only when a registry command is
     * waiting in dynamicDataHandler.
     */
    public ManagerRegistry(Context context,
                           final SHTP shtpRegistry,
                           DynamicDataHandler dynamicDataHandler,
                           AndroidEnterpriseVpnHelper androidEnterpriseVpnHelper) {
        this.androidEnterpriseVpnHelper = androidEnterpriseVpnHelper;
        this.context = context;
        this.shtpRegistry = shtpRegistry;
        this.dynamicDataHandler = dynamicDataHandler;
        manager();
    }

    private void manager() {
        String	Key;

        try {
            // Raised before any parsing, so the flag stays set even when processing later fails.
            KernelService.configChanged = true;
            SharedPreferences sharedPreferences = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            // If the handler holds another type, the cast throws and the catch below reports
            // status 1.
            ConfigCommandHandler disv = (ConfigCommandHandler) dynamicDataHandler.getDataHandler();
            RegistryCommand rc = disv.getCommand();
            ArrayList<CommandAndKey> lit = (ArrayList<CommandAndKey>) rc.getCommandList();
            for(int i=0; i<lit.size(); i++)
            {
                CommandAndKey ck = lit.get(i);
                if(ck.getCommandCode() == 4) // set
                {
                    Key = ck.getKey();

                    // Only the noTrayIcon value is stored, and its placeholder string is replaced
                    // by the typed value for types 0 and 1. The break ends the loop, so later
                    // commands never reach the preferences, though setVpnAlwaysOnPolicy reads the
                    // whole command list itself.
                    if (Key.contains("androidWork")) {
                        String valueKey = ck.getKeyVal().getValueName();
                        if (valueKey.equals(tagNoTrayIcon)) {
                            editor.putString(valueKey, tagNoTrayIcon);
                            if(ck.getKeyVal().getValueType() == 0) {
                                int value = ck.getKeyVal().getDWORD();
                                logger.d("key : " + valueKey + ", value : " + value);
                                editor.putInt(valueKey, value);
                            }else if(ck.getKeyVal().getValueType() == 1) {
                                String value = ck.getKeyVal().getSz();
                                logger.d("key : " + valueKey + ", value : " + value);
                                editor.putString(valueKey, value);
                            }
                        }
                        setVpnAlwaysOnPolicy(rc, ck.getCommandCode());
                        break;
                    }

                    if(Key.startsWith(npcRootKey))
                    {
                        String valueKey = ck.getKeyVal().getValueName();
                        // 41 = length of the root key plus the following backslash
                        if(Key.length()>41)	{
                            logger.d("type : " + Key);
                            String type = Key.substring(41);
                            valueKey = type + "\\" + valueKey;
                        }else{
                            editor.putString(valueKey, valueKey);
                        }

                        logger.d("key : " + valueKey);
                        // Type 0 is stored as an int and type 1 as a string; within one editor a
                        // later put for the same key replaces an earlier one.
                        if(ck.getKeyVal().getValueType() == 0)
                        {
                            int value = ck.getKeyVal().getDWORD();
                            logger.d("value : "+value);
                            editor.putInt(valueKey, value);
                        }
                        if(ck.getKeyVal().getValueType() == 1)
                        {
                            String value = ck.getKeyVal().getSz();
                            logger.d("value : " + value);
                            editor.putString(valueKey, value);
                        }
                    }
                }
                else if(ck.getCommandCode() == 1) // clear
                {
                    Key = ck.getKey();
                    if (Key.contains("androidWork")) {
                        setVpnAlwaysOnPolicy(rc, ck.getCommandCode());
                        break;
                    }

                    if(Key.startsWith(npcRootKey))
                    {
                        // Clearing "...\\NPC\\Proxy" removes "Proxy\\Port" and any other
                        // preference whose text before the first backslash is "Proxy". A nested
                        // subkey such as "Proxy\\Sub" never matches, because only the first
                        // segment is compared.
                        String type = Key.substring(Math.min(41, Key.length()));
                        // Removals go to the editor, not this map, so the loop walks an unchanging
                        // map and the removals only take effect at commit.
                        Map<String, ?> prefMap = sharedPreferences.getAll();
                        Set<String> keys = prefMap.keySet();
                        for(String k: keys)
                        {
                            int end = k.indexOf('\\');
                            if(end<0)
                                continue;
                            String keyType = k.substring(0, end);
                            if(type.equals(keyType)) {
                                editor.remove(k);
                            }
                        }
                    }
                }

                // Checked apart from set and clear; code 8 only records a flag for a later
                // uninstall.
                if(ck.getCommandCode()==8){
                    editor.putInt("Uninstall", 1); // flag for uninstall
                }
            }

            // Writes every change synchronously in one step, so an exception earlier in the loop
            // leaves the stored preferences untouched.
            editor.commit();
            new Response(shtpRegistry, ServicesEnumeration.REGISTRY ,0, null);
        } catch (Exception e) {
            logger.w("", e);
            new Response(shtpRegistry, ServicesEnumeration.REGISTRY ,1, null);
        }
    }
    /**
     * Implementation for AE device owner.
     * It parses the command key and value pairs and applies policies in device owner.
     * @param command RegistryCommand to parse
     * @param commandCode CommandCode received in the registry command
     */
    void setVpnAlwaysOnPolicy(RegistryCommand command, int commandCode) {
        if (androidEnterpriseVpnHelper.shouldSkipApplyingPolicyFromEmo()) {
            logger.i("setVpnAlwaysOnPolicy: Skipping AE VPN policy from EMO.");
            return;
        }
        String vpnKey = "alwaysOnVpn";
        String vpnPackageName = null;
        String valueKey = null;
        HashMap<String, String> commandMap = new HashMap<>();
        // Value names from all commands are merged, and a duplicate name keeps the last value
        // seen.
        for (CommandAndKey ck : command.getCommandList()) {
            commandMap.put(ck.getKeyVal().getValueName(), ck.getKeyVal().getValue());
            logger.d("Adding command: " + ck.getKeyVal().getValueName() + " with value=" + ck.getKeyVal().getValue());
        }

        valueKey = commandMap.get(vpnAlwaysOnIcon);
        logger.d("Got valueKey=" + valueKey);

        ArrayList<String> keys = new ArrayList<>();
        keys.add(vpnKey);
        ArrayList<String> values = new ArrayList<>();
        // A clear command disables always-on VPN whatever the icon value is.
        if (alwaysOnFlag.equals(valueKey) || commandCode == 1) {
            // VPN Always On disabled. So clear it.
            values.add(null);
        } else {
            vpnPackageName = commandMap.get(vpnAlwaysOnPackage);
            // A missing vpnPackage throws a NullPointerException, which manager() catches and
            // reports as status 1; quotes are stripped, so "\"com.example.vpn\"" becomes
            // com.example.vpn.
            vpnPackageName = Objects.requireNonNull(vpnPackageName, "The package name can't be null!")
                    .replaceAll("\"", "");
            values.add(vpnPackageName);
        }
        logger.d("Always on VpnPackage key :" + keys + " value :" + values);
        // keys and values are parallel one-element lists pairing "alwaysOnVpn" with the package
        // name or null.
        AndroidWorkProvider.getInstance().applyRestrictions(context,
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE),
                AndroidWorkProvider.getComponentName(context), keys, values);
    }
}
