/*
 * Shows the user's transactions in a pull-to-refresh list and offers sort and filter panels over
 * it. Data comes either from a JSON file cached on disk or from playeService, and results come
 * back through msgCallback under codes 900, 901, 902 and 108. Those results feed setTransactions,
 * which points the inner adapter at the list. Applying a filter builds filteredItems from
 * transactions.items by status substring, and applying a sort reorders the full list and
 * filteredItems in place. While playeService is null, the Handler retries fetch and detail
 * requests every 500 ms.
 */
package com.ralrevik.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralrevik.customview.GcBarView;
import com.ralrevik.data.TransComparator;
import com.ralrevik.data.TransactionItemData;
import com.ralrevik.data.TransactionsData;
import com.ralrevik.storage.SafeFileOutputFactory;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvalia.mechat.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TransactionsActivity extends BaseFrameActivity implements OnClickListener, OnItemClickListener {
	// ui
	private PullToRefreshListView	listView;
	/**
	 * The one list adapter; its items reference is pointed at transactions.items or filteredItems
	 * directly, never at a copy.
	 */
	TransactionAdapter				adapter;
	GcBarView						summaryView;
	Button							sortButton;
	Button							filterButton;
	View							sortLayout;
	View							filterLayout;
	TextView						filterClearButton;
	TextView						filterApplyButton;
	TextView						sortClearButton;
	TextView						sortApplyButton;
	CheckBox						digitalCheck;
	CheckBox						collectedCheck;
	CheckBox						orderedCheck;
	CheckBox						refundedCheck;
	RadioGroup						sortGroup;

	/**
	 * Set in setTransactions to the same list object as transactions.items, so a sort of
	 * transactions.items reorders allItems too; it restores the full list when no filter box is
	 * checked.
	 */
	List<TransactionItemData>		allItems;
	/**
	 * Null until a filter is first applied; when no box is checked it becomes an alias of allItems
	 * rather than a new list.
	 */
	List<TransactionItemData>		filteredItems;

	// data
	private int						pageIndex;
	TransactionsData				transactions;

	/**
	 * Serves both as a Handler what code and as the msg value that refreshPage stores in
	 * pageIndex.
	 */
	private final int				MSG_TRANSACTIONS	= 0;
	private final int				MSG_ITEM			= 1;

	/**
	 * Process-wide memo filled by getCachedTransactions; while loadTransactions returns null it
	 * stays null, so the next call reads the file again.
	 */
	static private TransactionsData	cachedTransactions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this comes before
		// initDrawers and before setFeatureInt installs the title bar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		this.initDrawers(R.layout.playe_transations);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);

		setupTitleBar(R.string.STR_TRANSCTIONS);

		listView = (PullToRefreshListView) findViewById(R.id.lvTransactions);
		switch (0) {
		case 1:
		case 2:
		case 3:
		case 4:
			listView.getRefreshableView().setDividerHeight(0);
			break;
		default:
			break;
		}

		adapter = new TransactionAdapter(this, null);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Only pulling from the top is enabled, which matches the mode check inside onRefresh.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A pull passes bCallback false, so cached data is not redelivered through
				// msgCallback; the spinner is cleared in msgCallback when code 900 or 902 arrives.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					refreshPage(MSG_TRANSACTIONS, false);
				}
			}
		});

		// The first load passes true, so any cached list is shown at once through msgCallback code
		// 902 while the incremental sync runs.
		refreshPage(MSG_TRANSACTIONS, true);

		summaryView = new GcBarView(this, false);

		summaryView.refresh(this);

		// Must run before the listeners below are attached, because they dereference the fields it
		// fills.
		bindSortFilterViews();

		filterApplyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sortLayout.setVisibility(View.GONE);
				filterLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				filterButton.setBackgroundResource(R.drawable.tab_bg_unselected);
				filterButton.setTextColor(getResources().getColor(R.color.COLOR_TRANS_BUTTON_UNSELECT));

				// filter

				if (transactions != null && transactions.items.size() > 0) {
					// Checked boxes act as alternatives: an item is kept if its sStatus matches
					// any checked box, so with Ordered and Refunded checked, a "Refunded" item
					// passes the second test.
					filteredItems = new ArrayList<TransactionItemData>();

					for (int i = 0; i < transactions.items.size(); i++) {
						TransactionItemData item = transactions.items.get(i);

						if (orderedCheck.isChecked()) {
							// Matching is a case-sensitive substring test on the raw sStatus, not
							// on the localized label shown in each row.
							if (item.sStatus.contains("Ordered")) {
								filteredItems.add(item);
							}
						}
						if (digitalCheck.isChecked()) {
							if (item.sStatus.contains("Sent")) {
								filteredItems.add(item);
							}
						}
						if (collectedCheck.isChecked()) {
							if (item.sStatus.contains("Shipped") || item.sStatus.contains("Picked Up")) {
								filteredItems.add(item);
							}
						}
						if (refundedCheck.isChecked()) {
							if (item.sStatus.contains("Refunded")) {
								filteredItems.add(item);
							}
						}
					}

					// no filter checked: show everything
					if (!refundedCheck.isChecked() && !collectedCheck.isChecked() && !digitalCheck.isChecked() && !orderedCheck.isChecked()) {
						// Aliasing here means a later sort of filteredItems also reorders allItems
						// and transactions.items.
						filteredItems = allItems;
					}

					// setItems already calls notifyDataSetChanged; the adapter now shows
					// filteredItems until another filter or a new data load replaces it.
					adapter.setItems(filteredItems);
				}

				// Runs even when transactions is null or empty, in which case the adapter keeps
				// whatever list it had.
				adapter.notifyDataSetChanged();
			}
		});

		sortApplyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sortLayout.setVisibility(View.GONE);
				filterLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				sortButton.setBackgroundResource(R.drawable.tab_bg_unselected);
				sortButton.setTextColor(getResources().getColor(R.color.COLOR_TRANS_BUTTON_UNSELECT));

				// sort

				if (transactions == null) {
					return;
				}

				// With no radio button checked the id is -1, no view is found and indexOfChild
				// gives -1, so the last branch applies, the same order as index 0.
				int checkRadioButtonId = sortGroup.getCheckedRadioButtonId();
				View radioButton = sortGroup.findViewById(checkRadioButtonId);
				int sortIndex = sortGroup.indexOfChild(radioButton);

				if (sortIndex == 0) {

					if (transactions.items.size() > 0) {
						// Sorting in place changes the list the adapter already references, so a
						// notifyDataSetChanged redraw is enough and setItems is not needed.
						Collections.sort(transactions.items, new TransComparator());
					}

					// filteredItems is sorted as well because the adapter may be showing it; when
					// it aliases transactions.items, the second sort just repeats the first.
					if (filteredItems != null && filteredItems.size() > 0) {
						Collections.sort(filteredItems, new TransComparator());
					}

					adapter.notifyDataSetChanged();
				} else if (sortIndex == 1) {// Highest Price
					if (transactions.items.size() > 0) {

						Collections.sort(transactions.items, new Comparator() {

							public int compare(Object arg0, Object arg1) {
								return compareItems((TransactionItemData) arg0, (TransactionItemData) arg1);
							}

							int compareItems(TransactionItemData b, TransactionItemData c) {
								// The arguments are swapped to get a descending order: totals 5.0
								// and 12.5 give Double.compare(12.5, 5.0) = 1, so 12.5 is placed
								// first.
								return Double.compare(c.dTotal, b.dTotal);
							}
						});
					}

					if (filteredItems != null && filteredItems.size() > 0) {
						Collections.sort(filteredItems, new Comparator() {

							public int compare(Object arg0, Object arg1) {
								return compareItems((TransactionItemData) arg0, (TransactionItemData) arg1);
							}

							int compareItems(TransactionItemData b, TransactionItemData c) {
								return Double.compare(c.dTotal, b.dTotal);
							}
						});
					}
					adapter.notifyDataSetChanged();
				} else if (sortIndex == 2) {// Lowest Price
					if (transactions.items.size() > 0) {

						Collections.sort(transactions.items, new Comparator() {

							public int compare(Object arg0, Object arg1) {
								return compareItems((TransactionItemData) arg0, (TransactionItemData) arg1);
							}

							int compareItems(TransactionItemData b, TransactionItemData c) {
								// Natural argument order gives an ascending order, so the smallest
								// dTotal comes first.
								return Double.compare(b.dTotal, c.dTotal);
							}
						});
					}

					if (filteredItems != null && filteredItems.size() > 0) {
						Collections.sort(filteredItems, new Comparator() {

							public int compare(Object arg0, Object arg1) {
								return compareItems((TransactionItemData) arg0, (TransactionItemData) arg1);
							}

							int compareItems(TransactionItemData b, TransactionItemData c) {
								return Double.compare(b.dTotal, c.dTotal);
							}
						});
					}
					adapter.notifyDataSetChanged();
				} else {
					if (transactions.items.size() > 0) {
						Collections.sort(transactions.items, new TransComparator());
					}

					if (filteredItems != null && filteredItems.size() > 0) {
						Collections.sort(filteredItems, new TransComparator());
					}

					adapter.notifyDataSetChanged();
				}

			}
		});

		// Clearing only resets the radio group; the list order is unchanged until Apply is
		// pressed.
		sortClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSort();
			}
		});

		// Only unchecks the boxes; the shown list stays filtered until Apply rebuilds it.
		filterClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clearFilters();
			}
		});

		// Highlights the sort tab, grows the sort panel and hides the list so the panel takes its
		// place; only the Apply handlers make the list visible again.
		sortButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sortButton.setBackgroundResource(R.drawable.tab_bg_selected);
				sortButton.setTextColor(getResources().getColor(R.color.COLOR_TRANS_BUTTON_SELECT));
				filterButton.setBackgroundResource(R.drawable.tab_bg_unselected);
				filterButton.setTextColor(getResources().getColor(R.color.COLOR_TRANS_BUTTON_UNSELECT));

				expand(sortLayout);
				filterLayout.setVisibility(View.GONE);

				listView.setVisibility(View.GONE);

			}
		});

		filterButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				sortButton.setBackgroundResource(R.drawable.tab_bg_unselected);
				sortButton.setTextColor(getResources().getColor(R.color.COLOR_TRANS_BUTTON_UNSELECT));
				filterButton.setBackgroundResource(R.drawable.tab_bg_selected);
				filterButton.setTextColor(getResources().getColor(R.color.COLOR_TRANS_BUTTON_SELECT));

				sortLayout.setVisibility(View.GONE);
				expand(filterLayout);

				listView.setVisibility(View.GONE);
			}
		});

		AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Transactions);

	}

	/**
	 * Looks up views inside the layout installed by initDrawers, so it must run after that call.
	 */
	public void bindSortFilterViews() {
		sortGroup = (RadioGroup) findViewById(R.id.radiogroup);
		collectedCheck = (CheckBox) findViewById(R.id.cb_collected);
		digitalCheck = (CheckBox) findViewById(R.id.cb_digital);
		orderedCheck = (CheckBox) findViewById(R.id.cb_ordered);
		refundedCheck = (CheckBox) findViewById(R.id.cb_refunded);

		sortButton = (Button) findViewById(R.id.btnSort);
		filterButton = (Button) findViewById(R.id.btnFilter);

		sortLayout = findViewById(R.id.layout_sort);
		filterLayout = findViewById(R.id.layout_filter);

		filterApplyButton = (TextView) findViewById(R.id.tvFilApply);
		filterClearButton = (TextView) findViewById(R.id.tvFilClear);

		sortApplyButton = (TextView) findViewById(R.id.tvSortApply);
		sortClearButton = (TextView) findViewById(R.id.tvSortClear);
	}

	/**
	 * Leaves no button checked, so the next Apply falls into the default TransComparator branch.
	 */
	public void clearSort() {

		sortGroup.clearCheck();

	}

	public void clearFilters() {

		collectedCheck.setChecked(false);
		digitalCheck.setChecked(false);
		orderedCheck.setChecked(false);
		refundedCheck.setChecked(false);
	}

	/**
	 * Measures the view at its parent's exact width with unbounded height to get its natural
	 * height, then animates the layout height from 1 px up to it. The parent must already be laid
	 * out, or the width spec is 0.
	 */
	public static void expand(final View v) {
		int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
		v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targtetHeight = v.getMeasuredHeight();

		// The height is set near zero before the view becomes visible, so the first frame shows it
		// collapsed rather than at full size.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the last frame the height switches to WRAP_CONTENT, so later content changes
				// still resize the panel instead of staying at the measured pixel value.
				v.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Expansion speed of 1dp/ms
		a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	@Override
	protected void onResume() {
		// Set before super.onResume so the value is already in place when the base class resumes.
		this.setPageType(19);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With null, this clears PlayeApp.instance.transactionItem and stores the current list
		// without starting any activity.
		openDetails(null);
		// Drops queued retries so the Handler does not call into this destroyed activity.
		removePendingMessages();
	}

	private void setupTitleBar(int nTitle) {
		this.setTitleRes(nTitle);
		ImageView btnBack = (ImageView) findViewById(R.id.title_bar_menu_btn);
		btnBack.setBackgroundResource(R.drawable.hbtn_back);
		btnBack.setOnClickListener(this);
	}

	/**
	 * data must be non-null; allItems is updated only when the adapter exists, and onCreate
	 * creates it before any fetch.
	 */
	private void setTransactions(TransactionsData data) {
		this.transactions = data;

		if (adapter != null) {
			adapter.setItems(data.items);
			allItems = data.items;
		}

	}

	void fetchTransactions(boolean bCallback) {
		if (playeService == null) {
			// The retry goes through the Handler, which calls fetchTransactions(true), so a
			// pull-refresh retry is delivered with the callback turned on.
			handler.sendEmptyMessageDelayed(MSG_TRANSACTIONS, 500);
		} else {
			TransactionsData cache = getCachedTransactions();
			// With at least one cached item, only changes since item 0's lUpdateAt are requested;
			// otherwise a full sync is started.
			if (cache != null && cache.items != null && cache.items.size() >= 1) {
				// Item 0 of the cache, after the TransComparator sort in loadTransactions,
				// supplies the lUpdateAt value handed to syncTransactionsSince.
				playeService.syncTransactionsSince(0, cache.items.get(0).lUpdateAt);

				if (bCallback == true) {
					// Delivers the cache to this activity's own msgCallback under code 902 with
					// result 1, the same path a service result takes.
					this.msgCallback(902, 1, cache);
				}
			} else {
				// The loading dialog is shown only when this call returns true.
				if (playeService.syncTransactions(0)) {
					// The loading dialog is shown only when nothing is cached, the sync request goes out
					// and listView.isRefreshing() is false.
					if (listView == null || !listView.isRefreshing()) {
						PlayeApp.instance.showLoading(this);
					}
				}
			}
		}
	}

	/**
	 * Stores msg in pageIndex, then fetches.
	 */
	void refreshPage(int msg, boolean bCallback) {
		pageIndex = msg;
		fetchTransactions(bCallback);
	}

	/**
	 * While the service is unbound, the item rides in msg.obj and is retried after 500 ms; a
	 * service result comes back through msgCallback code 901.
	 */
	void requestItemDetails(Object item) {
		if (playeService == null) {

			Message m = new Message();
			m.what = MSG_ITEM;
			m.obj = item;

			handler.sendMessageDelayed(m, 500);
		} else {
			playeService.getTransaction((TransactionItemData) item);
		}
	}

	/**
	 * Hands the item and the whole list over through fields on PlayeApp.instance rather than
	 * Intent extras; the details screen is started only for a non-null item.
	 */
	void openDetails(TransactionItemData item) {
		PlayeApp.instance.transactionItem = item;
		PlayeApp.instance.transactions = transactions;
		if (item != null) {
			Intent intent = new Intent(TransactionsActivity.this, TransactionDetailsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Only the two what codes this class posts are removed.
	 */
	private void removePendingMessages() {
		handler.removeMessages(MSG_TRANSACTIONS);
		handler.removeMessages(MSG_ITEM);
	}

	// retries service calls until the service is bound
	Handler	handler	= new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// Each case calls the same method that posted the message, so
								// retries repeat every 500 ms for as long as playeService stays
								// null.
								switch (msg.what) {
								case MSG_TRANSACTIONS:
									fetchTransactions(true);
									break;
								case MSG_ITEM:
									requestItemDetails(msg.obj);
									break;
								}
							}
						};

	@Override
	public boolean msgCallback(int what, int result, Object data) {
		super.msgCallback(what, result, data);

		// 108 refreshes the summary; 900 and 902 deliver a list; 901 delivers one item's full
		// data. A result of 0 means data holds an error string.
		switch (what) {
		case 108:
			PlayeApp.instance.hideLoading();
			if (summaryView != null) {
				summaryView.refresh(TransactionsActivity.this);
			}
			break;
		case 900:
			PlayeApp.instance.hideLoading();
			// Ends the pull-to-refresh spinner whether the load succeeded or failed.
			if (listView != null && listView.isRefreshing()) {
				listView.onRefreshComplete();
			}
			if (result == 0) {
				PlayeApp.instance.showError((String) data);
			} else {
				transactions = (TransactionsData) data;
				setTransactions(transactions);
			}
			break;
		case 901:
			PlayeApp.instance.hideLoading();
			if (result == 0) {
				PlayeApp.instance.showError((String) data);
			} else {
				openDetails((TransactionItemData) data);
			}
			break;
		case 902:
			PlayeApp.instance.hideLoading();
			if (listView != null && listView.isRefreshing()) {
				listView.onRefreshComplete();
			}
			if (result == 0) {
				PlayeApp.instance.showError((String) data);
				return true;
			} else {
				transactions = (TransactionsData) data;
				setTransactions(transactions);
				// The summary text is set only when a profile exists; otherwise summaryView keeps
				// its previous text.
				if (PlayeApp.instance.getProfile() != null) {
					// Two lines, each a label, the currency symbol and an amount with two
					// decimals: symbol "$", 12.5 and 3 give "... $12.50" and "... $3.00", joined
					// by a newline.
					String balance = String.format("%s %s%.02f\n%s %s%.02f", this.getString(R.string.STR_TOTAL_SPENT_LABLE),
							transactions.currency_symbol, transactions.dTotalSpent, this.getString(R.string.STR_THIS_MONTH_LABLE),
							transactions.currency_symbol, transactions.dThisMonth);
					summaryView.setTipsText(balance);
				}
				return true;
			}
		}

		// Only code 902 reports true; 108, 900, 901 and unknown codes fall through to false.
		return false;
	}

	@Override
	public void onClick(View v) {
		// The back button installed by setupTitleBar, and the title name if it is wired elsewhere,
		// both close the screen.
		switch (v.getId()) {
		case R.id.title_bar_name:
			finish();
			break;
		case R.id.title_bar_menu_btn:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null) {
			// id is the adapter position, because getItemId returns position. Items with bFullData
			// open at once; other items show a loading dialog and open later through msgCallback
			// code 901.
			TransactionItemData item = adapter.getItemData((int) id);
			if (item == null) {
				return;
			} else {
				if (item.bFullData == true) {
					this.openDetails(item);
				} else {
					PlayeApp.instance.showLoading(this);
					requestItemDetails(item);
				}
			}
		}
	}

	/**
	 * Reads its list by reference, so in-place sorts of transactions.items or filteredItems show
	 * up after notifyDataSetChanged.
	 */
	public class TransactionAdapter extends BaseAdapter {
		private Context						context;
		private List<TransactionItemData>	items;

		public TransactionAdapter(Context context, List<TransactionItemData> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, so getView and getItemData are never called on it.
			return (items == null ? 0 : items.size());
		}

		@Override
		public Object getItem(int position) {
			return getItemData(position);
		}

		/**
		 * No bounds check; callers must pass a position below getCount().
		 */
		public TransactionItemData getItemData(int position) {
			return items.get(position);
		}

		public void setItems(List<TransactionItemData> data) {
			items = data;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final TransactionItemData item = getItemData(position);
			if (convertView == null) {
				switch (0) {
				case 1:
				case 2:
				case 3:
				case 4:
					convertView = LayoutInflater.from(context).inflate(R.layout.playe_transations_item_new, parent, false);
					break;
				default:
					convertView = LayoutInflater.from(context).inflate(R.layout.playe_transations_item, parent, false);
					break;
				}
			}
			switch (0) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (position % 2 == 0) {
					convertView.setBackgroundResource(R.color.COLOR_TRANS_ITEM_BG);
				} else {
					convertView.setBackgroundResource(R.color.COLOR_TRANS_ITEM_BG_WHITE);
				}
				break;
			default:
				break;
			}

			// bind data
			((TextView) convertView.findViewById(R.id.tvTransctionId)).setText(item.sTransationsId);
			((TextView) convertView.findViewById(R.id.tvDate)).setText(item.sUpdateAt);

			// items

			TextView itemName = ((TextView) convertView.findViewById(R.id.tvItemName));
			itemName.setText("");
			// Names containing "#" are left out of both the count and the text: "Hat", "#gift",
			// "Scarf" give a count of 2 and the text "Hat\nScarf".
			int nTotalCount = item.order_items.size();
			for (int i = 0; i < item.order_items.size(); i++) {
				if (item.order_items.get(i).name.contains("#")) {
					nTotalCount--;
				}
			}

			String sName = "";

			// Builds a newline-separated list of the remaining names; the TextView is cleared
			// first because recycled rows keep earlier text.
			for (int i = 0; i < item.order_items.size(); i++) {
				if (i == 0) {
					if (!item.order_items.get(i).name.contains("#")) {
						sName = item.order_items.get(i).name;
						itemName.setText(sName);
					}
				} else {
					if (!item.order_items.get(i).name.contains("#")) {
						if (sName == "") {
							sName = item.order_items.get(i).name;
							itemName.setText(sName);
						} else {
							sName = sName + "\n" + item.order_items.get(i).name;
							itemName.setText(sName);
						}
					}
				}

			}

			TextView itemCount = ((TextView) convertView.findViewById(R.id.tvItemCount));
			// The singular form is used only for exactly one; zero shows "0 ITEMS".
			if (nTotalCount == 1) {
				itemCount.setText(nTotalCount + " ITEM");
			} else {
				itemCount.setText(nTotalCount + " ITEMS");
			}

			TextView tvStatus = ((TextView) convertView.findViewById(R.id.tvStatus));
			// Uppercasing with Locale.US keeps matching independent of the device locale;
			// unmatched statuses are shown in uppercase as they are.
			String status = item.sStatus.toUpperCase(Locale.US);
			if (status.equals("REFUNDED")) {
				status = getResources().getString(R.string.STR_REFUNDED_CAP);
			} else if (status.equals("SENT (DIGITAL)")) {
				status = getResources().getString(R.string.STR_SENT_CAP);
			} else if (status.equals("PROCESSED")) {
				status = getResources().getString(R.string.STR_PROCESSED_CAP);
			} else if (status.equals("INCOMPLETE")) {
				status = getResources().getString(R.string.STR_INCOMPLETE_CAP);
			} else if (status.equals("DELIVERED")) {
				status = getResources().getString(R.string.STR_DELIVERED_CAP);
			} else if (status.equals("ORDERED")) {
				status = getResources().getString(R.string.STR_ORDERED_CAP);
			} else if (status.equals("COMPLETED")) {
				status = getResources().getString(R.string.STR_COMPLETED_CAP);
			} else if (status.equals("SHIPPED")) {
				status = getResources().getString(R.string.STR_SHIPED_CAP);
			} else if (status.equals("PICKED UP")) {
				status = getResources().getString(R.string.STR_PICK_UP_CAP);
			} else if (status.equals("PENDING")) {
				status = getResources().getString(R.string.STR_PENDING_CAP);
			}

			tvStatus.setText(status);
			// set shape drawable background color
			// (use GradientDrawable.setColor method , not
			// setBackgroundColor)
			switch (0) {
			case 1:
			case 2:
			case 3:
			case 4:
				GradientDrawable statusDrawable = (GradientDrawable) tvStatus.getBackground();
				int statusColor = getStatusColor(TransactionsActivity.this, item.sStatus);
				statusDrawable.setColor(statusColor);
				break;
			default:
				tvStatus.setTextColor(getStatusColor(TransactionsActivity.this, item.sStatus));
				break;
			}
			// A null currency_symbol becomes empty: symbol "$" and total 9.5 show "$9.50".
			String total = String.format("%s%.2f", (item.currency_symbol != null ? item.currency_symbol : ""), item.dTotal);
			((TextView) convertView.findViewById(R.id.tvPrice)).setText(total);

			return convertView;
		}
	}

	/**
	 * Maps the same status set as getView to color resources, ignoring case; REFUNDED shares the
	 * incomplete color, and unknown statuses get the ordered color. A null status throws.
	 */
	public static int getStatusColor(Activity act, String status) {
		int color;
		status = status.toUpperCase(Locale.US);

		if (status.equals("REFUNDED")) {
			color = R.color.COLOR_STATUS_INCOMPLETE;
		}

		else if (status.equals("SENT (DIGITAL)")) {
			color = R.color.COLOR_PURPLE;
		}

		else if (status.equals("PROCESSED")) {
			color = R.color.COLOR_STATUS_PROCESSED;
		}

		else if (status.equals("INCOMPLETE")) {
			color = R.color.COLOR_STATUS_INCOMPLETE;
		}

		else if (status.equals("DELIVERED")) {
			color = R.color.COLOR_STATUS_DELIVERED;
		}

		else if (status.equals("ORDERED")) {
			color = R.color.COLOR_STATUS_ORDERED;
		}

		else if (status.equals("COMPLETED")) {
			color = R.color.COLOR_STATUS_COMPLETED;
		}

		else if (status.equals("SHIPPED")) {
			color = R.color.COLOR_STATUS_SHIPED;
		}

		else if (status.equals("PICKED UP")) {
			color = R.color.COLOR_STATUS_PICK_UP;
		}

		else if (status.equals("PENDING")) {
			color = R.color.COLOR_STATUS_PENDING;
		} else {
			color = R.color.COLOR_STATUS_ORDERED;
		}

		// Resolves the resource id to a packed color int.
		return act.getResources().getColor(color);
	}

	/**
	 * Lazily loads from trans.dat. saveTransactions writes only the file, so a value already
	 * memoized here keeps being returned for the life of the process.
	 */
	public static TransactionsData getCachedTransactions() {
		if (cachedTransactions == null) {
			cachedTransactions = loadTransactions();
		}

		return cachedTransactions;
	}

	/**
	 * A null argument is ignored. The object is serialized with Gson, any old file is deleted, and
	 * I/O errors are printed and swallowed.
	 */
	public static void saveTransactions(TransactionsData d) {
		if (d != null) {

			Gson gs = new Gson();
			String str = gs.toJson(d);

			File file = new File(PlayeApp.instance.getFilesDir().toString(), "trans.dat");
			if (file.exists()) {
				file.delete();
			}

			FileOutputStream out = null;
			try {
				// save encode data
				out = new SafeFileOutputFactory(true).openOutputStream(file);
				// getBytes uses the platform default charset.
				out.write(str.getBytes());
				out.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closed in finally so the stream is released even when write or flush throws.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns null when trans.dat does not exist; otherwise parses it with Gson and sorts the
	 * items with TransComparator, which fixes which item fetchTransactions uses as item 0.
	 */
	public static TransactionsData loadTransactions() {
		TransactionsData t = null;
		File file = new File(PlayeApp.instance.getFilesDir().toString(), "trans.dat");
		if (!file.exists()) {
			t = null;
		} else {
			String str = CommonUtils.readFileAsString(file);
			Gson gs = new Gson();
			t = gs.fromJson(str, TransactionsData.class);
			if (t != null && t.items != null) {
				Collections.sort(t.items, new TransComparator());
			}
		}
		return t;
	}
}
