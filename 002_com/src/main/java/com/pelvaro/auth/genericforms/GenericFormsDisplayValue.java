package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

/**
 * Strings used by a custom input view.
 */
public class GenericFormsDisplayValue implements Serializable {

    public static final long serialVersionUID = -878414106243376724L;
    
    /** Text displayed on the input selection. */
    public String display;
    
    /** Value when selecting this input selection. */
    public String value;
    
    @Override
    public String toString() {
        // Prints only display and value, so subclasses that add fields must override this to show
        // them.
        return Utils.format("%s: display(%s) value(%s)", getClass().getSimpleName(), display, value);
    }
}
