/*
 * Drives the authentication state machine on its own thread. The constructor prepares the params,
 * loads any stored auth info and creates one instance of every state, starting at initialization.
 * run() waits on the wPaused gate, executes the current state with this thread and the handler,
 * then moves to whatever wASNextState holds, stopping on null or a kill request. States and async
 * results steer the flow through setAsyncTaskResult, which maps an error status to a next state,
 * and setNextOptionalAuthState, which walks a fixed priority list of requested operations. The
 * flags bDidDiscovery and bDoAGAuth make discovery happen at most once and forced gateway sign-in
 * only on request.
 */
package com.pelvaro.work.MAM;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.authstate.AuthState;
import com.pelvaro.mdx.agent.authstate.AuthStateAGTicketing;
import com.pelvaro.mdx.agent.authstate.AuthStateAppOpen;
import com.pelvaro.mdx.agent.authstate.AuthStateAppPolicies;
import com.pelvaro.mdx.agent.authstate.AuthStateClientCertificates;
import com.pelvaro.mdx.agent.authstate.AuthStateDataSAMLToken;
import com.pelvaro.mdx.agent.authstate.AuthStateDeviceCheck;
import com.pelvaro.mdx.agent.authstate.AuthStateDiscovery;
import com.pelvaro.mdx.agent.authstate.AuthStateEncryptionKeys;
import com.pelvaro.mdx.agent.authstate.AuthStateInitialization;
import com.pelvaro.mdx.agent.authstate.AuthStateResources;
import com.pelvaro.mdx.agent.authstate.AuthStateSTATicket;
import com.pelvaro.mdx.agent.authstate.AuthStateSessionCheck;
import com.pelvaro.mdx.agent.authstate.AuthStateShareFileConnector;
import com.pelvaro.mdx.agent.authstate.AuthStateSignIn;
import com.pelvaro.mdx.agent.authstate.AuthStateSubscribe;
import com.pelvaro.mdx.agent.authstate.AuthStateSwitchGateways;
import com.pelvaro.mdx.agent.authstate.AuthStateVPN;
import com.pelvaro.mdx.agent.interfaces.IMDXVPN;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams.AuthenticateToStoreOperations;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

import org.apache.http.HttpEntity;

/**
 * Thread that runs the authentication state machine
 */
public final class AuthenticateToStoreThread extends Thread {

    private final static Logger m_logger = Logger.getLogger(AuthenticateToStoreThread.class);

    /**
     * Volatile because doExit and doAbort set it from another thread while run() polls it; once
     * true it is never reset here.
     */
    private volatile boolean wKillThread = false;
    /**
     * True when DeviceCheck is the only requested operation and there is no subscription; once
     * DeviceCheck is no longer present, it makes setNextOptionalAuthState end the run instead of
     * going on to gateway sign-in or other operations.
     */
    private boolean bJustTheCheckPlease = false;
    /**
     * Set the first time discovery is chosen and never cleared, so setNextOptionalAuthState
     * schedules discovery at most once per thread.
     */
    boolean bDidDiscovery = false;
    /**
     * Forces the gateway sign-in branch even when already logged on to the preferred gateway; set
     * on the first invalid cookie and cleared once the default credentials sign-in is chosen.
     */
    boolean bDoAGAuth = false;
    /**
     * Counts invalid-cookie and unexpected-resources results for the life of the thread.
     */
    private int wInvalidCookieCounter = 0;

    /**
     * Written by setNextState; run() copies it into wASCurrentState after each execute, so a null
     * ends the loop.
     */
    AuthState wASNextState;
    private HttpEntity wHttpEntity;

    /**
     * Static, so startAuthThread serializes creation and start of auth threads across all
     * instances.
     */
    private static Object mThreadLock = new Object();

    public IAuthHandler authHandler;
    /**
     * Gate for run(): created closed, so the loop waits until doResume, doExit or doAbort opens
     * it; doPause closes it again.
     */
    protected ConditionVariable wPaused;

    private MASSAndroidDatabaseHelper wHelper;

