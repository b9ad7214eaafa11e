/*
 * Binds payment methods to checkbox rows, each with an optional logo and note chosen by the
 * method's id. Selection lives in each PaymentMethod's selected flag. A click sets the clicked
 * method's flag, clears the previous one and refreshes the list, and getView then records the
 * checked method it binds as selectedItem. clearSelection resets both the flag and the field.
 */
package com.ralrevik.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.order.PaymentMethod;
import com.ralrevik.playe.R;

import java.util.ArrayList;

public class PaymentAdapter extends BaseAdapter
{
	/**
	 * Called on every method row click, before the list is refreshed.
	 */
	public interface PaymentListener
	{
		public void onPaymentSelected();
	}
	private ArrayList<PaymentMethod>	items = null;	
	private LayoutInflater 				inflater = null;
	private Resources					resources = null;

	private PaymentListener  			paymentListener = null;
	/**
	 * Updated by getView when it binds a row whose method is selected, and by setSelectedItem and
	 * clearSelection; the click handler changes only the flags.
	 */
	private PaymentMethod 	 			selectedItem = null;

    public PaymentAdapter(Context context, ArrayList<PaymentMethod> items) 
    {
        this.items = items;    	
        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
    }  
        
	public void setPaymentListener(PaymentListener paymentListener)
	{
		this.paymentListener = paymentListener;
	}
	
	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return getPaymentItem(position);
	}
	
	public PaymentMethod getPaymentItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	public void setItems(ArrayList<PaymentMethod> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		View 					view = convertView;
		PaymentMethod 			item = null;
		int  					iconRes = -1;
		TextView 				more = null;
		CheckBox 				payment = null;		
		ImageView 				logo = null;
		
		if (view == null)
		{			
			view = inflater.inflate(R.layout.playe_cart_checkout4_payment, parent, false);
		}
		
		item = items.get(position);
		payment = (CheckBox)view.findViewById(R.id.chPayment);
		logo = (ImageView)(view.findViewById(R.id.imgvPayLog));
		more = (TextView)(view.findViewById(R.id.tvMore));
		logo.setVisibility(View.GONE);
		more.setVisibility(View.GONE);
		String moreInfo = null;
		
		// Clears any label left from a recycled row, so the row shows only the logo and note.
		payment.setText(null);
		// Ids missing from the switch keep iconRes at -1, so their logo stays hidden; ids 23 and
		// 26 share one logo and also show a note line.
		switch(item.id)
		{
		case 99:
			iconRes = R.drawable.icon_cash;
			break;
		case 23:
		case 26:
			iconRes = R.drawable.dbs;
			moreInfo = "(Requires DBS PayLah! app)";
			break;
		case 21:
			iconRes = R.drawable.enets;
			break;
		case 8:
			iconRes = R.drawable.paypal;
			break;
		case 30:
			iconRes = R.drawable.logo_alipay;
			break;
		case 29:
			iconRes = R.drawable.logo_unionpay;
			break;
		case 24:
			iconRes = R.drawable.playe_wallet;
			break;
		case 27:
			iconRes = R.drawable.icon_visamaster;
			break;
		}
		if(iconRes >= 0)
		{
			logo.setImageResource(iconRes);
			logo.setVisibility(View.VISIBLE);
		}
		if(moreInfo != null && moreInfo.length() > 0)
		{
			more.setText(moreInfo);
			more.setVisibility(View.VISIBLE);
		}
			
		payment.setOnClickListener(paymentClickListener);
		// Rebinding every row after a click keeps each checkbox in step with its method's selected
		// flag.
		payment.setChecked(item.selected);
		if(item.selected)
		{
			// A row whose method is not selected leaves selectedItem as it was.
			selectedItem = item;
		}
		payment.setTag(item);


		
		return view;
	}
	
	public PaymentMethod getSelectedItem() {
		return selectedItem;
	}

	/**
	 * @param selectedItem the selectedItem to set
	 */
	public void setSelectedItem(PaymentMethod selectedItem) {
		this.selectedItem = selectedItem;
	}
	
	public void clearSelection() {
		if (null != selectedItem) {
			selectedItem.selected = false;
		}
		selectedItem = null;
		notifyDataSetChanged();
	}
	
	private View.OnClickListener paymentClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View view)
		{
			PaymentMethod payment = null;
			
			// The tag is the PaymentMethod set on this checkbox in getView.
			payment = (PaymentMethod)view.getTag();
			if(payment != null)
			{
				payment.selected = true;
				
				// The previous method is cleared only when a different one is clicked, so clicking
				// the current choice keeps it checked.
				if(payment != selectedItem)
				{
					if(null != selectedItem) {
						selectedItem.selected = false;
					}
				}
				
				if (null != paymentListener) {
					paymentListener.onPaymentSelected();
				}
				// The refresh rebinds the rows, and that is where selectedItem picks up the newly
				// checked method.
				notifyDataSetChanged();
			}
		}		
	};
}
