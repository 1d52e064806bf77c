/*
 * Stand-in for the Play services task listener of a successful result (see stubs/ui's Task).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
