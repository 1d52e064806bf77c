package com.tellelin.sonymdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import standin.oem.SimulatedDevice;

/** O6: on a Sony device the server's Exchange account is added through the maker's API and removed by the wipe. */
@RunWith(RobolectricTestRunner.class)
public class SonyExchangeAccountTest {

    @Test
    public void theAccountIsAddedKeptAsManagedAndRemovedByTheWipe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Sony");
        SimulatedDevice.clear();

        ExchangeActiveSync.configure(app, "alice@example.com", "", "127.0.0.1", "alice", "CORP", 443, "pw",
                true, false, true, true, false, null, null, null);

        List<String> calls = SimulatedDevice.calls();
        assertEquals(1, calls.size());
        // no description given: the user name stands for it
        assertTrue(calls.get(0), calls.get(0).startsWith("Configuration.addEasAccount[")
                && calls.get(0).contains(", alice, alice@example.com, 127.0.0.1, pw, alice, CORP, 443, SSL, false, null, true, true, true]"));
        assertEquals("alice@example.com", app.getSharedPreferences(ExchangeActiveSync.PREFS_MANAGED, 0).getString("email", null));

        ExchangeActiveSync.selectiveWipe(app);
        assertTrue(SimulatedDevice.calls().get(1).endsWith(", alice@example.com]"));
        assertTrue(SimulatedDevice.calls().get(1).startsWith("Configuration.removeEmailAccount["));
        assertNull(app.getSharedPreferences(ExchangeActiveSync.PREFS_MANAGED, 0).getString("email", null));
    }

    @Test
    public void theSameAccountConfiguredAgainIsNotAddedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("Sony");
        SimulatedDevice.clear();

        for (int i = 0; i < 2; i++) {
            ExchangeActiveSync.configure(app, "alice@example.com", "", "127.0.0.1", "alice", "CORP", 443, "pw",
                    true, false, true, true, false, null, null, null);
        }
        assertEquals(1, SimulatedDevice.calls().size());
    }
}
