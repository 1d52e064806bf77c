/*
 * An op with no parameters of its own that returns OpResult_GetXYZ.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_GetXYZ;

public interface Op_GetXYZ extends Op
{
	public OpResult_GetXYZ perform();
}
