package com.elvalia.pattern;

/**
 * Answer of the password keyboard: confirmed or cancelled, with the object it was opened with.
 */
public interface PasswordListener {
    public void onConfirm(Object attach);

    public void onCancel(Object attach);
}
