/*
 * Routes MDX agent requests for policies, tickets, keys, upgrades and similar data to dedicated
 * async task handlers, and also acts as the UI callback those tasks use. Each task launch turns
 * off UI in the auth custom arguments when present, then executes the handler with this object as
 * UI callback only when the request context is an Activity, plus the event sink stored in the
 * params. That launch records the Activity in a shared field, which runOnUiThread,
 * startActivityAndWaitForResult, launchActivity and getVisibleActivity later act on.
 * newAsyncTaskEventHandler must run before a task launch for the task to receive a non-null event
 * sink; dismiss and cancel act on that same handler. The progress and cancel sink methods here
 * only log.
 */
package com.pelvaro.work.MAM;

import android.app.Activity;
import android.content.Intent;
import android.os.ConditionVariable;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.IMDXAsyncTask;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.MAM.asyncTaskHandler.AGTicketing;
import com.pelvaro.work.MAM.asyncTaskHandler.AppPolicies;
import com.pelvaro.work.MAM.asyncTaskHandler.AppUpgrade;
import com.pelvaro.work.MAM.asyncTaskHandler.ClientCert;
import com.pelvaro.work.MAM.asyncTaskHandler.DataSAML;
import com.pelvaro.work.MAM.asyncTaskHandler.DeviceCheck;
import com.pelvaro.work.MAM.asyncTaskHandler.EncryptionKeys;
import com.pelvaro.work.MAM.asyncTaskHandler.NetworkDiscovery;
import com.pelvaro.work.MAM.asyncTaskHandler.ResourceRefresh;
import com.pelvaro.work.MAM.asyncTaskHandler.STATicket;
import com.pelvaro.work.MAM.asyncTaskHandler.SessionCheck;
import com.pelvaro.work.MAM.asyncTaskHandler.ShareFileConnector;
import com.pelvaro.work.MAM.asyncTaskHandler.SignInGateway;
import com.pelvaro.work.MAM.asyncTaskHandler.Subscribe;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.ConnectivityUtils;

public class MDXAsyncTaskHelper implements IMDXAsyncTask, IUIActivityCallback, AsyncTaskEventSinks.UIEventSink {

