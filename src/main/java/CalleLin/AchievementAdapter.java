/*
 * Supplies achievement rows to a list view from the item list held inside an AchievementData
 * object. Each row shows name, short description and points, and styles itself as achieved or not.
 * It then passes its image view, tagged with the row's item, to an optional ImageBindListener so
 * outside code can fill the image. A null AchievementData, given either to the constructor or to
 * setData, leaves the adapter with no rows.
 */
package CalleLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.customview.recycleCbImageView;
import com.ralrevik.data.AchievementData;
import com.ralrevik.data.AchievementDataItem;
import com.ralrevik.playe.R;

import java.util.ArrayList;

public class AchievementAdapter extends BaseAdapter {

	/**
	 * Called once per bound row, after the image view's tag has been set to that row's
	 * AchievementDataItem.
	 */
	public interface ImageBindListener {
		public void onItemImageBound(recycleCbImageView imgRoot);
	}

	private LayoutInflater inflater;
	private ArrayList<AchievementDataItem> items;
	ImageBindListener listener;
	Context context;

	public AchievementAdapter(Context context, AchievementData root,
			ImageBindListener listener) {
		inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.context = context;

		// A null root leaves items null, which getCount reports as zero rows.
		if (root != null) {
			this.items = root.achievementDataItems;
		}
	}

	public void setData(AchievementData root) {
		if (root != null) {
			// Keeps the same list object as root, not a copy, so later changes to that list appear
			// on the next refresh.
			items = root.achievementDataItems;
		} else {
			items = null;
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View sView = convertView;
		// With no data the method returns null instead of a row.
		if (items == null) {
			sView = null;
		} else {
			if (sView == null) {
				// Inflated without a parent; a recycled convertView is reused as is, so every
				// field below is set again on each call.
				sView = inflater.inflate(R.layout.achievement_item, null);
			}
			final AchievementDataItem item = items.get(position);

			recycleCbImageView imgView = (recycleCbImageView) sView
					.findViewById(R.id.img_path);

			TextView tvTitle = (TextView) sView.findViewById(R.id.achieve_title);
			tvTitle.setText(item.name);

			TextView tvDes = (TextView) sView
					.findViewById(R.id.achieve_descript);
			tvDes.setText(item.short_description);

			TextView tvPoint = (TextView) sView.findViewById(R.id.achieve_lock);
			tvPoint.setText(item.points);

			ImageView imgV = (ImageView) sView.findViewById(R.id.gc);

			TextView tvStatus = (TextView) sView.findViewById(R.id.achieve_underlock);

			// Both branches set visibility, icon and both colours, so a recycled row never keeps
			// the look of its previous item.
			if (item.achieved) {
				tvStatus.setVisibility(View.VISIBLE);
				tvPoint.setTextColor(context.getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
				imgV.setImageResource(R.drawable.icon_ac_e_gold);
				tvTitle.setTextColor(context.getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
			} else {
				tvStatus.setVisibility(View.GONE);
				tvPoint.setTextColor(context.getResources().getColor(R.color.COLOR_GRAY));
				imgV.setImageResource(R.drawable.icon_ac_e_silver);
				tvTitle.setTextColor(context.getResources().getColor(R.color.COLOR_GRAY));
			}
			TextView tvTimeStamp = (TextView) sView
					.findViewById(R.id.timestamp);
			tvTimeStamp.setText(R.string.STR_TIMESTAMP);
			imgView.setTag(item);

			if (listener != null)
				listener.onItemImageBound(imgView);

		}

		return sView;
	}

}
