package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

/**
 * Specifies credential to send with a POST.
 */
public class GenericFormsCredential implements Serializable {

    /**
     * Subclasses carry id, saveId and type in their serialized form, so changing this value or
     * these fields affects them too.
     */
    public static final long serialVersionUID = 5627963199687142460L;

    /** Credential id. */
    public String id;
    
    /**
     * This identifies the way a credential should be saved/used.
     */
    public String saveId;
    
    /**
     * The type of the credential value.
     */
    public String type;

    @Override
    public String toString() {
        return Utils.format("%s: id(%s) type(%s) saveId(%s)", getClass().getSimpleName(), id, type, saveId);
    }
}
