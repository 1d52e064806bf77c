package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

/**
 * Strings used by a custom input view
 * with a boolean for multi drop-down boxes.
 */
public class GenericFormsDisplayValueSelect extends GenericFormsDisplayValue implements Serializable {

    public static final long serialVersionUID = 5788592424950309610L;
    
    /** Whether this value is selected. */
    public boolean select;
    
    @Override
    public String toString() {
        // Overridden so the select flag appears, since the parent's format would omit it.
        return Utils.format("%s: display(%s) value(%s) select(%s)",
                getClass().getSimpleName(), display, value, select);
    }

}
