package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

/**
 * Describes a checkbox input.
 */
public class GenericFormsCheckBoxInput extends GenericFormsInput implements Serializable {

    public static final long serialVersionUID = -1295555525307051715L;
    
    /** Whether checkbox is initially checked or not. */
    public boolean initialValue;
    
    @Override
    public String toString() {
        // A primitive boolean, so this always prints true or false, never null; unset it is false.
        return Utils.format("%s: assistiveText(%s) initialValue(%s)", getClass().getSimpleName(), assistiveText, initialValue);
    }

}
