package com.cisco.anyconnect.vpn.android.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * ServiceConnectionCB defines the callback interface used by
 * ServiceConnectionManager to notify activators of the operational status of the obtained
 * IvpnService interface
 */
public abstract class ServiceConnectionCB
{
    /**
     * Used as the context for the timeout dialog, the connecting toast and, through GetContext,
     * for binding by ServiceConnectionManager.
     */
    private Context mParent = null;

    public ServiceConnectionCB(Context parent)
    {
            this.mParent = parent;
    }

    /** This is called when the IVpnService interface is obtained.
     *
     * @param service
     */
    abstract public void OnServiceConnected(IVpnService service);

    /**This is called when timer waiting for service call onServiceConnected expires
     *
     */
    public void OnBindTimeout() {
        // if mParent is an Activity then assume the activity should be finished.

        if (mParent instanceof Activity) {
            // Only an Activity context gets the dialog. Any other context makes the timeout a
            // no-op, and pressing OK finishes the Activity.
            new AlertDialog.Builder(mParent).setTitle("Error")
                    .setMessage("Failed to bind to VpnService")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ((Activity)mParent).finish();
                        }
                    })
                    .show();
        }
    }

    /**This is called when the IVpnService interface connection is no longer acive
     *
     */
    public void OnServiceDisconnected() {
    }

    /**This call is made when the connection to teh VpnService is beign shut down.
     *
     * @param service
     * @param immediate
     */
    public void OnServiceWillDisconnect(IVpnService service, boolean immediate, String msg) {
    }

    /**
     * Called by ServiceConnectionManager when the service drops or is not yet bound while the
     * caller is visible.
     */
    public void ShowConnectingMessage() {
        Toast.makeText(mParent,"Connecting to VPN Service. Please Wait...",
                Toast.LENGTH_SHORT).show();
    }

	/**
	 * ServiceConnectionManager takes its binding context from here when it is constructed.
	 */
	Context GetContext() {
		return this.mParent;
	}
}
