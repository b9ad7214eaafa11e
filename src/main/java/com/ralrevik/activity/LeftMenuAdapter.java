/*
 * Builds and draws the cells of a left navigation menu laid out in columnCount columns.
 * rebuildItems refills the list in three sections: main items, optional wallet items, then
 * settings items. Which items show depends on whether the region is Singapore and on the deals
 * flag. Blank padding cells (menuId -1) fill out rows, and the divider flags are rewritten so only
 * section-ending rows keep them. getView tints each icon with theme colors and decodes it through
 * an optional BitmapCache. getCount is 0 until rebuildItems has run.
 */
package com.ralrevik.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.user.UserProfile2;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.region2.RegionManager;

import java.util.ArrayList;

public class LeftMenuAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<MenuItem> items;
	private int columnCount = 0;
	int iconColor, textColor;
	private BitmapCache bitmapCache;

	/**
	 * Both theme attributes are resolved once here through one reused TypedValue, and its data
	 * field is kept as the color value.
	 */
	public LeftMenuAdapter(Context context, int columnCount, BitmapCache bitmapCache) {
		inflater = LayoutInflater.from(context);
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.LeftMenuIconColor, tv, true);
		iconColor = tv.data;

		context.getTheme().resolveAttribute(R.attr.LeftMenuTextColor, tv, true);
		textColor = tv.data;
		this.columnCount = columnCount;

		this.bitmapCache = bitmapCache;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getMenuItem(position);
	}

	public MenuItem getMenuItem(int position) {
		// An empty or null list returns null instead of throwing, but an out-of-range position on
		// a non-empty list still throws.
		if (items == null || items.size() == 0)
			return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = inflater.inflate(R.layout.playe_left_menu_item_new, parent, false);
		}
		MenuItem item = items.get(position);
		ImageView imgvIcon = (ImageView) itemView.findViewById(R.id.imgvIcon);
		ImageView imgvNew = (ImageView) itemView.findViewById(R.id.imgvNew);
		TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
		LinearLayout llLine = (LinearLayout) itemView.findViewById(R.id.llLine);
		FrameLayout flContainer = (FrameLayout) itemView.findViewById(R.id.flIcon);
		
		UserProfile2 profile = null;
		int iconRes = 0;

		// A padding cell keeps its grid slot but hides its icon and name, and it still goes
		// through the divider handling below.
		if (item.menuId != -1) {
			flContainer.setVisibility(View.VISIBLE);
			tvName.setVisibility(View.VISIBLE);

			// login / logout entry
			if (item.menuId == 1000000) {
				// For the login entry, a profile whose points equal 1 shows log out, and no
				// profile or any other value shows login/register.
				profile = PlayeApp.instance.getProfile();
				if (profile != null && profile.points == 1)
					tvName.setText(R.string.STR_LOG_OUT);
				else
					tvName.setText(R.string.STR_LOGIN_OR_REGISTER);
			} else
				tvName.setText(item.textRes);

			// deals entry
			if (item.menuId == 31) {
				// The deals entry picks both its text and its icon from the deals flag, overriding
				// the text set above and ignoring item.iconRes.
				if (PlayeApp.instance.isShowDeals()) {
					tvName.setText(R.string.STR_PLAYE);
					iconRes = R.drawable.ic_menu_playe;
				} else {
					tvName.setText(R.string.STR_DEALS);
					iconRes = R.drawable.ic_menu_deals;
				}
			} else {
				iconRes = item.iconRes;
			}

			
			// The cache key depends on menuId and the icon resource, so an entry whose icon changes
			// gets its own cached bitmap.
			String key = "leftmenu_" + item.menuId + "_" + iconRes;
			Bitmap bitmap = null;
			// Without a cache nothing is decoded, so the bitmap stays null and the icon is
			// cleared.
			if (bitmapCache != null) {
				bitmap = bitmapCache.getBitmap(key);
				// A recycled bitmap can't be drawn, so it counts as a miss, and the fresh decode
				// replaces the cache entry.
				if (bitmap != null && bitmap.isRecycled())
					bitmap = null;

				if (bitmap == null) {
					// Running out of memory leaves the icon blank instead of crashing. A null
					// decode result is not cached, so it is retried on the next bind.
					try {
						bitmap = BitmapFactory.decodeResource(itemView.getContext().getResources(), iconRes);
						if (bitmap != null)
							bitmapCache.putBitmap(key, bitmap);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}

			}

			if (bitmap != null)
				imgvIcon.setImageBitmap(bitmap);
			else
				imgvIcon.setImageDrawable(null);

			if (item.showNewBadge)
				imgvNew.setVisibility(View.VISIBLE);
			else
				imgvNew.setVisibility(View.GONE);
			
			// The color filter tints at draw time and leaves the shared cached bitmap itself
			// unchanged.
			imgvIcon.setColorFilter(iconColor);
			tvName.setTextColor(textColor);
		} else {
			flContainer.setVisibility(View.INVISIBLE);
			tvName.setVisibility(View.INVISIBLE);
		}

		// The divider state is set for every row, padding included, so a recycled view never keeps
		// another row's state.
		if (item.showDivider)
			llLine.setVisibility(View.VISIBLE);
		else
			llLine.setVisibility(View.GONE);

		return itemView;
	}

	/**
	 * Each call clears the list and appends the sections in a fixed order. Passing notify as false
	 * lets the caller refresh later.
	 */
	public void rebuildItems(boolean hasWalletMenu, boolean notify) {
		if (items == null)
			items = new ArrayList<MenuItem>();
		items.clear();

		addMainItems();
		if (hasWalletMenu)
			addWalletItems();
		addSettingItems();

		// hide the divider on the last row
		int size = items.size();
		// With columnCount 3, 10 items leave remainder 1, so only index 9 loses its divider, and 9
		// items give remainder 0, so indices 6 to 8 lose it. columnCount must be positive for the
		// modulo.
		int remainder = size % columnCount;
		for (int i = size - (remainder == 0 ? columnCount : remainder); i < size; i++) {
			items.get(i).showDivider = false;
		}

		if (notify)
			notifyDataSetChanged();
	}

	private void addItem(MenuItem item) {
		// Hidden items are left out of the list rather than kept invisible, so the row arithmetic
		// counts only shown cells.
		if (item.visible)
			items.add(item);
	}

	/**
	 * The badge flag on padding is never read, because getView handles the badge only for menuId
	 * other than -1.
	 */
	private void addPadding(int count) {
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				MenuItem item = new MenuItem();
				item.menuId = -1;
				item.iconRes = 0;
				item.textRes = 0;
				item.showNewBadge = true;
				item.showDivider = true;
				item.visible = true;
				addItem(item);
			}
		}
	}

	private void addMainItems() {
		// The flags stand for home, browse store, digital, specials, graphic and discover, in the
		// order those items are added below.
		boolean visibles[] = { true, true, true, false, true, false };
		int paddingCount = 0;
		
		// the screen mode is fixed, so only the default branch is taken
		switch (0) {
		case 1:
		case 2:
		case 3:
		case 4:
			visibles[2] = false;
			visibles[3] = true;
			visibles[4] = false;
			visibles[5] = false;
			paddingCount = 0;
			break;
		default:
			// Outside Singapore the starting flags stay, giving home, browse, digital and graphic
			// with no padding. Singapore without deals ends with the same set. Singapore with
			// deals keeps only home and browse and adds 2 padding cells.
			if (RegionManager.getInstance().getRegion().countryName.equals("Singapore")) {
				if (PlayeApp.instance.isShowDeals()) {
					visibles[0] = true;
					visibles[1] = true; //Browse Store
					for (int i = 2; i < visibles.length; i++)
						visibles[i] = false;
					paddingCount = 2;
					break;
				} else {
					visibles[0] = true;
					visibles[1] = true;
					visibles[2] = true;
					visibles[3] = false;
					visibles[4] = true;
					visibles[5] = false;
					paddingCount = 0;
				}
			}
			break;
		}

		MenuItem item = new MenuItem();
		item.menuId = 0;
		item.iconRes = R.drawable.ic_menu_home;
		item.textRes = R.string.STR_HOME;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[0];
		addItem(item);

		item = new MenuItem();
		item.menuId = 20;
		item.iconRes = R.drawable.ic_menu_browse;
		item.textRes = R.string.STR_BROWSER_STORE;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[1];
		addItem(item);

		item = new MenuItem();
		item.menuId = 26;
		item.iconRes = R.drawable.ic_menu_digital;
		item.textRes = R.string.STR_DIGITAL;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[2];
		addItem(item);

		item = new MenuItem();
		item.menuId = 29;
		item.iconRes = R.drawable.ic_menu_special;
		item.textRes = R.string.STR_SPECIALS;
		item.showNewBadge = true;
		item.showDivider = true;
		item.visible = visibles[3];
		addItem(item);
		
		item = new MenuItem();
		item.menuId = 30;
		item.iconRes = R.drawable.ic_menu_graphic;
		item.textRes = R.string.STR_GRAPHIC;
		item.showNewBadge = true;
		item.showDivider = true;
		item.visible = visibles[4];
		addItem(item);

		item = new MenuItem();
		item.menuId = 27;
		item.iconRes = R.drawable.ic_menu_discover;
		item.textRes = R.string.STR_DISCOVER;
		item.showNewBadge = true;
		item.showDivider = true;
		item.visible = visibles[5];
		addItem(item);

		addPadding(paddingCount);
	}

	private void addWalletItems() {
		// n marks where this section starts, so the divider pass at the end touches only wallet
		// cells.
		int n = items.size();
		// The flags stand for wallet, transactions, vault, collections, wishlist, rewards,
		// achievements, chat and deals.
		boolean visibles[] = { true, true, true, true, true, true, true, true, true };
		int paddingCount = 0;
		
		// the screen mode is fixed, so only the default branch is taken
		switch (0) {
		case 1:
		case 2:
		case 3:
		case 4:
			for (int i = 2; i < visibles.length; i++)
				visibles[i] = false;
			paddingCount = 1;
			break;
		default:
			// Outside Singapore, wallet through wishlist show with 3 padding cells. Singapore
			// without deals shows transactions, vault, collections and wishlist. Singapore with
			// deals shows transactions, collections and wishlist plus 1 padding cell.
			if (!RegionManager.getInstance().getRegion().countryName.equals("Singapore")) {
				for (int i = 5; i < visibles.length; i++)
					visibles[i] = false;
				paddingCount = 3;
				break;
			} else {
				for (int i = 0; i < visibles.length; i++)
					visibles[i] = true;
				if (PlayeApp.instance.isShowDeals()) {
					visibles[0] = false;
					visibles[2] = false;
					visibles[5] = false;
					visibles[6] = false;
					visibles[7] = false;
					visibles[8] = false;
					paddingCount = 1;
					break;
				} else {
					visibles[5] = false;
					visibles[6] = false;
					visibles[7] = false;
					visibles[8] = false;
					visibles[0] = false;
					paddingCount = 0;
					break;
				}
			}
			
		}

		MenuItem item = new MenuItem();
		item.menuId = 100000038;
		item.iconRes = R.drawable.ic_menu_wallet;
		item.textRes = R.string.STR_PLAYE_WALLET;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[0];
		addItem(item);

		item = new MenuItem();
		item.menuId = 100000033;
		item.iconRes = R.drawable.ic_menu_transactions;
		item.textRes = R.string.STR_TRANSCTION;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[1];
		addItem(item);

		item = new MenuItem();
		item.menuId = 100000037;
		item.iconRes = R.drawable.ic_menu_vault;
		item.textRes = R.string.STR_VAULT;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[2];
		addItem(item);

		item = new MenuItem();
		item.menuId = 100000031;
		item.iconRes = R.drawable.ic_menu_collections;
		item.textRes = R.string.STR_COLLETION;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[3];
		addItem(item);

		item = new MenuItem();
		item.menuId = 100000032;
		item.iconRes = R.drawable.ic_menu_wishlist;
		item.textRes = R.string.STR_WISHLIST;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[4];
		addItem(item);
		
		item = new MenuItem();
		item.menuId = 100000036;
		item.iconRes = R.drawable.ic_menu_rewards;
		item.textRes = R.string.STR_REWAREDS;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[5];
		addItem(item);
		
		item = new MenuItem();
		item.menuId = 100000035;
		item.iconRes = R.drawable.ic_menu_achievements;
		item.textRes = R.string.STR_ACHIEVMENTS;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[6];
		addItem(item);

		item = new MenuItem();
		item.menuId = 28;
		item.iconRes = R.drawable.ic_menu_chat;
		item.textRes = R.string.STR_CHAT;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[7];
		addItem(item);
		
		item = new MenuItem();
		item.menuId = 31;
		item.iconRes = R.drawable.ic_menu_deals;
		item.textRes = R.string.STR_DEALS;
		item.showNewBadge = true;
		item.showDivider = true;
		item.visible = visibles[8];
		addItem(item);

		
		addPadding(paddingCount);

		// keep the divider only on the last row of this section
		int sectionEnd = items.size();
		// lines is the section's cell count divided by columnCount and rounded up, and every cell
		// before the last row loses its divider. With columnCount 4 and 8 cells, lines is 2, so
		// cells n to n+3 lose it. Rows are counted from n, so they match screen rows only when n
		// is a multiple of columnCount.
		int lines = (sectionEnd - n) / columnCount;
		if ((sectionEnd - n) % columnCount > 0)
			lines = lines + 1;
		for (int i = n; i < n + (lines - 1) * columnCount; i++) {
			items.get(i).showDivider = false;
		}
	}

	private void addSettingItems() {
		// The flags stand for settings, about, FAQ, barcode and login/logout, and the default
		// branch hides only settings.
		boolean visibles[] = { true, true, true, true, true };

		// the screen mode is fixed, so only the default branch is taken
		switch (0) {
		case 1:
		case 2:
		case 3:
		case 4:
			visibles[3] = false;
			break;
		default:
			visibles[0] = false;
			break;
		}

		MenuItem item = new MenuItem();
		item.menuId = 50;
		item.iconRes = R.drawable.ic_menu_setting;
		item.textRes = R.string.STR_SETTINGS;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[0];
		addItem(item);

		item = new MenuItem();
		item.menuId = 52;
		item.iconRes = R.drawable.ic_menu_about;
		item.textRes = R.string.STR_ABOUT_US;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[1];
		addItem(item);

		item = new MenuItem();
		item.menuId = 90000039;
		item.iconRes = R.drawable.ic_menu_faq;
		item.textRes = R.string.STR_FAQ;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[2];
		addItem(item);

		item = new MenuItem();
		item.menuId = 100000100;
		item.iconRes = R.drawable.ic_menu_barcode;
		item.textRes = R.string.STR_BARCODE;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[3];
		addItem(item);
		
		item = new MenuItem();
		// getView recognises this menuId and replaces the text with login or logout, so this
		// textRes is not what gets displayed.
		item.menuId = 1000000;
		item.iconRes = R.drawable.ic_menu_logout;
		item.textRes = R.string.STR_LOG_OUT;
		item.showNewBadge = false;
		item.showDivider = true;
		item.visible = visibles[4];
		addItem(item);
	}

	/**
	 * showDivider starts true and is rewritten by the row passes, and visible is read only by
	 * addItem.
	 */
	public static class MenuItem {
		public int menuId, iconRes, textRes;
		public boolean showNewBadge, showDivider, visible;
	}
	
	/**
	 * The caller supplies the cache. getView stores decoded icons under keys built from menuId and
	 * icon resource, and reads them back on later binds.
	 */
	public interface BitmapCache {
		Bitmap getBitmap(String key);
		void putBitmap(String key, Bitmap bitmap);
	}
}
