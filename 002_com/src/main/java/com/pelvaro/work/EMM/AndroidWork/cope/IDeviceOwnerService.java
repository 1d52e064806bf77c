/*
 * Binder contract between the two profiles for device-policy calls, plus its marshalling code. A
 * caller turns a binder into the interface with Stub.asInterface. Calls from the same process go
 * straight to the Stub; calls from another process go through Proxy, which writes arguments into a
 * Parcel and sends them with a transaction code. On the serving side, Stub.onTransact reads the
 * arguments in the same order and dispatches to the implementation. Proxy calls can fall back to
 * an optional process-wide default implementation, and Default is a no-op version suitable for
 * that role.
 */
package com.pelvaro.work.EMM.AndroidWork.cope;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.UserHandle;

import java.util.List;

/*
 * Used to provide remote service communication methods for device policy actions
 */
public interface IDeviceOwnerService extends IInterface {

    /**
     * Base class for the serving side. Subclasses such as DeviceOwnerServiceImpl implement the
     * methods, and this class turns incoming transactions into calls on them.
     */
    abstract class Stub extends Binder implements IDeviceOwnerService {
        /**
         * Each request carries this token, and the receiving stub checks it. Both sides must use
         * the same string, or every call fails the interface check.
         */
        private static final String DESCRIPTOR = "com.pelvaro.work.EMM.AndroidWork.cope.IDeviceOwnerService";
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under the descriptor. This is what lets queryLocalInterface in
            // asInterface find it when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.pelvaro.work.EMM.AndroidWork.cope.IDeviceOwnerService interface,
         * generating a proxy if needed.
         */
        public static IDeviceOwnerService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns non-null only when the binder is a local object registered under this
            // descriptor. In that case calls skip Parcel marshalling entirely.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDeviceOwnerService))) {
                return ((IDeviceOwnerService) iin);
            }
            // Any remote binder, or a local one registered under another descriptor, is wrapped in
            // a Proxy. Calls on it then go through transact.
            return new IDeviceOwnerService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in exactly the order the matching Proxy method wrote them. Changing
         * the write order on one side without the other would misread every argument. Codes not
         * listed here are passed to Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the framework's descriptor query without running any interface method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_notifyUserIsUnlocked: {
                    // Rejects a request whose leading token differs from the descriptor before any
                    // argument is read.
                    data.enforceInterface(descriptor);
                    android.os.UserHandle _arg0;
                    // A leading int of 0 means the caller passed null. Any other value is followed
                    // by the flattened UserHandle. For example, null arrives as [0] and a user
                    // arrives as [1, user data].
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.UserHandle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.notifyUserIsUnlocked(_arg0);
                    return true;
                }
                case TRANSACTION_notifyProfileProvisioned: {
                    data.enforceInterface(descriptor);
                    android.os.UserHandle _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.UserHandle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.notifyProfileProvisioned(_arg0);
                    return true;
                }
                case TRANSACTION_applyDevicePolicy: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.util.ArrayList<java.lang.String> _arg2;
                    // Arrives as a fresh ArrayList even when the caller passed another List type.
                    // Because the list travelled as a copy, any changes the implementation makes
                    // are not sent back.
                    _arg2 = data.createStringArrayList();
                    java.util.ArrayList<java.lang.String> _arg3;
                    _arg3 = data.createStringArrayList();
                    long _arg4;
                    _arg4 = data.readLong();
                    int _result = this.applyDevicePolicy(_arg0, _arg1, _arg2, _arg3, _arg4);
                    // Writes a no-exception header before the result. The Proxy reads this header
                    // first with readException.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_applyDevicePolicyAndGet: {
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.util.ArrayList<java.lang.String> _arg2;
                    _arg2 = data.createStringArrayList();
                    java.util.ArrayList<java.lang.String> _arg3;
                    _arg3 = data.createStringArrayList();
                    long _arg4;
                    _arg4 = data.readLong();
                    android.os.Bundle _result = this.applyDevicePolicyAndGet(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    // Bundles use the same null marker as UserHandle. A null result is sent as
                    // [0], and a Bundle is sent as [1, bundle data].
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getDiagnosticsInfo: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    android.os.Bundle _result = this.getDiagnosticsInfo(_arg0);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // This method is one-way: the caller does not wait, so no reply header or value is
                // written.
                case TRANSACTION_resetDefaultRestrictions: {
                    data.enforceInterface(descriptor);
                    this.resetDefaultRestrictions();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side wrapper around a remote binder. Each call obtains Parcels, writes the
         * descriptor and arguments, transacts, and recycles the Parcels in finally, so they are
         * returned even when transact throws.
         */
        private static class Proxy implements IDeviceOwnerService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void notifyUserIsUnlocked(UserHandle forUser) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    // The token must come first, because onTransact enforces it before reading
                    // anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((forUser != null)) {
                        _data.writeInt(1);
                        forUser.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply Parcel sends the call without waiting for the
                    // other side. No result or remote exception comes back to this caller.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyUserIsUnlocked, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default implementation was set, is the call repeated
                    // locally on that object.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyUserIsUnlocked(forUser);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void notifyProfileProvisioned(UserHandle profileUser) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((profileUser != null)) {
                        _data.writeInt(1);
                        profileUser.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_notifyProfileProvisioned, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().notifyProfileProvisioned(profileUser);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public int applyDevicePolicy(int messageType, String message, List<String> errorType, List<String> errorMessage, long timeout) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(messageType);
                    _data.writeString(message);
                    _data.writeStringList(errorType);
                    _data.writeStringList(errorMessage);
                    _data.writeLong(timeout);
                    // Flag 0 makes this a blocking call. The reply Parcel is filled before
                    // transact returns.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_applyDevicePolicy, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().applyDevicePolicy(messageType, message, errorType, errorMessage, timeout);
                    }
                    // Rethrows an exception sent back by the remote side, if there is one, before
                    // the result int is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle applyDevicePolicyAndGet(int messageType, String message, List<String> errorType, List<String> errorMessage, long timeout) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(messageType);
                    _data.writeString(message);
                    _data.writeStringList(errorType);
                    _data.writeStringList(errorMessage);
                    _data.writeLong(timeout);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_applyDevicePolicyAndGet, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().applyDevicePolicyAndGet(messageType, message, errorType, errorMessage, timeout);
                    }
                    _reply.readException();
                    // Reads the null marker written by the stub. A 0 gives null, and any other
                    // value is followed by Bundle data.
                    if ((0 != _reply.readInt())) {
                        _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public android.os.Bundle getDiagnosticsInfo(String type) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(type);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDiagnosticsInfo, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDiagnosticsInfo(type);
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void resetDefaultRestrictions() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent one-way, matching the stub, which writes no reply for this code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_resetDefaultRestrictions, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().resetDefaultRestrictions();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every Proxy instance and read through
             * getDefaultImpl. While it is null, the fallback branches never run.
             */
            public static IDeviceOwnerService sDefaultImpl;
        }

        /**
         * Returns true only for the first non-null implementation. Later calls leave the stored
         * one unchanged and return false, including a call with null.
         */
        public static boolean setDefaultImpl(IDeviceOwnerService impl) {
            // Only the first non-null implementation is kept
            if ((IDeviceOwnerService.Stub.Proxy.sDefaultImpl == null) && (impl != null)) {
                IDeviceOwnerService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDeviceOwnerService getDefaultImpl() {
            return IDeviceOwnerService.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Numbered upward from FIRST_CALL_TRANSACTION. Both Proxy and Stub use these constants, so
         * renumbering one entry changes which method a given code runs on the serving side.
         */
        static final int TRANSACTION_notifyUserIsUnlocked = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_notifyProfileProvisioned = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_applyDevicePolicy = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_applyDevicePolicyAndGet = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getDiagnosticsInfo = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_resetDefaultRestrictions = (IBinder.FIRST_CALL_TRANSACTION + 5);
    }

    public void notifyUserIsUnlocked(UserHandle paramUserHandle) throws android.os.RemoteException;

    public void notifyProfileProvisioned(UserHandle paramUserHandle) throws android.os.RemoteException;

    public int applyDevicePolicy(int paramInt, java.lang.String paramString, java.util.List<java.lang.String> paramList1, java.util.List<java.lang.String> paramList2, long paramLong) throws android.os.RemoteException;

    public android.os.Bundle applyDevicePolicyAndGet(int paramInt, java.lang.String paramString, java.util.List<java.lang.String> paramList1, java.util.List<java.lang.String> paramList2, long paramLong) throws android.os.RemoteException;

    public android.os.Bundle getDiagnosticsInfo(String paramString) throws android.os.RemoteException;

    public void resetDefaultRestrictions() throws android.os.RemoteException;

    /**
     * No-op implementation: methods that return a value give 0 or null, and asBinder gives null,
     * so it cannot be sent across a binder.
     */
    class Default implements IDeviceOwnerService {
        @Override
        public void notifyUserIsUnlocked(UserHandle forUser) throws android.os.RemoteException {
        }

        @Override
        public void notifyProfileProvisioned(UserHandle profileUser) throws android.os.RemoteException {
        }

        @Override
        public int applyDevicePolicy(int messageType, String message, List<String> errorType, List<String> errorMessage, long timeout) throws android.os.RemoteException {
            // Returns 0, whereas DeviceOwnerServiceImpl returns 1 when no manager handles the
            // call.
            return 0;
        }

        @Override
        public android.os.Bundle applyDevicePolicyAndGet(int messageType, String message, List<String> errorType, List<String> errorMessage, long timeout) throws android.os.RemoteException {
            return null;
        }

        @Override
        public android.os.Bundle getDiagnosticsInfo(String type) throws android.os.RemoteException {
            return null;
        }

        @Override
        public void resetDefaultRestrictions() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
