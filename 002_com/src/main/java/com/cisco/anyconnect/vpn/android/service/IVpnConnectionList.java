/*
 * Defines a Binder IPC contract for managing named VPN connection entries: listing names,
 * creating, deleting and saving entries, and getting or setting the active one by name. Stub runs
 * in the serving process and turns each incoming transaction code into a call on the concrete
 * implementation, then packs the result into the reply. Proxy runs in the client and packs
 * arguments under the same codes, then reads the reply back. Both sides must write and read parcel
 * fields in exactly the same order, starting with the interface token, so any layout change on one
 * side must be mirrored on the other.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * AIDL interface for accessing UI definition of VPN connection list entry
 *
 */
public interface IVpnConnectionList extends IInterface
{
    /**
     * Returns the connection names. A null list sent by the service arrives at the caller as null
     * rather than empty, because the string-list encoding writes a length of -1 for null.
     */
    List<String> GetAllNames() throws RemoteException;
    VpnConnection CreateNew() throws RemoteException;
    boolean Delete(VpnConnection vpnConn) throws RemoteException;
    /**
     * Save reports its outcome as a raw int, copied unchanged from service to caller. Its meaning
     * is set by the implementation, not by this transport layer.
     */
    int Save(VpnConnection  vpnConn) throws RemoteException;
    boolean SetActive(String name) throws RemoteException;
    String GetActive() throws RemoteException;
    VpnConnection GetConnection(String name) throws RemoteException;

    /**
     * Base class for the serving side: a subclass supplies the seven interface methods, and this
     * class routes incoming Binder transactions to them.
     */
    abstract class Stub extends Binder implements IVpnConnectionList
    {
        /**
         * Interface token written at the start of every request and checked on receipt. A client
         * and service built with different values reject each other's calls.
         */
        private static final String DESCRIPTOR = "com.cisco.anyconnect.vpn.android.service.IVpnConnectionList";
        /**
         * Stub and Proxy share these transaction codes, numbered from 1. Renumbering them changes
         * the wire protocol, and a peer compiled with the old numbers would dispatch to the wrong
         * method.
         */
        static final int TRANSACTION_GetAllNames = 1;
        static final int TRANSACTION_CreateNew = 2;
        static final int TRANSACTION_Delete = 3;
        static final int TRANSACTION_Save = 4;
        static final int TRANSACTION_SetActive = 5;
        static final int TRANSACTION_GetActive = 6;
        static final int TRANSACTION_GetConnection = 7;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
         * binder is used inside the same process.
         */
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder received from a service connection into a usable interface. Null stays
         * null. A binder owned by this process yields the implementing object itself, so calls
         * skip marshalling. Any other binder is wrapped in a Proxy that marshals each call.
         */
        public static IVpnConnectionList asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof IVpnConnectionList)
            {
                return (IVpnConnectionList) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Dispatches by transaction code. Each case checks the token, calls the implementation,
         * writes a no-exception header and then the result, and returns true to mark the code as
         * handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query by writing DESCRIPTOR alone, with no
                // exception header.
                case IBinder.INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_GetAllNames:
                {
                    // Throws SecurityException if the request's leading token differs from
                    // DESCRIPTOR, so a mismatched client fails before the implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    List<String> names = GetAllNames();
                    // The no-exception header must come before the payload, because Proxy calls
                    // readException before reading any result.
                    reply.writeNoException();
                    reply.writeStringList(names);
                    return true;
                }
                case TRANSACTION_CreateNew:
                {
                    data.enforceInterface(DESCRIPTOR);
                    VpnConnection result = CreateNew();
                    reply.writeNoException();
                    // A nullable parcelable is sent as a presence flag, 1 or 0, and its fields
                    // follow only when the flag is 1. Proxy reads the flag first and returns null
                    // on 0.
                    if (result != null)
                    {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // method result.
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_Delete:
                {
                    data.enforceInterface(DESCRIPTOR);
                    VpnConnection vpnConn = null;
                    // Mirrors Proxy.Delete: a 0 flag means the caller passed null, so the
                    // implementation receives null and no fields are read.
                    if (data.readInt() != 0)
                    {
                        vpnConn = VpnConnection.CREATOR.createFromParcel(data);
                    }
                    // The service works on its own unparcelled copy, and only the boolean goes
                    // back. Changes the implementation makes to the object never reach the caller.
                    boolean deleted = Delete(vpnConn);
                    reply.writeNoException();
                    reply.writeInt(deleted ? 1 : 0);
                    return true;
                }
                case TRANSACTION_Save:
                {
                    data.enforceInterface(DESCRIPTOR);
                    VpnConnection vpnConn = null;
                    if (data.readInt() != 0)
                    {
                        vpnConn = VpnConnection.CREATOR.createFromParcel(data);
                    }
                    // As with Delete, only the int result returns to the caller, not the
                    // connection object the service received.
                    int result = Save(vpnConn);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_SetActive:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The name is read straight from the parcel and is null if the caller passed
                    // null.
                    boolean result = SetActive(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_GetActive:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String active = GetActive();
                    reply.writeNoException();
                    reply.writeString(active);
                    return true;
                }
                case TRANSACTION_GetConnection:
                {
                    data.enforceInterface(DESCRIPTOR);
                    VpnConnection result = GetConnection(data.readString());
                    reply.writeNoException();
                    if (result != null)
                    {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    // Unknown codes fall through to Binder, which handles the remaining system
                    // transactions and returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVpnConnectionList
        {
            /**
             * Binder of the service: every call goes through it, and asBinder hands it back to
             * callers.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public List<String> GetAllNames() throws RemoteException
            {
                // Parcels come from a shared pool and are returned in the finally block, even when
                // the call throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token must be written first, because Stub's enforceInterface reads it
                    // before any arguments.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call two-way: this thread blocks until the service has
                    // filled the reply.
                    mRemote.transact(TRANSACTION_GetAllNames, data, reply, 0);
                    // Rethrows on this side an exception the service wrote into the reply header.
                    // Otherwise it moves past the header to the payload.
                    reply.readException();
                    return reply.createStringArrayList();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VpnConnection CreateNew() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_CreateNew, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag written by Stub. On 1, a VpnConnection follows and
                    // is rebuilt through CREATOR; on 0, the result is null.
                    return reply.readInt() != 0 ? VpnConnection.CREATOR.createFromParcel(reply) : null;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean Delete(VpnConnection vpnConn) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The presence flag tells Stub whether to unparcel a connection. When the flag
                    // is 1, the whole object follows, written with flags 0.
                    if (vpnConn != null)
                    {
                        data.writeInt(1);
                        vpnConn.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_Delete, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int Save(VpnConnection vpnConn) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (vpnConn != null)
                    {
                        data.writeInt(1);
                        vpnConn.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_Save, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean SetActive(String name) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null name is carried as a null string and reaches SetActive on the service
                    // as null.
                    data.writeString(name);
                    mRemote.transact(TRANSACTION_SetActive, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String GetActive() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_GetActive, data, reply, 0);
                    reply.readException();
                    // Null when the service returned null for the active name.
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VpnConnection GetConnection(String name) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    mRemote.transact(TRANSACTION_GetConnection, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? VpnConnection.CREATOR.createFromParcel(reply) : null;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
