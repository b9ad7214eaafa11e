/*
 * Fills a horizontal list in the activity with MediaData thumbnails and shows a play button on
 * video items. Each bound image view gets the shared recycle callback and is handed to
 * MediaGalleryListener.onImageBound, and the caller supplies the bitmap. If a view later finds its
 * bitmap missing or recycled, the callback binds it again. Item clicks pass the row's image view
 * and its position to onItemSelected.
 */
package com.ralrevik.customview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralrevik.callback.ImageRecycleListener;
import com.ralrevik.data.MediaData;
import com.ralrevik.playe.R;

import java.util.ArrayList;
import java.util.List;

public class MediaGalleryView implements AdapterView.OnItemClickListener{
	HorizontalListView listView = null;
	MediaAdapter adapter = null;
	
	public MediaGalleryView(Activity activity, ArrayList<Object> data, MediaGalleryListener listener){
		this.listener = listener;
		listView = (HorizontalListView) activity.findViewById(R.id.hlsVideoAndPics);
		adapter = new MediaAdapter(activity, data);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Swaps in a new list reference. Use refresh instead when the current list was changed in
	 * place.
	 */
	public void setItems(List<Object> items){
		if(adapter != null){
			adapter.setItems(items);
		}
	}
	
	public void refresh(){
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * <p>Title:MediaAdapter </p>
	 * <p>Description: provides image view and video view for gallery view</p>
	 *
	 */
	class MediaAdapter extends BaseAdapter{
		private Context context = null;
		private List<Object> items = null;
		
		public MediaAdapter(Context context,List<Object> items){
			this.context = context;
			this.items = items;
		}
		public void setItems(List<Object> items){
			this.items = items;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			// A null list counts as empty, so getView is asked for positions only when items
			// exist.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items != null? items.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Returns 1 for video and 0 for image, matching the two types declared below, so a
			// recycled row is reused only for the same kind. Items must be MediaData or the cast
			// throws.
			return items != null?(((MediaData)items.get(position)).isVideo?1:0):0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaData data = (MediaData) getItem(position);
			if(data == null){
				return null;
			}
			// Both types inflate the same layout; only the play button's visibility differs.
			if(convertView == null){
				convertView =  LayoutInflater.from(context).inflate(
						R.layout.playe_pic_item, parent, false);
			}
			ImageView playBtn = (ImageView) convertView.findViewById(R.id.play_btn);
			if(!data.isVideo){//image view
				recycleCbImageView iv = (recycleCbImageView)convertView.findViewById(R.id.imgvIcon);
				playBtn.setVisibility(View.GONE);
				// The tag carries the item, so the listener can tell which media to load into this
				// view.
				iv.setTag(data);
				attachCallback(iv);
			}else{//video view
				recycleCbImageView icon = (recycleCbImageView)convertView.findViewById(R.id.imgvIcon);
				playBtn.setVisibility(View.VISIBLE);
				playBtn.setVisibility(View.VISIBLE);
				icon.setTag(data);
				attachCallback(icon);
			}
			return convertView;
		}
		
	}

	private MediaGalleryListener listener = null;
	/**
	 * Runs when an image view draws without a usable bitmap and binds it again, so the listener
	 * reloads the image.
	 */
	private ImageRecycleListener recycleCallback = new ImageRecycleListener() {
		
		@Override
		public void onRecycled(View bitmap) {
			attachCallback((recycleCbImageView)bitmap);
		}
	};
	
	private void attachCallback(recycleCbImageView view){
		view.setRecycleCb(recycleCallback);
		if(listener != null){
			listener.onImageBound(view);
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The icon is looked up in the clicked row; a row without it is not reported.
		recycleCbImageView icon = (recycleCbImageView)view.findViewById(R.id.imgvIcon);
		if(listener != null && icon != null){
			listener.onItemSelected(icon,position);
		}
	}
	
	public interface MediaGalleryListener{
		public void onItemSelected(View selectedView, int position);
		public void onImageBound(recycleCbImageView imageView);
	}
}
