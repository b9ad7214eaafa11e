/*
 * Builds a composite view from the inflated discovery layout: an endlessly scrolling banner pager
 * with a row of indicator dots, fed by list_head, and a grid of ten fixed category tiles filled in
 * init from drawable and string resources. Every constructor runs init, which fills list_banner,
 * inflates the layout into this view, and then calls initPager and initGrid, so both find their
 * child views by id only after inflation. The pager has no pages until updateHead supplies
 * list_head and rebuilds the dots and adapter. Tapping a banner image passes the view to the
 * HandleImage callback, and tapping a grid tile starts GovernmentAcitivity with that tile's title
 * and drawable id.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralrevik.playe.R;
import com.ixvidex.entity.DiscoveryPagerInfo;
import com.ixvidex.mechat.DiscoveryPagerAdapter;
import com.ixvidex.mechat.GovernmentAcitivity;

import java.util.ArrayList;
import java.util.List;

public class MyLinearLayout extends LinearLayout{
	
	private DeViewPager viewPager;
	private View view;
	private LinearLayout viewGroup;
	/**
	 * Grid tile data: each DiscoveryPagerInfo holds a drawable resource id in action and a
	 * localized label in title.
	 */
	private List<Object> list_banner;
	/**
	 * Banner data; entries are cast to DiscoveryPagerInfo and their imgUrl is loaded into each
	 * page.
	 */
	private List<Object> list_head;
	private CustomerPagerAdapter customerPagerAdapter;
	/**
	 * One dot per banner entry, rebuilt by initPager and recoloured by setImageBackground.
	 */
	private ImageView[] tips;
	/**
	 * Number of banner entries, used to fold the pager's very large positions back into a dot
	 * index.
	 */
	private int pageNum = 0;
	/**
	 * Receives each banner tap through addClick, with the tapped image view whose tag holds its
	 * DiscoveryPagerInfo.
	 */
	private DiscoveryPagerAdapter.HandleImage handleImage;
	private GridView gridView;
	/**
	 * Holder of the grid row most recently bound by GridAdapter.getView; reassigned on every call.
	 */
	ViewHolder viewHolder;
	
	public MyLinearLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}
	public MyLinearLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	public MyLinearLayout(Context context) {
		super(context);
		init(context);
	}
	public void setHandleImage(DiscoveryPagerAdapter.HandleImage handleImage){
		this.handleImage = handleImage;
	}
	public List<Object> getList_head() {
		return list_head;
	}
	public void setList_head(List<Object> list_head) {
		this.list_head = list_head;
	}
	public List<Object> getList_banner() {
		return list_banner;
	}
	public void setList_banner(List<Object> list_banner) {
		this.list_banner = list_banner;
	}
	/**
	 * Replaces the banner data and rebuilds the dots and adapter; setList_head only stores the
	 * list and leaves the pager showing its old pages.
	 */
	public void updateHead(List<Object> list_head){
		this.list_head = list_head ;
		initPager();
	}
	private void init(Context context){
		list_banner = new ArrayList<Object>();
		DiscoveryPagerInfo item = new DiscoveryPagerInfo();
		item.action = R.drawable.btn_e_government;
		item.title = getResources().getString(R.string.STR_E_GOVERNMENT);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.btn_province;
		item.title = getResources().getString(R.string.STR_PROVINCE);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.btn_entertainment;
		item.title = getResources().getString(R.string.STR_ENTERTAINMENT);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.btn_organization;
		item.title = getResources().getString(R.string.STR_ORGANIZATION);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.icon_business;
		item.title = getResources().getString(R.string.STR_BUSINESS);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.icon_sport;
		item.title = getResources().getString(R.string.STR_SPORT);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.icon_it;
		item.title = getResources().getString(R.string.STR_IT_AND_TELCO);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.icon_idol;
		item.title = getResources().getString(R.string.STR_IDOL);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.icon_news;
		item.title = getResources().getString(R.string.STR_NEWS);
		list_banner.add(item);
		
		item = new DiscoveryPagerInfo();
		item.action = R.drawable.icon_polri;
		item.title = getResources().getString(R.string.STR_POLRI);
		list_banner.add(item);
		// Passing true attaches the inflated children directly to this layout, so later
		// findViewById calls on this view reach them.
		view = LayoutInflater.from(context).inflate(R.layout.layout_govement_discovery, this, true);
		
		// At construction list_head is still null, so initPager only looks up its views and
		// returns before building dots or an adapter.
		initPager();
		initGrid();
	}
	/**
	 * Rebuilds the dot row from list_head and installs a new adapter; on a null list it returns
	 * early and leaves any earlier dots and adapter in place.
	 */
	private void initPager(){
		viewPager = (DeViewPager) findViewById(R.id.head_pager);
		viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		if(list_head==null)return;
		pageNum = list_head.size();
		// An empty list gives zero dots, and the adapter then creates no pages.
		tips = new ImageView[pageNum];
		viewGroup.removeAllViews();
		for (int i = 0; i < tips.length; i++) {
			
			ImageView imageView = new ImageView(getContext());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			tips[i] = imageView;
			// The first dot starts lit, which matches the entry the pager opens on below.
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
			} else {
				tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
			}
			// These WRAP_CONTENT params replace the 10-by-10 params set above when the dot is
			// added, so each dot takes its drawable's size plus the side margins.
			LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN);
			layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.NORMAL_LITTLE_MARGIN);
			viewGroup.addView(imageView, layoutParams);
		}

		// Setting a fresh adapter discards pages built for the previous list.
		customerPagerAdapter = new CustomerPagerAdapter();
		viewPager.setAdapter(customerPagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Positions can be far beyond the entry count, so the modulo folds them into dot
				// range: with 4 entries, position 401 lights dot 1; the size check avoids a modulo
				// by zero on an empty list.
				int pageSize = pageNum;
				if (pageSize > 0) {
					setImageBackground(arg0 % pageSize);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// With several entries the pager opens far from 0 so it can be swiped both ways;
		// tips.length*100 is a multiple of the entry count, so it lands on entry 0, e.g. 3 entries
		// give position 300.
		if(pageNum==1){
			viewPager.setCurrentItem(0);
		}else
			viewPager.setCurrentItem(tips.length*100);
		
	
	}
	/**
	 * Lights only the dot at selectItems and resets the rest; an index outside the dot range
	 * leaves every dot unlit.
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.icon_banner_dot_over);
			} else {
				tips[i].setBackgroundResource(R.drawable.icon_banner_dot);
			}
		}
	}
	/**
	 * The grid reads list_banner, which init filled before this call, so all ten tiles appear at
	 * once.
	 */
	private void initGrid(){
		gridView = (GridView) findViewById(R.id.banner_grid);
		gridView.setAdapter(new GridAdapter());
	}
	
	//LOGO适配器	
		public class GridAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return list_banner.size();
			}

			@Override
			public Object getItem(int arg0) {
				return list_banner.get(arg0);
			}

			@Override
			public long getItemId(int arg0) {
				return arg0;
			}

			@Override
			public View getView(int arg0, View arg1, ViewGroup arg2) {
				if(arg1==null){
					arg1 = LayoutInflater.from(getContext()).inflate(R.layout.layout_goverment_banner_item, null);
					viewHolder = new ViewHolder();
					viewHolder.banner_img = (RecyclerImageView) arg1.findViewById(R.id.banner_img);
					viewHolder.banner_title = (TextView)arg1.findViewById(R.id.banner_title);
					arg1.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder) arg1.getTag();
				}
				// Captured as final so the click listener below opens the activity for this tile;
				// each bind replaces the listener of a reused row.
				final DiscoveryPagerInfo item = (DiscoveryPagerInfo) list_banner.get(arg0);
				viewHolder.banner_title.setText(item.title);
				DisplayMetrics outMetrics = getResources().getDisplayMetrics();
				// Tiles load as squares a quarter of the screen width, e.g. 270 by 270 pixels on a
				// 1080-pixel-wide screen; item.action is a drawable resource id here, not a URL.
				Picasso.with(getContext()).load(item.action).resize(outMetrics.widthPixels / 4, outMetrics.widthPixels / 4).into(viewHolder.banner_img);
				viewHolder.banner_img.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						// The activity receives the tile title under "param" and the drawable id
						// under "action".
						Intent intent = new Intent(getContext(), GovernmentAcitivity.class);
						intent.putExtra("param", item.title);
						intent.putExtra("action", item.action);
						getContext().startActivity(intent);
					}
				});
				
				return arg1;
			}
			
		}
		public static class ViewHolder{
			
			public RecyclerImageView banner_img;
			public TextView banner_title;
		}
		
	/**
	 * Reports Integer.MAX_VALUE pages so the banner scrolls without end; each position maps onto
	 * list_head by modulo.
	 */
	public class CustomerPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and recreate every page on a data change
			// instead of keeping pages built from old data.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are only added when the list is non-empty, so with a null or empty list there
			// is no view to remove.
			if (list_head != null && list_head.size() != 0 && object != null) {
				container.removeView((View) object);
			}
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = null ;
			if (list_head != null && list_head.size() != 0) {
				// Same modulo as the dot listener, e.g. position 302 with 3 entries shows entry 2,
				// so the page and the lit dot agree.
				int index = position % list_head.size(); 
				final DiscoveryPagerInfo info =(DiscoveryPagerInfo) list_head.get(index);
				view = LayoutInflater.from(getContext()).inflate(R.layout.layout_discovery_pagerimg, null);
				DiscoveryImageView imageView = (DiscoveryImageView) view.findViewById(R.id.pager_icon);
				DisplayMetrics outMetrics = getResources().getDisplayMetrics();
				// The image is centre-cropped to the full screen width by half of it, e.g. 1080 by
				// 540 pixels.
				Picasso.with(getContext()).load(info.imgUrl).centerCrop().resize(outMetrics.widthPixels, outMetrics.widthPixels / 2).into(imageView);
				// The tag carries the entry to the HandleImage callback, which receives only the
				// view.
				imageView.setTag(info);
				imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						handleImage.addClick(v);
					}
				});
				container.addView(view);
			}
			return view;
		}
	}	
}
