/*
 * A callback that receives a bound service interface and a response listener.
 */
package com.pelvaro.work.EMM.AndroidWork.cope;

import android.os.RemoteException;

public interface OnServiceBoundListener<T>
{
    void onServiceBound(T t, ResponseListener listener)
        throws RemoteException;
}
