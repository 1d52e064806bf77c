package com.tellelin.sonymdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.tellelin.communication.RecordingShtp;
import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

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

    @Test
    public void theServersMailPolicyFillsEachFieldOfTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingShtp shtp = SonySdCardEncryptionTest.agentOnASonyDevice(app);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminFunction.class));
        try {
            shtp.xmlConfig("<wap-provisioningdoc><characteristic type=\"sonyEmailConfig\">"
                    + "<parm name=\"email\" value=\"alice@example.com\"/><parm name=\"userId\" value=\"alice\"/>"
                    + "<parm name=\"password\" value=\"pw\"/><parm name=\"domaine\" value=\"CORP\"/>"
                    + "<parm name=\"server\" value=\"127.0.0.1\"/><parm name=\"syncContacts\" value=\"0\"/>"
                    + "</characteristic></wap-provisioningdoc>");
            assertEquals(0, shtp.lastXmlConfigStatus());
            String added = SimulatedDevice.calls().get(0);
            assertTrue(added, added.endsWith(", alice, alice@example.com, 127.0.0.1, pw, alice, CORP, 443, SSL, true, null, true, true, false]"));
        } finally {
            ReflectionHelpers.setStaticField(Check.class, "mdmCheckDone", false);
            ReflectionHelpers.setStaticField(Check.class, "haveMDM", false);
        }
    }
}
