package com.ralrevik.security;

/**
 * The data object of a LoginResponse. The login reply carries it, but nothing reads a member of it.
 */
public class Data {
    public Data() {
    }
}
