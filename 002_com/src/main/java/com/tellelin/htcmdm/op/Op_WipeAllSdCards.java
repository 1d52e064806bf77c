/*
 * An op with no parameters of its own that returns OpResult_WipeAllSdCards.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_WipeAllSdCards;

public interface Op_WipeAllSdCards extends Op
{
	public OpResult_WipeAllSdCards perform();
}
