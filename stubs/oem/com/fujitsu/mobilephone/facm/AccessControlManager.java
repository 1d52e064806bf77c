/*
 * Stand-in for com.fujitsu.mobilephone.facm.AccessControlManager, the device maker's management service
 * (system service "acm") that only its phones carry and no registry serves. The app finds it by name and
 * talks to it through a Messenger: each command is a Bundle whose "ClassName" names it, answered to
 * replyTo with the result code in arg1 (0 done), the caller's arg2 echoed and a Bundle in obj. It opens on
 * that maker's device only (standin.oem.SimulatedDevice); elsewhere no "acm" service is there. Settings
 * are kept on the simulated device: "FExtension/Allow#NAME" keeps param_VALUE ("0" or "1"),
 * set_installable_app the package list, add_app the APKs, set_eas the mail account's settings; the
 * inventory answers the device's build number. An unknown command or a bad value is refused (1).
 */
package com.fujitsu.mobilephone.facm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.TreeMap;

import standin.oem.SimulatedDevice;

public class AccessControlManager {
    public static final String BUILD_NO = "FMDM-0V23-1042";
    private static final int DONE = 0;
    private static final int REFUSED = 1;

    private final Messenger service;

    public AccessControlManager(Context context) {
        SimulatedDevice.require("fujitsu");
        HandlerThread thread = new HandlerThread("acm");
        thread.start();
        service = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle command = (Bundle) msg.obj;
                Bundle answer = new Bundle();
                Message reply = Message.obtain();
                reply.arg1 = run(command, answer);
                reply.arg2 = msg.arg2;
                reply.obj = answer;
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    // the caller is gone
                }
            }
        });
    }

    public IBinder getBinder() {
        return service.getBinder();
    }

    private static int run(Bundle command, Bundle answer) {
        String name = command.getString("ClassName", "");
        TreeMap<String, Object> params = new TreeMap<>();
        for (String key : command.keySet()) {
            if (!key.equals("ClassName")) {
                params.put(key, command.get(key));
            }
        }
        if (name.equals("FExtension/Info#get_inventory_data")) {
            answer.putString("param_BUILD_NO", BUILD_NO);
            return DONE;
        }
        if (name.startsWith("FExtension/Allow#")) {
            String value = command.getString("param_VALUE");
            if (!"0".equals(value) && !"1".equals(value)) {
                return REFUSED;
            }
            SimulatedDevice.record("AccessControlManager", "set" + name.substring(17), value);
            return DONE;
        }
        if (name.equals("FExtension/Setting#set_installable_app") || name.equals("FExtension/Data#add_app")
                || name.equals("FExtension/EAS#set_eas")) {
            ArrayList<String> all = new ArrayList<>();
            for (java.util.Map.Entry<String, Object> p : params.entrySet()) {
                all.add(p.getKey() + "=" + p.getValue());
            }
            SimulatedDevice.record("AccessControlManager", name.substring(name.indexOf('#') + 1), all.toString());
            return DONE;
        }
        return REFUSED;
    }
}
