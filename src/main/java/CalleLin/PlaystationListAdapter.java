/*
 * Backs a list whose first row shows one featured entry and whose following rows each show two
 * entries side by side from a second list. setData counts the features and the pair rows, and
 * getCount and getItemViewType use those counts to lay out one feature row followed by the pair
 * rows. getView inflates a layout for each row type, caches its child views in a ViewHolder tag,
 * and fills in names from BrowseStoreData. Each bound image carries its data object as its tag,
 * and the adapter is every image's click listener, so onClick hands that tag to the
 * OnItemClickListener.
 */
package CalleLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.customview.PlaystationImage;
import com.ralrevik.data.BrowseStoreData;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;

import java.util.ArrayList;
import java.util.List;

public class PlaystationListAdapter extends BaseAdapter implements OnClickListener{
	/**
	 * Optional; when null, images still get their data tags but no bind callback is made.
	 */
	OnImageBindListener imageListener;
	private Context context;
	/**
	 * Number of feature entries and number of two-entry rows; setData recomputes both.
	 */
	private int featureCount = 0;
	private int rowCount = 0;
	private List<Object> featureItems;
	private List<Object> pairItems;
	/**
	 * Row 0 uses featureViewType and every other row uses itemViewType, so the list keeps two
	 * recycle pools. viewTypeCount must equal the number of distinct types.
	 */
	private int featureViewType = 0;
	private int itemViewType = 1;
	private int viewTypeCount = 2;

	private OnItemClickListener clickListener;

	public interface OnImageBindListener
	{
		public abstract void onBindImage(View v, boolean isFeature);
	}

	public PlaystationListAdapter(Context c, ArrayList<Object> feature, ArrayList<Object> items,
			OnImageBindListener listener)
	{
		super();
		context = c;
		this.imageListener = listener;
		setData(feature, items);
	}

	/**
	 * A null list counts as empty. The list references are stored as given, not copied.
	 */
	private void setData(ArrayList<Object> feature, ArrayList<Object> items)
	{
		featureItems = feature;
		pairItems = items;
		featureCount = 0;
		rowCount = 0;
		if (null != featureItems)
			featureCount = featureItems.size();
		if (null != pairItems)
		{
			// Rounds up so a trailing odd item still gets a row: 5 items give 5/2 + 1 = 3 rows,
			// and 4 items give 2.
			if ((pairItems.size() % 2) == 0)
				rowCount = pairItems.size() / 2;
			else
				rowCount = (pairItems.size() / 2) + 1;
		}
	}

	@Override
	public int getCount()
	{
		// Row 0 is always the feature row, whatever the feature count; the pair rows follow it.
		return (featureCount + rowCount > 0 ? 1 : 0) + rowCount;
	}

