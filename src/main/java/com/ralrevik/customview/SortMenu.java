/*
 * Drop-down sort menu built on an activity's sort bar: a title bar that toggles a list of
 * SortOption rows, and a title that shows the chosen option. A toggle flips expanded and runs a
 * SlideAnimation on the list container. When the slide ends, refreshLayout sets the margin,
 * visibility and arrow icon to match expanded and repaints the rows. The animating flag drops
 * toggles while a slide runs. Picking a row marks it selected, updates the title, notifies
 * OnSortSelectedListener and collapses the menu.
 */
package com.ralrevik.customview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;

import java.util.List;

public class SortMenu implements View.OnClickListener, AdapterView.OnItemClickListener{
	LinearLayout sortBar;
	LinearLayout titleBar;
	TextView titleText;
	RelativeLayout sortsContainer;
	ListView sortList;
	private ImageView arrowImage;
	SortAdapter adapter;
	OnSortSelectedListener selectListener;
	/**
	 * Row height in pixels, read once from a dimension resource and used to size the list
	 * container.
	 */
	final int itemHeight;
	List<SortOption> sorts;
	Activity activity;
	/**
	 * expanded is the target state: it changes as soon as a toggle starts, before the slide
	 * finishes.
	 */
	Boolean expanded = false;
	int screenWidth = 0;
	float density = 0;
	Boolean animating = false;
	
	/**
	 * Each option carries the string resource used as its row label and in the title.
	 */
	public enum SortOption{
		ENUM_SORT_A_TO_Z(R.string.STR_A_Z),
		
		ENUM_SORT_PROMOTION_RELEASE_DATE(R.string.STR_PROMOTION_RELEASE_DATE),
		
		ENUM_SORT_PRICE_HIGHT_TO_LOW(R.string.STR_PRICE_HIGH_LOW),
		ENUM_SORT_PRICE_LOW_TO_HIGHT(R.string.STR_PRICE_LOW_HIGH),
		ENUM_SORT_MOST_OWNED(R.string.MOST_OWNED),
		ENUM_SORT_RELEASE_DATE(R.string.RELEASE_DATE),
		ENUM_SORT_DATE_OF_PURCHASE(R.string.STR_DATE_OF_PURCHASE),
		ENUM_SORT_PLATFORM(R.string.STR_PLATFORM),
		ENUM_SORT_NEW_RELEASE(R.string.STR_NEW_RELEASE),

        ENUM_SORT_REWARDS_HIGH_LOW(R.string.STR_REWARDS_HIGH_LOW),
        ENUM_SORT_REWARDS_LOW_HIGH(R.string.STR_REWARDS_LOW_HIGH),
		ENUM_SORT_CLEAR(R.string.STR_CLEAR);
		
		private int labelRes;
		private SortOption(int resId){
			labelRes = resId;
		}
		
		public int getLabelRes(){
			return labelRes;
		}
	}
	/**
	 * 
	 * <p>Description: constructor </p>
	 * @param context
	 *		activity init this menu
	 * @param options
	 * 		sort options this menu will display
	 */
	public SortMenu(Activity context,List<SortOption> options){
		activity = context;
		sorts = options;
		sortBar = (LinearLayout) context.findViewById(R.id.llSortBar);
		titleBar = (LinearLayout) context.findViewById(R.id.llSotrTitleBar);
		titleText = (TextView) context.findViewById(R.id.tvSortTitle);
		sortsContainer = (RelativeLayout) context.findViewById(R.id.rl_sorts);
		sortList = (ListView) context.findViewById(R.id.lvSorts);
		arrowImage = (ImageView) titleBar.findViewById(R.id.imgvDownarrow);
		titleBar.setOnClickListener(this);
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		screenWidth = dm.widthPixels;
		density = dm.density;
		// Per-row height is the item dimension. E.g. 144px, 5 options and density 3 give a list
		// of 5 * 144 + 4 * 3 = 732px, the divider allowance added once.
		itemHeight = (int) (context.getResources().getDimension(R.dimen.LEFT_MENU_ITEM_DEFAULT_HEIGHT));

		adapter = new SortAdapter(context, options);
		sortList.setAdapter(adapter);
		sortList.setDivider(new ColorDrawable(0xff404145));  //set sort item's divider
		sortList.setDividerHeight(1);
		sortList.setOnItemClickListener(this);
		// The menu starts collapsed, with the container hidden behind a negative bottom margin.
		refreshLayout();
	}
	
	/**
	 * The adapter does not notify its list here. The selection mark repaints when refreshLayout
	 * calls notifyDataSetChanged, for example at the end of a toggle.
	 */
	public void selectSort(SortOption option){
		if(adapter != null){
			adapter.setSelected(option);
			updateTitle(option);
		}
	}
	
