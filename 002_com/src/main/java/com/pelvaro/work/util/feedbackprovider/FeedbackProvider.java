package com.pelvaro.work.util.feedbackprovider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Builds the block of app and device facts appended to feedback and support e-mails.
 */
public class FeedbackProvider {
    private final Context m_context;

    public FeedbackProvider(Context context) {
        m_context = context;
    }

    /**
     * The app's name and version, the device model and the Android release, one a line.
     *
     * @param includeBuildDetails also add the build fingerprint and the locale (the feedback
     *                            e-mail to the app's maker asks for them; help-desk mails don't)
     */
    public String getFeedbackInformationString(boolean includeBuildDetails) {
        StringBuilder sb = new StringBuilder("\n\n");
        String versionName = "";
        try {
            PackageInfo info = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        sb.append("App: ").append(m_context.getPackageName()).append(' ').append(versionName).append('\n');
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        if (includeBuildDetails) {
            sb.append("Build: ").append(Build.FINGERPRINT).append('\n');
            sb.append("Locale: ").append(Locale.getDefault()).append('\n');
        }
        return sb.toString();
    }
}
