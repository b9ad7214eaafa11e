/*
 * Shows a list of menu groups, each row giving a group's title and icon. A group with sub-items
 * also fills a nested ListView through the inner SubMenuAdapter. Rows use two view types, plain
 * and group, so a recycled view comes back with the layout it was inflated from. A row is locked
 * unless userLevel is -1 or above the group's requiredLevel, and a locked row shows its disable
 * layer. Tapping a sub-item sends that sub-item's requiredLevel to the listener.
 */
package com.ralrevik.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevik.customview.UserProfileView;
import com.ralrevik.playe.R;

import java.util.List;

public class ExpandableMenuAdapter extends BaseAdapter {
	private List<MenuGroup> groups;
	private Context context;
	private int limitCount;
	private int userLevel;
	UserProfileView.MenuItemListener listener;

	@Override
	public int getCount() {
		// A null list gives an empty menu. A positive limitCount replaces the list size, and zero
		// or a negative value shows every group.
		return groups == null ? 0 : (limitCount > 0) ? limitCount : groups.size();
	}

	@Override
	public Object getItem(int position) {
		return getGroup(position);
	}

	public MenuGroup getGroup(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		MenuGroup group = getGroup(position);
		// Type 1 is the group layout with a sub-menu and type 0 is the plain item. Both values
		// must stay below getViewTypeCount.
		return (group != null && group.hasSubItems() == true) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View item = convertView;
		MenuGroup group = getGroup(position);
		// A recycled view shares this position's view type, so it already has the right layout and
		// only needs rebinding.
		if (item == null) {
			if (group.hasSubItems()) {
				item = LayoutInflater.from(context).inflate(R.layout.playe_left_menu_groupitem, parent,
						false);
			} else {
				item = LayoutInflater.from(context).inflate(R.layout.playe_left_menu_item, parent, false);
			}
		}

		TextView tv = (TextView) item.findViewById(R.id.tvName);
		tv.setText(group.title);
		ImageView iv = (ImageView) item.findViewById(R.id.imgvIcon);
		iv.setBackgroundResource(group.iconRes);

		boolean locked = !isUnlocked(position);

		if (group.hasSubItems()) {
			ImageView arrowIcon = (ImageView) item.findViewById(R.id.imgvDownarrow);
			ListView lv = (ListView) item.findViewById(R.id.lvSubMenu);
			// A new SubMenuAdapter is made on every bind, so a recycled group row shows the
			// sub-items of its current group.
			lv.setAdapter(new SubMenuAdapter(context, group.subItems));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
					// The group is looked up again at click time from the captured position, and
					// pos is bounds-checked before indexing its sub-items.
					MenuGroup g = getGroup(position);
					if (listener != null && g != null && g.subItems != null && g.subItems.size() > pos) {
						MenuGroup subItem = g.subItems.get(pos);
						if (subItem != null) {
							listener.onMenuItemClick(subItem.requiredLevel);
						}
					}
				}
			});
		}
		LinearLayout ll = (LinearLayout) item.findViewById(R.id.llDisableLayer);
		// If the layout has no disable layer, the locked state is not shown at all.
		if (ll != null) {
			if (locked)
				ll.setVisibility(View.VISIBLE);
			else
				ll.setVisibility(View.GONE);
		}

		return item;
	}

	public boolean isUnlocked(int position) {
		// The comparison is strict: with userLevel 5, a group needing level 4 is unlocked, but one
		// needing 5 is locked.
		return userLevel == -1 || getGroup(position).requiredLevel < userLevel;
	}

	/**
	 * Lists one group's sub-items with the sub-item layout. It reads only title and iconRes.
	 */
	public class SubMenuAdapter extends BaseAdapter {
		private List<MenuGroup> subItems;
		private Context context;

		public SubMenuAdapter(Context context, List<MenuGroup> subItems) {
			this.context = context;
			this.subItems = subItems;
		}

		@Override
		public int getCount() {
			return subItems == null ? 0 : subItems.size();
		}

		@Override
		public Object getItem(int position) {
			return getSubItem(position);
		}

		public MenuGroup getSubItem(int position) {
			return subItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuGroup group = getSubItem(position);
			View item = convertView;
			if (item == null) {
				item = LayoutInflater.from(context).inflate(R.layout.playe_left_menu_subitem, parent, false);
			}

			TextView tv = (TextView) item.findViewById(R.id.tvName);
			tv.setText(group.title);
			ImageView iv = (ImageView) item.findViewById(R.id.imgvIcon);
			iv.setBackgroundResource(group.iconRes);
			return item;
		}
	}

	/**
	 * Used for both groups and sub-items. Any non-null subItems list, even an empty one, makes
	 * hasSubItems true and selects the group layout.
	 */
	public static class MenuGroup {
		public String title;
		public int iconRes;
		public List<MenuGroup> subItems;
		public int requiredLevel;

		public Boolean hasSubItems() {
			return subItems != null;
		}
	}
}
