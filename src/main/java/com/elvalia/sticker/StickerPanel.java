/*
 * Builds and wires the sticker picker inside an activity. loadStickers turns the installed packs
 * into a type list headed by an emoji placeholder and into a flat page list; a StickerPagerAdapter
 * shows those pages and a StickerTypeAdapter shows a strip of pack icons. Swiping the pager
 * selects the matching icon and moves the four page dots, while tapping an icon jumps the pager to
 * that pack's first page. Sticker taps reach the outside StickerChangeListener through
 * pageListener. refreshIfChanged and refresh rebuild both lists when installed packs change, and
 * release empties both bitmap caches.
 */
package com.elvalia.sticker;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralrevik.customview.HorizontalListView;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.elvalia.callback.StickerCallback;
import com.elvalia.callback.StickerChangeListener;

import java.util.ArrayList;
import java.util.List;

public class StickerPanel {
	Activity activity = null;
	StickerTypeAdapter typeAdapter = null;
	
	HorizontalListView typeList  = null;
	GridView gridView = null;
	LayoutInflater inflater = null;
	private ViewPager pager;

	ArrayList<StickerManager>types=null;
	ArrayList<StickerPage> pages = new ArrayList<StickerPage>();
	StickerChangeListener listener = null;
	List<ImageView> pageIndicators = new ArrayList<ImageView>();
	Drawable checkedIcon = null;
	Drawable	uncheckedIcon = null;
	StickerPagerAdapter pagerAdapter = null;
	private FrameLayout addStickerLayout;
	
	/**
	 * 用户类型的数量，小于0表示尚未统计。
	 */
	private int userTypeCount = -1;

	public StickerPanel(Activity activity) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		addStickerLayout = (FrameLayout) activity.findViewById(R.id.llAddSticker);
		Button btnStickerStore = (Button) activity.findViewById(R.id.btnAdd);
		btnStickerStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		ImageView page = (ImageView) activity.findViewById(R.id.page1);
		this.pageIndicators.add(page);
		page = (ImageView) activity.findViewById(R.id.page2);
		this.pageIndicators.add(page);
		page = (ImageView) activity.findViewById(R.id.page3);
		this.pageIndicators.add(page);
		page = (ImageView) activity.findViewById(R.id.page4);
		this.pageIndicators.add(page);
		this.checkedIcon = activity.getResources().getDrawable(R.drawable.btn_checkbox_checked);
		this.uncheckedIcon = activity.getResources().getDrawable(R.drawable.btn_checkbox);
		// Must run before the pager adapter is created, since the adapter is handed the pages list
		// that loadStickers fills.
		loadStickers();

