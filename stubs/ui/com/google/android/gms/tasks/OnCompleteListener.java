/*
 * Stand-in for the Play services task completion listener (not served from Maven Central).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
