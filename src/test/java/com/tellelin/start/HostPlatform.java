package com.tellelin.start;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.melveren.npcommon.services.ServiceDataHandler;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.communication.KernelService;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.host.AndroidKeyStoreProvider;

/**
 * The host's part of a device's platform that Robolectric does not give: what Android installs at
 * boot before any app runs (the "AndroidKeyStore" security provider), and the app's process-wide
 * statics as a fresh process has them. Robolectric calls it as it sets up each test's application
 * state, before the Application is created.
 */
public final class HostPlatform implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        freshProcessStatics();
    }

    /** All tests share one process: what an earlier test left in the app's statics, as a fresh process has it. */
    private static void freshProcessStatics() {
        // no agent running: no command channel, no service context, no selective wipe scheduled
        KernelService.shtp = null;
        ReflectionHelpers.setStaticField(KernelService.class, "context", null);
        KernelService.setScheduledSelectiveWipe(false);
        KernelService.setScheduledSelectiveWipeNoResponse(false);
        // the packet codec on the server's side until the agent's service takes the client's
        ServiceDataHandler.isClient = false;
        // the profiles and their controllers kept by row id (each test's database numbers its rows anew)
        ProfileManager profiles = ReflectionHelpers.getStaticField(ProfileManager.class, "m_instance");
        if (profiles != null) {
            ReflectionHelpers.<Map<?, ?>>getField(profiles, "mProfilesList").clear();
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(ProfileController.class, "m_controllers").clear();
        // the file provider's roots and the job-work queues, found from an earlier test's files folder and context
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }
}
