package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;

/**
 * This class encapsulates a complete requirement from the server for an authentiaction process.
 */
public class GenericFormsRequirement implements Serializable
{
    public static final long serialVersionUID = 3962672052136633893L;
    
    /**
     * Any of these may be null. The parser leaves input null when the requirement has no
     * recognised input element.
     */
    public GenericFormsCredential  credential;
    public GenericFormsInput       input;
    public GenericFormsLabel       label;

    //Set when the credential value can be filled in automatically
    //so that the user does not have to type it again.
    public boolean                 m_AutoFulfill           = false;

    
    /**
     * Only text inputs can be read-only. Any other input kind, or no input at all, gives false.
     */
    public boolean  isReadOnly()
    {
    	GenericFormsInput input2 = this.input;
    	
    	return (input2 instanceof GenericFormsTextInput) ? ((GenericFormsTextInput)input2).bReadOnly : false;
	}

    @Override
    public String toString() {
        return Utils.format("%s:\n Credential(%s)\n Label(%s)\n Input(%s)\n AutoFulfill(%s)\n ReadOnly(%s)",
                            this.getClass().getSimpleName(),
                            credential,
                            label,
                            input,
                            m_AutoFulfill,
                            isReadOnly()
                           );
    }
    
    
    public GenericFormsRequirement copy()
    {
    	// Stays null if the copy fails.
    	GenericFormsRequirement   ret = null;
    	try
    	{
    		// A deep copy, so later changes to the copy do not reach this requirement's parts.
    		ret = (GenericFormsRequirement)Utils.deepCopyUsingSerialization(this);
    	}
    	catch (Exception e)
		{
		    // The failure is only logged, so callers must check for a null result.
		    Utils.amLog( "GenericFormsRequirement copy() failed!? %s", e.getMessage() );
    	}
    	
    	return ret;
    }
}
