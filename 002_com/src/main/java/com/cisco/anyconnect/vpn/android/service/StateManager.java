/*
 * Tracks the VPN state and a separate connect-progress state, and pushes each change three ways:
 * broadcast intents for widgets, callbacks to registered IInfoListener clients, and a component
 * state in the NCHS service that it binds to on demand. Binding starts in the constructor and is
 * retried whenever an update finds the binder null. onServiceConnected then replays any state or
 * prompt that could not be posted earlier and registers for NCHS shutdown. Public methods are
 * synchronized on the instance, and the service and shutdown callbacks lock the same instance, so
 * all fields are read and written under one lock.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.NchsUtils;
import com.cisco.anyconnect.vpn.jni.VPNState;

//Is Atomic due to synchronization
class StateManager
{
  private final static String ENTITY_NAME = "StateManager";

  /**
   * Owned by the caller and shared with it; every broadcast over it is paired as beginBroadcast,
   * per-item calls, finishBroadcast.
   */
  private RemoteCallbackList<IInfoListener> mInfoListenerList;

  /**
   * Set and cleared by OnScepStart/OnScepFinish. While true, a prompt with no action in progress
   * starts a connect, and OnDisconnectRequest leaves the NCHS display setting alone.
   */
  private boolean   mIsScepInProgress;


  private INetworkComponentHostService mNCHS;
  private ServiceConnection mNCHSConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      synchronized (StateManager.this)
      {
          AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");
          // asInterface returns null for a null binder, which is why the null check below is still
          // needed.
          mNCHS = INetworkComponentHostService.Stub.asInterface(service);
          // Clearing this lets bindToNCHS start a new bind later, once this connection is lost.
          mIsBindingToNCHS = false;

          // Refreshed on every connect; UpdateState reuses this value when adjusting the
          // notification display, so it stays null until the first connect.
          mRunningMode = Prerequisites.CheckPrerequisites(mContext);
          NchsUtils.AdjustVpnNotificationDisplay(mContext, mNCHS, mRunningMode, IsScepInProgress());

          //post the state notification once an agent state has been received
          if(mHaveReceivedAgentState)
          {
              postStateNotification();
          }

          //post prompt notification if there is an associated prompt
          if (mPromptTitle != null)
          {
              postPromptNotification(mPromptTitle);
          }

          //listen for NCHS crash-n-burn
          if (null == mNCHS)
          {
              AppLog.logDebugMessage(
                  AppLog.Severity.DBG_ERROR, ENTITY_NAME, "did not get NCHS service!");
          }
          else
          {
              try
              {
                  // Lets NCHSShutdownCB drop this binding when the service goes away; shutdown()
                  // unregisters the same listener.
                  NCHSReturnCodeParcel result = mNCHS.RegisterShutdownListener(
                      mContext.getPackageName(), mNchsShutdownListener);

                  if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode())
                  {
                      final String logString = String.format(
                          "failed to register shutdown listener: %s",
                          result.getCode());

                      AppLog.logDebugMessage(
                          AppLog.Severity.DBG_ERROR, ENTITY_NAME, logString);
                  }
              }
              catch (RemoteException exception)
              {
                  final String logString = String.format(
                      "got exception registering shutdown listener: %s",
                      exception.getMessage());

                  AppLog.logDebugMessage(
                      AppLog.Severity.DBG_ERROR, ENTITY_NAME, logString);
              }
          }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      synchronized (StateManager.this)
      {
        // The binding itself is left in place, so mIsBoundToNCHS is unchanged and shutdown still
        // unbinds. Resetting the agent-state flag stops a later reconnect from posting state until
        // a fresh update arrives.
        mNCHS = null;
        mHaveReceivedAgentState = false;
      }
    }
  };

  /**
   * Runs on a binder thread, hence the lock. After it clears mNCHS, the next update or post calls
   * bindToNCHS, which makes a new binding.
   */
  private final INCHSShutdownListener mNchsShutdownListener = new INCHSShutdownListener.Stub()
  {
    @Override
    public void NCHSShutdownCB(String compId)
    throws RemoteException
    {
      synchronized (StateManager.this)
      {
        final String logString = String.format("got NCHS shutdown message=%s", compId);
        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, logString);

        mContext.unbindService(mNCHSConnection);
        mIsBoundToNCHS = false;
        mNCHS = null;
      }
    }
  };


  /**
   * True only between a successful bindService and onServiceConnected; it keeps bindToNCHS from
   * issuing duplicate binds.
   */
  private boolean           mIsBindingToNCHS;
  /**
   * Becomes true once any bindService succeeds and false only after unbindService; shutdown()
   * relies on it to unbind exactly once.
   */
  private boolean           mIsBoundToNCHS;
  /**
   * Current prompt text, with null meaning no prompt; it is replayed on connect and by
   * OnPromptHandlerChange.
   */
  private String            mPromptTitle;
  private Prerequisites.Permissions           mRunningMode;

  private VPNState          mState;
  private String            mStateString;

  /**
   * The two "last" fields hold the value replaced by the most recent update and are null until the
   * first one.
   */
  private ConnectProgressState mConnectProgressState;
  private ConnectProgressState mLastConnectProgressState;
  private VPNState  mLastState;

  private Context mContext;
  private boolean mHaveReceivedAgentState;

  private boolean           mShowNotifications;


  /**
   * Starts at DISCONNECTED with NoAction progress and requests the NCHS binding at once, so
   * onServiceConnected may run before any agent state exists.
   */
  public StateManager(Context context, RemoteCallbackList<IInfoListener> infoListenerList)
  {
    mContext = context;
    mHaveReceivedAgentState = false;
    mInfoListenerList = infoListenerList;
    mState = VPNState.DISCONNECTED;
    mStateString = UITranslator.getString(2131427362);
    mConnectProgressState = ConnectProgressState.NoAction;
    mShowNotifications = true;
    bindToNCHS();
  }


  /**
   * Must run with the instance lock held; every caller is synchronized. The intent goes out before
   * the listener callbacks, and each listener failure is logged without stopping the loop.
   * UpdateState calls this only after its own finishBroadcast, since RemoteCallbackList rejects a
   * nested beginBroadcast.
   */
  private void updateConnectProgressState(ConnectProgressState connectProgress)
  {
    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "updateConnectProgressState: " + connectProgress.name());
    mLastConnectProgressState = mConnectProgressState;
    mConnectProgressState = connectProgress;
    final String logString = String.format(
            "updated connect progress state current=%s last=%s", connectProgress, mLastConnectProgressState);
    AppLog.dt(logString);

    // Initializing does not count as agent state, so setInitializing(true) alone never makes
    // onServiceConnected post a state notification.
    if (ConnectProgressState.Initializing != mConnectProgressState)
    {
      mHaveReceivedAgentState = true;
    }
    sendConnectInProgressIntent(connectProgress);

    try
    {
        int count = mInfoListenerList.beginBroadcast();
        for (int i = 0 ; i < count ; ++i)
        {
            try
            {
                mInfoListenerList.getBroadcastItem(i).ConnectInProgressCB(mConnectProgressState);
            }
            catch (RemoteException exception)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver ConnectInProgressCB", exception);
            }
            catch (Exception exception)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver ConnectInProgressCB", exception);
            }
        }

        mInfoListenerList.finishBroadcast();
    }
    catch (Exception exception)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast ConnectInProgressCB", exception);
    }
  }

  private void sendConnectInProgressIntent(ConnectProgressState connectProgress)
  {
      AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "sendConnectInProgressIntent");
      Intent intent = new Intent();
      intent.setAction("com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS");
      // The cast selects the Parcelable overload of putExtra rather than the Serializable one for
      // the enum.
      intent.putExtra("State", (Parcelable) connectProgress);
      mContext.sendBroadcast(intent);
  }

  private void sendStateUpdateIntent(VPNState state, String stateString)
  {
      AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "sendStateUpdateIntent");
      Intent intent = new Intent("com.cisco.anyconnect.vpn.android.UPDATE_STATE");
      intent.putExtra("StateInfo", new StateInfo(state, stateString));
      mContext.sendBroadcast(intent);
  }

  /**
   * Order matters: state fields, widget intent, listener StateCB, then the progress update, then
   * the NCHS notification. This way listeners see the new state before ConnectInProgressCB, and
   * the notification reflects both values.
   */
  public synchronized void UpdateState(VPNState state, String stateString)
  {
    mLastState = mState;
    mState = state;
    final String logString = String.format(
        "updated state current=%s last=%s", state, mLastState);
    AppLog.dt(logString);
    mStateString = stateString;

    //for informing nchs of state
    boolean isFirstAgentState = false;
    // The first-state check must be captured before the flag is set below. An earlier
    // non-Initializing progress update also sets the flag, so a DISCONNECTED after that is not
    // treated as first.
    if (!mHaveReceivedAgentState)
    {
        isFirstAgentState = true;
    }
    mHaveReceivedAgentState = true;

    //for the widgets
    sendStateUpdateIntent(state, stateString);

    try
    {
        int count = mInfoListenerList.beginBroadcast();
        for (int i = 0 ; i < count ; ++i)
        {
            try
            {
                mInfoListenerList.getBroadcastItem(i).StateCB(new StateInfo(state,
                        stateString));
            }
            catch (RemoteException exception)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RemoteException occurred when attempting to deliver StateCB");
            }
            catch (Exception exception)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occurred when attempting to deliver StateCB", exception);
            }
        }

        mInfoListenerList.finishBroadcast();
    }
    catch (Exception ExOutter)
    {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected exception thrown why trying to Broadcast StateCB", ExOutter);
    }

    switch (state)
    {
      case CONNECTING:
          updateConnectProgressState(ConnectProgressState.Connecting);
          break;
      case CONNECTED:
          updateConnectProgressState(ConnectProgressState.NoAction);
          break;
      case DISCONNECTING:
          updateConnectProgressState(ConnectProgressState.Disconnecting);
          break;
      // Example: after setInitializing(true), a first DISCONNECTED keeps progress at Initializing.
      // A later DISCONNECTED resets it to NoAction. States not listed here leave progress
      // unchanged.
      case DISCONNECTED:

          //The first agent state leaves the connect progress state untouched;
          //later disconnected states reset it to NoAction.

          if (!isFirstAgentState)
          {
              updateConnectProgressState(ConnectProgressState.NoAction);
          }
          break;
      default:
          // Ignore
          break;
    }

    postStateNotification();

    if (mShowNotifications)
    {
        // rebind to NCHS if the connection was lost
        bindToNCHS();
        if (null != mNCHS)
        {
            NchsUtils.AdjustVpnNotificationDisplay(mContext, mNCHS, mRunningMode, IsScepInProgress());
        }
    }
  }

  /**
   * Brings one newly registered client up to date: state first, then progress. Only
   * RemoteException is caught here.
   */
  public synchronized void UnicastClient(IInfoListener client)
  {
    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "UnicastClient");

    try
    {
    	client.StateCB(new StateInfo(mState, mStateString));
        client.ConnectInProgressCB(mConnectProgressState);
    }
    catch (RemoteException e)
    {
    	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "UnicastClient failed with RemoteException");
    }
  }

  public synchronized void UnicastWidgets()
  {
    //for the widgets
    sendStateUpdateIntent(mState, mStateString);
  }


  /**
   * Clears any pending prompt, sets progress to Connecting and posts it; postStateNotification
   * maps Connecting to TRANSITION.
   */
  public synchronized void OnConnectRequest()
  {
    AppLog.dt("OnConnectRequest");
    if (mShowNotifications)
    {
        // rebind to NCHS if the connection was lost
        bindToNCHS();
        if (null != mNCHS)
        {
            NchsUtils.SetDisplayNotification(mNCHS, mContext, "AnyConnect", true);
        }
    }

    //Cancel previous interactions here.
    mPromptTitle = null;

    //Update the in-progress state
    updateConnectProgressState(ConnectProgressState.Connecting);

    postStateNotification();
  }

  public synchronized void OnScepStart()
  {
      mIsScepInProgress = true;
  }

  public synchronized void OnScepFinish()
  {
      mIsScepInProgress = false;
  }

  public synchronized boolean IsScepInProgress()
  {
      return mIsScepInProgress;
  }

  public synchronized void OnDisconnectRequest()
  {
    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "OnDisconnect");
    // During SCEP the display setting is left on and no rebind is attempted.
    if (!IsScepInProgress())
    {
        // rebind to NCHS if the connection was lost
        bindToNCHS();
        if (null != mNCHS)
        {
            NchsUtils.SetDisplayNotification(mNCHS, mContext, "AnyConnect", false);
        }
    }

    //Cancel previous interactions here.
    mPromptTitle = null;

    //Update the in-progress state
    if (VPNState.DISCONNECTED == mState ||
        VPNState.DISCONNECTING == mState)
    {
        updateConnectProgressState(ConnectProgressState.NoAction);
        UpdateState(VPNState.DISCONNECTED, "Disconnected");
    }
    else
    {
        updateConnectProgressState(ConnectProgressState.Disconnecting);
    }

    postStateNotification();
    postPromptNotification(null);
  }

  /**
   * Re-posts the pending prompt so a newly changed prompt handler gets it; with no prompt it does
   * nothing.
   */
  public synchronized void OnPromptHandlerChange()
  {
    if(null != mPromptTitle)
    {
        postPromptNotification(mPromptTitle);
    }
  }


  public synchronized VPNState GetState()
  {
    return mState;
  }

  public synchronized VPNState GetLastState()
  {
    return mLastState;
  }

  public synchronized ConnectProgressState GetConnectProgressState()
  {
    return mConnectProgressState;
  }

  public synchronized ConnectProgressState GetLastConnectProgressState()
  {
    return mLastConnectProgressState;
  }

  /**
   * Enabling posts the current state immediately; disabling only stops later posts.
   */
  public synchronized void EnableStateNotifications(boolean enable)
  {
    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "EnableStateNotifications");
    mShowNotifications = enable;
    if(mShowNotifications)
    {
        postStateNotification();
    }
  }

  public synchronized void SetVpnPrompt(String textMsg, boolean postStateNotification)
  {
    // Rejected up front because a null mPromptTitle means no prompt.
    if (null == textMsg)
    {
      throw new IllegalArgumentException("unexpected null prompt title");
    }
    mPromptTitle = textMsg;
    postPromptNotification(mPromptTitle);
  }

  /**
   * Drops the prompt; the optional state post replaces the ATTENTION state with the current state
   * or progress.
   */
  public synchronized void ClearConnectingPrompt(boolean postStateNotification)
  {
    mPromptTitle = null;
    if(postStateNotification)
    {
        postStateNotification();
    }
  }

  /**
   * Unregisters first, while the binder is still usable, then unbinds only if a bind ever
   * succeeded.
   */
  public synchronized void shutdown()
  {
    try
    {
      if (null != mNCHS)
      {
        mNCHS.UnregisterShutdownListener(mContext.getPackageName(), mNchsShutdownListener);
      }
    }
    catch (RemoteException exception)
    {
      final String logString = "got RemoteException trying to unregister NCHS shutdown listener";
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, logString);
    }

    if (mIsBoundToNCHS)
    {
      mContext.unbindService(mNCHSConnection);
      mIsBoundToNCHS = false;
    }
  }


  /**
   * Running progress takes precedence over the VPN state. Example: mState CONNECTED with progress
   * Disconnecting posts TRANSITION. With NoAction progress, CONNECTED posts ACTIVE and
   * DISCONNECTED posts IDLE. Any other combination, such as CONNECTING with NoAction, posts
   * nothing.
   */
  private void postStateNotification()
  {
    if (!mShowNotifications)
    {
      return;
    }

    if (null == mNCHS)
    {
      final String logString = "Could not post state notification due to null NCHS binder";
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, logString);

      // try and bind to NCHS so that we can
      // post a notification for the first time
      bindToNCHS();
      return;
    }

    String userFacingText = null;
    NCHSStateParcel stateParcel = null;

    //Display the running action first
    if (ConnectProgressState.Connecting == mConnectProgressState)
    {
        stateParcel = new NCHSStateParcel(NCHSState.TRANSITION);
        userFacingText = UITranslator.getString(2131427370);
    }
    else if (ConnectProgressState.Disconnecting == mConnectProgressState)
    {
        stateParcel = new NCHSStateParcel(NCHSState.TRANSITION);
        userFacingText = UITranslator.getString(2131427368);
    }

    else if (VPNState.CONNECTED == mState)
    {
      stateParcel = new NCHSStateParcel(NCHSState.ACTIVE);
      userFacingText = UITranslator.getString(2131427369);
    }
    else if (VPNState.DISCONNECTED == mState)
    {
      stateParcel = new NCHSStateParcel(NCHSState.IDLE);
      userFacingText = UITranslator.getString(2131427367);
    }

    if (null != stateParcel && null != userFacingText)
    {
      try
      {
        NCHSReturnCodeParcel result = mNCHS.UpdateComponentState(
          mContext.getPackageName(),
          userFacingText,
          stateParcel);

        if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode())
        {
          final String logString = String.format(
            "UpdateComponentState returned non Success code: %s",
            result.getCode().name());
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, logString);
        }
      }
      catch (RemoteException exception)
      {
        final String logString = "RemoteException while trying to set NCHS component state";
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, logString, exception);
      }

    }
  }

  private void bindToNCHS()
  {
    if (mIsBindingToNCHS)
    {
      return;
    }

    if (null != mNCHS)
    {
      return;
    }

    // Explicit intent naming the service class within this app's context.
    Intent intent = new Intent(INetworkComponentHostService.class.getName());
    intent.setClassName(mContext, NetworkComponentHostService.class.getName());
    // Flags of 0 omit BIND_AUTO_CREATE, so onServiceConnected arrives only once the service is
    // running by other means.
    mIsBindingToNCHS = mContext.bindService(intent, mNCHSConnection, 0);
    // The OR keeps an earlier successful bind recorded. Example: first bind true sets both flags;
    // a later failed retry sets only mIsBindingToNCHS to false.
    mIsBoundToNCHS |= mIsBindingToNCHS;

    if (false == mIsBindingToNCHS)
    {
      AppLog.logDebugMessage(
        AppLog.Severity.DBG_ERROR,
        ENTITY_NAME,
        "Could not bind to NCHS, will not be able to update state");
    }
  }



  /**
   * Posts the prompt as an ATTENTION component state, or stores it for onServiceConnected when the
   * binder is null.
   */
  private void postPromptNotification(String userFacingText)
  {
    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "postPromptNotification");

    //Start the connection as soon as we get a prompt
    if(mIsScepInProgress && (mConnectProgressState == ConnectProgressState.NoAction))
    {
        OnConnectRequest();
    }

    if (!mShowNotifications)
    {
        return;
    }

    if (null == mNCHS)
    {
        final String logString = "delaying prompt notification, because we are not bound to the NCHS";
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, logString);

        // try and bind to NCHS so that we can
        // post a notification for the first time
        mPromptTitle = userFacingText;
        if (!mIsBindingToNCHS)
        {
            bindToNCHS();
        }
        return;
    }

    NCHSStateParcel stateParcel = new NCHSStateParcel(NCHSState.ATTENTION);

    try
    {
      NCHSReturnCodeParcel result = mNCHS.UpdateComponentState(
              mContext.getPackageName(),
              userFacingText,
              stateParcel);

      if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != result.getCode())
      {
          final String logString = String.format(
          "UpdateComponentState returned non Success code: %s",
          result.getCode().name());
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, logString);
      }
    }
    catch (RemoteException exception)
    {
      final String logString = "RemoteException while trying to set NCHS component state";
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, logString, exception);
    }
  }

  /**
   * Maps true to Initializing and false to NoAction, and updates only on change so repeated calls
   * broadcast nothing. Example: false while progress is Connecting resets it to NoAction.
   */
  public synchronized void setInitializing(boolean isInitializing)
  {
    ConnectProgressState newState;
    if (isInitializing)
    {
      newState = ConnectProgressState.Initializing;
    }
    else
    {
      newState = ConnectProgressState.NoAction;
    }

    if (newState != mConnectProgressState)
    {
      updateConnectProgressState(newState);
    }
  }
}
