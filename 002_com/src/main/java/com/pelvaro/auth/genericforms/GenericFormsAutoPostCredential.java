package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

/**
 * Specifies a credential to send with a POST, together with its value.
 */
public class GenericFormsAutoPostCredential extends GenericFormsCredential implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable; changing it makes previously serialized
     * objects fail to deserialize.
     */
    public static final long serialVersionUID = -4762538350079789964L;

    /** Value of the credential. */
    public String value;

    @Override
    public String toString() {
        return Utils.format("%s: id(%s) type(%s) saveId(%s) value(%s)",
                getClass().getSimpleName(), id, type, saveId, value);
    }
}
