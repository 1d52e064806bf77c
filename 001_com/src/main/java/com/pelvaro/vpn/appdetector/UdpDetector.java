/*
 * Decides whether a UDP flow may pass. The flow is a hex local port plus a destination IP and
 * port, and the decision comes from finding the owning uid in a UDP table file and asking
 * AllowedApp about it. Results are cached in two class-wide tables, one for allowed ports and one
 * for refused ports. Both tables are guarded by the UdpDetector.class lock, and each is aged by
 * its own Timer. A caller sets the flow with initialize, then calls appDetectUdp, which checks the
 * refused cache, then the allowed cache, and only then reads the file.
 */
package com.pelvaro.vpn.appdetector;

import android.os.Build;
import android.util.LruCache;

import com.pelvaro.vpn.log.VpnLogger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UdpDetector {

    /**
     * Lifetime in milliseconds of an allowed entry; a lookup hit resets it. With the 10 s tick and
     * removal at or below 10000, an entry made when its timer starts reaches 300000 - 29 * 10000 =
     * 10000 on tick 29, which falls 300 s later (20 s delay plus 28 periods).
     */
    private static final int timeoutVal = 5 * 60 * 1000; //5 min
    /**
     * Lifetime of a refused entry: 120000 reaches 10000 on the 11th tick, 120 s after its timer is
     * created.
     */
    private static final int negativetimeoutVal = 2 * 60 * 1000; // 2 min
    private static final VpnLogger m_logger = VpnLogger
            .getLogger(UdpDetector.class.getSimpleName());
    /**
     * Keyed by the local port string, with the destination the port was seen with as the value. It
     * is created together with mAllowedFlowsTimer on the first insert, and set back to null when
     * its timer finds it empty or clearUdpMap runs.
     */
    static LinkedHashMap<String, ConTupple> mAllowedFlows = null; //Access synchronously
    /**
     * Same key and value for refused ports, capped at 12 entries; past that the least recently
     * used entry is evicted.
     */
    static LruCache<String, ConTupple> mDisallowedApp = null; //Access synchronously
    static Timer mAllowedFlowsTimer = null;
    static Timer mDisallowedApptimer = null;

    private FileInputStream mFstream = null;
    private DataInputStream mDataInputStream = null;
    private BufferedReader mBufferedReader = null;
    /**
     * mSport must have the same hex form as the port column of the table file, because it is
     * matched to a substring of it by string equality and is logged through Integer.parseInt(...,
     * 16).
     */
    private String mDip = null;
    private String mSport = null;
    private String mDport = null;
    private AllowedApp allowedApp = null;

    public UdpDetector(AllowedApp allowedapp) {
        allowedApp = allowedapp;
    }

    /**
     * Must be called before appDetectUdp; the values stay until the next call, so one instance can
     * test several flows in turn.
     */
    public void initialize(String ip, String lport, String rport) {
        mDip = ip;
        mSport = lport;
        mDport = rport;
    }

    /*
     * Detects the packets from the application based on
     * the uid information in the given udp table file for IPv4 and IPv6
     */
	public int appDetectUdp(String path, boolean ipv6) {

        // Result codes are 1 to allow and -1 to refuse. When no line matches the port, the result
        // is 0 for IPv6 and -1 for IPv4. Open or read failures are printed and leave this default.
        int allowed = -1;
        // From Lollipop on, every flow is allowed without a lookup, and the caches are neither
        // read nor filled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            allowed = 1;
            m_logger.w("Allowing from SDK " + android.os.Build.VERSION.SDK_INT + " : " + mSport + " to  " + mDip + ":" + mDport);
            return allowed;
        }
        allowed = ipv6 ? 0 : -1;
        try {
            // The refused cache is checked first, so a port held in both caches is refused.
            if (checkNegativeTableEntry(mSport, mDip, mDport)) {

                m_logger.d("Route is not allowed: " + Integer.parseInt(mSport, 16));
                return -1;
            }

            if (checkPositiveTableEntry(mSport, mDip, mDport)) {
                m_logger.d("Route is allowed: " + Integer.parseInt(mSport, 16));
                return 1;
            }

            mFstream = new FileInputStream(path);
            mDataInputStream = new DataInputStream(mFstream);
            mBufferedReader = new BufferedReader(new InputStreamReader(mDataInputStream));
            mBufferedReader.readLine();

            String sLine;

            while ((sLine = mBufferedReader.readLine()) != null) {
                int pos = sLine.indexOf(':', 0);

                String uid;

                if (ipv6) {
                    // The uid field is five characters wide, starting 72 (IPv4) or 120 (IPv6) past
                    // the first ':' of the line. If its first character is a space, the field is
                    // read from the next column and trimmed, so " 1000" gives "1000".
                    if (' ' != sLine.charAt(pos + 120))
                        uid = sLine.substring(pos + 120, pos + 125);
                    else
                        uid = sLine.substring(pos + 121, pos + 125).trim();
                } else {
                    if (' ' != sLine.charAt(pos + 72))
                        uid = sLine.substring(pos + 72, pos + 77);
                    else
                        uid = sLine.substring(pos + 73, pos + 77).trim();
                }

                // Lines owned by uid 0 never decide the result or enter either cache.
                if (uid.equals("0"))
                    continue;

                String sport;

                // Local port as the four characters at 11..15 (IPv4) or 35..39 (IPv6) past the
                // colon; case and zero padding must agree with mSport.
                if (ipv6)
                    sport = sLine.substring(pos + 35, pos + 39);
                else
                    sport = sLine.substring(pos + 11, pos + 15);

                if (!sport.equals(mSport))
                    continue;
                // The loop does not stop at a match, so the last line with this port sets the
                // result and the cache entry. Any checkUid value other than 1 refuses the port.
                if (allowedApp.checkUid(Integer.parseInt(uid)) == 1) {

                    synchronized (UdpDetector.class) {
                        if (mAllowedFlows == null) {
                            // The map is insertion-ordered. Its aging task first runs 20 s after
                            // creation, then every 10 s.
                            mAllowedFlows = new LinkedHashMap<String, ConTupple>(32, 0.75f, false);
                            mAllowedFlowsTimer = new Timer();
                            mAllowedFlowsTimer.scheduleAtFixedRate(new UdpTimer(), 20 * 1000, 10 * 1000);
                        }
                        ConTupple ct = new ConTupple(mDip, mDport, timeoutVal);
                        m_logger.d("New route allowed: " + Integer.parseInt(sport, 16));
                        // Keyed only by port, so a new destination for the same port replaces the
                        // previous entry.
                        mAllowedFlows.put(sport, ct);
                        allowed = 1;
                    }
                } else {
                    synchronized (UdpDetector.class) {
                        if (mDisallowedApp == null) {
                            mDisallowedApp = new LruCache<String, ConTupple>(12);
                            mDisallowedApptimer = new Timer();
                            mDisallowedApptimer.scheduleAtFixedRate(new DisAllowedUdpTimer(), 20 * 1000, 10 * 1000);
                        }
                        ConTupple ct = new ConTupple(mDip, mDport, negativetimeoutVal);
                        mDisallowedApp.put(sport, ct);
                        m_logger.d("New route disallowed: " + Integer.parseInt(sport, 16));
                        allowed = -1;
                    }

                }

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (mBufferedReader != null)
                    mBufferedReader.close();

                if (mDataInputStream != null)
                    mDataInputStream.close();

                if (mFstream != null)
                    mFstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return allowed;
    }

    /**
     * Returns true only for a cached refusal whose destination matches the flow, and a hit
     * restarts the two-minute lifetime. An entry for the same port with another destination is
     * removed, so the file is read again and the port is judged afresh.
     */
    private static boolean checkNegativeTableEntry(String sport, String dip, String dport) {
        boolean ret = false;

        synchronized (UdpDetector.class) {

            if (mDisallowedApp != null) {

                ConTupple ct = mDisallowedApp.get(sport);
                if (ct != null && ct.mDestIp.equals(dip) && ct.mDestPort.equals(dport)) {
                    if (ct.timer > 0) { //Entry not yet expired
                        ct.timer = negativetimeoutVal;
                        ret = true;
                    }
                } else {
                    if (ct != null)
                        mDisallowedApp.remove(sport);
                }
            }
        }
        return ret;
    }

    /**
     * Same rule for the allowed map; a hit resets the entry to five minutes.
     */
    private static boolean checkPositiveTableEntry(String sport, String dip, String dport) {
        boolean ret = false;

        synchronized (UdpDetector.class) {

            if (mAllowedFlows != null) {
                ConTupple ct = mAllowedFlows.get(sport);

                if (ct != null && ct.mDestIp.equals(dip) && ct.mDestPort.equals(dport)) {
                    if (ct.timer > 0) {
                        ct.timer = timeoutVal;
                        ret = true;
                    }
                } else {
                    if (ct != null)
                        mAllowedFlows.remove(sport);
                }
            }
        }
        return ret;
    }

    /**
     * Both caches are emptied and their timers cancelled. The next recorded flow recreates each
     * cache with a fresh timer.
     */
    public void clearUdpMap() {
        synchronized (UdpDetector.class) {
            if (mDisallowedApp != null) {
                mDisallowedApp.evictAll();
                mDisallowedApp = null;

                mDisallowedApptimer.cancel();
                mDisallowedApptimer = null;
            }
            if (mAllowedFlows != null) {
                mAllowedFlows.clear();
                mAllowedFlows = null;

                mAllowedFlowsTimer.cancel();
                mAllowedFlowsTimer = null;
            }
        }
    }

    /**
     * Cached destination for one local port, plus its remaining lifetime in milliseconds, which
     * the aging tasks count down.
     */
    private class ConTupple {

        String mDestIp = null;
        String mDestPort = null;
        int timer = 0;

        ConTupple(String Dip, String Dport, int timervalue) {
            mDestIp = Dip;
            mDestPort = Dport;
            timer = timervalue;
        }
    }

    private static class UdpTimer extends TimerTask {

        @Override
        public void run() {
            // Runs under the same lock as lookups and inserts, so aging never overlaps them.
            synchronized (UdpDetector.class) {
                if (mAllowedFlows != null) {
                    Iterator<Map.Entry<String, ConTupple>> iter = mAllowedFlows.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, ConTupple> entry = iter.next();
                        ConTupple ct = entry.getValue();
                        ct.timer -= 10000;
                        if (ct.timer <= 10000)// for some variation in time right now keeping 10 sec more
                            iter.remove();
                    }

                    // An empty map is dropped and this timer cancelled, so nothing ticks while no
                    // flows are cached.
                    if (mAllowedFlows.isEmpty()) {
                        mAllowedFlows = null;
                        mAllowedFlowsTimer.cancel();
                        mAllowedFlowsTimer = null;
                    }
                }
            }
        }
    }

    // Disallowed app timer
    private class DisAllowedUdpTimer extends TimerTask {
        public DisAllowedUdpTimer() {
        }

        @Override
        public void run() {
            synchronized (UdpDetector.class) {
                if (mDisallowedApp != null) {
                    // Iterates over a snapshot copy, so removing keys from the live cache does not
                    // disturb the loop. The ConTupple objects are shared with the cache, so the
                    // decrement still reaches the cached entries.
                    Iterator<Map.Entry<String, ConTupple>> iter = mDisallowedApp.snapshot().entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, ConTupple> entry = iter.next();
                        ConTupple ct = entry.getValue();
                        ct.timer -= 10000;
                        if (ct.timer <= 10000) { // for some variation in time
                            mDisallowedApp.remove(entry.getKey());
                        }
                    }

                    // As in UdpTimer, an empty cache is dropped and its timer stopped.
                    if (mDisallowedApp.size() == 0) {
                        mDisallowedApp = null;
                        mDisallowedApptimer.cancel();
                        mDisallowedApptimer = null;
                    }


                }
            }
        }
    }

}
