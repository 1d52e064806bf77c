/*
 * Holds one connection's settings and converts them to the forms they travel in: a HostEntry for
 * the native API (the HostEntry constructor and GetHostEntry), a Parcel (writeToParcel and the
 * private Parcel constructor, in one shared field order), and a copy. The certificate hash stays
 * as bytes here and becomes hex text only at the HostEntry boundary. IsProfileImportDupeOf matches
 * on name, host and profile only; equalsIgnoreIDInequality on everything but the id.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.android.util.ByteUtils;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One VPN connection of the connection list: made by hand (CreateNew, a URI) or imported from a host
 * entry of the profile. It crosses binders as a Parcelable and is kept in the serialized connection
 * list. The id is the name under which the list saved it, null until it is saved. The client
 * certificate is named by its hash (SHA-1 of the DER bytes; hex text in a HostEntry).
 */
public class VpnConnection implements Parcelable, Serializable
{
    /**
     * Fixed so that connection lists serialized earlier still read back; a different value makes
     * Java serialization reject them.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Crosses a Parcel by constant name (writeEnum), so renaming a constant breaks reading parcels
     * that carry the old name, while reordering does not.
     */
    public enum FipsMode
    {
        Default,
        Enable,
        Disable
    }

    private String mId;
    private String mName;
    private String mHost;
    private String mProfileName;
    private ConnectionType mType = ConnectionType.Manual;
    private CertAuthMode mCertAuthMode = CertAuthMode.Automatic;
    /**
     * Starts as an empty array rather than null; SetCertHash or a Parcel carrying a null array can
     * still make it null, which GetHostEntry turns into "".
     */
    private byte[] mCertHash = new byte[0];
    private String mCertCommonName;
    private ConnectProtocolType mConnectProtocol = ConnectProtocolType.Ssl;
    private IPsecAuthMode mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
    private String mIKEIdentity = "";
    private FipsMode mFipsMode = FipsMode.Default;

    public VpnConnection()
    {
    }

    /**
     * A connection imported from the profile: it takes the entry's name as its name.
     */
    public VpnConnection(HostEntry entry)
    {
        // The id stays null (not saved yet), the common name null and the FIPS mode Default; the
        // entry's activateOnImport is not kept.
        mName = entry.hostName;
        mHost = entry.hostAddress;
        mProfileName = entry.profileName;
        mType = ConnectionType.Profile_Imported;
        mCertHash = ByteUtils.hexStringToBytes(entry.certHash);
        mCertAuthMode = entry.certificateAuthMode;
        mConnectProtocol = entry.connectProtocol;
        mIPsecAuthMode = entry.ipsecAuthMode;
        mIKEIdentity = entry.ikeIdentity;
    }