    public IMDXVPN.KeyManagerData keyManagerData;
    AuthState wASCurrentState;
    AuthStateInitialization wASInitialize;
    AuthStateDiscovery wASDiscovery;
    AuthStateResources wASResources;
    private AuthStateAppOpen wASAppOpen;
    AuthStateDataSAMLToken wASDataSAMLToken;
    AuthStateSTATicket wASSTATicket;
    AuthStateShareFileConnector wASShareFileConnector;
    AuthStateDeviceCheck wASDeviceCheck;
    AuthStateAppPolicies wASAppPolicies;
    AuthStateVPN wASVPN;
    AuthStateSubscribe wASSubscribe;
    AuthStateEncryptionKeys wASEncryptionKeys;
    AuthStateClientCertificates wASClientCerts;
    AuthStateAGTicketing wASAGTicketing;
    AuthStateSwitchGateways wASSwitchAg;
    AuthStateSignIn wASCollectCredentialsAndSignIn;
    AuthStateSessionCheck wASSessionCheck;

    private MDXAgentParams mParams;

    public AuthStateShareFileConnector getwASShareFileConnector() {
        return wASShareFileConnector;
    }


    /**
     * Closing the gate does not interrupt the running state; the loop stops at its next block()
     * call, after the current state returns.
     */
    public boolean doPause() {
        wPaused.close();
        return true;
    }

    /**
     * Opens the gate so a blocked run() carries on with its current state.
     */
    public boolean doResume(Context context) {
        wPaused.open();
        return true;
    }

    public boolean doExit() {
        // The flag is set before the gate opens, so a loop woken by this sees the kill request and
        // breaks without running another state.
        wKillThread = true;
        wPaused.open();
        return true;
    }

    public boolean doAbort() {

        // Same steps as doExit: the flag first, then the gate.
        wKillThread = true;
        wPaused.open();

        return true;
    }

    public boolean isKillThreadCalled() {
        return wKillThread;
    }

    @Override
    public void run() {
        while (wASCurrentState != null && !wKillThread) {

            // Also the first wait after start, since wPaused begins closed.
            wPaused.block();

            // Rechecked after waking, because doExit and doAbort open the gate only to release the
            // loop.
            if (wKillThread) {
                break;
            }

            m_logger.d("Current state = " + wASCurrentState.toString());

            // After execute returns, the loop moves to wASNextState as it stands, whether it was
            // set during this state or earlier.
            wASCurrentState.execute(this, authHandler);

            wASCurrentState = wASNextState;
        }

        m_logger.d("Exiting");
        // Reached on every exit path, null state or kill, before the DB connection is closed.
        authHandler.doTerminate(this);

        // Close this thread's DB connection
        wHelper.close();
    }

