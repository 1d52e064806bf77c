/*
 * Converts a Parcelable to and from Base64 text through an Android Parcel so that clips can travel
 * as strings. The String overload of readParcelable decodes the text and hands the bytes to the
 * byte overload, reversing getBase64String.
 */
package com.pelvaro.work.MAM.clipboard;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

public class MAMClipboardUtilities
{
    public static Parcelable readParcelable(String source)
    {
        byte[] buffer = Base64.decode(source, Base64.DEFAULT);
        if (buffer != null)
        {
            return readParcelable(buffer);
        }
        return null;
    }

    public static Parcelable readParcelable(byte[] bytes)
    {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // The position is reset to 0 after unmarshall, so readValue starts from the first byte.
        parcel.setDataPosition(0);
        Parcelable value = (Parcelable) parcel.readValue(Parcelable.class.getClassLoader());
        parcel.recycle();
        return value;
    }

    public static String getBase64String(Parcelable parcelable)
    {
        Parcel parcel = Parcel.obtain();
        // writeValue stores a type tag along with the data; readValue depends on that tag to
        // rebuild the object.
        parcel.writeValue(parcelable);
        String base64String = Base64.encodeToString(parcel.marshall(), Base64.NO_PADDING);
        parcel.recycle();
        return base64String;
    }
}
