/*
 * An async step's result: a value, or a failure code and text.
 */
package com.lanrato.riversdk.core.purchase.callback;

public interface ResultCallback<T> {

    void onSuccess(T result);

    void onFailure(int code, String msg);
}
