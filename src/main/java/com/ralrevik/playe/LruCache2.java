package com.ralrevik.playe;

import android.util.LruCache;

/**
 * An LruCache whose removal hook is entryRemoved2: it gets every entry that leaves the cache
 * (evicted, removed, or replaced by a put under the same key, then newValue is the new one).
 */
public class LruCache2<K, V> extends LruCache<K, V> {
	public LruCache2(int maxSize) {
		super(maxSize);
	}

	@Override
	protected final void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
		entryRemoved2(evicted, key, oldValue, newValue);
	}

	protected void entryRemoved2(boolean evicted, K key, V oldValue, V newValue) {
	}
}
