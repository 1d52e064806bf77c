/*
 * A callback that receives a status for one reference.
 */
package com.pelvaro.work.EMM.AndroidWork.cope;

public interface ResponseListener
{
    void onResponse(long reference, int status);
}