    // Pick the next state from the result of the last async task
    public boolean setAsyncTaskResult(final MDXAgentResult result) {

        boolean bRet = true;

        m_logger.i("AsyncTaskStatus = " + result);

        // A null result returns false and leaves the next state unchanged.
        if (result == null) {
            return false;
        }

        // Returns true only for credentials required, SF update credentials, SF forms received and
        // the invalid-cookie recovery; every other status, including the IOException retry,
        // returns false.
        switch (result.asyncTaskStatus) {
            case StatusApplicationRemoved:
                // The app is marked not found and no next state is set, so run() ends after the
                // current state.
                getParams().authInfo.appState = MAMAppInfo.AppState.NotFound;
                setNextState(null);
                bRet = false;
                break;

            case StatusErrorResourceDisabled:
                // Disabled, locked and wiped record the state, then recompute the next state from
                // the operation list instead of stopping.
                getParams().authInfo.appState = MAMAppInfo.AppState.Disabled;
                setNextOptionalAuthState();
                bRet = false;
                break;

            case StatusErrorDeviceStatusLocked:
                getParams().authInfo.deviceState = MAMAppInfo.DeviceState.LOCK;
                setNextOptionalAuthState();
                bRet = false;
                break;

            case StatusErrorDeviceStatusWiped:
                getParams().authInfo.deviceState = MAMAppInfo.DeviceState.WIPE;
                setNextOptionalAuthState();
                bRet = false;
                break;

            case StatusAGAuthenticationFailed:

                getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
                setNextState(null);
                bRet = false;
                break;

            case StatusAGAuthenticationCredentialsRequired:

                getParams().authInfo.wSFChallenge = null;
                setNextState(wASCollectCredentialsAndSignIn);
                break;

            case StatusErrorUnexpectedResourcesResponse:
                // No break after this log, so this status gets the invalid-cookie handling below.
                m_logger.d("Treating unexpected response as an invalid AG cookie");
            case StatusErrorInvalidAGCookie:

                // The agent-level session state is cleared on every invalid cookie, unlike the
                // handler call below.
                MDXAgent.agent.authAPIs().clearAccessGatewaySessionState(getParams().profileId);

                // Example: the first invalid cookie sets the counter to 1, calls the handler and
                // forces gateway sign-in; a second one makes it 2, so only the agent-level clear
                // and the next-state recompute happen.
                wInvalidCookieCounter++;
                // Only on the first invalid cookie: clear the AG session and force AG auth
                if (wInvalidCookieCounter == 1) {
                    m_logger.d("Clearing AG Session state");
                    authHandler.doAGClearSessionState(this);
                    bDoAGAuth = true;
                }
                setNextOptionalAuthState();
                break;

            case StatusSFUpdateCredentials:

                setNextState(wASCollectCredentialsAndSignIn);
                break;

            case StatusSFFormsReceived:
                setNextState(wASCollectCredentialsAndSignIn);
                break;

            case StatusBadCredentials:

                getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
                setNextState(null);
                bRet = false;
                break;

            case StatusUserCancelled:
                mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
                setNextState(null);
                bRet = false;
                break;

            case StatusIOException:
                // Retries only while discovery has not run and the network location is known: the
                // location is cleared and the next state recomputed from the operation list;
                // otherwise the run ends.
                if (!bDidDiscovery &&
                        !MAMAppInfo.NetworkLocation.Unknown.equals(MDXAgent.agent.authAPIs().getNetworkLocation(getParams()))) {
                    m_logger.d("IO Exception : Retrying with Network Discovery");
                    MDXAgent.agent.authAPIs().clearNetworkLocation(getParams());
                    setNextOptionalAuthState();
                    bRet = false;
                } else {
                    m_logger.e("IO Exception : terminating auth process");
                    setNextState(null);
                    bRet = false;
                }
                break;

            case StatusDeliveryServicesChallengeReceived:
                // A delivery services challenge ends the run without setting an auth result here.
                setNextState(null);
                bRet = false;
                break;

            case StatusUnexpectedResponseToTokenRequest:
                m_logger.d("Appc token request failed. Clearing AG session");

                // Clears the gateway session through the handler, then ends the run.
                if (this.authHandler != null) {
                    this.authHandler.doAGClearSessionState(this);
                }
                setNextState(null);
                bRet = false;
                break;

            default:
                m_logger.e("Unrecoverable error = " + result);
                setNextState(null);
                bRet = false;
                break;
        }

        return bRet;
    }

    public void setNextState(final AuthState asNextState) {
        this.wASNextState = asNextState;
    }

