package com.cisco.anyconnect.vpn.android.service;

import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;
import com.cisco.anyconnect.vpn.jni.VPNState;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents the list of all connections.  This class is the gateway for all CRUD connection operations.
 */
public class VpnConnectionListImpl implements Serializable {

    /**
     * Only the connection map and the active connection are persisted; the callback is transient
     * and must be supplied again through OnDeserialize.
     */
    private static final long serialVersionUID = 1L;

    private static final String ENTITY_NAME = "VpnConnectionList";

    public interface IVpnConnectionListCB {
        void OnActiveConnectionRemoved();
        void SwitchActiveConnection(String connectionId);
        void OnConnectionsChanged();
    }

    private transient IVpnConnectionListCB mCallback = null;
    private VpnConnection mActiveConn = null;

    /**
     * Keyed by connection name, so names are unique and TreeMap ordering gives the display order.
     * A saved connection's Id always equals its key; a null Id marks a connection not yet in the
     * map.
     */
    private TreeMap<String, VpnConnection> mConnectionMap = null;

    /**
     * Ctor must be called at startup with valid callback
     * @param callback Client callback for events.  cannot be null
     */
    public VpnConnectionListImpl(IVpnConnectionListCB callback) {

        if (callback == null) {
            throw new IllegalArgumentException("unexpected null callback");
        }
        mCallback = callback;

        mConnectionMap  = new TreeMap<String, VpnConnection>();
    }

    /**
     * OnDeserialize needs to be called to fully construct instance of this object from disk
     * @param callback Client callback
     */
    public void OnDeserialize(IVpnConnectionListCB callback) {

        if (callback == null) {
            throw new IllegalArgumentException("unexpected null callback");
        }
        // Required because the transient callback is null after deserialization, and every
        // mutating method calls it without a null check.
        mCallback = callback;

        // Stays null if the serialized form had no map.
        if (mConnectionMap == null) {
            mConnectionMap  = new TreeMap<String, VpnConnection>();
        }

        // Fill in defaults for fields that may be null after deserialization
        for (Map.Entry<String, VpnConnection> e: mConnectionMap.entrySet()) {
            VpnConnection vpnConn = e.getValue();

            if (vpnConn.GetIPsecAuthMode() == null) {
                vpnConn.SetIPsecAuthMode(IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT);
            }
            if (vpnConn.GetIKEIdentity() == null) {
                vpnConn.SetIKEIdentity("");
            }
            if (vpnConn.GetConnectProtocol() == null) {
                vpnConn.SetConnectProtocolType(ConnectProtocolType.Ssl);
            }
            if (vpnConn.GetFipsMode() == null) {
                vpnConn.SetFipsMode(VpnConnection.FipsMode.Default);
            }
        }
    }

