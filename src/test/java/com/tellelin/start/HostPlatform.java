package com.tellelin.start;

import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.melveren.npcommon.services.ServiceDataHandler;
import com.pelvaro.jce.platform.android.CitrixProviderAndroid;
import com.pelvaro.sdk.ssl.androidnative.CitrixJSSEProvider;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.appmanagement.AADDeviceComplianceController;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.communication.KernelService;
import com.tellelin.samsungmdm.be.BulkEnrollmentUtils;
import com.tellelin.zebramdm.Check;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.util.Map;

import standin.host.AndroidKeyStoreProvider;

/**
 * The host's part of a device's platform that Robolectric does not give: what Android installs at
 * boot before any app runs (the "AndroidKeyStore" security provider), and the app's process-wide
 * statics as a fresh process has them. Robolectric calls it as it sets up each test's application
 * state, before the Application is created.
 */
public final class HostPlatform implements TestEnvironmentLifecyclePlugin {
    private static boolean zebraSystemImageLoaded;

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        loadZebraSystemImage();
        freshProcessStatics();
    }

    /**
     * The Zebra SDK's classes are part of a Zebra device's system image, and a class that failed to load
     * stays failed for the process: the host loads them once, as a Zebra device, before any test, and
     * leaves the app's probe with the answer of the plain device each test starts on (a test of a Zebra
     * device asks the probe again).
     */
    private static void loadZebraSystemImage() {
        if (zebraSystemImageLoaded) {
            return;
        }
        String maker = Build.MANUFACTURER;
        try {
            ShadowBuild.setManufacturer("Zebra Technologies");
            Class.forName("com.symbol.emdk.EMDKManager");
            MakerProbe.answer(Check.class, true, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBuild.setManufacturer(maker);
        }
        zebraSystemImageLoaded = true;
    }

    /** All tests share one process: what an earlier test left in the app's statics, as a fresh process has it. */
    private static void freshProcessStatics() {
        // no agent running: no command channel, no service context, no selective wipe scheduled
        KernelService.shtp = null;
        ReflectionHelpers.setStaticField(KernelService.class, "context", null);
        KernelService.setScheduledSelectiveWipe(false);
        KernelService.setScheduledSelectiveWipeNoResponse(false);
        // no bulk enrollment launched: no payload (kept in memory only), no secret read yet, none pending
        ReflectionHelpers.setStaticField(BulkEnrollmentUtils.class, "payload", null);
        ReflectionHelpers.setStaticField(BulkEnrollmentUtils.class, "appSecret", null);
        ReflectionHelpers.setStaticField(BulkEnrollmentUtils.class, "enrollmentPending", false);
        // the packet codec on the server's side until the agent's service takes the client's
        ServiceDataHandler.isClient = false;
        // the profiles and their controllers kept by row id (each test's database numbers its rows anew)
        ProfileManager profiles = ReflectionHelpers.getStaticField(ProfileManager.class, "m_instance");
        if (profiles != null) {
            ReflectionHelpers.<Map<?, ?>>getField(profiles, "mProfilesList").clear();
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(ProfileController.class, "m_controllers").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(AppManagementController.class, "m_controllers").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(AADDeviceComplianceController.class, "controllers").clear();
        // the file provider's roots and the job-work queues, found from an earlier test's files folder and context
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        // no database opened yet (an earlier test's accounts are in its own), no screen shown
        AndroidDatabaseHelper.forcenullHelper();
        ReflectionHelpers.setStaticField(ActivitiesManager.class, "m_instance", null);
        // the TLS SDK's security providers come first only once the app sets the SDK up (its start, its agent)
        ReflectionHelpers.setStaticField(SecurityUtil.class, "initSuccessful", false);
        ReflectionHelpers.setStaticField(SecurityUtil.class, "initSuccessfulWithCAs", false);
        Security.removeProvider(new CitrixJSSEProvider().getName());
        Security.removeProvider(CitrixProviderAndroid.NAME);
    }
}
