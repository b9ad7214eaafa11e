/*
 * Holds one error text in a public, mutable message field.
 */
package com.ralrevik.playe.api;

public class ApiError {
    public String message;

    public ApiError(String message) {
        this.message = message;
    }
}
