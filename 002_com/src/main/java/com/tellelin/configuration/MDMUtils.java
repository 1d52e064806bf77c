package com.tellelin.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.tellelin.Util;

import java.util.Calendar;

/**
 * Encapsulates all mobile device management configuration and flags. 
 */
public class MDMUtils {
    public static final String PREF_SHTP_STATE = "shtp_state";
    public static final String SHTP_STATE = "shtp";

    /**
     * Static and overwritten by each getConfigXML call, so it holds only the most recent command's
     * ID.
     */
    public static String lastCorrelationID;
    /**
     * Generates configuration xml
     * @param context
     * @param username user's id
     * @param password user's password
     * @param email user's email
     * @param server server
     * @param domain domain
     * @param autostart tell a customer app to start up on reboot
     * @param certPassword user's client cert password
     * @param clientCert user's client cert
     * @return command xml string to install or configure a client cert and profile
     */
    public static String getConfigXML(Context context, String username, String password, String email, String server, String domain, boolean autostart, String certPassword, String clientCert)
    {
    	// The correlation ID is the current time in milliseconds, for example "1700000000000". Two
    	// calls in the same millisecond get the same ID.
    	lastCorrelationID = ""+Calendar.getInstance().getTimeInMillis();
        // Every caller-supplied value is escaped because it lands inside a single-quoted attribute
        // or element text. A null value appears as the text "null".
        String config = String.format(	"<?xml version='1.0' encoding='utf-8'?>" +
										"<AgentCommands><Command type='configure'>" +
		    							"<Configure correlationid='%s' userid='%s' email='%s' " +
		    							"password='%s' domain='%s' server='%s' deviceid='%s' devicetype='%s'  " +
		    							"certpassword='%s' allowanyservercert='0' " +
		    							"autostart='%s'><ClientCert>"
		    							+ escapeXml(clientCert)	+ "</ClientCert><Policies></Policies>" +
		    							"<SetUserConfiguration></SetUserConfiguration></Configure></Command></AgentCommands>",
		    		   lastCorrelationID, escapeXml(username), escapeXml(email), escapeXml(password), escapeXml(domain), escapeXml(server),
		               escapeXml(Util.getActiveSyncId(context)), "TouchDown", 
		               escapeXml(certPassword), autostart?"1":"0");
        
        return config;
    }

    public static String getWipeXML()
    {
    	// wipe the phone and not wipe the SD card
        String config = String.format(	"<?xml version='1.0' encoding='utf-8'?>" +
	    							"<AgentCommands><Command type='wipe'>" +
	    							"<Wipe wipeSD='0'></Wipe></Command></AgentCommands>");
        
        return config;
    }
    
    public static String getGetPoliciesXML()
    {
        String config = String.format(	"<?xml version='1.0' encoding='utf-8'?>" +
										"<AgentCommands><Command type='getpolicies'>" +
		    							"<GetPolicies></GetPolicies></Command></AgentCommands>");
        
        return config;
    }

    public static String getUserConfigXML(String username, String password, String certPassword, String clientCert)
    {
        String userConfig = String.format(	"<?xml version='1.0' encoding='utf-8'?>" +
											"<AgentCommands><Command type='setuserconfiguration'>" +
											"<SetUserConfiguration userid='%s' password='%s' certpassword='%s'><ClientCert>"
											+ escapeXml(clientCert)	+ "</ClientCert></SetUserConfiguration></Command></AgentCommands>",
											 escapeXml(username), escapeXml(password), escapeXml(certPassword));
		return userConfig;
    }

    /**
     * Replaces all five XML predefined entities, so a value cannot end its quoted attribute or
     * start a tag. For example, a'b<c becomes a&apos;b&lt;c. Returns null for null input.
     */
    private static String escapeXml(String value)
    {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sets flag for whether the communications service is to remain on or not after 
     * the app forced closes.
     * @param context
     * @param onOff on, true, or off, false
     */
    public static void enableKernelServiceRestart(Context context, boolean onOff)
    {
        // Credential-protected preferences are unavailable during direct boot, so only the
        // direct-boot copy is written then.
        if (!WorkUtils.isDirectBoot(context)){
            SharedPreferences.Editor editor = context.getSharedPreferences(PREF_SHTP_STATE, Context.MODE_PRIVATE).edit();
            editor.putBoolean(SHTP_STATE, onOff);
            editor.commit();
        }
        // Always written, so the flag can still be read before the user unlocks.
        enableKernelServiceRestartForDirectBoot(onOff);
    }
    
    /**
     * Sets flag for whether the communications service is to remain on or not after 
     * the app forced closes. Directboot aware
     * @param onOff on, true, or off, false
     */
    public static void enableKernelServiceRestartForDirectBoot(boolean onOff)
    {
        Utils.putBoolean(Utils.getDirectbootSharedPref(), SHTP_STATE, onOff, true);
    }
    
    /**
     * Checks if the communications service is to remain on or not after 
     * the app forced closes
     * @param context
     * @return on, true, or off, false
     */
    public static boolean isKernelServiceRestartEnabled(Context context)
    {
        // Reads from the store that is available in the current boot state. The flag defaults to
        // true when it was never set.
        if (WorkUtils.isDirectBoot(context)){
            return Utils.getBoolean(Utils.getDirectbootSharedPref(), SHTP_STATE, true, true);
        }else{
            SharedPreferences settings = context.getSharedPreferences(PREF_SHTP_STATE, Context.MODE_PRIVATE);
            return settings.getBoolean(SHTP_STATE, true);
        }
    }
}
