/*
 * Shows two groups of BonusData in one list: all of the first group, followed by the second group
 * in reversed order. The two source lists are kept separately and merged into items again whenever
 * either is replaced, so data must be changed through the setters. The row at index 0 and the
 * first row of the second group report their own view type. Every row is filled from the same
 * layout with ID, campaign description, formatted amount, dates and an expired or available
 * status.
 */
package CalleLin;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrevik.data.BonusData;
import com.ralrevik.playe.NumberUtils;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BonusAdapter extends BaseAdapter {
	/**
	 * View type for the first row and for the row where the second group starts.
	 */
	public final int TYPE_EDGE = 0;
	public final int TYPE_ITEM = 1;
	private LayoutInflater inflater;
	private List<BonusData> firstBonuses;
	private List<BonusData> secondBonuses;
	/**
	 * Merged list that getCount, getItem and getView read; the constructor and both setters
	 * rebuild it.
	 */
	private List<BonusData> items;

	public BonusAdapter(Context context, List<BonusData> firstBonuses, List<BonusData> secondBonuses) {

		// Collections.reverse works in place, so the caller's list is reversed as well.
		if (secondBonuses != null) {
			Collections.reverse(secondBonuses);
		}

		this.firstBonuses = firstBonuses;
		this.secondBonuses = secondBonuses;

		if (items == null) {
			items = new ArrayList<>();
		}

		if (this.firstBonuses != null) {
			for (BonusData data : this.firstBonuses) {
				items.add(data);
			}
		}

		if (this.secondBonuses != null) {
			for (BonusData data : this.secondBonuses) {
				items.add(data);
			}
		}

		this.inflater = LayoutInflater.from(context);

	}

	public void setFirstBonuses(List<BonusData> firstBonuses) {

		this.firstBonuses = firstBonuses;

		// Clears and refills the list, appending the stored second group in the order it already
		// holds.
		if (items == null) {
			items = new ArrayList<>();
		} else {
			items.clear();
		}

		if (this.firstBonuses != null) {
			for (BonusData data : this.firstBonuses) {
				items.add(data);
			}
		}

		if (secondBonuses != null) {
			for (BonusData data : secondBonuses) {
				items.add(data);
			}
		}

		notifyDataSetChanged();
	}

	public void setSecondBonuses(List<BonusData> secondBonuses) {

		// Reverses the new list in place on every call, so passing the same list object twice
		// flips it back to its first order.
		if (secondBonuses != null) {
			Collections.reverse(secondBonuses);
		}

		this.secondBonuses = secondBonuses;

		if (items == null) {
			items = new ArrayList<>();
		} else {
			items.clear();
		}

		if (firstBonuses != null) {
			for (BonusData data : firstBonuses) {
				items.add(data);
			}
		}

		if (this.secondBonuses != null) {
			for (BonusData data : this.secondBonuses) {
				items.add(data);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {

		// Example: with 3 first bonuses and 2 second ones, positions 0 and 3 are TYPE_EDGE and 1,
		// 2 and 4 are TYPE_ITEM; if firstBonuses is null, only position 0 is an edge.
		if ((firstBonuses != null && position == firstBonuses.size()) || position == 0) {
			return TYPE_EDGE;
		}
		return TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {

			v = inflater.inflate(R.layout.playe_wallet_card_bonus_item, parent, false);

		}

		BonusData data = items.get(position);

		TextView tv_isExpired = (TextView) v.findViewById(R.id.tv_isExpired);
		TextView tvHistoryID = (TextView) v.findViewById(R.id.tvHistoryIDValue);
		TextView tvPayment = (TextView) v.findViewById(R.id.tvPaymentValue);
		TextView tvAmount = (TextView) v.findViewById(R.id.tvAmountValue);
		TextView tvStartDate = (TextView) v.findViewById(R.id.tvStartDateValue);
		TextView tvExpireDate = (TextView) v.findViewById(R.id.tvExpireDateValue);
		TextView tvExpireStatus = (TextView) v.findViewById(R.id.tv_expireStatusValue);

		tv_isExpired.setVisibility(View.GONE);

		tvHistoryID.setText(data.getsID() + "");
		tvPayment.setText(data.getCampaign().sDescription + "");
		tvAmount.setText(String.format(PlayeApp.instance.getCurrencySymbol() + " %.2f",
				Double.valueOf(NumberUtils.toDouble(data.getsOriginalValue()))));
		tvStartDate.setText(data.getCampaign().sStartDate);
		tvExpireDate.setText(data.getsExpiryDate());
		if (data.isExpired()) {
			tvExpireStatus.setVisibility(View.VISIBLE);
			tvExpireStatus.setText("Expired");
			tvExpireStatus.setTextColor(Color.parseColor("#FFFF5555"));
		} else {
			tvExpireStatus.setVisibility(View.VISIBLE);
			tvExpireStatus.setText("Available");
			tvExpireStatus.setTextColor(Color.parseColor("#FFFFFF"));
		}

		return v;
	}

}
