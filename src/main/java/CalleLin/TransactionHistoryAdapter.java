/*
 * Shows wallet transaction records in a list, keeping only those whose gateway matches one of a
 * fixed set of payment names. The filtering runs once in the constructor, into the public
 * transactions list that every other method reads. Each row shows date, transaction ID, gateway
 * and amount, with an arrow image whose visibility follows the payment mode.
 */
package CalleLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.activity.PlayeWalletActivity.TransactionRecord;
import com.ralrevik.playe.R;

import java.util.ArrayList;

public class TransactionHistoryAdapter extends BaseAdapter {
	/**
	 * Holds only the accepted records, in the order they arrived; it is filled at construction and
	 * no method here refills it.
	 */
	public ArrayList<TransactionRecord> transactions;
	private Context context;
	private LayoutInflater inflater;
	public final int TYPE_TRANSACTION = 0;
	public final int TYPE_EMPTY = 1;

	public TransactionHistoryAdapter(Context context, ArrayList<TransactionRecord> records) {

		this.context = context;
		inflater = LayoutInflater.from(context);

		filterTransactions(records);
	}

	@Override
	public int getCount() {
		return transactions == null ? 0 : transactions.size();
	}

	@Override
	public Object getItem(int position) {
		return getTransaction(position);
	}

	public TransactionRecord getTransaction(int position) {
		return transactions == null ? null : transactions.get(position);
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
		// Every position reports TYPE_TRANSACTION, so getView always takes the transaction branch.
		return TYPE_TRANSACTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			switch (getItemViewType(position)) {
			case TYPE_TRANSACTION:
				v = inflater.inflate(R.layout.playe_wallet_card_transation_history_item, parent, false);
				break;
			case TYPE_EMPTY:
				v = inflater.inflate(R.layout.layout_item_null, parent, false);
				break;

			default:
				break;
			}
		}

		switch (getItemViewType(position)) {
		case TYPE_TRANSACTION:
			TransactionRecord transRecord = transactions.get(position);

			TextView tvHistoryDate = (TextView) v.findViewById(R.id.tvHistoryDate);
			TextView tvHistoryID = (TextView) v.findViewById(R.id.tvHistoryIDValue);
			TextView tvPayment = (TextView) v.findViewById(R.id.tvPaymentValue);
			TextView tvAmount = (TextView) v.findViewById(R.id.tvAmountValue);
			ImageView imgArrow = (ImageView) v.findViewById(R.id.imgArrow);

			// Mode 2 hides the arrow and mode 1 shows it; any other value leaves whatever
			// visibility a recycled row already had.
			if (transRecord.paymentMode == 2)
				imgArrow.setVisibility(View.GONE);
			else if (transRecord.paymentMode == 1)
				imgArrow.setVisibility(View.VISIBLE);

			tvHistoryDate.setText(transRecord.payDate);
			tvHistoryID.setText(transRecord.transactionId);
			tvPayment.setText(transRecord.gateway);
			// Currency and amount are joined with one space, so "USD" and "10.00" give "USD
			// 10.00".
			tvAmount.setText(transRecord.currency + " " + transRecord.amount);

			break;
		case TYPE_EMPTY:

			break;
		}

		return v;
	}

	/**
	 * 
	 * 过滤不需要展示的交易记录
	 */
	private void filterTransactions(ArrayList<TransactionRecord> records) {

		if (transactions == null) {
			transactions = new ArrayList<TransactionRecord>();
		}

		// records must not be null; each record is checked in order, and accepted ones are
		// appended.
		for (TransactionRecord record : records) {
			if (isAcceptedPayment(record))
				transactions.add(record);
		}
	}

	public boolean isAcceptedPayment(TransactionRecord r) {
		// Matching ignores case, so "paypal physical" is accepted like "Paypal Physical"; gateway
		// must be non-null, and any name outside these seven is dropped.
		return r.gateway.equalsIgnoreCase("Paypal Physical") || r.gateway.equalsIgnoreCase("PLAYeWallet")
				|| r.gateway.equalsIgnoreCase("PLAYe Wallet") || r.gateway.equalsIgnoreCase("DBS App")
				|| r.gateway.equalsIgnoreCase("DBS Web") || r.gateway.equalsIgnoreCase("QRCode")
				|| r.gateway.equalsIgnoreCase("eNets");
	}
}
