/*
 * Stand-in for com.samsung.android.knox.net.apn.ApnSettingsPolicy (the Samsung device-management SDK),
 * which no package registry serves: the device's APN table as the app creates, lists and updates it.
 */
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.List;

import standin.oem.SimulatedDevice;

public class ApnSettingsPolicy {
    private static final List<ApnSettings> apns = new ArrayList<>();
    private static long nextId = 1;

    public ApnSettingsPolicy() {
    }

    public long createApnSettings(ApnSettings apn) {
        SimulatedDevice.licensed();
        synchronized (apns) {
            apn.id = nextId++;
            apns.add(apn);
            return apn.id;
        }
    }

    public List<ApnSettings> getApnList() {
        SimulatedDevice.licensed();
        synchronized (apns) {
            return new ArrayList<>(apns);
        }
    }

    public ApnSettings getApnSettings(long id) {
        SimulatedDevice.licensed();
        synchronized (apns) {
            for (ApnSettings apn : apns) {
                if (apn.id == id) {
                    return apn;
                }
            }
            return null;
        }
    }

    public boolean updateApnSettings(ApnSettings apn) {
        SimulatedDevice.licensed();
        synchronized (apns) {
            for (int i = 0; i < apns.size(); i++) {
                if (apns.get(i).id == apn.id) {
                    apns.set(i, apn);
                    return true;
                }
            }
            return false;
        }
    }
}
