package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Describes a multi-selection combo box input.
 * <p>
 * Similar to a combo box, but in this case the
 * user selects one or more values.
 */
public class GenericFormsMultiComboBoxInput extends GenericFormsInput implements Serializable {

    public static final long serialVersionUID = -7403278726920050447L;
    
    /** Strings used in this custom input view. */
    public GenericFormsDisplayValueSelect[] displayValueSelects;
    
    @Override
    public String toString() {
        // Each entry prints through its own toString, select flag included; an unset array prints
        // as "null" instead of throwing.
        return Utils.format("%s: assistiveText(%s) displayValueSelects(%s)", getClass().getSimpleName(),
                assistiveText, Arrays.toString(displayValueSelects));
    }
}
