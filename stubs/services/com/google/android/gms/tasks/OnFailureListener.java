/*
 * Stand-in for the Play services task listener of a failure (see stubs/ui's Task).
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
