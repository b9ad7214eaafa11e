/*
 * Shares one US-ASCII Charset instance for encoding and decoding text.
 */
package com.ralrevik.mime;

import java.nio.charset.Charset;

/**
 * ASCII constants.
 */
public final class AsciiConstants {

	public static final Charset ASCII = Charset.forName("US-ASCII");

}
