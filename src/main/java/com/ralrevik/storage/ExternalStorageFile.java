/*
 * Wraps a File with optional checks before disk access. When requireMounted is set, operations
 * first test the external storage state; when checkPermission is set, they first ask
 * PermissionManager for read or write storage permission. Reading is done by calling open, then
 * readContent, then close. open releases any earlier stream, and readContent needs the stream that
 * a successful open left behind. A failed check makes the overridden mkdir, mkdirs, delete and
 * exists return false without touching the disk.
 */
package com.ralrevik.storage;

import android.Manifest;
import android.os.Environment;

import com.ralrevik.permission.PermissionManager;
import com.ralrevik.playe.PlayeApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class ExternalStorageFile extends File {

	private static final long serialVersionUID = 1L;
	/**
	 * Both constructors leave this off; only setRequireMounted turns the storage-state check on.
	 */
	private boolean requireMounted;
	/**
	 * Fixed at construction, and also passed to SafeFileInputFactory in open.
	 */
	private boolean checkPermission;
	/**
	 * Set by open, released by close, and read from by readContent.
	 */
	private FileInputStream inputStream;
	private FileOutputStream outputStream;

	public ExternalStorageFile(String dirPath, String fileName,
			boolean checkPermission) {
		super(dirPath, fileName);
		inputStream = null;
		outputStream = null;
		requireMounted = false;
		this.checkPermission = checkPermission;
	}

	public ExternalStorageFile(String filePath, boolean checkPermission) {
		super(filePath);
		inputStream = null;
		outputStream = null;
		requireMounted = false;
		this.checkPermission = checkPermission;
	}

	public void setRequireMounted(boolean r) {
		requireMounted = r;
	}

	public boolean isRequireMounted() {
		return requireMounted;
	}

	/**
	 * True when the storage state is "mounted" (read-write) or "mounted_ro" (read-only). Every
	 * other state, such as unmounted or removed, gives false.
	 */
	public static boolean isStorageReadable() {
		String s = Environment.getExternalStorageState();
		if ("mounted".equals(s)) {
			return true;
		}
		return "mounted_ro".equals(s) ? true : false;
	}

	/**
	 * Only "mounted" counts, so read-only media is readable here but not writable.
	 */
	public static boolean isStorageWritable() {
		String s = Environment.getExternalStorageState();
		if ("mounted".equals(s)) {
			return true;
		}
		return false;
	}

	// Returns 0 when opened, 3 when opening failed, 1 when storage is not available.
	public int open() {
		// Stays 1 when requireMounted is set and storage is unreadable, in which case no open is
		// tried.
		int iRet = 1;
		// Closes any earlier stream first, so calling open twice does not leave the old stream
		// open.
		close();
		if (!isRequireMounted() || isStorageReadable()) {
			try {
				SafeFileInputFactory fileInputFactory = new SafeFileInputFactory(true);
				inputStream = fileInputFactory.openInputStream(this);
				// The factory returns null when checkPermission is set and read permission is
				// missing. That case is reported as 3, the same as a missing file.
				iRet = (inputStream == null) ? 3 : 0;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				iRet = 3;
			}
		}
		return iRet;
	}

	public void close() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Cleared even if close throws, so a later readContent sees no stream.
		inputStream = null;
	}

	public String readContent() {
		String sRetData = null;
		// Returns null without reading when permission is required and missing, or when no stream
		// is open.
		if (!checkPermission || PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			if (inputStream != null) {
				// The buffer is sized from the file's current length. For an empty file the first
				// read returns 0, the total already equals iLen, and the result is an empty
				// string.
				int iLen = (int) length();
				byte[] bData = new byte[iLen];
				int iRead = 0;
				int iOneRead;
				// Each read fills the buffer from offset iRead. The loop ends at end of stream or
				// once a read brings the total to iLen. For example, a 10-byte file read as 6 and
				// then 4 bytes stops after the second read, with all 10 bytes in bData.
				try {
					while ((iOneRead = inputStream.read(bData, iRead, iLen
							- iRead)) != -1
							&& (iRead + iOneRead != iLen)) {
						iRead += iOneRead;
					}

					// Decodes the whole buffer as UTF-8.
					sRetData = EncodingUtils.getString(bData, "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sRetData;
	}
	
	/**
	 * Requires readable storage when requireMounted is set, and write permission when
	 * checkPermission is set. If either check fails it returns false and creates nothing.
	 */
	@Override
	public boolean mkdirs() {
		boolean bRet = false;
		if (!isRequireMounted() || isStorageReadable()) {
			if (!checkPermission || PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				bRet = super.mkdirs();
			}
		}
		return bRet;
	}

	@Override
	public boolean mkdir() {
		boolean bRet = false;
		// Requires writable storage (state "mounted") when requireMounted is set.
		if (!isRequireMounted() || isStorageWritable()) {
			if (!checkPermission || PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				bRet = super.mkdir();
			}
		}
		return bRet;
	}
	
	@Override
	public boolean delete() {
		boolean bRet = false;
		// Requires writable storage and write permission under the same flags as mkdir; otherwise
		// nothing is deleted and false is returned.
		if (!isRequireMounted() || isStorageWritable()) {
			if (!checkPermission || PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				bRet = super.delete();
			}
		}
		return bRet;
	}
	
	/**
	 * Reports false, not an error, when storage is unreadable or read permission is missing, so
	 * callers cannot tell that case from an absent file.
	 */
	@Override
	public boolean exists() {
		boolean bRet = false;
		if (!isRequireMounted() || isStorageReadable()) {
			if (!checkPermission || PermissionManager.getInstance().hasPermission(PlayeApp.instance, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				bRet = super.exists();
			}
		}
		return bRet;
	}
}
