/*
 * Mutable parameter object carried through one authentication run. It holds app identity, profile,
 * gateway and async-task fields, plus a bit mask of pending operations. Steps test bits with
 * isOperationPresent and clear them with removeOperation once done, as AuthStateVPN does for
 * StartVPN.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

public class MDXAgentParams
{	
    public long wrapperVersion;
    public String   pkgName;

    public String   pkgId;
    public String   certLabel;
    public String   appUrl;

    public int profileId;

    public String   resourceId;
    public String   appDir;
    public String   policiesXML;

    public String   storeDescription;
    public String shareFileDeviceId;
    public int subscribeProfileId;

    public long    lastAppLaunchTime;
    public String   appName;
    public Bitmap   appIcon;

    public String   agFQDN;
    public String   agUrlToBeTranslated;

    // Async task fields
    public Context  context;
    /**
     * Set by AuthStateVPN when the VPN step ended with an error.
     */
    public boolean  bVPNTrustFailed;
    public MDXAuthInfo authInfo;

    // Operation bit flags
    public static class AuthenticateToStoreOperations
    {
	    /**
	     * Each operation is a single bit, so steps combine by OR, e.g. GetPolicies together with
	     * StartVPN is 0x104; bits 0x80 and 0x200 are not assigned.
	     */
	    public static long ForceLogOn         = 0x00000001;
	    public static long GetResources       = 0x00000002;
	    public static long GetPolicies        = 0x00000004;
	    public static long Upgrade            = 0x00000008;
	    public static long GetSAMLToken       = 0x00000010;
	    public static long GetSTATicket       = 0x00000020;
	    public static long DeviceCheck        = 0x00000040;
	    public static long StartVPN           = 0x00000100;
	    public static long GetEncryptionKeys  = 0x00000400;
	    public static long SubscribeApp       = 0x00000800;
	    public static long GetClientCerts     = 0x00001000;
	    public static long GetAGOneTimeUrl    = 0x00002000;
        public static long GetSessionCheck    = 0x00004000;
        public static long GetShareFileConnector = 0x00008000;
    }


    public long operations;
    public int attemptsAllowed = 1;
    public int attempts = 0;
    public int sessionError = -1;
	/**
	 * addOperation ORs bits in and removeOperation clears them, e.g. removing 0x100 from 0x104
	 * leaves 0x004; either call leaves bits already in the target state unchanged.
	 */
	public void addOperation( long op )		{ operations |= op; }
	public void removeOperation( long op )	{ operations &= ~op; }

    /**
     * True if any bit of op is set, so a combined mask such as 0x104 matches while either step is
     * still pending.
     */
    public boolean    isOperationPresent( long op )
    {  
        return 0 != (operations & op);  
    }
    
    public Object asyncTaskEventHandler;

    public boolean secureBrowseEnabled;
    public boolean isGotResources;
    public boolean isAuthenticated;
    public MAMAppInfo.DeviceState startingDeviceState;
    public MAMAppInfo.AppState startingAppState;

	/**
	 * Stores the operation mask, package, profile and context. It sets the device and app states
	 * to UNKNOWN and Unknown, allocates an empty MDXAuthInfo, clears bVPNTrustFailed and sets
	 * subscribeProfileId to INVALID_ROW_ID (-1).
	 */
	public MDXAgentParams( Context ctx, long ops, int attempts_allowed, String pkg_name, int profile_id )
    {
        // Common argument allocations
        operations = ops;
        attempts = attempts_allowed;
        pkgName = pkg_name;
        isAuthenticated = false;
        this.startingDeviceState = MAMAppInfo.DeviceState.UNKNOWN;
        this.startingAppState = MAMAppInfo.AppState.Unknown;
        this.context = ctx;
        profileId = profile_id;

        authInfo = new MDXAuthInfo();

	    // UI initialization
        bVPNTrustFailed = false;

	    subscribeProfileId = Constants.INVALID_ROW_ID;
	}   	
}
