/*
 * Lists referral entries, showing only each entry's nickname in a reused text row; setFriends
 * swaps the list and triggers a redraw.
 */
package CalleLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrevik.activity.ReferFriendActivity;
import com.ralrevik.playe.R;

import java.util.ArrayList;

public class ReferFriendAdapter extends BaseAdapter {
	private LayoutInflater inflater;	
	/**
	 * May be null; getCount then reports no rows, so getView is not asked for any.
	 */
	private ArrayList<ReferFriendActivity.ReferralItem> friends;
    private Context context;
	
	public ReferFriendAdapter(Context context, 
			ArrayList<ReferFriendActivity.ReferralItem> friends) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.friends = friends;
	}

	@Override
	public int getCount() {		
		return (null == friends) ? 0 : friends.size();
	}

	@Override
	public Object getItem(int position) {
		return (null == friends) ? null : friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when none is recycled, and it is not attached to the parent,
		// because the list adds it itself.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.playe_refer_friend_item, parent, false);
		}
		
		TextView nickTxV = (TextView) convertView.findViewById(R.id.tvFreindName);
		nickTxV.setText(friends.get(position).nickname);
				
		return convertView;
	}
	
	/**
	 * Stores the reference as given and calls notifyDataSetChanged so the list queries the count
	 * again.
	 */
	public void setFriends(ArrayList<ReferFriendActivity.ReferralItem> friends) {
		this.friends = friends;
		notifyDataSetChanged();
	}

}
