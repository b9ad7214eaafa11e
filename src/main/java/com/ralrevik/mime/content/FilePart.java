package com.ralrevik.mime.content;

import org.apache.http.entity.mime.content.FileBody;

import java.io.File;

/**
 * A file sent as a multipart body with the given MIME type.
 */
public class FilePart extends FileBody {

	public FilePart(final File file, final String mimeType) {
		super(file, mimeType);
	}
}
