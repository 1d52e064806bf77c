/*
 * An op with no parameters of its own that returns OpResult_EncryptSdCards.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_EncryptSdCards;

public interface Op_EncryptSdCards extends Op
{
	public OpResult_EncryptSdCards perform();
}
