package com.evririo.magazinesdk.synchronization;

/**
 * Thrown when a request is not made because no network connection is available.
 */
public class NoInternetException extends Exception {
    public NoInternetException(String message) {
        super(message);
    }
}
