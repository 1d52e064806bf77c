/*
 * Classifies a string as an email address, a server address or invalid, and
 * AutoDiscoverClient.autodiscover routes on the answer.
 */
package com.pelvaro.work.common.discover;

import android.webkit.URLUtil;

import com.pelvaro.work.Utils;

public class DiscoverUtils
{
    public static Constants.AddressType getAddressType(String s)
    {
        Constants.AddressType type = Constants.AddressType.INVALID_ADDRESS;

        // An empty string stays INVALID_ADDRESS; a null argument throws NullPointerException.
        if (!s.equals(""))
        {
            if (Utils.isUPN(s))
            {
                type = Constants.AddressType.EMAIL_ADDRESS;
            }
            else
            {
                if (!s.startsWith("http://") &&
                        !s.startsWith("https://"))
                {
                    s = "https://" + s;
                }

                if (URLUtil.isValidUrl(s))
                {
                    type = Constants.AddressType.SERVER_ADDRESS;
                }
            }
        }

        return type;
    }
}
