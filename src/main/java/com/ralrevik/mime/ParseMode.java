package com.ralrevik.mime;

/**
 * Parsing mode.
 */
public enum ParseMode {
	STRICT,
	BROWSER_COMPATIBLE;
}
