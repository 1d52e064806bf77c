/*
 * Extends the generic forms credential with a start URL and post data for requirements the UI
 * hands to a web view, which GenericFormsUtils recognises by this type, and reports the start URL
 * in its string form.
 */
package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

public class GenericFormsWebViewCredential extends GenericFormsCredential implements Serializable
{
    public String startUrl;
    public String postData;

    @Override
    public String toString()
    {
        return Utils.format("%s: id(%s) type(%s) saveId(%s), startUrl(%s)",
                getClass().getSimpleName(), id, type, saveId, startUrl);
    }

    /**
     * Used for de-serialization compatibility with older revisions of the same class.
     */
    public static final long serialVersionUID = -3899750556485671878L;
}
