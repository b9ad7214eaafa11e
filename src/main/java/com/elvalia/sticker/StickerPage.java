/*
 * Splits a pack's sticker list into pages of itemsPerPage items; each page holds only its index,
 * the page total and the shared pack, and maps page-local positions to list positions by an
 * offset.
 */
package com.elvalia.sticker;

import com.elvalia.mechat.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerPage {
	public int pageIndex;
	public int pageCount;
	public StickerManager category;
	public static int itemsPerPage = 18;
	
	public int getStartIndex(){
		return pageIndex * itemsPerPage;
	}	
	public int getItemCount() {
		// With 40 items, page 2 starts at 36 and holds min(40 - 36, 18) = 4 items.
		return Math.min(category.items.size() - pageIndex*itemsPerPage, itemsPerPage);
	}
	
	public Sticker getSticker(int index) {
		int N = this.getStartIndex()  + index;
		return this.category.items.get(N);
	}
	
	public static List<StickerPage> splitIntoPages(StickerManager cat) {
		int page;
		List<StickerPage> lst = null;
		if (cat==null) {
		} else {
			cat.hasConfig();
			lst = new ArrayList<StickerPage>();
			if (cat.items!=null) {				
				int N = cat.items.size();
				if (N==0) {
					CommonUtils.logDebug("getPageInfos:error icon size = 0");
				} else {
					// Rounds up: 40 items give 40 / 18 = 2, plus one for the remainder of 4, so 3
					// pages. A null pack returns null, while a null or empty item list returns an
					// empty list.
					int count = N / StickerPage.itemsPerPage;
					if (N % StickerPage.itemsPerPage != 0) {
						count++;
					}
					StickerPage category = null;
					for (page=0; page<count; page++) {
						category = new StickerPage();
						category.pageIndex = page;
						category.pageCount = count;
						category.category = cat;						
						lst.add(category);
					}
				}
			}
		}
		return lst;
	}
}