	@Override
	public Object getItem(int position)
	{
		Object obj = null;
		// For pair rows only the left entry is returned; row 3 maps to pairItems index (3-1)*2 =
		// 4.
		if (position == 0)
		{
			if (null != featureItems && featureItems.size() > 0)
				obj = featureItems.get(position);
		} else
		{
			if (null != pairItems && pairItems.size() > 0)
			{
				position -= 1; // first row is feature;
				int currentPos = position * 2;
				obj = pairItems.get(currentPos);
			}
		}
		return obj;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return viewTypeCount;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		int viewType = itemViewType;
	
		if (position == 0)
			viewType = featureViewType;
		
		return viewType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;

		PlayeUtils.debugLog("[1]pos:" + position + " view:" + convertView);
		if (null != convertView)
		{
			v = convertView;
		}
		ViewHolder holder = null;
		if (null != v)
		{
			holder = (ViewHolder) v.getTag();
		}
		// A recycled view without a ViewHolder tag is rebuilt. The early returns below leave the
		// view untagged, so it is inflated again on its next use.
		if (null == holder)
		{
			holder = new ViewHolder();
			if (position == 0)
			{
				v = LayoutInflater.from(context).inflate(R.layout.playstation_feature_item, parent, false);
				// With no features, the bare feature layout is returned unbound.
				if (null == featureItems || featureItems.size() == 0)
					return v;
				ImageView imgLeft = (ImageView) v.findViewById(R.id.playstation_img);
				TextView txLeft = (TextView) v.findViewById(R.id.txPlaystationName);
				holder.leftImage = imgLeft;
				holder.leftName = txLeft;
			} else
			{
				v = LayoutInflater.from(context).inflate(R.layout.playstation_item, parent, false);
				if (null == pairItems || pairItems.size() == 0)
					return v;

				PlaystationImage imgLeft = (PlaystationImage) v.findViewById(R.id.playstation_img);
				TextView txLeft = (TextView) v.findViewById(R.id.txPlaystationName);
				PlaystationImage imgRight = (PlaystationImage) v.findViewById(R.id.playstation_img2);
				TextView txRight = (TextView) v.findViewById(R.id.txPlaystationName2);
				holder.leftImage = imgLeft;
				holder.leftName = txLeft;
				holder.rightImage = imgRight;
				holder.rightName = txRight;
			}
			v.setTag(holder);
		}
		PlayeUtils.debugLog("[2]pos:" + position + " view:" + v);
		if (position == 0)
		{
			if (null != featureItems && featureItems.size() > 0)
			{
				holder.leftImage.setTag(featureItems.get(0));
				if (null != imageListener)
					imageListener.onBindImage(holder.leftImage, true);
				BrowseStoreData item = (BrowseStoreData) featureItems.get(position);
				holder.leftName.setText(item.name);
			}
		} else
		{
			// Skips the feature row, so row 2 becomes pair index 1, with its left item at 2 and
			// its right item at 3.
			position -= 1;// first row was feature items
			{
				holder.leftImage.setTag(pairItems.get(position*2));
				if (null != imageListener)
					imageListener.onBindImage(holder.leftImage, false);
			}
			LinearLayout rightLayout = (LinearLayout) v.findViewById(R.id.lyRightStation);
			BrowseStoreData leftItem = (BrowseStoreData) pairItems.get(position*2);
			holder.leftName.setText(leftItem.name);
			// An odd last item has no partner. The right half is then set INVISIBLE rather than
			// GONE, so it keeps its space in the layout.
			if ((position*2)+1 < pairItems.size())
			{
				if (null != holder.rightImage)
				{
					holder.rightImage.setTag(pairItems.get((position*2)+1));
					{
						if (null != imageListener)
							imageListener.onBindImage(holder.rightImage, false);
					}
				}
				BrowseStoreData rightItem = (BrowseStoreData) pairItems.get((position*2)+1);
				if (null != holder.rightName)
					holder.rightName.setText(rightItem.name);
				if (rightLayout != null) {
					rightLayout.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (rightLayout != null) {					
					rightLayout.setVisibility(View.INVISIBLE);
				} 
			}
		}

		// Listeners are set on every bind, recycled views included. onClick reads the image's
		// current tag, so it reports the item bound last.
		if (null != holder.leftImage) holder.leftImage.setOnClickListener(this);
		if (null != holder.rightImage) holder.rightImage.setOnClickListener(this);
		
		return v;
	}

	public class ViewHolder
	{
		public ImageView leftImage;
		public TextView leftName;

		public ImageView rightImage;
		public TextView rightName;
	}
	
	/**
	 * Replaces both lists and redraws; the row count follows the new sizes.
	 */
	public void updateData(ArrayList<Object> feature, ArrayList<Object> items)
	{
		setData(feature,items);
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.clickListener = listener;
	}
	
	public static interface OnItemClickListener
	{
		void onItemClick(View view, Object data);
	}

	@Override
	public void onClick(View v)
	{
		// Without a listener, clicks are ignored. The view's tag is the data object that getView
		// set on the image.
		if (null != clickListener)
		{
			clickListener.onItemClick(v, v.getTag());
		}
	}

}
