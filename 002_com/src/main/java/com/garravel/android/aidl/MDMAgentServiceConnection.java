package com.garravel.android.aidl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelvaro.work.log.Logger;

/**
 * The connection to the mail app's MDM agent service: once bound, it runs its one command on the
 * agent's binder. The caller unbinds it before it binds the next command.
 */
public class MDMAgentServiceConnection implements ServiceConnection
{
    static Logger logger = Logger.getLogger("MDMAgentServiceConnection");

    private final CommandBase mCommand;

    public MDMAgentServiceConnection(final CommandBase command)
    {
        mCommand = command;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service)
    {
        logger.d("Connected to MDM agent " + name);
        mCommand.runCommand(service);
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
        logger.d("Disconnected from MDM agent " + name);
    }
}
