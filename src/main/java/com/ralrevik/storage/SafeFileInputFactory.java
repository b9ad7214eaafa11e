/*
 * Opens FileInputStreams, optionally requiring read storage permission first. With checking on and
 * the permission missing it returns null, while a missing file still throws FileNotFoundException,
 * so callers must handle both outcomes.
 */
package com.ralrevik.storage;

import android.Manifest;

import com.ralrevik.permission.PermissionManager;
import com.ralrevik.playe.PlayeApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SafeFileInputFactory {

	private boolean checkPermission;
	
	/**
	 * The no-argument form never checks permission.
	 */
	public SafeFileInputFactory() {
		checkPermission = false;
	}
	
	public SafeFileInputFactory(boolean checkPermission) {
		this.checkPermission = checkPermission;
	}
	
	public FileInputStream openInputStream(File file) throws FileNotFoundException {
		if (checkPermission && !PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return null;
		} else {
			return new FileInputStream(file);
		}
	}
	
}
