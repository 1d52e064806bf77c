package com.tellelin.amazonmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import standin.oem.SimulatedDevice;

/** O6: on a Fire OS device a denied restriction becomes a locked policy and an allowed one drops its policy. */
@RunWith(RobolectricTestRunner.class)
public class AmazonRestrictionTest {

    @Test
    public void deniedUsbDebuggingIsLockedOffAndAllowedFactoryResetIsFreed() {
        ShadowBuild.setManufacturer("Amazon");
        SimulatedDevice.clear();
        // as the XML policy sets them: allowUsbDebugging=0, allowFactoryReset=1
        Restriction restriction = new Restriction();
        restriction.allowUsbDebugging = false;
        restriction.allowFactoryReset = true;

        assertEquals(0, Restriction.apply(RuntimeEnvironment.getApplication(), restriction));

        List<String> calls = SimulatedDevice.calls();
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("AmazonPolicyManager.setPolicy")
                && c.contains("POLICY_USB[ENABLE_ADB_DEBUGGING=false, DISABLE_STATE_CHANGE=true]")));
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("AmazonPolicyManager.deletePolicy")
                && c.contains("POLICY_FACTORY_RESET")));
        // the Wi-Fi and mobile-network policies are sent every time, here with nothing in them
        assertTrue(calls.stream().anyMatch(c -> c.endsWith(", POLICY_WIFI[]]")));
        assertEquals(4, calls.size());
    }
}
