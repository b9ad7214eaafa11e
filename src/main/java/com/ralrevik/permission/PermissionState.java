/*
 * Outcome of one permission check, acted on by PermissionCallback.dispatchResult.
 */
package com.ralrevik.permission;

enum PermissionState {
    GRANTED,
    DENIED,
    NOT_FOUND
}
