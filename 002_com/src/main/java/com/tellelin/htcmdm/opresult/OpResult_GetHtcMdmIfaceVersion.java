package com.tellelin.htcmdm.opresult;

/**
 * The version is returned as a String and is not parsed.
 */
public interface OpResult_GetHtcMdmIfaceVersion extends OpResult
{
	/**
	 * If the op was initiated, this will hold the HtcMdm interface version.
	 * 
	 * @return
	 */
	public String getResult_Version();

}
