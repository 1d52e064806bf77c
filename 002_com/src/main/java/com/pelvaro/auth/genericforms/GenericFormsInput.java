package com.pelvaro.auth.genericforms;

import java.io.Serializable;

/**
 * Base of the input controls of a forms requirement (text, check box, button, combo box, ...).
 */
public abstract class GenericFormsInput implements Serializable
{
    public static final long serialVersionUID = 1L;

    //Text that tells the user what to enter (a hint); may be empty
    public String assistiveText;
}