    public void setNextOptionalAuthState() {

        Context context = getParams().context;

        // Priority order: discovery once, device check, the check-only stop, gateway sign-in, then
        // the requested operations in the order tested below; the first match wins. Example: with
        // discovery done, location Inside and GetPolicies plus StartVPN requested, the chain skips
        // gateway sign-in and picks wASAppPolicies, and StartVPN is only reached once GetPolicies
        // is no longer present.
        if (!bDidDiscovery &&
                !MAMAppInfo.NetworkLocation.Unknown.equals(MDXAgent.agent.authAPIs().getNetworkLocation(getParams()))) {
            setNextState(wASDiscovery);
            // Set only when discovery is chosen, so later calls fall through to the rest of the
            // chain.
            bDidDiscovery = true;
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.DeviceCheck)) {
            setNextState(wASDeviceCheck);
        } else if (bJustTheCheckPlease) {
            setNextState(null);
        } else if (!MAMAppInfo.NetworkLocation.Inside.equals(MDXAgent.agent.authAPIs().getNetworkLocation(getParams()))
            && (bDoAGAuth || !MDXAgent.agent.authAPIs().isLoggedOnToPreferredAG(getParams()))) {
            // Gateway authentication is needed first
            if (!TextUtils.isEmpty(getParams().agFQDN) && !MDXAgent.agent.authAPIs().isConfiguredWithPreferredAG(getParams())) {
                // Reached when the location is not Inside and either bDoAGAuth is set or there is
                // no logon to the preferred gateway. When agFQDN is set but
                // isConfiguredWithPreferredAG is false, gateways are switched before any sign-in.
                setNextState(wASSwitchAg);
            } else if (getParams().authInfo.bCertAuthOnly) {
                // Certificate-only auth goes to sign-in with the challenge cleared and leaves
                // bDoAGAuth set.
                getParams().authInfo.wSFChallenge = null;
                setNextState(wASCollectCredentialsAndSignIn);
            } else {
                // do default creds auth
                getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.ForceLogOn);
                // ForceLogOn was removed and bDoAGAuth is cleared, so a later pass only re-enters
                // this branch if there is still no logon to the preferred gateway.
                setNextState(wASCollectCredentialsAndSignIn);
                bDoAGAuth = false;
            }
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.GetResources)) {
            // Without a resources address the run ends instead of trying the remaining operations.
            if (getParams().authInfo.wResourcesAddress == null) {
                m_logger.e("Cannot get resources as resourcesUrl is null");
                setNextState(null);
            } else {
                setNextState(wASResources);
            }
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.GetPolicies)) {
            setNextState(wASAppPolicies);
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.GetSTATicket)) {
            setNextState(wASSTATicket);
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.GetShareFileConnector)) {
            setNextState(wASShareFileConnector);
        } else if (getParams().isOperationPresent(AuthenticateToStoreOperations.GetSAMLToken)) {
            setNextState(wASDataSAMLToken);
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.GetClientCerts)) {
            setNextState(wASClientCerts);
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.GetAGOneTimeUrl)) {
            setNextState(wASAGTicketing);
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.GetSessionCheck)) {
            setNextState(wASSessionCheck);
        } else if (getParams().isOperationPresent(MDXAgentParams.AuthenticateToStoreOperations.StartVPN)) {
            //now get any new keymanagerdata required to setup a vpn connection
            if (keyManagerData == null) {
                // Fetched once; a non-null value from an earlier pass is reused.
                keyManagerData = MDXAgent.agent.vpnAPIs().getKeyManagerData(getParams().context, getParams().profileId);
            }
            setNextState(wASVPN);
        } else if (getParams().isOperationPresent(AuthenticateToStoreOperations.Upgrade)) {
            setNextState(wASAppOpen);
        } else if (getParams().isOperationPresent(AuthenticateToStoreOperations.SubscribeApp)) {
            setNextState(wASSubscribe);
        } else if (getParams().isOperationPresent(AuthenticateToStoreOperations.GetEncryptionKeys)) {
            setNextState(wASEncryptionKeys);
        } else {
            m_logger.d("Thread out of options");
            setNextState(null);
        }
    }

    public MDXAgentParams getParams() {
        return mParams;
    }

    public void setParams(MDXAgentParams params) {
        this.mParams = params;
    }

    public AuthStateSignIn getASSignIn() {
        return wASCollectCredentialsAndSignIn;
    }

    public AuthStateAppOpen getASAppOpen() {
        return wASAppOpen;
    }

    public MASSAndroidDatabaseHelper getDbHelper() {
        return wHelper;
    }

    public AuthenticateToStoreThread(MDXAgentParams params,
                                     IAuthHandler authHandler) {
        this.authHandler = authHandler;

        setParams(params);
        // Resets the attempt count on the params object for this run.
        getParams().attempts = 0;

        // Create our condition variables.
        wPaused = new ConditionVariable();

        // This connection is closed at the end of run().
        wHelper = MASSAndroidDatabaseHelper.getHelper(params.context);

        m_logger.d("Params:  VPN=" + getParams().isOperationPresent(AuthenticateToStoreOperations.StartVPN) +
                " devchk=" + getParams().isOperationPresent(AuthenticateToStoreOperations.DeviceCheck) +
                " resources=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetResources) +
                " policies=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetPolicies) +
                " sta=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetSTATicket) +
                " sfcon=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetShareFileConnector) +
                " saml=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetSAMLToken) +
                " upgrade=" + getParams().isOperationPresent(AuthenticateToStoreOperations.Upgrade) +
                " subscribe=" + getParams().isOperationPresent(AuthenticateToStoreOperations.SubscribeApp) +
                " getClientCert=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetClientCerts) +
                " getAGOneTimeUrl=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetAGOneTimeUrl) +
                " getSessionCheck=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetSessionCheck) +
                " keys=" + getParams().isOperationPresent(AuthenticateToStoreOperations.GetEncryptionKeys)
        );

        wASInitialize = new AuthStateInitialization();
        wASDiscovery = new AuthStateDiscovery();
        wASResources = new AuthStateResources();
        wASAppOpen = new AuthStateAppOpen();
        wASDataSAMLToken = new AuthStateDataSAMLToken();
        wASSTATicket = new AuthStateSTATicket();
        wASShareFileConnector = new AuthStateShareFileConnector();
        wASDeviceCheck = new AuthStateDeviceCheck();
        wASAppPolicies = new AuthStateAppPolicies();
        wASVPN = new AuthStateVPN();
        wASSubscribe = new AuthStateSubscribe();
        wASEncryptionKeys = new AuthStateEncryptionKeys();
        wASClientCerts = new AuthStateClientCertificates();
        wASAGTicketing = new AuthStateAGTicketing();
        wASSwitchAg = new AuthStateSwitchGateways();
        wASCollectCredentialsAndSignIn = new AuthStateSignIn();
        wASSessionCheck = new AuthStateSessionCheck();

        // Every run starts with initialization, whatever operations were requested.
        wASCurrentState = wASInitialize;

        // Fall back to the subscribe profile id when no profile id is set
        if (mParams.profileId == -1) {
            // -1 marks an unset id here. Example: profileId -1 and subscribeProfileId 7 give
            // profileId 7, and the step below then adds GetResources.
            mParams.profileId = mParams.subscribeProfileId;
        }

        // A subscription also needs the resources
        if (mParams.subscribeProfileId != -1) {
            mParams.addOperation(AuthenticateToStoreOperations.GetResources);
        }

        // Apply the stored authInfo for this profile
        if (getParams().profileId != -1 && MDXAgent.agent.authAPIs().loadAuthInfoFromDatabase(getParams())) {
            // Captured before any state runs, so they hold the stored values as they were at the
            // start of this run.
            getParams().startingAppState = getParams().authInfo.appState;
            getParams().startingDeviceState = getParams().authInfo.deviceState;

            getParams().removeOperation(AuthenticateToStoreOperations.ForceLogOn);
        }

        // True only when operations equals DeviceCheck and subscribeProfileId is -1; any
        // subscription yields false, and it has also just added GetResources above.
        bJustTheCheckPlease = (getParams().operations == AuthenticateToStoreOperations.DeviceCheck &&
                mParams.subscribeProfileId == -1)
                ? true : false;
    }

    public static AuthenticateToStoreThread startAuthThread(Context context,
                                                            MDXAgentParams params,
                                                            IAuthHandler authHandler) {
        // The lock covers construction and start; the new thread then waits on wPaused until a
        // caller opens it, for example through doResume.
        synchronized (mThreadLock) {
            m_logger.d("Creating new auth thread");

            AuthenticateToStoreThread authThread = new AuthenticateToStoreThread(params, authHandler);

            authThread.start();

            return authThread;
        }
    }
}
