/*
 * Serves a looping pager over a list of DiscoveryPagerInfo: it reports a huge count and maps each
 * pager position onto the list by modulo. Each page inflates a layout whose DiscoveryImageView is
 * tagged with its info and handed to HandleImage.addImage to load. Destroying a page passes the
 * view to removeImageView. Clicks and image recycle callbacks are routed back to the same
 * HandleImage.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevik.playe.R;
import com.ixvidex.costom.DiscoveryImageView;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.entity.DiscoveryPagerInfo;

import java.util.ArrayList;

public class DiscoveryPagerAdapter extends PagerAdapter implements View.OnClickListener{

	private ArrayList<DiscoveryPagerInfo> list;
	private LayoutInflater flateInflater = null;
	private Context context;
	
	public void update(ArrayList<DiscoveryPagerInfo> list){
		this.list = list;
		notifyDataSetChanged();
	}
	
	public DiscoveryPagerAdapter(Context context,ArrayList<DiscoveryPagerInfo> list,HandleImage handleImage) {
		this.list = list;
		this.context = context;
		flateInflater = LayoutInflater.from(context);	
		this.handleImage = handleImage;
	}

	@Override
	public int getCount() {
		// Virtual count. With 3 items, position 7 maps to 7 % 3 = 1.
		return Integer.MAX_VALUE;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so update()
		// refreshes the visible images.
		return POSITION_NONE;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// With an empty or missing list the view is not removed from the container.
		if (list == null || list.size() == 0) return;		
	
		if (object == null) return;
		
		View item =  (View)object;
		int realPosition = position % list.size();
		DiscoveryImageView imageView = (DiscoveryImageView) item.findViewById(R.id.pager_icon);
		// The tag is reset to the info at this position in the current list before removeImageView
		// sees the view.
		imageView.setTag(list.get(realPosition));
		if (handleImage!=null)
			handleImage.removeImageView(imageView);

		container.removeView(item);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View item = null; 
		// An empty list yields null in place of a page.
		if (list == null || list.size() == 0) return item;
				
		int realPosition = position % list.size();
		DiscoveryPagerInfo info = list.get(realPosition);
		
		 item = flateInflater.inflate(R.layout.layout_discovery_pagerimg, null);
		DiscoveryImageView imageView = (DiscoveryImageView) item.findViewById(R.id.pager_icon);
		imageView.setTag(info);
		showImageView(imageView);
		container.addView(item);
		return item;
	}
	
	
	/**
	 * When an image view recycles, it is passed through showImageView again so the handler reloads
	 * its image.
	 */
	recycleCbImageView.InterfaceImageViewRecycleCb interfaceImageViewRecycleCb = new recycleCbImageView.InterfaceImageViewRecycleCb() {
		@Override
		public void recycleCb(View imageview) {
			showImageView(imageview);
		}
	};
	
	HandleImage handleImage;
	
	@Override
	public void onClick(View v) {
		handleImage.addClick(v);
	}
	
	/**
	 * The view must be a DiscoveryImageView, or the cast throws.
	 */
	public void showImageView(View view) {
		DiscoveryImageView roundImageView = (DiscoveryImageView) view;
		roundImageView.setRecycleCb(interfaceImageViewRecycleCb);
		roundImageView.setOnClickListener(this);
		//回调添加图片
		if (handleImage!=null)
			handleImage.addImage(roundImageView);
	}
	
	public interface HandleImage{
		public void addImage(View view);
		public void removeImageView(View view);
		public void addClick(View view);
	}
}
