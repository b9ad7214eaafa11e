/*
 * Opens FileOutputStreams from a File or a path, optionally requiring write storage permission
 * first. When the check is on and permission is missing, every overload returns null instead of
 * throwing, while a path that cannot be opened still throws FileNotFoundException. Callers must
 * therefore test for null before writing.
 */
package com.ralrevik.storage;

import android.Manifest;

import com.ralrevik.permission.PermissionManager;
import com.ralrevik.playe.PlayeApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SafeFileOutputFactory {
	
	private boolean checkPermission;
	
	/**
	 * The no-argument form skips the permission check, so every overload opens the file directly.
	 */
	public SafeFileOutputFactory() {
		checkPermission = false;
	}

	public SafeFileOutputFactory(boolean checkPermission) {
		this.checkPermission = checkPermission;
	}
	
	/**
	 * Like the FileOutputStream constructors without append, this truncates an existing file.
	 */
	public FileOutputStream openOutputStream(File file) throws FileNotFoundException {
		if (checkPermission && !PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return null;
		} else {
			return new FileOutputStream(file);
		}
	}

	public FileOutputStream openOutputStream(String path) throws FileNotFoundException {
		if (checkPermission && !PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return null;
		} else {
			return new FileOutputStream(path);
		}
	}

	/**
	 * With append true, writes go to the end of an existing file; with false it behaves like the
	 * path-only overload and truncates.
	 */
	public FileOutputStream openOutputStream(String path,
			boolean append) throws FileNotFoundException {
		if (checkPermission && !PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			return null;
		} else {
			return new FileOutputStream(path, append);
		}
	}
	
}
