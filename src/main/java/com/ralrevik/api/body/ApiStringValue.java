package com.ralrevik.api.body;

import org.apache.http.entity.mime.content.StringBody;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A text value of a multipart request: httpmime's StringBody under the name the code uses.
 */
public class ApiStringValue extends StringBody {

    public ApiStringValue(String text) throws UnsupportedEncodingException {
        super(text);
    }

    public ApiStringValue(String text, Charset charset) throws UnsupportedEncodingException {
        super(text, charset);
    }
}
