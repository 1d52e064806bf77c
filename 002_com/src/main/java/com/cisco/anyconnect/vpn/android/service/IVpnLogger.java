/*
 * Defines a one-method Binder contract through which a client fetches all log entries held by a
 * service, as a list of ACLogEntryParcel objects. Stub turns the incoming transaction into a
 * GetAllMessages call and writes the list into the reply. Proxy sends the request, rethrows any
 * exception the service reported, and rebuilds the list through ACLogEntryParcel.CREATOR.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * AIDL interface for accessing UI definition of ACLogEntryParcel
 *
 */
public interface IVpnLogger extends IInterface
{
    List<ACLogEntryParcel> GetAllMessages() throws RemoteException;

    /**
     * Serving-side base: a subclass supplies GetAllMessages, and onTransact routes transaction
     * code 1 to it after checking the token.
     */
    abstract class Stub extends Binder implements IVpnLogger
    {
        private static final String DESCRIPTOR = "com.cisco.anyconnect.vpn.android.service.IVpnLogger";
        static final int TRANSACTION_GetAllMessages = 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local implementation when the service is in the same
         * process, and a marshalling Proxy otherwise.
         */
        public static IVpnLogger asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local != null && local instanceof IVpnLogger)
            {
                return (IVpnLogger) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case IBinder.INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_GetAllMessages:
                {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any log entries are gathered.
                    data.enforceInterface(DESCRIPTOR);
                    List<ACLogEntryParcel> messages = GetAllMessages();
                    reply.writeNoException();
                    // Writes the list length, then each entry preceded by a null flag. A null list
                    // is written as length -1, and Proxy reads that back as null.
                    reply.writeTypedList(messages);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IVpnLogger
        {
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
            public List<ACLogEntryParcel> GetAllMessages() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call block until the service has written the full list
                    // into the reply.
                    mRemote.transact(TRANSACTION_GetAllMessages, data, reply, 0);
                    reply.readException();
                    // Must use the same typed-list encoding as writeTypedList on the Stub side,
                    // since each entry is rebuilt by CREATOR.
                    return reply.createTypedArrayList(ACLogEntryParcel.CREATOR);
                }
                finally
                {
                    // Both parcels go back to the pool whether the call returns or throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
