package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 *Forms element for radio button input
 */

public class GenericFormsRadioButtonInput extends GenericFormsInput implements Serializable
{
    /**
     * Explicit, so the serialized form does not depend on a compiler-computed default when the
     * class changes.
     */
    public static final long serialVersionUID = 8328800184343453334L;

    //The initial display choice for this input (if applicable).
    public String                 initialSelection;

    //The display options for this radio button.
    public GenericFormsDisplayValue[] displayValues;

    @Override
    public String toString()
    {
        // Arrays.toString prints "null" rather than throwing when displayValues is unset.
        return Utils.format("%s: assistiveText(%s) initialSelection(%s) displayValues(%s)", //
                getClass().getSimpleName(), //
                assistiveText, //
                initialSelection, //
                Arrays.toString(displayValues)//
        );
    }

}
