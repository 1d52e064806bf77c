package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.util.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/*
 * This is the traffic policy engine.
 * This is observer of ConnectivityReceiver and will be updated on the connection events.
 */

public class TrafficPolicyEngine implements Observer {
    /**
     * Volatile because update() runs on the notifying thread while classify() reads the flag.
     */
    volatile boolean reconnect = false;
    ConnectivityReceiver connReceiver = ConnectivityReceiver.getInstance();
    private final List<TrafficPolicy> trafficPolicies = new ArrayList<TrafficPolicy>();
    private final boolean truncateFixFlag;
    private List<String> mSuffixList;
    private int mSplitDns;
    private DnsTrafficPolicy dnsPolicy;
  public TrafficPolicyEngine(ConnectionParameters connParams,
                             final boolean truncateFixFlag,
                             final List<String> suffixList,
                             final int splitDns,
                             HashMap<String, List<Integer>> excludedHash) {
    this.truncateFixFlag = truncateFixFlag;
        mSuffixList = suffixList;
        mSplitDns = splitDns;
        // The DNS policy runs first, so a DataTrafficPolicy exclusion can still override its mode
        // for IP packets.
        trafficPolicies.add(dnsPolicy = new DnsTrafficPolicy(truncateFixFlag, suffixList, splitDns));
  if (excludedHash != null) {
            trafficPolicies.add(new DataTrafficPolicy(excludedHash));
        }
        registerForReconnect();
    }

    void registerForReconnect() {
        connReceiver.addObserver(this);
    }

    public void classify(Command cmd) {
        if (reconnect) {
            // The swap happens on the classifying thread. The rebuilt DNS policy takes the old one's
            // place, so the order stays the same as the constructor's.
            trafficPolicies.set(trafficPolicies.indexOf(dnsPolicy), dnsPolicy =
                    new DnsTrafficPolicy(truncateFixFlag, mSuffixList, mSplitDns));
            reconnect = false;
        }
        for (TrafficPolicy obj : trafficPolicies) {
            obj.classify(cmd);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // This only flags the change; classify() rebuilds the DNS policy on the next packet.
        reconnect = true;
    }
}
