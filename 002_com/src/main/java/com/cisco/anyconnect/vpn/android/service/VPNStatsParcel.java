/*
 * Carries a VPNStats snapshot across binders. The public constructor copies each field reference
 * from the given stats. writeToParcel writes the 36 string fields, then the secure routes, the
 * non-secure routes and the protocol list as typed arrays of wrapper parcels, then the blocked and
 * tunneled app lists. CREATOR hands a parcel to the private constructor, which reads the same
 * fields back in that sequence. The wrappers are made fresh on each write, so a received object
 * holds RouteInfoParcel and ProtocolInfoParcel elements.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.ProtocolInfo;
import com.cisco.anyconnect.vpn.jni.RouteInfo;
import com.cisco.anyconnect.vpn.jni.VPNStats;

/**
 * Parcelable wrapper for VPNStats, as the service hands the tunnel's statistics to its stats
 * listeners and puts them in its stats broadcast. The text fields, then the routes, the protocols and
 * the app lists are read in the order they are written. The arrays are shared with the given stats,
 * not copied.
 */
public class VPNStatsParcel extends VPNStats implements Parcelable
{
    /**
     * A null stats leaves every field as the VPNStats constructor set it, and such an empty
     * snapshot can still be written.
     */
    public VPNStatsParcel(VPNStats stats)
    {
        if (stats != null) {
            bytesSent = stats.bytesSent;
            bytesReceived = stats.bytesReceived;
            packetsSent = stats.packetsSent;
            packetsReceived = stats.packetsReceived;
            encryptedPacketsSent = stats.encryptedPacketsSent;
            encryptedPacketsReceived = stats.encryptedPacketsReceived;
            encryptedBytesSent = stats.encryptedBytesSent;
            encryptedBytesReceived = stats.encryptedBytesReceived;
            compressedPacketsSent = stats.compressedPacketsSent;
            compressedPacketsReceived = stats.compressedPacketsReceived;
            compressedBytesSent = stats.compressedBytesSent;
            compressedBytesReceived = stats.compressedBytesReceived;
            controlPacketsSent = stats.controlPacketsSent;
            controlPacketsReceived = stats.controlPacketsReceived;
            controlBytesSent = stats.controlBytesSent;
            controlBytesReceived = stats.controlBytesReceived;
            clientAddress = stats.clientAddress;
            clientAddressV6 = stats.clientAddressV6;
            serverAddress = stats.serverAddress;
            serverAddressV6 = stats.serverAddressV6;
            timeConnected = stats.timeConnected;
            state = stats.state;
            tunnelingMode = stats.tunnelingMode;
            trustedNetworkDetectionMode = stats.trustedNetworkDetectionMode;
            enable = stats.enable;
            disable = stats.disable;
            proxyHostName = stats.proxyHostName;
            proxyAddress = stats.proxyAddress;
            proxyPort = stats.proxyPort;
            serverHostName = stats.serverHostName;
            inboundDiscarded = stats.inboundDiscarded;
            outboundDiscarded = stats.outboundDiscarded;
            inboundBypassed = stats.inboundBypassed;
            outboundBypassed = stats.outboundBypassed;
            fipsMode = stats.fipsMode;
            unconfirmed = stats.unconfirmed;
            secureRoutes = stats.secureRoutes;
            nonSecureRoutes = stats.nonSecureRoutes;
            // The arrays are the same objects, so a change to an element of the source stats'
            // arrays also shows here until this object is written.
            protocolInfo = stats.protocolInfo;
            blockedApps = stats.blockedApps;
            tunneledApps = stats.tunneledApps;
        }
    }

    /**
     * Reads must match writeToParcel one for one. Strings are read with no tag, so one added,
     * dropped or moved on a single side shifts every later field. For example, an extra string
     * written before bytesSent would land in bytesSent and push the true bytesSent into
     * bytesReceived.
     */
    private VPNStatsParcel(Parcel in)
    {
        bytesSent = in.readString();
        bytesReceived = in.readString();
        packetsSent = in.readString();
        packetsReceived = in.readString();
        encryptedPacketsSent = in.readString();
        encryptedPacketsReceived = in.readString();
        encryptedBytesSent = in.readString();
        encryptedBytesReceived = in.readString();
        compressedPacketsSent = in.readString();
        compressedPacketsReceived = in.readString();
        compressedBytesSent = in.readString();
        compressedBytesReceived = in.readString();
        controlPacketsSent = in.readString();
        controlPacketsReceived = in.readString();
        controlBytesSent = in.readString();
        controlBytesReceived = in.readString();
        clientAddress = in.readString();
        clientAddressV6 = in.readString();
        serverAddress = in.readString();
        serverAddressV6 = in.readString();
        timeConnected = in.readString();
        state = in.readString();
        tunnelingMode = in.readString();
        trustedNetworkDetectionMode = in.readString();
        enable = in.readString();
        disable = in.readString();
        proxyHostName = in.readString();
        proxyAddress = in.readString();
        proxyPort = in.readString();
        serverHostName = in.readString();
        inboundDiscarded = in.readString();
        outboundDiscarded = in.readString();
        inboundBypassed = in.readString();
        outboundBypassed = in.readString();
        fipsMode = in.readString();
        unconfirmed = in.readString();
        // A routes array written as null reads back as null; otherwise RouteInfoParcel.CREATOR
        // rebuilds each element.
        secureRoutes = in.createTypedArray(RouteInfoParcel.CREATOR);
        nonSecureRoutes = in.createTypedArray(RouteInfoParcel.CREATOR);
        protocolInfo = in.createTypedArray(ProtocolInfoParcel.CREATOR);
        // String arrays written as null also read back as null.
        blockedApps = in.createStringArray();
        tunneledApps = in.createStringArray();
    }

