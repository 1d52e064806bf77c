/*
 * Builds a shared AuthMan in a static initializer, backed by an AuthControllerImpl that also
 * serves as its client dependencies. The AuthMan is wrapped so that logOff also clears the
 * controller's cached key managers. A debug store with id "1" is kept in ftu_store and rebuilt by
 * updateFtuStore. Whenever that store is rebuilt or a store becomes active, a certificate
 * validator is attached to it on the controller. Persisted state is restored at startup only
 * outside direct boot with user entropy off; otherwise onUEVaultUnlocked restores it later.
 * getInstance lazily creates the instance and registers a listener that copies the Athena primary
 * token into SSOData.
 */
package com.pelvaro.work.authcontroller;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthManConfiguration;
import com.pelvaro.auth.AuthManFactory;
import com.pelvaro.auth.AuthManLoggerUtils;
import com.pelvaro.auth.AuthManWrapper;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.auth.ui.AuthDialog;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.AuthManLoggerImpl;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.workspace.ssolibaccessor.SSOData;
import com.google.gson.Gson;
import com.tellelin.monitor.Monitor;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;

public class AuthManagerSingleton
{    
    private static final Logger m_logger = Logger.getLogger("AuthManagerSingleton");    
    private static AuthManagerSingleton m_instance = null;    
    private static AMClientDependencies s_dependencies;
    
    /**
     * Replaced as a whole by init and updateFtuStore; stays null if the first build throws
     * BadArgumentException, because that exception is only printed.
     */
    public static StoreConfiguration ftu_store;
    public static String FTU_STORE_ID = "1";
    /**
     * Starts as the FTU store id and should change only through setActiveStoreId, so the active
     * store always gets a validator.
     */
    private static String ACTIVE_STORE_ID = FTU_STORE_ID;
    public static AuthControllerImpl controller;
    
    /**
     * Runs on class load, so the controller, ftu_store and s_defaultAuthMan exist before any other
     * static member is used.
     */
    static 
    {
        controller = null;
        init();
    }
    
    /**
     * Order matters here: the controller must exist before a validator is attached and before it
     * is handed to AuthManFactory as the dependencies.
     */
    public static void init()
    {
        Context context = Monitor.getAppContext();
        controller = new AuthControllerImpl(context);
        try {
            ftu_store = new StoreConfiguration(FTU_STORE_ID, "debug " + FTU_STORE_ID, (GatewayInfo[])null, null, StoreConfiguration.RouteOption.FixedDirect, null, null, null);
        } catch (BadArgumentException e) {
            e.printStackTrace();
        }
        setServerCertValidatorForStore(FTU_STORE_ID);
        // The dependencies are the controller itself, so getClientDependenciesImpl returns this
        // same AuthControllerImpl.
        s_dependencies = controller;
        AuthManLoggerUtils.setLogger(new AuthManLoggerImpl());
        AuthMan base = AuthManFactory.create(context, new AuthManConfiguration(CitrixAGBasicPreference.PreferCitrixAGBasicWithPassword, 
            AuthDialog.SupportedCredentialTypesAndWebView, null), s_dependencies);
        // The override delegates to the wrapped AuthMan first, then drops the controller's cached
        // key managers so they are not reused after logoff.
        s_defaultAuthMan = new AuthManWrapper(base)
        {
            @Override
            public void logOff()
            {
                m_am.logOff();
                AuthManagerSingleton.controller.clearCachedKeyManagers();
            }
        };
        AuthSettings.setPersistenceEnabled(true);
        
        // With user entropy on, persisted state is restored once the vault is unlocked
        if(!WorkUtils.isDirectBoot(context) && !GenericSecretVault.getUserEntropyEnabled(Monitor.getAppContext()))
        {
            m_logger.d("UE is off, now initialize persisted state");
            // false keeps the persisted state and restores it instead of wiping it.
            cookiePersistenceInit(false);
        }
    }
    
    /**
     * Declared after the static block but without an initializer, so the value assigned by init
     * during class loading is not overwritten.
     */
    private static AuthMan s_defaultAuthMan; 
    
    private AuthManagerSingleton()
    {
    }
    
    public static AMClientDependencies getClientDependenciesImpl()
    {
        return s_dependencies;
    }
    
    /**
     * Synchronized on the class, the same monitor that getInstance locks while creating the
     * instance.
     */
    public static synchronized AuthMan get()
    {
        return getInstance().getAuthMan();
    }
    
