package com.dranotix.presencesdk.base;

/**
 * Writes a value of type T to where the implementation keeps it.
 */
public interface Writer<T> {
    void write(T data);
}