    /**
     * writeTypedArray needs Parcelable elements, so each RouteInfo is wrapped in a new
     * RouteInfoParcel. A null array gives null and an empty one gives an empty array, which keeps
     * the two cases apart on the receiving side.
     */
    private static RouteInfoParcel[] routes(RouteInfo[] routes)
    {
        if (routes == null) {
            return null;
        }
        RouteInfoParcel[] parcels = new RouteInfoParcel[routes.length];
        for (int i = 0; i < routes.length; i++) {
            parcels[i] = new RouteInfoParcel(routes[i]);
        }
        return parcels;
    }

    /**
     * This wraps the protocol entries the same way routes() wraps routes;
     * ProtocolInfoParcel.CREATOR reads them back.
     */
    private static ProtocolInfoParcel[] protocols(ProtocolInfo[] protocols)
    {
        if (protocols == null) {
            return null;
        }
        ProtocolInfoParcel[] parcels = new ProtocolInfoParcel[protocols.length];
        for (int i = 0; i < protocols.length; i++) {
            parcels[i] = new ProtocolInfoParcel(protocols[i]);
        }
        return parcels;
    }

    /**
     * Nothing written holds a file descriptor, so no content flags are reported.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // The scalars go first. The counters, addresses, modes and proxy fields are all strings,
        // in the order the private constructor reads them.
        out.writeString(bytesSent);
        out.writeString(bytesReceived);
        out.writeString(packetsSent);
        out.writeString(packetsReceived);
        out.writeString(encryptedPacketsSent);
        out.writeString(encryptedPacketsReceived);
        out.writeString(encryptedBytesSent);
        out.writeString(encryptedBytesReceived);
        out.writeString(compressedPacketsSent);
        out.writeString(compressedPacketsReceived);
        out.writeString(compressedBytesSent);
        out.writeString(compressedBytesReceived);
        out.writeString(controlPacketsSent);
        out.writeString(controlPacketsReceived);
        out.writeString(controlBytesSent);
        out.writeString(controlBytesReceived);
        out.writeString(clientAddress);
        out.writeString(clientAddressV6);
        out.writeString(serverAddress);
        out.writeString(serverAddressV6);
        out.writeString(timeConnected);
        out.writeString(state);
        out.writeString(tunnelingMode);
        out.writeString(trustedNetworkDetectionMode);
        out.writeString(enable);
        out.writeString(disable);
        out.writeString(proxyHostName);
        out.writeString(proxyAddress);
        out.writeString(proxyPort);
        out.writeString(serverHostName);
        out.writeString(inboundDiscarded);
        out.writeString(outboundDiscarded);
        out.writeString(inboundBypassed);
        out.writeString(outboundBypassed);
        out.writeString(fipsMode);
        out.writeString(unconfirmed);
        // The flags are passed on to each wrapped element. The wrappers are built here, and this
        // object's fields keep their own arrays.
        out.writeTypedArray(routes(secureRoutes), flags);
        out.writeTypedArray(routes(nonSecureRoutes), flags);
        out.writeTypedArray(protocols(protocolInfo), flags);
        // writeStringArray writes a marker for null, so the blocked and tunneled lists may be
        // null.
        out.writeStringArray(blockedApps);
        out.writeStringArray(tunneledApps);
    }

    /**
     * Android finds this static field by its name to rebuild the object, and newArray serves array
     * creation for typed-array reads.
     */
    public static final Parcelable.Creator<VPNStatsParcel> CREATOR =
        new Parcelable.Creator<VPNStatsParcel>() {

            public VPNStatsParcel createFromParcel(Parcel in) {
                // Every unparcel goes through the private constructor, which reads the fields back
                // in write order.
                return new VPNStatsParcel(in);
            }

            public VPNStatsParcel[] newArray(int size) {
                return new VPNStatsParcel[size];
            }
        };
}
