/*
 * Converts a bound IBinder into the typed interface T.
 */
package com.pelvaro.work.EMM.AndroidWork.cope;

import android.os.IBinder;

public interface ServiceInterfaceConverter<T>
{
    T convert(IBinder ibinder);
}
