/*
 * Stand-in for the Play services Task (not served from Maven Central), as the crash reporter's
 * stand-in returns it: a task that is already complete with its result, so a listener added runs
 * at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {

    private final T m_result;

    public Task(T result) {
        m_result = result;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return m_result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(m_result);
        return this;
    }

    /** The task never fails, so the listener is never called. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
