/*
 * Stand-in for com.jobjects.jst.RegistryException (see SystemToolkit).
 */
package com.jobjects.jst;

public class RegistryException extends Exception {

    public RegistryException(String message) {
        super(message);
    }
}
