package com.elvalia.pattern;

/**
 * Holds the gesture password last drawn on the password keyboard: the cells in drawing order,
 * numbered 1 to 9 row by row.
 */
public class PatternLock {
    private String password = "";

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
