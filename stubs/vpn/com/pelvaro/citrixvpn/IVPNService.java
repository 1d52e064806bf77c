/*
 * Stand-in for the binder interface (AIDL) of the separate SSO VPN app, through which the agent
 * adds, updates and removes that app's VPN profiles. Written from its caller (the SSO VPN
 * configuration activity): each call returns 0 on success, 1 malformed, 2 already exists,
 * 3 does not exist, 4 internal error. The transaction codes follow the order of the methods here;
 * the real app's order is unknown, so this only talks to the stand-in service com.pelvaro.citrixvpn.mdm.VPNService.
 */
package com.pelvaro.citrixvpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVPNService extends IInterface {

    int addProfiles(String profilesXml) throws RemoteException;

    int updateProfiles(String profilesXml) throws RemoteException;

    int removeProfile(String profileName) throws RemoteException;

    int removeAllProfiles() throws RemoteException;

    abstract class Stub extends Binder implements IVPNService {
        private static final String DESCRIPTOR = "com.pelvaro.citrixvpn.IVPNService";
        static final int TRANSACTION_addProfiles = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_updateProfiles = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_removeProfile = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_removeAllProfiles = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVPNService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IVPNService) {
                return (IVPNService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addProfiles:
                    data.enforceInterface(DESCRIPTOR);
                    result = addProfiles(data.readString());
                    break;
                case TRANSACTION_updateProfiles:
                    data.enforceInterface(DESCRIPTOR);
                    result = updateProfiles(data.readString());
                    break;
                case TRANSACTION_removeProfile:
                    data.enforceInterface(DESCRIPTOR);
                    result = removeProfile(data.readString());
                    break;
                case TRANSACTION_removeAllProfiles:
                    data.enforceInterface(DESCRIPTOR);
                    result = removeAllProfiles();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static class Proxy implements IVPNService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private int call(int code, String arg, boolean hasArg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (hasArg) {
                        data.writeString(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int addProfiles(String profilesXml) throws RemoteException {
                return call(TRANSACTION_addProfiles, profilesXml, true);
            }

            @Override
            public int updateProfiles(String profilesXml) throws RemoteException {
                return call(TRANSACTION_updateProfiles, profilesXml, true);
            }

            @Override
            public int removeProfile(String profileName) throws RemoteException {
                return call(TRANSACTION_removeProfile, profileName, true);
            }

            @Override
            public int removeAllProfiles() throws RemoteException {
                return call(TRANSACTION_removeAllProfiles, null, false);
            }
        }
    }
}
