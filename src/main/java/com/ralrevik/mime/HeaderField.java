package com.ralrevik.mime;

/**
 * One header field: a name and its value, as HeaderCollection keeps them.
 */
public class HeaderField {

	private final String name;
	private final String value;

	public HeaderField(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
