/*
 * Registers this app with an external mail agent app through its command interface and hands that
 * agent account, certificate and policy settings. Each constructor adds a message id to
 * KernelService.messagePool and then calls register, which looks up the agent package with
 * getTDPackageName. If no candidate package is installed, register removes the id from the pool
 * again and sends a Response with code 1 for ServicesEnumeration.XML_CONFIG, using the static
 * reference. Otherwise it sends a registration request through TdiService and copies the account
 * values into static fields of CommandBase and TdiService, where later commands read them.
 */
package com.tellelin.configuration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.garravel.android.aidl.CommandBase;
import com.garravel.android.aidl.RegisterRequest;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.tdi.TdiService;

public class TouchDownActivate {
    Logger logger = Logger.getLogger(getClass());
    private String email = "";
    private String userId = "";
    private String password = "";
    private String domaine = "";
    private String server = "";
    private String certB64 = "";
    private String certPass = "";
    private String certId="";
    private String useCert="";
    public static final String PREFS_CONN = "FileConn";
    public static String getSettings;
    /**
     * Static, so every instance shares the value last set by the configuring constructor, and the
     * failure Response in register reads it for both constructors.
     */
    public static Long reference;
    private String xmlPolicies;
    private String xmlSettings;
    private Context ctx = null;
    private int pooledMessageId;

    /**
     * Has no initializer, so it holds 0, which keeps it apart from the other codes 1 to 5; the
     * configuring constructor pools this value.
     */
    public static int CONFIGURE;
    public static int CORP_WIPE = 1;
    public static int POLICES = 2;
    public static int SETTINGS = 3;
    public static int GET_SETTINGS = 4;
    public static int CONF_PASSWORD = 5;

    /**
     * Used for commands other than configure: the account fields keep their empty defaults, and
     * register still copies them into CommandBase, overwriting earlier values; ctx must be
     * assigned before register, which reads it.
     */
    public TouchDownActivate(Context context, int messageId) {
        ctx = context;
        logger.d("messagePool add");
        KernelService.messagePool.add(messageId);
        pooledMessageId = messageId;
        register();
    }

    /**
     * All values are stored before register runs, because register copies them into static fields
     * straight away.
     */
    public TouchDownActivate(String useCert,String email, String userId, String password, String domaine,
            String server, Context ctx, Long reference, String xmlPolices, String xmlSettings,String certPass,String certb64,String certID) {

        logger.d("messagePool add Configure");
        KernelService.messagePool.add(CONFIGURE);
        pooledMessageId = CONFIGURE;
        this.userId = userId;
        this.email = email;
        this.domaine = domaine;
        this.password = password;
        this.server = server;
        this.certB64 = certb64;
        this.certPass = certPass;
        this.certId = certID;
        this.useCert = useCert;
        this.xmlPolicies = xmlPolices;
        this.xmlSettings = xmlSettings;
        TouchDownActivate.reference = reference;
        this.ctx = ctx;
        register();
    }

    protected void register() {
        logger.d("register()");
        RegisterRequest registerRequest = new RegisterRequest();
        registerRequest.agentPackageName = getTDPackageName(ctx);
        // A null name means none of the candidate packages is installed, so the pooled id is
        // removed and failure code 1 is reported instead of registering.
        if (registerRequest.agentPackageName == null) {
        	logger.d("TouchDown package not found on device");
        	logger.d("messagePool remove");
        	// The id is boxed so that the value itself is removed, not an element at that index.
        	KernelService.messagePool.remove(Integer.valueOf(pooledMessageId));
        	new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, reference);
             
        }else{
		registerRequest.agentServiceClassName = "com.garravel.android.aidl.MDMAgentService";
		registerRequest.clientPackageName = ctx.getPackageName();
		registerRequest.clientServiceClassName = TdiService.class.getName();
		registerRequest.isResponse = 0;
	
	
		registerRequest.clientName = "Tellelin";
		TdiService.sendRegistrationCommand(ctx, registerRequest);
		
		// These are static fields, so each register call replaces the values of any earlier
		// instance.
		CommandBase.email = email;
		CommandBase.userId = userId;
		CommandBase.password = password;
		CommandBase.domaine = domaine;
		CommandBase.server = server;
		CommandBase.certPassword = certPass;
		CommandBase.certificat = certB64;
		CommandBase.certId = certId;
		CommandBase.useCert = useCert;
		
		// Certificate-only accounts still need a non-empty password
		if(password.equals(""))
		{
			// Example: password "" and certB64 non-empty gives CommandBase.password " "; if both
			// are empty the password stays "".
			if(!certB64.equals(""))
			{
				CommandBase.password = " ";
			}
		}
		

		TdiService.xmlPolices = xmlPolicies;
		TdiService.xmlSettings = xmlSettings;
        }
	}

    /**
     * Tries four package names in a fixed order and returns the name of the first one installed. A
     * NameNotFoundException leaves pi null, so the next name is tried. Returns null when none is
     * found.
     */
    public static String getTDPackageName(Context ctx) {
        PackageInfo pi = null;
        try {
            pi = ctx.getPackageManager().getPackageInfo("com.nitrodesk.droid20.nitroid", 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (pi == null) {
            try {
                pi = ctx.getPackageManager().getPackageInfo("com.nitrodesk.nd3lm.nitroid", 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (pi == null) {
                try {
                    pi = ctx.getPackageManager().getPackageInfo("com.nitrodesk.mi.nitroid", 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (pi == null) {
                    try {
                        pi = ctx.getPackageManager().getPackageInfo("com.nitrodesk.honey.nitroid", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }
        }
        if (pi != null) {

            return pi.packageName;

        } else {
            return null;
        }
    }
    
}
