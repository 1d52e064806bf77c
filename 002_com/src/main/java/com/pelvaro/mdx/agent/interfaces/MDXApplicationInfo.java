/*
 * Public fields with no behaviour, holding an app's state, subscription state, logging, upgrade,
 * crash-report, background-service and VPN flags, and a support email address.
 */
package com.pelvaro.mdx.agent.interfaces;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

public class MDXApplicationInfo {

    
     public MAMAppInfo.AppState appState;
     public boolean bIsLoggingEnabled;
     public boolean bIsUpgrading;
     public MAMAppInfo.SubscriptionState subscriptionState;
     public boolean bIsCrashReportingEnabled;
     public boolean bHasBackgroundServicesAndSTA;
     public boolean bVPNEnabled;
     public String xmSupportEmailAddress;
 
}
