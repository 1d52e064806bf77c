/*
 * Holds one app's entitlement, subscription status, install flags, installed store profile id and
 * package GUID, with a getter that returns each field as it is.
 */
package com.pelvaro.mdx.agent.subsystem;

/**
 * Subscription interface status object
 */

public class MAMAppState {
    public boolean m_bentitled =false;
    /**
     * Starts as an empty string, so the String getters never return null unless a caller assigns
     * null.
     */
    public String m_subscriptionstatus=new String(); 
    public boolean m_isappinstalledReceiver=false;
    public boolean m_isappinstalledDevice=false;
    /**
     * -1 means no installed store profile has been recorded.
     */
    public int m_installedstoreprofileid=-1;
    public String m_installedPkgGUID=new String();  
    
    public boolean getentitlement()
    {
        return m_bentitled;
    }
    public String getsubscriptionStatus()
    {
         return m_subscriptionstatus;
    }
    public boolean getAppInstalledReceiver()
    {
        return m_isappinstalledReceiver;
    }
    public boolean getAppInstalledDevice()
    {
        return m_isappinstalledDevice;
    }
    public int getInstalledStoreProfileId()
    {
        return m_installedstoreprofileid; 
    }
    public String getInstalledStorePkgGUID()
    {
         return m_installedPkgGUID;
    }
}
