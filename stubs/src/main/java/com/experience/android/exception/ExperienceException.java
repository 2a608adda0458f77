/*
 * Stand-in for an outside upgrade marketplace library (com.experience.android), which no registry
 * serves. A plain stand-in that offers nothing; own code written from the callers.
 * A marketplace call that failed; the message says why.
 */
package com.experience.android.exception;

public class ExperienceException extends Exception {
    public ExperienceException(String message) {
        super(message);
    }
}
