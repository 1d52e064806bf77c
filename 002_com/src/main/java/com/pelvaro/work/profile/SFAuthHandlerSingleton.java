package com.pelvaro.work.profile;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide auth handler. FTU credentials are held only while a capture is open or until
 * logoff.
 */
public class SFAuthHandlerSingleton implements ISFAuthHandler
{
    private static volatile SFAuthHandlerSingleton instance = null;

    /* Indicates how many times we are capturing creds. We can't just use a non-threadsafe boolean
     * because this could occur from a background thread.
     *
     * NOTE: This value can go below zero if unbalanced begin/end capture calls occur!
     */
    private static volatile AtomicInteger capturing = new AtomicInteger();

    private volatile ProfileData m_profileData;

    /* Stores FTU credentials entered by the user. Cleared on logoff */
    private volatile String m_transientUsername;
    private volatile byte[] m_transientPassword;

    /**
     * Each call replaces the profile data for every holder of the instance, so the last caller
     * wins.
     */
    public static SFAuthHandlerSingleton instance(ProfileData profileData)
    {
        if (instance == null)
        {
            synchronized (SFAuthHandlerSingleton.class)
            {
                if (instance == null)
                {
                    instance = new SFAuthHandlerSingleton();
                }
            }
        }
        instance.setProfileData(profileData);
        return instance;
    }

    /** Gets called after logoff to clear any pending transient user values */
    public static void logoff()
    {
        if (instance != null)
        {
            // Clears the credentials without touching the capture count.
            instance.clearTransientPassword();
            instance.m_transientUsername = null;
        }
    }

    /* Capture() returns a context which should be used inside a try-with-resources block. Opening it flags that
     * credentials passed to x1SetFtuUserAccount may be stored; closing it ends the capture, and when the last
     * (possibly nested) capture is closed the stored credentials are cleared.
     */
    public static final class CaptureContext implements AutoCloseable
    {
        private CaptureContext()
        {
            SFAuthHandlerSingleton.beginCapture();
        }

        @Override
        public void close()
        {
            SFAuthHandlerSingleton.endCapture();
        }
    }

    /** Indicates that we are capturing credentials. Don't use this directly, use the CaptureContext instead */
    public static CaptureContext capture()
    {
        // Each context must be closed exactly once. Every open adds one to the count and every
        // close removes one.
        return new CaptureContext();
    }

    /* End/BeginCapture can't be public because using the context is supposed to do that automatically */
    private static void beginCapture()
    {
        capturing.incrementAndGet();
    }

    private static void endCapture()
    {
        // The decrement happens before the negative check, so after a throw the count stays
        // negative. From -1, the next beginCapture only reaches 0, and x1SetFtuUserAccount would
        // still ignore credentials.
        int currentCount = capturing.decrementAndGet();

        /* It's possible currentCount could go negative, that means that unbalanced begin/end capture calls
         * occurred - which will break things. So don't do that.
         * We clear the credentials when it hits zero, because that means the last recursive capture level
         * finished. */
        if (currentCount == 0)
        {
            SFAuthHandlerSingleton handler = instance;
            if (handler != null)
            {
                synchronized (handler)
                {
                    if (capturing.get() == 0)
                    {
                        handler.clearTransientPassword();
                        handler.m_transientUsername = null;
                    }
                }
            }
        }

        if (currentCount < 0)
        {
            throw new IllegalStateException("SFAuthHandler Capture context is negative!");
        }
    }

    /** Store a username in transient storage */
    private void setTransientUsername(String transientUsername)
    {
        this.m_transientUsername = transientUsername;
    }

    /** Store a password in transient storage, ignoring null */
    private void setTransientPassword(String password)
    {
        if (password != null)
        {
            // The old bytes are zeroed before being replaced. A null password leaves the stored
            // one in place.
            clearTransientPassword();
            m_transientPassword = password.getBytes(StandardCharsets.UTF_8);
        }
    }

    private String getTransientPassword()
    {
        if (m_transientPassword == null)
        {
            return null;
        }
        else
        {
            return new String(m_transientPassword, StandardCharsets.UTF_8);
        }
    }

    /** Attempts to clear the password by zeroing its bytes. This is done on a best-effort basis */
    private void clearTransientPassword()
    {
        if (m_transientPassword == null)
        {
            return;
        }
        for (int i = 0; i < m_transientPassword.length; i++)
        {
            // Zeroed in place, so any other reference to this same array also sees zeros.
            m_transientPassword[i] = 0;
        }
        m_transientPassword = null;
    }

    private SFAuthHandlerSingleton()
    {
    }

    private synchronized void setProfileData(ProfileData profileData)
    {
        m_profileData = profileData;
    }

    @Override
    public synchronized DSHttpClient getDSHttpClient(DSClientExecutionContext context)
    {
        if (m_profileData != null)
        {
            return m_profileData.getDSHttpClient(context);
        }
        // Without profile data, a client is built from null arguments.
        return new DSHttpClient(null, null);
    }

    /* Returns the FTU account info, preferring the site's user name and domain when a site is known */
    @Override
    public synchronized Map<String, String> x1GetUserAccount()
    {
        // Domain falls back to an empty string. Once a site is known, its user name replaces the
        // transient one, even if it is null. The password always comes from transient storage.
        String domain = "";
        String username = m_transientUsername;
        if (m_profileData != null && m_profileData.m_site != null)
        {
            if (m_profileData.m_site.m_domain != null)
            {
                domain = m_profileData.m_site.m_domain;
            }
            username = m_profileData.m_site.getUserName();
        }
        return StoreFrontUtilities.createDataMap(username, getTransientPassword(), domain);
    }

    @Override
    public synchronized void x1SetFtuUserAccount(String userName, String password)
    {
        // only store the values while a capture is in progress
        if (capturing.get() > 0)
        {
            // Outside a capture, both values are ignored. Inside one, a null user name overwrites
            // the stored one, while a null password doesn't.
            setTransientUsername(userName);
            setTransientPassword(password);
        }
    }
}