		this.pager = (ViewPager)activity.findViewById(R.id.pageSticketGrid);		
		this.pagerAdapter = new StickerPagerAdapter(this.activity,this.pages,this.pageListener);
		this.pager.setAdapter(this.pagerAdapter);
		// The start position is set before the page listener is registered and before typeAdapter
		// is assigned, so onPageSelected does not run here with typeAdapter still null.
		this.pager.setCurrentItem(this.pagerAdapter.getCenterPosition());
		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				// Entry 0 of pages is the emoji page, whose category is null, so it selects icon
				// 0; a pack page selects the icon whose type has the same modifiedTime.
				int index = position % pagerAdapter.getPageCount();
				StickerPage category = pages.get(index);
				updateIndicators(category);
				if (category.category!=null) {
					typeAdapter.selectType(category.category);
				} else {
					typeAdapter.setSelectedIndex(0);
				}
				typeAdapter.notifyDataSetChanged();
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
		});
			
		this.typeList = (HorizontalListView) activity.findViewById(R.id.hlvSticketType);
		this.typeAdapter = new StickerTypeAdapter(activity,this.types,new StickerTypeAdapter.StickerTypeListener(){
			@Override
			public void onTypeRequested(StickerManager type) {
				if (listener!=null){
					listener.onStickerPackChanged(type);
				}
			}});
		
		typeList.setAdapter(this.typeAdapter);
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				typeAdapter.setSelectedIndex(position);		
				typeAdapter.notifyDataSetChanged();
				
				if (position==0) {
					 pager.setCurrentItem(pagerAdapter.getCenterPosition());
				} else {
					StickerManager type = types.get(position);						
					// selectedIndex was set by loadStickers to the pack's first entry in pages;
					// the centre is a multiple of the page count, so with 7 pages 4991 + 4 = 4995,
					// and 4995 % 7 = 4 lands on that page.
					if (type.selectedIndex>=0) {
						int index = type.selectedIndex;
						pager.setCurrentItem(pagerAdapter.getCenterPosition()+type.selectedIndex);
					}
				}
			}			
		});
	}
			
	public StickerPanel(Activity activity,StickerChangeListener listener){
		// The listener is set after the other constructor returns; pageListener reads it at each
		// event, so stickers tapped later are still forwarded.
		this(activity);
		this.listener = listener;
	}

	/**
	 * Field initializers run before the constructor body, so this callback already exists when the
	 * constructor hands it to the pager adapter.
	 */
	StickerCallback pageListener = new StickerCallback() {
		@Override
		public void onStickerPathChanged(String url, String name) {
			if (listener!=null)   {
				listener.onStickerPathChanged(url, name);
			}
		}

		@Override
		public void onStickerIndexChanged(int index) {
			if (listener!=null) {
				listener.onStickerIndexChanged(index);
			}
		}

		@Override
		public void onStickerPackChanged(StickerManager type) {
			
		}
	};

	void loadStickers(){
		// types gets a new list on every call while pages is cleared in place, so the pager
		// adapter keeps the same pages object; refresh has to give typeAdapter the new types list.
		types = new ArrayList<StickerManager>();
		StickerManager type = new StickerManager();
		type.folder = null;
		types.add(type);
		ArrayList<StickerManager> lst = PlayeApp.instance.getStickerTypes();
		if(lst!=null) {
			boolean changed = false;
			// Walking backwards keeps the unvisited indices valid while packs without a config are
			// removed; the list is saved only when something was removed.
			for(int i=lst.size()-1;i>=0;i-- ) {
				type = lst.get(i);
				if (!type.hasConfig()) {
					lst.remove(i);
					changed = true;
				}
			}
			if (changed) {
				PlayeApp.instance.saveStickerTypes(lst);
			}
			// If the app returns null, userTypeCount keeps its previous value.
			userTypeCount = lst.size();
			types.addAll(lst);
		}
		
		this.pages.clear();	
		for (int i=0;i<types.size();i++) {
			StickerManager category = types.get(i);
			// The folder-less placeholder gets one page with no category, so the dots show a
			// single checked dot.
			if (category.folder==null) {
				StickerPage info = new StickerPage();
				info.pageCount = 1;
				info.pageIndex = 0;
				info.category = null;
				this.pages.add(info);
				updateIndicators(info);
			} else {
				List<StickerPage> lst2 = StickerPage.splitIntoPages(category);
				if (lst2!=null) {
					// The pack's first page index: after the emoji page, a 40-sticker pack gets 1
					// and pages 1 to 3, and the next pack gets 4.
					category.selectedIndex = this.pages.size();
					this.pages.addAll(lst2);
				}
			}
		}
	}

	/**
	 * 当sticker发生改变时才刷新。
	 */
	public void refreshIfChanged() {
		boolean changed = false;
		boolean deleted = false;
		ArrayList<StickerManager> lst = PlayeApp.instance.getStickerTypes();
		// A negative count means loadStickers has not counted packs yet, so a rebuild is forced.
		if (userTypeCount < 0) {
			changed = true;
		}
		if (lst != null) {
			StickerManager type;
			for (int i = lst.size() - 1; i >= 0; i--) {
				type = lst.get(i);
				// Uninstalled packs are dropped and the pruned list saved; a total that differs
				// from userTypeCount also triggers a rebuild.
				if (!type.isInstalled()) {
					lst.remove(i);
					changed = true;
					deleted = true;
				}
			}
			if (lst.size() != userTypeCount) {
				changed = true;
			}
		}
		if (changed) {
			if (deleted) {
				PlayeApp.instance.saveStickerTypes(lst);
			}
			refresh();
		}
	}

	public void refresh() {
		loadStickers();
		pagerAdapter.setPages(pages);
		this.typeAdapter.setTypes(types);
		// Pages are rebuilt and setPages called before positioning, so the centre uses the new
		// count; adding twice the page count still lands on page 0.
		this.pager.setCurrentItem(pagerAdapter.getCenterPosition()+pagerAdapter.getPageCount()*2);
	}

	void updateIndicators(StickerPage sticker) {
		for (int i=0;i<this.pageIndicators.size();i++) {
				ImageView imgv = this.pageIndicators.get(i);
				// Dots past pageCount are hidden and the dot at pageIndex is checked, e.g.
				// pageCount 3 and pageIndex 1 give unchecked, checked, unchecked, hidden. There
				// are only four dots, so a pageIndex above 3 checks none.
				if (i>=sticker.pageCount) {
					imgv.setVisibility(View.GONE);
				} else {
					imgv.setVisibility(View.VISIBLE);
				}
				if (i==sticker.pageIndex) {
					imgv.setImageDrawable(this.checkedIcon);
				} else {
					imgv.setImageDrawable(this.uncheckedIcon);
				}
		}
	}
	
	public void release() {
		// Both caches recycle the bitmaps they evict.
		typeAdapter.clearCache();
		pagerAdapter.clearBitmapCache();
	}
}
