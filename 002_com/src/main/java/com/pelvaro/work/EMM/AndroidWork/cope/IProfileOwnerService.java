/*
 * Carries four one-way notifications across processes over Binder: a named command response, an
 * XML configuration response, an inventory response and a geofence result. Callers obtain an
 * instance through Stub.asInterface, which returns the local object in the same process or a Proxy
 * that packs arguments into a Parcel and sends them with FLAG_ONEWAY, so no reply is ever read. On
 * the receiving side Stub.onTransact checks the interface token, reads the arguments back in the
 * same order and calls the matching method. When a proxy's transact returns false, the call is
 * passed to a process-wide fallback registered once through setDefaultImpl, and Default is a
 * do-nothing implementation.
 */
package com.pelvaro.work.EMM.AndroidWork.cope;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProfileOwnerService extends IInterface {
	abstract class Stub extends Binder implements IProfileOwnerService {
        /**
         * The identical descriptor string is written as the token by each proxy method and checked
         * by each onTransact case, so it must match on both sides of the connection.
         */
        private static final String DESCRIPTOR = "com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService";
        /**
         * Transaction codes shared by Proxy and onTransact; both sides must use the same number
         * for each method or calls are routed to the wrong case or to the default handler.
         */
        static final int TRANSACTION_sendResponse = 1;
        static final int TRANSACTION_send_XML_CONFIG_DO_Response = 2;
        static final int TRANSACTION_send_INVENTORY_Response = 3;
        static final int TRANSACTION_sendGeofenceResult = 4;

        public Stub()
        {
            // Registering this object under the descriptor lets queryLocalInterface in asInterface
            // find it when caller and implementation share a process.
            attachInterface(this, "com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
        }

        public static IProfileOwnerService asInterface(IBinder ibinder)
        {
            // A null binder yields null, so callers must check the result before use.
            if(ibinder == null)
                return null;
            // A local match means calls become direct Java calls with no parceling; any other
            // binder is wrapped in a Proxy that marshals each call.
            IInterface iinterface = ibinder.queryLocalInterface("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
            if(iinterface != null && (iinterface instanceof IProfileOwnerService))
                return (IProfileOwnerService)iinterface;
            else
                return new Proxy(ibinder);
        }

        /**
         * The code i selects the method, parcel holds the arguments, parcel1 is the reply and j
         * the flags; handled codes return true and unknown codes fall back to Binder's default
         * handling.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
            throws RemoteException
        {
            switch(i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            case INTERFACE_TRANSACTION:
                // Answers descriptor queries so a remote side can learn which interface this
                // binder implements.
                parcel1.writeString("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                return true;

            case TRANSACTION_sendResponse:
                // enforceInterface throws if the token written by the proxy differs; the reads
                // that follow must keep the proxy's write order of string, long, int.
                parcel.enforceInterface("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                String s = parcel.readString();
                long l = parcel.readLong();
                int j1 = parcel.readInt();
                sendResponse(s, l, j1);
                return true;

            case TRANSACTION_send_XML_CONFIG_DO_Response:
                parcel.enforceInterface("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                long l1 = parcel.readLong();
                int k1 = parcel.readInt();
                String s1 = parcel.readString();
                // Booleans travel as ints: the proxy writes 1 or 0, and any nonzero value reads
                // back as true.
                boolean flag2 = parcel.readInt() != 0;
                send_XML_CONFIG_DO_Response(l1, k1, s1, flag2);
                return true;

            case TRANSACTION_send_INVENTORY_Response:
                parcel.enforceInterface("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                int commandCode = parcel.readInt();
                boolean postPacket = parcel.readInt() != 0;
                send_INVENTORY_Response(commandCode, postPacket);
                return true;

            case TRANSACTION_sendGeofenceResult:
                parcel.enforceInterface("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                boolean locServiceDisabled;
                boolean isBreached;
                // The first int is isBreached and the second locServiceDisabled, matching the
                // order in Proxy.sendGeofenceResult; swapping either side swaps the meanings.
                if(parcel.readInt() != 0)
                    isBreached = true;
                else
                    isBreached = false;
                if(parcel.readInt() != 0)
                    locServiceDisabled = true;
                else
                    locServiceDisabled = false;
                sendGeofenceResult(isBreached, locServiceDisabled);
                return true;
            }
        }

        /**
         * Client-side wrapper holding the remote binder; each method writes the token, then the
         * arguments, then sends one one-way transaction.
         */
        private static class Proxy implements IProfileOwnerService {
            private IBinder mRemote;

            Proxy(IBinder ibinder)
            {
                mRemote = ibinder;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService";
            }

            public void sendGeofenceResult(boolean isBreached, boolean locServiceDisabled)
                throws RemoteException
            {
                // The Parcel comes from a shared pool and is returned in the finally block, even
                // when transact or the fallback throws.
                Parcel parcel = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                    parcel.writeInt(isBreached ? 1 : 0);
                    parcel.writeInt(locServiceDisabled ? 1 : 0);
                    // With FLAG_ONEWAY and a null reply parcel the call does not wait for the
                    // receiver to run, so the receiver's result or exceptions never reach the
                    // caller.
                    boolean flag1 = mRemote.transact(TRANSACTION_sendGeofenceResult, parcel, null, IBinder.FLAG_ONEWAY);
                    // A false result from transact sends the same arguments to the default
                    // implementation, if one is set; otherwise the call ends silently.
                    if(flag1 || Stub.getDefaultImpl() == null)
                        return;
                    Stub.getDefaultImpl().sendGeofenceResult(isBreached, locServiceDisabled);
                    return;
                }
                finally
                {
                    parcel.recycle();
                }
            }

            public void send_INVENTORY_Response(int commandCode, boolean postPacket)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                    parcel.writeInt(commandCode);
                    parcel.writeInt(postPacket ? 1 : 0);
                    boolean flag1 = mRemote.transact(TRANSACTION_send_INVENTORY_Response, parcel, null, IBinder.FLAG_ONEWAY);
                    if(flag1 || Stub.getDefaultImpl() == null)
                        return;
                    Stub.getDefaultImpl().send_INVENTORY_Response(commandCode, postPacket);
                    return;
                }
                finally
                {
                    parcel.recycle();
                }
            }

            public void send_XML_CONFIG_DO_Response(long reference, int status, String name, boolean postPacket)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                    // The order written here, long, int, string, int flag, must stay in step with
                    // the reads in the matching onTransact case.
                    parcel.writeLong(reference);
                    parcel.writeInt(status);
                    parcel.writeString(name);
                    parcel.writeInt(postPacket ? 1 : 0);
                    boolean flag1 = mRemote.transact(TRANSACTION_send_XML_CONFIG_DO_Response, parcel, null, IBinder.FLAG_ONEWAY);
                    if(flag1 || Stub.getDefaultImpl() == null)
                        return;
                    Stub.getDefaultImpl().send_XML_CONFIG_DO_Response(reference, status, name, postPacket);
                    return;
                }
                finally
                {
                    parcel.recycle();
                }
            }

            public void sendResponse(String name, long reference, int status)
                throws RemoteException
            {
                Parcel parcel = Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.pelvaro.work.EMM.AndroidWork.cope.IProfileOwnerService");
                    // This method writes string, long, int, which differs from the argument order
                    // of the XML configuration response.
                    parcel.writeString(name);
                    parcel.writeLong(reference);
                    parcel.writeInt(status);
                    boolean flag = mRemote.transact(TRANSACTION_sendResponse, parcel, null, IBinder.FLAG_ONEWAY);
                    if(flag || Stub.getDefaultImpl() == null)
                        return;
                    Stub.getDefaultImpl().sendResponse(name, reference, status);
                    return;
                }
                finally
                {
                    parcel.recycle();
                }
            }

            /**
             * Static, so one fallback is shared by every proxy in the process; it is read through
             * getDefaultImpl and set through setDefaultImpl.
             */
            public static IProfileOwnerService sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true only for the first non-null argument; a null argument or a second call
         * returns false and leaves the stored fallback unchanged.
         */
        public static boolean setDefaultImpl(IProfileOwnerService ipo) {
            // The default implementation can only be set once.
            if(IProfileOwnerService.Stub.Proxy.sDefaultImpl == null && ipo != null)
            {
                IProfileOwnerService.Stub.Proxy.sDefaultImpl = ipo;
                return true;
            } else
            {
                return false;
            }
        }

        public static IProfileOwnerService getDefaultImpl() {
            return IProfileOwnerService.Stub.Proxy.sDefaultImpl;
        }
    }
    /**
     * Each method does nothing, and asBinder returns null, so an instance cannot be sent through
     * Binder but can serve as a fallback or a base class.
     */
    class Default implements IProfileOwnerService
	{

		@Override
		public void send_INVENTORY_Response(int commandCode, boolean postPacket)
				throws RemoteException {
		}

		@Override
		public void send_XML_CONFIG_DO_Response(long reference, int status, String name,
				boolean postPacket) throws RemoteException {
		}

		@Override
		public void sendResponse(String name, long reference, int status)
				throws RemoteException {
		}

		@Override
		public void sendGeofenceResult(boolean isBreached, boolean locServiceDisabled) throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
		
	}
	

    /**
     * Every method is declared to throw RemoteException, so callers must handle transport failures
     * even though no reply is read.
     */
    void sendResponse(String name, long reference, int status)
        throws RemoteException;

    void send_XML_CONFIG_DO_Response(long reference, int status, String name, boolean postPacket)
        throws RemoteException;

    void send_INVENTORY_Response(int commandCode, boolean postPacket)
        throws RemoteException;

    void sendGeofenceResult(boolean isBreached, boolean locServiceDisabled)
        throws RemoteException;

}
