/*
 * $default$perform calls the op's perform() and returns that result.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult;

public final class Op_Vpn_DeleteByConfigId$_CC
{
	public static OpResult $default$perform(Op_Vpn_DeleteByConfigId pOp)
	{
		return pOp.perform();
	}
}
