package com.syviren.build.exception;

/**
 * A refused request, with its error code.
 */
public class InheExceptionBase extends RuntimeException {

    /**
     * Set once by the constructor; the message goes to RuntimeException.
     */
    private final int code;

    public InheExceptionBase(int code, String message) {
        super(message);
        this.code = code;
    }
}