    public static AuthManagerSingleton getInstance()
    {
        if (m_instance == null)
        {
            synchronized (AuthManagerSingleton.class)
            {
                // Re-checked under the lock, so a thread that waited here does not create a second
                // instance and register a second listener.
                if (m_instance != null)
                    return m_instance;
                m_instance = new AuthManagerSingleton();
                m_instance.getAuthMan().addListener((new AuthMan.Listener()
                {
                    @Override
                    public void onAuthStateChange(AuthMan sender, EnumSet<AuthMan.StateChangeFlags> changed_properties)
                    {
                        Context context = Monitor.getAppContext();

                        // Auth state changes are ignored entirely while workspace is disabled.
                        if(!WorkUtils.isWorkspaceEnabled(context))
                            return;

                        String storeId = AuthManagerSingleton.getActiveStoreId();

                        // PrimaryTokenAdded is the only flag handled; every other change is
                        // ignored.
                        if (changed_properties.contains(AuthMan.StateChangeFlags.PrimaryTokenAdded))
                        {
                            if(!TextUtils.isEmpty(WorkUtils.getAthenaAuthDomain(context)))
                            {
                                try
                                {
                                    // The token is looked up for whichever store is active when
                                    // the event fires, not the store active at registration.
                                    final TokenData token = AuthManagerSingleton.getInstance().getAuthMan().getAthenaPrimaryTokenForMigration(storeId);
                                    if (token != null)
                                    {
                                        // The token is serialized to JSON with Gson and stored
                                        // together with the current Athena auth domain.
                                        Gson gson = new Gson();
                                        String primaryToken = gson.toJson(token);

                                        m_logger.i("Pushing athena primary token to SSOData");
                                        SSOData.getInstance().setAthenaPrimaryToken(context, primaryToken);
                                        SSOData.getInstance().setAthenaAuthDomain(context, WorkUtils.getAthenaAuthDomain(context));
                                    }
                                }
                                catch (AuthManException amEx)
                                {
                                    // On failure only a log entry is written, and SSOData keeps
                                    // its previous values.
                                    m_logger.e("AuthManException thrown getting Athena Primary Token", amEx);
                                }
                            }
                        }
                    }
                }), false);
            }
        }

        return m_instance;
    }
    
    /**
     * No listener is registered here, and getAuthMan returns the static s_defaultAuthMan
     * regardless of which instance is set.
     */
    public static void setInstance(AuthManagerSingleton instance)
    {
        AuthManagerSingleton.m_instance = instance;
    }
    
    public AuthMan getAuthMan()
    {
        return s_defaultAuthMan;
    }
    
    public static String getActiveStoreId()
    {
        return ACTIVE_STORE_ID;
    }
    
    public static void setActiveStoreId(String id)
    {
        ACTIVE_STORE_ID = id;
        setServerCertValidatorForStore(id);
    }
    
    /**
     * A null gateway gives a direct store with no gateways. Otherwise the gateway becomes the
     * single entry and the default. For example, with workspace disabled and gateway G, the store
     * gets [G] routed FixedViaGateway; with workspace enabled, it is routed FixedDirect.
     */
    public static void updateFtuStore(Context context, GatewayInfo gatewayInfo)
    {
        try {
            if(gatewayInfo == null)
            {
                ftu_store = new StoreConfiguration(FTU_STORE_ID, "debug " + FTU_STORE_ID, (GatewayInfo[])null, null, StoreConfiguration.RouteOption.FixedDirect, null, null, null);
            }
            else
            {
                GatewayInfo[] gatewayArray = new GatewayInfo[]{gatewayInfo}; 
                StoreConfiguration.RouteOption routeOption = WorkUtils.isWorkspaceEnabled(context) ? StoreConfiguration.RouteOption.FixedDirect : StoreConfiguration.RouteOption.FixedViaGateway;
                ftu_store = new StoreConfiguration(FTU_STORE_ID, "debug " + FTU_STORE_ID, gatewayArray, gatewayInfo, routeOption, null, null, null);
            }
        } catch (BadArgumentException e) {
            e.printStackTrace();
        }
        // The validator is reattached after every rebuild, even when the build failed and
        // ftu_store kept its old value.
        setServerCertValidatorForStore(FTU_STORE_ID);
    }

    /**
     * Each call creates a fresh trust manager. NoSuchAlgorithmException and KeyStoreException are
     * printed and not rethrown, so callers carry on.
     */
    private static void setServerCertValidatorForStore(String storeId)
    {
        try
        {
            controller.setServerCertValidator(storeId, new AcceptUserSelectedCertsFtuTrustManager());
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        } catch (KeyStoreException e)
        {
            e.printStackTrace();
        }
    }
    
    public static void releaseAuthLocks()
    {
        controller.releaseLocks();
    }
    
    /**
     * true wipes the persisted state; false restores it into s_defaultAuthMan.
     */
    public static void cookiePersistenceInit(boolean wipePersistedState)
    {
        s_defaultAuthMan.initialise(wipePersistedState);
        m_logger.i("initialized and wipePersistedState set to: " + wipePersistedState);
    }
    
    /**
     * Counterpart of the startup check in init: with user entropy on, restoration waits until this
     * call.
     */
    public static void onUEVaultUnlocked()
    {
        m_logger.i("onUEVaultUnlocked");
        // we have to check if Secure Hub was in signedIn status
        if (WorkUtils.isSecureHubSignedIn(Monitor.getAppContext()))
        {
            // if TRUE, we need to restore the cookie and then auth state
            m_logger.d("Secure Hub was in signedIn status, so restore cookie and auth state now.");
            cookiePersistenceInit(false);
        }
    }
}
