/*
 * An op with no parameters of its own that returns OpResult_GetHtcMdmIfaceVersion.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_GetHtcMdmIfaceVersion;

public interface Op_GetHtcMdmIfaceVersion extends Op
{
	public OpResult_GetHtcMdmIfaceVersion perform();
}
