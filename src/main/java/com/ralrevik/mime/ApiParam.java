package com.ralrevik.mime;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * One named form part of a multipart request; its value is the part's body.
 */
public class ApiParam extends FormBodyPart {

	public ApiParam(final String name, final ContentBody value) {
		super(name, value);
	}

	public ContentBody getValue() {
		return getBody();
	}
}
