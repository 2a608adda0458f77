package com.dranotix.presencesdk.base;

/**
 * Fetches a value of type T from where the implementation keeps it.
 */
public interface Fetcher<T> {
    T fetch();
}
