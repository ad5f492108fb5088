package com.ralvalor.callback;

/** A one-value callback. */
public interface CommonCallBackUtil<T> {
    void call(T t);
}
