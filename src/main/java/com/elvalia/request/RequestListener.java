/*
 * Callbacks for request tasks: per-file progress, final command result, toggled state.
 */
package com.elvalia.request;

public interface RequestListener {
	public void onProgress(Request.RequestTask task, String infile, int size, int status);
    public void onResult(Request.RequestTask task, int cmd);
    public void onToggle(boolean value, int status);
}
