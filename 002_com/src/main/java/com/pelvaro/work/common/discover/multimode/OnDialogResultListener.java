/*
 * Single-method callback that receives a dialog's result of type T.
 */
package com.pelvaro.work.common.discover.multimode;

public interface OnDialogResultListener<T> {
    void accept(T result);
}
