/*
 * Base for the SDK's checked exceptions. It keeps its own cause and an integer detail code, and
 * subclasses supply a short name through getName, which toString puts first. When a cause is
 * present, toString appends the cause's name and message and then the detail code.
 */
package com.torsavio.syncml.sdk;

public abstract class F1Exception extends Exception {
    public static final int NO_NETWORK_COVERAGE = 1;
    /**
     * The cause is held here and returned by getCause instead of being passed to Exception, so it
     * is only visible through this override.
     */
    private final Throwable cause;
    private final int exceptionDetail;

    public F1Exception() {
        cause = null;
        exceptionDetail = 0;
    }

    public F1Exception(String message) {
        super(message);
        cause = null;
        exceptionDetail = 0;
    }

    public F1Exception(String message, Throwable cause) {
        super(message);
        this.cause = cause;
        exceptionDetail = 0;
    }

    public F1Exception(String message, Throwable cause , int exceptiondetail) {
        super(message);
        this.cause = cause;
        exceptionDetail = exceptiondetail;
    }

    public Throwable getCause() {
        return cause;
    }

    public int getExceptionDetail() {
        return exceptionDetail;
    }

    protected abstract String getName();

    public String toString() {
        String s = getName() + ":" + getMessage();
        if (cause != null) {
            String causeName;
            if (cause instanceof F1Exception) {
                causeName = ((F1Exception) cause).getName();
            } else {
                String fullName = cause.getClass().getName();
                // A cause that is not an F1Exception is named by its class name after the last
                // dot, so java.io.IOException shows as IOException.
                causeName = fullName.substring(fullName.lastIndexOf('.') + 1);
            }

            s += "(" + causeName + ":" + cause.getMessage() + ")";
            // The detail code is printed only when a cause exists.
            s += " ExceptionDetail: " + exceptionDetail;
        }
        return s;
    }
}
