package com.dranotix.presencesdk.base;

/**
 * Reads a value of type T from the given data of type D.
 */
public interface Reader<T, D> {
    T read(D data);
}