    public VpnConnection(VpnConnection other)
    {
        mId = other.mId;
        mName = other.mName;
        mHost = other.mHost;
        mProfileName = other.mProfileName;
        mType = other.mType;
        mCertAuthMode = other.mCertAuthMode;
        // The hash array is shared with other, not copied, so writing into its bytes affects both;
        // SetCertHash swaps the reference instead.
        mCertHash = other.mCertHash;
        mCertCommonName = other.mCertCommonName;
        mConnectProtocol = other.mConnectProtocol;
        mIPsecAuthMode = other.mIPsecAuthMode;
        mIKEIdentity = other.mIKEIdentity;
        mFipsMode = other.mFipsMode;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must go at
     * the same place in the other, or every later field reads shifted data.
     */
    private VpnConnection(Parcel in)
    {
        mId = in.readString();
        mName = in.readString();
        mHost = in.readString();
        mProfileName = in.readString();
        mType = readEnum(in, ConnectionType.class);
        mCertAuthMode = readEnum(in, CertAuthMode.class);
        mCertHash = in.createByteArray();
        mCertCommonName = in.readString();
        mConnectProtocol = readEnum(in, ConnectProtocolType.class);
        mIPsecAuthMode = readEnum(in, IPsecAuthMode.class);
        mIKEIdentity = in.readString();
        mFipsMode = readEnum(in, FipsMode.class);
    }

    /**
     * Reverses writeEnum: null gives null, otherwise the constant of that name, e.g. "Ipsec" gives
     * ConnectProtocolType.Ipsec; a name with no constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private static <E extends Enum<E>> E readEnum(Parcel in, Class<E> type)
    {
        String name = in.readString();
        return name == null ? null : Enum.valueOf(type, name);
    }

    private static void writeEnum(Parcel out, Enum<?> value)
    {
        out.writeString(value == null ? null : value.name());
    }

    /**
     * The host entry that the native API connects to.
     */
    public HostEntry GetHostEntry()
    {
        HostEntry entry = new HostEntry();
        entry.hostName = mName;
        entry.hostAddress = mHost;
        entry.profileName = mProfileName;
        // A null hash becomes "", the HostEntry form for no certificate; the id, type, common name
        // and FIPS mode have no place in a HostEntry and are dropped.
        entry.certHash = mCertHash == null ? "" : ByteUtils.bytesToHexString(mCertHash);
        entry.certificateAuthMode = mCertAuthMode;
        entry.connectProtocol = mConnectProtocol;
        entry.ipsecAuthMode = mIPsecAuthMode;
        entry.ikeIdentity = mIKEIdentity;
        return entry;
    }

    /**
     * True when both came from the same entry of the same profile (the same name and host).
     */
    public boolean IsProfileImportDupeOf(VpnConnection other)
    {
        // Certificate, protocol and other settings are not compared, so an entry whose settings
        // changed in the profile still matches the connection imported from it.
        return other != null
                && equal(mName, other.mName)
                && equal(mHost, other.mHost)
                && equal(mProfileName, other.mProfileName);
    }

    private static boolean equal(Object a, Object b)
    {
        // Two nulls count as equal; a null and a non-null do not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * True when every setting but the id is the same.
     */
    public boolean equalsIgnoreIDInequality(VpnConnection other)
    {
        // The hash compares by content through Arrays.equals, so two arrays with the same bytes
        // match, but an empty array and null do not.
        return other != null
                && equal(mName, other.mName)
                && equal(mHost, other.mHost)
                && equal(mProfileName, other.mProfileName)
                && mType == other.mType
                && mCertAuthMode == other.mCertAuthMode
                && Arrays.equals(mCertHash, other.mCertHash)
                && equal(mCertCommonName, other.mCertCommonName)
                && mConnectProtocol == other.mConnectProtocol
                && mIPsecAuthMode == other.mIPsecAuthMode
                && equal(mIKEIdentity, other.mIKEIdentity)
                && mFipsMode == other.mFipsMode;
    }

    /**
     * Knox profiles are pushed by the device's management (system-wide or per-app tunnel).
     */
    public boolean IsKnox()
    {
        return ConnectionType.Profile_Knox_System == mType || ConnectionType.Profile_Knox_AppTunnel == mType;
    }

    public boolean IsMDMControlled()
    {
        // Only the two Knox types count as MDM-controlled; Manual and Profile_Imported give false.
        return IsKnox();
    }

    public String GetId() { return mId; }
    public void SetId(String id) { mId = id; }
    public String GetName() { return mName; }
    public void SetName(String name) { mName = name; }
    public String GetHost() { return mHost; }
    public void SetHost(String host) { mHost = host; }
    public String GetProfileName() { return mProfileName; }
    /**
     * No setter exists for the profile name: it comes only from a HostEntry, a copy or a Parcel.
     */
    public ConnectionType GetType() { return mType; }
    public void SetType(ConnectionType type) { mType = type; }
    public CertAuthMode GetCertAuthMode() { return mCertAuthMode; }
    public void SetCertAuthMode(CertAuthMode mode) { mCertAuthMode = mode; }
    public byte[] GetCertHash() { return mCertHash; }
    public void SetCertHash(byte[] hash) { mCertHash = hash; }
    public String GetCertCommonName() { return mCertCommonName; }
    public void SetCertCommonName(String name) { mCertCommonName = name; }
    public ConnectProtocolType GetConnectProtocol() { return mConnectProtocol; }
    public void SetConnectProtocolType(ConnectProtocolType type) { mConnectProtocol = type; }
    public IPsecAuthMode GetIPsecAuthMode() { return mIPsecAuthMode; }
    public void SetIPsecAuthMode(IPsecAuthMode mode) { mIPsecAuthMode = mode; }
    public String GetIKEIdentity() { return mIKEIdentity; }
    public void SetIKEIdentity(String identity) { mIKEIdentity = identity; }
    public FipsMode GetFipsMode() { return mFipsMode; }
    public void SetFipsMode(FipsMode mode) { mFipsMode = mode; }

    public void SetIsIPsecUsed(boolean ipsec)
    {
        mConnectProtocol = ipsec ? ConnectProtocolType.Ipsec : ConnectProtocolType.Ssl;
    }

    /**
     * Takes the IPsec authentication mode by the name a URI gives (IPsecAuthMode's display names,
     * case ignored); an unknown name leaves the mode as it is.
     */
    public void SetIPsecAuthModeViaURI(String authType)
    {
        for (IPsecAuthMode mode : IPsecAuthMode.values())
        {
            // Constants with an empty display name are skipped, so an empty authType never picks
            // one; a null authType matches nothing, and the first match in declaration order wins.
            if (mode.toString().length() > 0 && mode.toString().equalsIgnoreCase(authType))
            {
                mIPsecAuthMode = mode;
                return;
            }
        }
    }

    @Override
    public String toString()
    {
        return mName + " (" + mHost + ")";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mHost);
        out.writeString(mProfileName);
        writeEnum(out, mType);
        writeEnum(out, mCertAuthMode);
        // Parcel writes a null array as a marker that createByteArray reads back as null, so a
        // null hash survives the trip.
        out.writeByteArray(mCertHash);
        out.writeString(mCertCommonName);
        writeEnum(out, mConnectProtocol);
        writeEnum(out, mIPsecAuthMode);
        out.writeString(mIKEIdentity);
        writeEnum(out, mFipsMode);
    }

    /**
     * Android finds this field by name to rebuild connections from a Parcel; it hands off to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<VpnConnection> CREATOR = new Parcelable.Creator<VpnConnection>()
    {
        @Override
        public VpnConnection createFromParcel(Parcel in)
        {
            return new VpnConnection(in);
        }

        @Override
        public VpnConnection[] newArray(int size)
        {
            return new VpnConnection[size];
        }
    };
}