	public void setSelectListener(OnSortSelectedListener listener){
		selectListener = listener;
	}
	void animateToggle(){
		// The slide picks its direction from the container's current margin, not from expanded.
		// refreshLayout applies the final state when the slide ends.
		SlideAnimation anim = new SlideAnimation(sortsContainer);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				refreshLayout();
				animating = false;
			}
		});
		sortsContainer.startAnimation(anim);
	}
	
	void refreshLayout(){//width is absolute. height is calculate by dimensions
		// A height spec of 0 is UNSPECIFIED mode, so only the width is fixed, at the screen width
		// less 10 dp.
		sortsContainer.measure(View.MeasureSpec.makeMeasureSpec((int) (screenWidth-10*density), View.MeasureSpec.EXACTLY), 0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sortsContainer.getLayoutParams();
		// The height is computed, not measured: option count times itemHeight, plus divider lines.
		lp.height = sorts.size()*itemHeight + (int) ((sorts.size()-1)*density);//div. line height
		if(!expanded){
			arrowImage.setImageResource(R.drawable.btn_dropdown_collection);
			// When collapsed, the margin is minus the height, which is the start point a slide-in
			// expects, and GONE removes the container from layout.
			lp.bottomMargin = -lp.height;
			sortsContainer.setVisibility(View.GONE);
		}else{
			lp.bottomMargin = 0;
			arrowImage.setImageResource(R.drawable.btn_uparrow_collection);
			sortsContainer.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}
	
	void updateTitle(SortOption option){
		String title;
		// ENUM_SORT_CLEAR shows the plain STR_SORT text. Any other option shows STR_SORT, a dash
		// and its label; for example, ENUM_SORT_A_TO_Z gives the STR_SORT text, then " - ", then
		// the STR_A_Z text.
		switch(option){
		case ENUM_SORT_CLEAR:{
			
			titleText.setText(R.string.STR_SORT);
			break;
			
		}
		default:{
			title = activity.getResources().getText(R.string.STR_SORT).toString()+" - "
					+activity.getResources().getText(option.getLabelRes());
			titleText.setText(title);
			break;
		}
		}
	}
	
	void toggle(){
		// A toggle while a slide is running is ignored, so expanded never gets more than one step
		// ahead of the animation.
		if(!animating){
			animating = true;
			expanded = !expanded;
			animateToggle();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.llSotrTitleBar:{
			toggle();
			break;
		}
		default:{
			break;
		}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions index the same list the adapter shows.
		SortOption option = sorts.get(position);
		selectSort(option);
		if(selectListener != null){
			selectListener.onSortSelected(option);
		}
		// Collapses the menu after a pick. If a slide is still running, this toggle is dropped and
		// the menu stays as it is.
		toggle();
	}
	
	public void setVisibility(int visibility){
		if(sortBar != null){
			sortBar.setVisibility(visibility);
		}
	}
	
	public interface OnSortSelectedListener{
		public void onSortSelected(SortOption option);
	}
	public class SortAdapter extends BaseAdapter {
		private Context context;
		private List<SortOption> sorts;
		private SortOption selected;
		
		/**
		 * 
		 * 
		 * @param context
		 *            the context to inflate views
		 * @param array
		 *            the data object array
		 */
		public SortAdapter(Context context, List<SortOption> array) {
			super();
			this.context = context;
			this.sorts = array;
			if (sorts != null) {
				// The first option starts selected. A non-null empty list makes get(0) throw
				// IndexOutOfBoundsException.
				this.selected = sorts.get(0);//mark first sort item selected.
			}
		}

		public void setSelected(SortOption sort) {
			selected = sort;
		}

		public int getCount() {
			return sorts == null ? 0 : sorts.size();
		}

		public SortOption getSort(int position) {
			return sorts.get(position);
		}

		public Object getItem(int position) {
			return getSort(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SortOption current = getSort(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.playe_sort_item, parent, false);
			}

			TextView textView = null;
			textView = (TextView) convertView.findViewById(R.id.tvName);

			textView.setText(current.getLabelRes());
			
			ImageView selectedMark = (ImageView)convertView.findViewById(R.id.imgvDown);
			// Identity comparison is exact for enum constants.
			if (current == selected) {
				// show the selected mark
				selectedMark.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the mark's space, so the row layout does not shift.
				selectedMark.setVisibility(View.INVISIBLE);
			}

			// ENUM_SORT_CLEAR uses its own text colour. Every other row resets to the normal
			// colour, because a recycled row keeps the colour it had before.
			if(current == SortOption.ENUM_SORT_CLEAR){
				textView.setTextColor(context.getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
			}else{
				textView.setTextColor(context.getResources().getColor(R.color.COLOR_NORMAL_TEXT));
			}
			
			PlayeUtils.debugLog("position = "+position+" : "+selectedMark.getVisibility());
			return convertView;
		}
	}
}