    /**
     * Validate a supplied connection
     *
     * @param conn Connection to validate
     * @return the {@link VpnConnectionValidationError#None} bitmask if OK, otherwise a bitmask of validation error codes as defined in {@link VpnConnectionValidationError}.
     */
    public int Validate(VpnConnection conn) {

        // Errors are OR-ed together, so several can come back at once. For a new connection with
        // empty name and host: Unpopulated|InvalidName|InvalidHost = 0x40|0x02|0x08 = 0x4A.
        int ret = VpnConnectionValidationError.None.GetBitmask();

        if (conn.GetId() == null
                && (conn.GetName() == null || conn.GetName().length() == 0)
                && (conn.GetHost() == null || conn.GetHost().length() == 0)) {
            ret |= VpnConnectionValidationError.Unpopulated.GetBitmask();
        }

        // Verify name is unique otherwise the connection list is ambiguous
        if (conn.GetId() == null) {
            // New
            if (conn.GetName() == null || conn.GetName().length() == 0) {
                ret |= VpnConnectionValidationError.InvalidName.GetBitmask();
            } else if (mConnectionMap.containsKey(conn.GetName())) {
                ret |= VpnConnectionValidationError.DuplicateName.GetBitmask();
            }
        } else {
            // Will be an update/modify
            if (conn.GetName() == null || conn.GetName().length() == 0) {
                ret |= VpnConnectionValidationError.InvalidName.GetBitmask();
            } else if (mConnectionMap.containsKey(conn.GetName()) && !conn.GetName().equals(conn.GetId())) {
                ret |= VpnConnectionValidationError.DuplicateName.GetBitmask();
            }
        }

        if (conn.GetHost() == null || conn.GetHost().length() == 0) {
            ret |= VpnConnectionValidationError.InvalidHost.GetBitmask();
        }

        if (conn.GetCertAuthMode() != null) {

            if (CertAuthMode.Manual == conn.GetCertAuthMode()) {
                // A manual cert mode requires a cert hash of at least SHA-1 length
                int shaHashLen = 1;

                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    // 20 bytes for SHA-1; shorter hashes are rejected.
                    shaHashLen = md.getDigestLength();
                } catch (NoSuchAlgorithmException e) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not find SHA-1 algorithm to compare cert hash to.");
                }

                if (Arrays.equals(conn.GetCertHash(), null)
                        || conn.GetCertHash().length < shaHashLen) {
                    ret |= VpnConnectionValidationError.InvalidCertificate.GetBitmask();
                }
            }
        }

        return ret;
    }

    /**
     * Deletes the supplied connection from the list
     *
     * @param conn Valid connection to remove
     * @return true on success, otherwise false.
     */
    public boolean Delete(VpnConnection conn) {

        // Lookup is by name, which is also the map key.
        if (mConnectionMap.remove(conn.GetName()) == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "cannot delete non-existing connection");
            return false;
        }

        // The active-removal callback runs before the general change notification.
        if (mActiveConn != null && conn.GetName().equals(mActiveConn.GetName()) ) {
            mCallback.OnActiveConnectionRemoved();
        }

        mCallback.OnConnectionsChanged();

        return true;
    }

    /**
     * Returns the user-friendly names of all connections in order in which they should be displayed.
     *
     * @return List of connection names.  Will be empty but not null if nothing exists.
     */
    public List<String> GetAllConnectionNames() {
        // A snapshot in TreeMap key order, so callers may modify the map while iterating it.
        return new ArrayList<String>(mConnectionMap.keySet());
    }

    /**
     * Does not notify the callback, so batch imports can report one change at the end.
     */
    private int save(VpnConnection conn) {

        int valErr = Validate(conn);

        // Check that all fields are valid
        if ( valErr != VpnConnectionValidationError.None.GetBitmask()) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Failed to save VpnConnection due to invalid user input:" + valErr);
            return valErr;
        }

        String existingConnId = conn.GetId();
        if (existingConnId == null) {
            // new connection
            conn.SetId(conn.GetName());
            mConnectionMap.put(conn.GetName(), conn);
        }
        else {
            // The stored Id is the old name, so it finds the entry even when the name is being
            // changed.
            VpnConnection existingConn = mConnectionMap.get(existingConnId);

            if (existingConn == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to modify existing Connection due to invalid id");
                return VpnConnectionValidationError.InvalidState.GetBitmask();
            }

            // update to an existing connection.
            if (mActiveConn != null && existingConn.GetId().equals(mActiveConn.GetName())) {
                // The active connection follows the edit and becomes the new object.
                mActiveConn = conn;
            }

            // if it's a rename, we need to modify the connection map
            mConnectionMap.remove(existingConn.GetId());
            conn.SetId(conn.GetName());
            mConnectionMap.put(conn.GetName(), conn);
        }

        return VpnConnectionValidationError.None.GetBitmask();
    }

    /**
     * Saves the supplied connection and provides information back about any errors.  In the event of no errors,
     * {@link VpnConnectionValidationError#None} is returned.  Any changes made to the connection list
     * will be reflected immediately, including the active connection.
     *
     * @param conn The connection to save. cannot be null
     * @return the code indicating validation problems with the save.
     */
    public int Save(VpnConnection conn) {
        int retVal = save(conn);
        if (VpnConnectionValidationError.None.GetBitmask()== retVal) {
            mCallback.OnConnectionsChanged();
        }
        return retVal;
    }

    /**
     * Sets the active connection in the requested state.  If the state is disconnected or the call is forced,
     * the active connection is set immediately and
     * {@link com.cisco.anyconnect.vpn.android.service.VpnConnectionListImpl.IVpnConnectionListCB#OnConnectionsChanged()}
     * is executed, otherwise
     * {@link com.cisco.anyconnect.vpn.android.service.VpnConnectionListImpl.IVpnConnectionListCB#SwitchActiveConnection(String)}
     * is requested.<br/>
     * Setting the same connection more than once will have no effect.
     *
     * @param connName Name of the connection to set as active.  cannot be null, must be previously added.
     * @param currentState The current state of the VPN.
     * @param force if true, the active connection is set immediately regardless of the state.
     *
     * @return true if valid connection, otherwise false.
     */
    public boolean SetActive(String connName, VPNState currentState, boolean force) {

        // Checks only the list, not the active-connection fallback in GetConnection.
        if (!mConnectionMap.containsKey(connName)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "SetActive with invalid connection name");
            return false;
        }

        // Already active: returns true without any callback.
        if (mActiveConn != null && mActiveConn.GetName() != null && mActiveConn.GetName().equals(connName)) {
            // if already active exit...
            return true;
        }
        // switching to disconnect?
        if (VPNState.DISCONNECTED == currentState || force) {
            // always immediately set active connection in a disconnected state
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Setting active connection to: " + connName + " forced? " + force);
            // Stores a copy, because GetConnection never returns the map's instance.
            mActiveConn = GetConnection(connName);
            mCallback.OnConnectionsChanged();

        } else {
            // not disconnected, let the callback handle the switch
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Transitioning active connection to: " + connName);
            // The active connection is left unchanged here; the callback decides when to switch.
            mCallback.SwitchActiveConnection(connName);
        }
        return true;
    }

    /**
     * Returns the active connection name or null if none is set.
     * @return connection name or null.
     */
    public String GetActiveConnectionName() {
        if (null== mActiveConn) {
            return null;
        }
        else {
            return mActiveConn.GetName();
        }
    }

    public VpnConnection getActiveConnection() {
        return mActiveConn;
    }

    /**
     * Clears the active connection for this session.
     */
    public void ClearActiveConnection() {
        mActiveConn = null;
        mCallback.OnConnectionsChanged();
    }

    /**
     * Retrieves the connection that matches the supplied name
     *
     * @param name Name of the connection to retrieve
     *
     * @return null if not found, otherwise a connection copy
     */
    public VpnConnection GetConnection(String name) {

        // Returns copies, so changes by callers do not reach the list until Save.
        VpnConnection conn = mConnectionMap.get(name);
        if (conn == null) {
            // fall back to the active connection if it is no longer in the list
            if (null != mActiveConn && mActiveConn.GetName().equals(name)) {
                return new VpnConnection(mActiveConn);
            }
            return null;
        }

        return new VpnConnection(conn);
    }

    /**
     * Gets a list of connections having the supplied source type.
     *
     * @param type Type to return
     * @return an empty list if none exist of that type, otherwise list of connections
     */
    public List<VpnConnection> GetAllConnectionsOfType(ConnectionType type) {
        // Unlike GetConnection, this returns the stored instances, not copies.
        List<VpnConnection> connectionsOfType = new ArrayList<VpnConnection>();

        for(String name : GetAllConnectionNames()) {
            VpnConnection curConn =mConnectionMap.get(name);
            if (type == curConn.GetType()) {
                connectionsOfType.add(curConn);
            }
        }

        return connectionsOfType;
    }

    /**
     * Imports a list of connections obtained from a profile in the persistent list of connections.<br/>
     * If there is a conflict, the existing connection will be renamed to prevent data loss.
     * The newly imported connection will take the name of the not yet renamed connection.<br/>
     * If the active connection is a imported from profile connection, it and its duplicates will be retained and not
     * modified.
     *
     * @param conns Profile Connections to import, must be valid.
     * @param callingContext Needed to launch the popup dialog in case of naming conflicts
     *
     * @return true if the new list is different from the old list, false otherwise.
     */
    public boolean ImportProfileConnections(List<VpnConnection> conns, Context callingContext) {

        // TreeMap.clone is shallow: keys and values are shared with the live map. It is used only
        // to compare against the result.
        TreeMap<String, VpnConnection> originalConnectionMap = (TreeMap<String, VpnConnection>) mConnectionMap.clone();

        String imported = UITranslator.getString(2131427624);
        String imported_leadin = UITranslator.getString(2131427753);
        boolean activeProfileConnectionExistsAsNonProfile = false;
        List<VpnConnection> connectionsToSave = new ArrayList<VpnConnection>();
        HashMap<String, String> importedConnectionRenames = new HashMap<String, String>();

        // First pass: record whether the active profile connection is being re-imported, and move
        // aside manual connections whose names the import will take.
        for (VpnConnection curConn: conns) {

            // check if we're about to do a re-import of the active connection
            if (mActiveConn != null
                    && mActiveConn.IsProfileImportDupeOf(curConn)
                    && ConnectionType.Profile_Imported == mActiveConn.GetType()) {

                // Set only when the active connection is itself profile-imported and matches an
                // incoming one.
                activeProfileConnectionExistsAsNonProfile = true;
            }

            // if we are importing a profile and find a matching manual connection
            // we should modify it's name so we don't lose data.
            if (connectionNameExistsandIsManual(curConn.GetName())) {
                // rename
                VpnConnection manualConn = mConnectionMap.get(curConn.GetName());

                final String origName = manualConn.GetName();

                // remove the entry from manual connections and let the import proceed
                mConnectionMap.remove(manualConn.GetName());

                String newName = origName + imported;
                String revertName = "";

                // If the name plus suffix is taken, numbered suffixes " 1" to " 99" are tried. If
                // all are taken the name stays empty.
                if (connectionNameExistsandIsManual(origName + imported)) {
                    newName = revertName;
                    for (int i=1;i<100;i++) {
                        if (!connectionNameExistsandIsManual(origName + imported + " " +i)) {
                            newName = origName + imported + " " +i;
                            break;
                        }
                    }
                }

                // save the rename for popup display
                importedConnectionRenames.put(origName , newName);

                manualConn.SetName(newName);
                // A null Id makes save treat it as new. Its old key is already gone, so an update
                // lookup would fail with InvalidState.
                manualConn.SetId(null);

                // if the name is empty, the new connection will fail save
                connectionsToSave.add(manualConn);
            }
        }

        // Second pass: drop all previously imported profile connections except the one matching
        // the active connection, when it is being re-imported.
        for (String connName: GetAllConnectionNames()) {
            VpnConnection curConn =mConnectionMap.get(connName);
            if (ConnectionType.Profile_Imported == curConn.GetType()) {

                if (mActiveConn != null
                        && mActiveConn.IsProfileImportDupeOf(curConn)
                        && activeProfileConnectionExistsAsNonProfile) {
                    // this is the user's current VPN connection and needs to be left untouched
                    continue;
                }

                // remove the existing imported connections
                mConnectionMap.remove(curConn.GetName());
            }
        }

        // Third pass: queue incoming connections, skipping one whose retained active twin
        // conflicts with a manual connection of the same name.
        for (VpnConnection curConn: conns) {

            if (mActiveConn != null
                    && mActiveConn.IsProfileImportDupeOf(curConn)
                    && activeProfileConnectionExistsAsNonProfile
                    && connectionNameExistsandIsManual(curConn.GetName())) {

                // This profile connection would be a dup of the manual connection,
                // skip to avoid conflict
                continue;
            }

            connectionsToSave.add(curConn);
        }

        // save what we can
        for (VpnConnection curConn : connectionsToSave) {
            EnumSet<VpnConnectionValidationError> errors = getErrorEnum(save(curConn));
            // Retries only on an invalid name with a usable host, by renaming to the host. Any
            // other error drops that connection without undoing the other saves.
            while (!errors.contains(VpnConnectionValidationError.None)) {
                if (errors.contains(VpnConnectionValidationError.InvalidName)) {
                    if (errors.contains(VpnConnectionValidationError.InvalidHost)) {

                        // cannot fix by name change if host is bad as well
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Connection save failed invalid name and invalide host, skipping...");
                        break;
                    } else {

                        // Set the connection name to it's hostname and try again
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid connection name, setting to hostname (" + curConn.GetHost() + ")");
                        curConn.SetName(curConn.GetHost());

                        // try again
                        errors = getErrorEnum(save(curConn));
                    }
                } else {

                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Connection save failed due to: " + errors.toString());
                    break;
                }
            }
        }

        // Display popup if we renamed a manual connection due to conflict
        if (!importedConnectionRenames.isEmpty()) {
            String importedRenameNotice = imported_leadin + "\n \n";
            for (Map.Entry<String,String> e : importedConnectionRenames.entrySet()) {
                importedRenameNotice += e.getKey() + " --> " + e.getValue() + "\n";
            }
            Intent showPopUpIntent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
            // Needed to start an activity from a Context that is not an Activity.
            showPopUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showPopUpIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", importedRenameNotice);
            showPopUpIntent.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
            callingContext.startActivity(showPopUpIntent);
        }

        // Notifies even if nothing changed; the return value tells callers whether anything did.
        mCallback.OnConnectionsChanged();

        // true if the updated connections are different from the originals
        return hasExistingConnectionsChange(originalConnectionMap, mConnectionMap);
    }

    private boolean connectionNameExistsandIsManual(String connName) {
        VpnConnection origConn = mConnectionMap.get(connName);
        return origConn != null && ConnectionType.Manual == origConn.GetType();
    }

    /*
     *  Returns true if the refreshed connection map is different from the original connection map
     */
    private boolean hasExistingConnectionsChange(TreeMap<String, VpnConnection> originalConnectionMap,
                                                 TreeMap<String, VpnConnection> refreshedConnectionMap) {

        Set<String> keys = originalConnectionMap.keySet();
        // A different entry count means something changed, without comparing entries.
        if (keys.size() != refreshedConnectionMap.keySet().size()) {
            return true;
        }

        for(String key : keys) {
            VpnConnection curOriginal = originalConnectionMap.get(key);
            VpnConnection curRefreshed = refreshedConnectionMap.get(key);
            // Keys present in both maps are compared ignoring Id differences.
            if (!curOriginal.equalsIgnoreIDInequality(curRefreshed)) {
                return true;
            }
        }

        return false;
    }

    /*
     * Sets {@link VpnConnectionValidationError} object for {@link VpnConnection} save errors
     */
    private EnumSet<VpnConnectionValidationError> getErrorEnum(int bitMask) {
        EnumSet<VpnConnectionValidationError> retEnum =
                EnumSet.noneOf(VpnConnectionValidationError.class);

        // None is added only for an exact zero; it is never combined with other flags.
        if (bitMask == VpnConnectionValidationError.None.GetBitmask()) {
            retEnum.add(VpnConnectionValidationError.None);
        }

        if ((VpnConnectionValidationError.InvalidName.GetBitmask() & bitMask) != 0) {
            retEnum.add(VpnConnectionValidationError.InvalidName);
        }

        if ((VpnConnectionValidationError.DuplicateName.GetBitmask() & bitMask) != 0) {
            retEnum.add(VpnConnectionValidationError.DuplicateName);
        }

        if ((VpnConnectionValidationError.InvalidHost.GetBitmask() & bitMask) != 0) {
            retEnum.add(VpnConnectionValidationError.InvalidHost);
        }

        if ((VpnConnectionValidationError.InvalidState.GetBitmask() & bitMask) != 0) {
            retEnum.add(VpnConnectionValidationError.InvalidState);
        }

        if ((VpnConnectionValidationError.InvalidCertificate.GetBitmask() & bitMask) != 0) {
            retEnum.add(VpnConnectionValidationError.InvalidCertificate);
        }

        if ((VpnConnectionValidationError.Unpopulated.GetBitmask() & bitMask) != 0) {
            retEnum.add(VpnConnectionValidationError.Unpopulated);
        }

        // Also catches bits not mapped above, such as NoPermissions (0x100), so the set is never
        // empty.
        if ((bitMask & VpnConnectionValidationError.Unknown.GetBitmask()) != 0
                || retEnum.isEmpty()) {
            retEnum.add(VpnConnectionValidationError.Unknown);
        }

        return retEnum;
    }

}
