/*
 * Binds WareHouseInfo entries to shop rows showing name, street, email, phone and formatted
 * distance. One position is treated as selected. getView draws that row with highlight colours, a
 * highlighted panel and the second icon of each pair, and draws every other row with white text,
 * the plain panel and the first icon. The caller sets the position and refreshes the list, and
 * getSelectedInfo maps the position back to an entry. getCount, getInfoAt and isItemListEmpty all
 * treat a null list as empty.
 */
package com.ralrevik.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.data.WareHouseInfo;
import com.ralrevik.helper.DistanceCalculator;
import com.ralrevik.playe.R;

import java.util.ArrayList;

public class WareHouseInfoAdapter extends BaseAdapter
{
	private ArrayList<WareHouseInfo>  items = null;
    private LayoutInflater 				inflater = null;
	/**
	 * Starts at 0, so the first row is drawn selected until setSelectedPosition is called; setting
	 * it does not refresh the list by itself.
	 */
	private int 			 			selectedPosition;
	
	/**
	 * In each pair, index 0 is drawn on unselected rows and index 1 on the selected row.
	 */
	private Drawable[]	emailIcons;
	private Drawable[]	phoneIcons;
	private Drawable[]	distanceIcons;

	@Override
	public int getCount() 
	{
		if(null == items)
			return 0;
		
		return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return getInfoAt(position);
	}
	
	public WareHouseInfo getInfoAt(int position)
	{
		// Returns null for a null or empty list; a position out of range on a non-empty list is
		// not checked here.
		if (null == items || items.size() == 0)
			return null;
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	public WareHouseInfoAdapter(Context context, ArrayList<WareHouseInfo> items)
	{
        this.items = items;    	
        this.inflater = LayoutInflater.from(context);
        
        
        // Warehouse icon
		emailIcons = new Drawable[2];
		phoneIcons = new Drawable[2];
		distanceIcons = new Drawable[2];
			
		emailIcons[0] = context.getResources().getDrawable(R.drawable.icon_email);
		emailIcons[0].setBounds(0, 0, emailIcons[0].getMinimumWidth(), emailIcons[0].getMinimumHeight());			
		
		emailIcons[1] = context.getResources().getDrawable(R.drawable.icon_email_pressed);
		// Each index 1 icon gets its index 0 icon's minimum size, so swapping icons on selection
		// keeps the same bounds.
		emailIcons[1].setBounds(0, 0, emailIcons[0].getMinimumWidth(), emailIcons[0].getMinimumHeight());
		
		phoneIcons[0] = context.getResources().getDrawable(R.drawable.icon_phone);
		phoneIcons[0].setBounds(0, 0, phoneIcons[0].getMinimumWidth(), phoneIcons[0].getMinimumHeight());
						
		phoneIcons[1] = context.getResources().getDrawable(R.drawable.icon_phone_pressed);
		phoneIcons[1].setBounds(0, 0, phoneIcons[0].getMinimumWidth(), phoneIcons[0].getMinimumHeight());
		
		distanceIcons[0] = context.getResources().getDrawable(R.drawable.icon_distance);
		distanceIcons[0].setBounds(0, 0, distanceIcons[0].getMinimumWidth(), distanceIcons[0].getMinimumHeight());
		
		distanceIcons[1] = context.getResources().getDrawable(R.drawable.icon_distance_h);
		distanceIcons[1].setBounds(0, 0, distanceIcons[0].getMinimumWidth(), distanceIcons[0].getMinimumHeight());
			
	}

	public void setItems(ArrayList<WareHouseInfo> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View 	view = convertView;	
		WareHouseInfo info = null;
				
		if (view == null)
		{			
			view = inflater.inflate(R.layout.playe_cart_checkout_shop_item, parent, false);
		}
		
		info = items.get(position);
		
		Resources 		resources = view.getContext().getResources();
		LinearLayout 	layout = (LinearLayout)view.findViewById(R.id.lyShopAddress);
		TextView 		name = (TextView)view.findViewById(R.id.tvShopName);
		TextView 		street = (TextView)view.findViewById(R.id.tvShopAddress);
		Button 			email = (Button)view.findViewById(R.id.btnShopEmail);
		Button 			phone = (Button)view.findViewById(R.id.btnShopPhone);
		Button 			distance = (Button)view.findViewById(R.id.btnShopDistance);	
		int 			color = 0;
			
		// The selected row gets black text for the name and buttons, a separate street colour, the
		// highlighted panel and the index 1 icons.
		if(position == selectedPosition)
		{
			color = resources.getColor(R.color.COLOR_BLACK);
			street.setTextColor(resources.getColor(R.color.COLOR_ADDRESS_SELECT));
			layout.setBackgroundResource(R.drawable.pannel_corner_hili);
			
			email.setCompoundDrawables(emailIcons[1], null, null, null);
			phone.setCompoundDrawables(phoneIcons[1], null, null, null);
			distance.setCompoundDrawables(distanceIcons[1], null, null, null);
			// The padding is in pixels and is set again on each bind, along with the replaced
			// compound drawables.
			distance.setCompoundDrawablePadding(10);
		}
		else
		{
			color = resources.getColor(R.color.COLOR_WHITE);
			street.setTextColor(color);
			layout.setBackgroundResource(R.drawable.pannel_corner);
			
			email.setCompoundDrawables(emailIcons[0], null, null, null);
			phone.setCompoundDrawables(phoneIcons[0], null, null, null);
			distance.setCompoundDrawables(distanceIcons[0], null, null, null);
			distance.setCompoundDrawablePadding(10);
		}
		
		// Name and buttons take the colour chosen in the branch above; the street colour was
		// already set inside each branch.
		name.setTextColor(color);
		email.setTextColor(color);
		phone.setTextColor(color);
		distance.setTextColor(color);
		
		name.setText(info.label);
		distance.setText(DistanceCalculator.formatDistance(info.distance));
		street.setText(info.street);
		email.setText(info.contact_email);
		phone.setText(info.contact_phone);
		
    	return view;
	}
		
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}
	
	public int getSelectedPosition()
	{
		return selectedPosition;
	}
	
	public WareHouseInfo getSelectedInfo()
	{
		// Gives null for a null list or a position outside 0..size-1, e.g. -1 or a position left
		// over after setItems supplied a shorter list.
		if (null == items ||
			selectedPosition < 0 ||
			selectedPosition >= items.size()) {
			return null;
		}
		
		return items.get(selectedPosition);
	}

	public boolean isItemListEmpty() {
		return (null == items || items.size() < 1);
	}
}
