/*
 * Holds keyword paging state; newSearch starts true, so a fresh instance counts as a new search.
 */
package com.ralrevik.data;

public class SearchParamEnchanced {
	public String keyword;
	public int offset;
	public int limit;
	/**
	 * Maximum Records
	 */
	public int maxRecordCount;
	
	public boolean newSearch = true;
}