    private static final Logger  m_logger    = Logger.getLogger(MDXAsyncTaskHelper.class);
    /**
     * Rewritten on every task launch, so UI requests act on the context of the latest launch, or
     * do nothing when that context was not an Activity.
     */
    private Activity             activity;

  
    /**
     * Returns this only for Activity contexts; otherwise returns null and clears the field, so the
     * UI helpers below log an error instead of acting.
     */
    private IUIActivityCallback getUIActivityCallback(MDXAgentParams agentParams) {
        
        IUIActivityCallback cp = null;

        if(agentParams.context instanceof Activity) {
             cp = (IUIActivityCallback)this;
             activity = (Activity)agentParams.context;
        } else {
            activity = null;
        }
        return cp;
    }
    private AsyncTaskEventSinks.UIEventSink getUIEventSink(MDXAgentParams agentParams) {
        // Yields null when newAsyncTaskEventHandler was never called; any other handler type would
        // fail this cast with ClassCastException.
        return (AsyncTaskEventHandler)agentParams.asyncTaskEventHandler;
    }
    
    
    @Override
    public boolean getClientCert(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        // authInfo must be non-null here; UI is disabled on the custom args before each task below
        // runs.
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        // The callback argument is evaluated before execute, so the activity field is already
        // updated when the task starts; execute's result is returned unchanged.
        return (new ClientCert(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getDeviceCheck(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new DeviceCheck(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getNetworkConnectivity(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        // Answered synchronously from current connectivity, with no async task and no change to
        // the auth args.
        return ConnectivityUtils.isNetworkConnected(agentParams.context);
    }

    @Override
    public boolean getNetworkDiscovery(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new NetworkDiscovery(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getPolicies(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new AppPolicies(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getResources(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new ResourceRefresh(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getSAML(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new DataSAML(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getSTA(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new STATicket(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getShareFileConnector(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new ShareFileConnector(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getSessionCheck(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new SessionCheck(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getSignInGateway(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new SignInGateway(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getSubscription(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new Subscribe(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getUpgrade(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new AppUpgrade(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getAGTicketing(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new AGTicketing(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public boolean getEncryptionKeys(MDXAgentParams agentParams, IMDXAgentCallback mdx_agent) {
        if(agentParams.authInfo.authCustomArgs!=null) {
            ((AuthCustomArgs)agentParams.authInfo.authCustomArgs).setAllowUI(false);
        }
        return (new EncryptionKeys(agentParams, mdx_agent)).execute(getUIActivityCallback(agentParams),
                getUIEventSink(agentParams));
    }

    @Override
    public void newAsyncTaskEventHandler(MDXAgentParams agentParams) {
        // The context must be an Activity: this cast runs before the null check, so a non-Activity
        // context throws even when a handler already exists.
        Activity activity = (Activity)agentParams.context;
        // An existing handler is kept, so repeated calls share one handler for the request.
        if(agentParams.asyncTaskEventHandler==null) {
            agentParams.asyncTaskEventHandler = new AsyncTaskEventHandler((Activity)activity);
        }
    }

    @Override
    public void dismissAsyncTaskEventHandler(MDXAgentParams agentParams) {
        // No-op when no handler was created.
        if(agentParams.asyncTaskEventHandler!=null) {
            ((AsyncTaskEventHandler)agentParams.asyncTaskEventHandler).dismiss();
        }
    }

    @Override
    public void cancelAsyncTaskEventHandler(MDXAgentParams agentParams) {
        if(agentParams.asyncTaskEventHandler!=null) {
            ((AsyncTaskEventHandler)agentParams.asyncTaskEventHandler).cancelAsyncTask();
        }
    }

    @Override
    public void onDataAsyncTaskCancelRequest() {
       // Cancel requests are only logged; no task is stopped here.
       m_logger.i("onDataAsyncTaskCancelRequest");
    }

    @Override
    public void runOnUiThread(final IUIActivityThreadRunnable runnable) throws DeliveryServicesException {
        if(activity!=null) {
            m_logger.i("runOnUiThread");
            // A new ConditionVariable starts closed, so block waits until open is called.
            final ConditionVariable done = new ConditionVariable();
            
            // Blocks the calling thread until the runnable reports completion on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback cb = new IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback() {
                        @Override
                        public void notifyBackgroundThreadOnCompletion() {
                            done.open();
                        }
                    };
                    // Passes this helper so the runnable can launch activities through it; if the
                    // runnable never calls the completion callback, the caller stays blocked,
                    // since block has no timeout.
                    runnable.run(MDXAsyncTaskHelper.this,cb);
                }
            });
            done.block();
        } else {
            // Logs with a Throwable to capture the call stack, and returns without running the
            // runnable or throwing.
            m_logger.e("Failed to runOnUiThread due to null Activity",new Throwable());
        }
    }
    
    @Override
    public void onAysncTaskPreExecute(Object asyncTask, AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback, boolean showProgress) {
       // Progress and dismiss events from tasks are only logged; no UI is shown.
       m_logger.i("onAysncTaskPreExecute");
    }
    
    @Override
    public void onUpdateProgressMessage(String progressMsg) {
       m_logger.i("onUpdateProgressMessage");
    }
        
    @Override
    public void onUpdateDataProgessValue(Integer newValue) {
       m_logger.i("onUpdateDataProgessValue");
    }
        
    @Override
    public void dismiss() {
       m_logger.i("dismiss");
    }
    
    @Override
    public int startActivityAndWaitForResult(Intent intent)
            throws DeliveryServicesException {
        // 0 is the value returned when there is no Activity and matches Activity.RESULT_CANCELED.
        int result = 0;
        if(activity !=null) {
            m_logger.i("startActivityAndWaitForResult");
            // Starts the activity with request code 1001 and returns right away rather than
            // waiting.
            activity.startActivityForResult(intent, 1001);
            result = -1;  // Activity.RESULT_OK is reported without waiting for the actual result
        } else {
            m_logger.e("startActivityAndWaitForResult failed due to null Activity");
        }
        return result;
    }
    @Override
    public void launchActivity(Intent intent) throws DeliveryServicesException {
        // Logged before the null check, so the log appears even when nothing is launched.
        m_logger.i("launchActivity");
        if(activity !=null) {
            activity.startActivity(intent);
        } else {
            m_logger.e("launchActivity failed due to null Activity");
        }
    }
    
    @Override
    public Activity getVisibleActivity() {
        m_logger.i("getVisibleActivity");
        // May be null when the latest task launch used a non-Activity context.
        return activity;
    }


}
