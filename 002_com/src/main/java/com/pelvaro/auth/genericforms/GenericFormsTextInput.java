package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

/**
 *This class represents a text control forms element.
 */
public class GenericFormsTextInput extends GenericFormsInput implements Serializable
{
    /**
     * Explicit, so the serialized form does not depend on a compiler-computed default when fields
     * change.
     */
    public static final long serialVersionUID = 2788643089946460535L;

    //If true this input control obscures its display value
    public boolean bSecret;

    //If true the user cannot edit the value of this control
    public boolean bReadOnly;

    //This is the constraint for user input into this text box
    public String     constraint;

    //The initial value for this input control (if applicable)
    public String     initialValue;

    @Override
    public String toString()
    {
        // When this object is filled by GenericFormsParser, both flags read false unless the
        // response held an exact "true".
        return Utils.format("%s: assistiveText(%s) bSecret(%s) bReadOnly(%s) initialValue(%s) constraint(%s)",
                            getClass().getSimpleName(),
                            assistiveText,
                            bSecret,
                            bReadOnly,
                            initialValue,
                            constraint );
    }

}
