package com.ralrevik.mime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A collection of header fields.
 */
public class HeaderCollection implements Iterable<HeaderField> {

	/**
	 * entries keeps every header in insertion order, duplicates included; index groups the same
	 * objects by lower-cased name.
	 */
	private final List<HeaderField> entries = new LinkedList<HeaderField>();
	private final Map<String, List<HeaderField>> index = new HashMap<String, List<HeaderField>>();

	/**
	 * Adds the specified header field to the collection.
	 *
	 * @param header the header field
	 */
	public void add(final HeaderField header) {
		// A null header is ignored, not added.
		if (header != null) {
			// Locale.US keeps lower-casing independent of the default locale, so "TITLE" maps to
			// "title" everywhere.
			final String key = header.getName().toLowerCase(Locale.US);
			List<HeaderField> values = index.get(key);
			if (values == null) {
				values = new LinkedList<HeaderField>();
				index.put(key, values);
			}
			values.add(header);
			entries.add(header);
		}
	}

	/**
	 * Returns the first header field with the specified name (ignoring case).
	 *
	 * @param key the header name (case-insensitive, may be {@code null})
	 * @return the first header, if available, {@code null} otherwise
	 */
	public HeaderField get(final String key) {
		HeaderField field = null;

		if (key != null) {
			final List<HeaderField> values = index.get(key.toLowerCase(Locale.US));
			if (values != null && !values.isEmpty()) {
				// The earliest added header under that name wins.
				field = values.get(0);
			}
		}

		return field;
	}

	@Override
	public Iterator<HeaderField> iterator() {
		// Read-only view, so iteration cannot remove from entries and leave index out of step.
		return Collections.unmodifiableList(entries).iterator();
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
