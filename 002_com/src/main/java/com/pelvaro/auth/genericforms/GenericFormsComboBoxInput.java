package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Describes a drop-down box input that gets filled with 
 * display-value pairs that can be selected.
 */
public class GenericFormsComboBoxInput extends GenericFormsInput implements Serializable {

    public static final long serialVersionUID = 4585641166521180894L;
    
    /** Value selected by default. */
    public String initialSelection;
    
    /** Strings used in this custom input view. */
    public GenericFormsDisplayValue[] displayValues;
    
    @Override
    public String toString() {
        // Arrays.toString prints each display value through its own toString, and prints "null"
        // when the array is unset instead of throwing.
        return Utils.format("%s: assistiveText(%s) initialSelection(%s) displayValues(%s)",
                getClass().getSimpleName(), assistiveText, initialSelection, Arrays.toString(displayValues));
    }
}
