package com.ralrevik.playe;

/**
 * Pages of the digital store that DigitalListPageActivity opens in its web view: the default
 * list, the specials (type 1) and the graphic page (type 2).
 */
public class TextLinker {
	public static final String defaultUrl = "http://portal.digital-store.example/index.html";
	public static final String specialsUrl = "http://portal.digital-store.example/specials.html";
	public static final String graphicUrl = "http://portal.digital-store.example/graphic.html";
}
