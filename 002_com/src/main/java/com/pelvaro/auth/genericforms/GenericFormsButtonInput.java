/*
 * A form input that adds one button string, which toString prints with the inherited
 * assistiveText.
 */
package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

/**
 * Describes a button input.
 */
public class GenericFormsButtonInput extends GenericFormsInput implements Serializable {

    /**
     * Fixed serialization version id, so changing fields without changing it can break reading
     * older serialized instances.
     */
    public static final long serialVersionUID = 304445956770630050L;
    
    /** Button of this input. */
    public String buton;

    @Override
    public String toString() {
        return Utils.format("%s: assistiveText(%s) buton(%s)", getClass().getSimpleName(), assistiveText, buton);
    }

}
