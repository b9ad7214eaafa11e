/*
 * Binds WAREHOUSE records to shop rows. Name, street, email, phone and distance are read through
 * the record's getters, and the distance is formatted with DistanceCalculator. The selected
 * position is drawn with highlight colours, a highlighted panel and the second icon of each pair.
 * Other rows get white text, a grey panel and the first icon. Callers set the position and refresh
 * the list, and getSelectedWarehouse maps the position back to a record. getCount, getWarehouseAt
 * and isItemListEmpty all treat a null list as empty.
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

import com.ralrevik.data.WAREHOUSE;
import com.ralrevik.helper.DistanceCalculator;
import com.ralrevik.playe.R;

import java.util.ArrayList;

public class WarehouseAdapter extends BaseAdapter
{
	private ArrayList<WAREHOUSE>  items = null;
    private LayoutInflater 				inflater = null;
	/**
	 * Defaults to 0, so the first row is highlighted until setSelectedPosition runs; that setter
	 * does not redraw the list itself.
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
		return getWarehouseAt(position);
	}
	
	public WAREHOUSE getWarehouseAt(int position)
	{
		// Null for a null or empty list; out-of-range positions on a non-empty list are not
		// checked.
		if (null == items || items.size() == 0)
			return null;
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	public WarehouseAdapter(Context context, ArrayList<WAREHOUSE> items)
	{
        this.items = items;    	
        this.inflater = LayoutInflater.from(context);
        
        
        
        // Selects the icon set in the switch below: 0, or any value outside 1 to 4, takes the
        // default branch.
        int LIGHT_THEME  = 0;
        
     // Warehouse icons
		emailIcons = new Drawable[2];
		phoneIcons = new Drawable[2];
		distanceIcons = new Drawable[2];
		// Cases 1 to 4 load each pair in reverse order, with the pressed or highlighted icon at
		// index 0 and the plain one at index 1.
		switch (LIGHT_THEME) {
			case 1:
			case 2:
			case 3:
			case 4:
				emailIcons[0] = context.getResources().getDrawable(R.drawable.icon_email_pressed);
				emailIcons[0].setBounds(0, 0, emailIcons[0].getMinimumWidth(), emailIcons[0].getMinimumHeight());
				
				
				emailIcons[1] = context.getResources().getDrawable(R.drawable.icon_email);
				// Index 1 takes index 0's minimum size, so both states of an icon share the same
				// bounds.
				emailIcons[1].setBounds(0, 0, emailIcons[0].getMinimumWidth(), emailIcons[0].getMinimumHeight());
								
				phoneIcons[0] = context.getResources().getDrawable(R.drawable.icon_phone_pressed);
				phoneIcons[0].setBounds(0, 0, phoneIcons[0].getMinimumWidth(), phoneIcons[0].getMinimumHeight());
				
				phoneIcons[1] = context.getResources().getDrawable(R.drawable.icon_phone);
				phoneIcons[1].setBounds(0, 0, phoneIcons[0].getMinimumWidth(), phoneIcons[0].getMinimumHeight());
				
				distanceIcons[0] = context.getResources().getDrawable(R.drawable.icon_distance_h);
				distanceIcons[0].setBounds(0, 0, distanceIcons[0].getMinimumWidth(), distanceIcons[0].getMinimumHeight());
				
				distanceIcons[1] = context.getResources().getDrawable(R.drawable.icon_distance);
				distanceIcons[1].setBounds(0, 0, distanceIcons[0].getMinimumWidth(), distanceIcons[0].getMinimumHeight());
				break;
			case 0:
			default:
				// Default order: plain icons at index 0 for unselected rows, pressed or
				// highlighted icons at index 1 for the selected row.
				emailIcons[0] = context.getResources().getDrawable(R.drawable.icon_email);
				emailIcons[0].setBounds(0, 0, emailIcons[0].getMinimumWidth(), emailIcons[0].getMinimumHeight());			
				
				emailIcons[1] = context.getResources().getDrawable(R.drawable.icon_email_pressed);
				emailIcons[1].setBounds(0, 0, emailIcons[0].getMinimumWidth(), emailIcons[0].getMinimumHeight());
				
				phoneIcons[0] = context.getResources().getDrawable(R.drawable.icon_phone);
				phoneIcons[0].setBounds(0, 0, phoneIcons[0].getMinimumWidth(), phoneIcons[0].getMinimumHeight());
								
				phoneIcons[1] = context.getResources().getDrawable(R.drawable.icon_phone_pressed);
				phoneIcons[1].setBounds(0, 0, phoneIcons[0].getMinimumWidth(), phoneIcons[0].getMinimumHeight());
				
				distanceIcons[0] = context.getResources().getDrawable(R.drawable.icon_distance);
				distanceIcons[0].setBounds(0, 0, distanceIcons[0].getMinimumWidth(), distanceIcons[0].getMinimumHeight());
				
				distanceIcons[1] = context.getResources().getDrawable(R.drawable.icon_distance_h);
				distanceIcons[1].setBounds(0, 0, distanceIcons[0].getMinimumWidth(), distanceIcons[0].getMinimumHeight());
				break;
		}
	}

	public void setItems(ArrayList<WAREHOUSE> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View 	view = convertView;	
		WAREHOUSE info = null;
				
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
			
		// The selected row uses a dedicated top colour for the name and buttons, a separate street
		// colour and the highlighted panel.
		if(position == selectedPosition)
		{
			color = resources.getColor(R.color.COLOR_ADDRESS_SELECT_TOP);
			street.setTextColor(resources.getColor(R.color.COLOR_ADDRESS_SELECT));
			layout.setBackgroundResource(R.drawable.pannel_corner_hili);
			
			email.setCompoundDrawables(emailIcons[1], null, null, null);
			phone.setCompoundDrawables(phoneIcons[1], null, null, null);
			distance.setCompoundDrawables(distanceIcons[1], null, null, null);
			distance.setCompoundDrawablePadding(10);
		}
		else
		{
			color = resources.getColor(R.color.COLOR_WHITE);
			street.setTextColor(color);
			// Unselected rows here use the grey panel, with the street text in the same white as
			// the other fields.
			layout.setBackgroundResource(R.drawable.pannel_corner_grey);
			
			email.setCompoundDrawables(emailIcons[0], null, null, null);
			phone.setCompoundDrawables(phoneIcons[0], null, null, null);
			distance.setCompoundDrawables(distanceIcons[0], null, null, null);
			distance.setCompoundDrawablePadding(10);
		}
		
		name.setTextColor(color);
		email.setTextColor(color);
		phone.setTextColor(color);
		distance.setTextColor(color);
		
		name.setText(info.getLOC_NAME());
		// The distance goes to formatDistance exactly as getDistance returns it.
		distance.setText(DistanceCalculator.formatDistance(info.getDistance()));
		street.setText(info.getSTREET());
		email.setText(info.getCONTACT_EMAIL());
		phone.setText(info.getCONTACT_PHONE());
		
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
	
	/**
	 * Null for a null list or a position outside 0..size-1, such as -1 or a stale position after
	 * setItems supplied a shorter list.
	 */
	public WAREHOUSE getSelectedWarehouse()
	{
		if (null == items ||
			selectedPosition < 0 ||
			selectedPosition >= items.size()) {
			return null;
		}
		
		return items.get(selectedPosition);
	}

	public boolean isItemListEmpty() {
		// True for a null list as well as for an empty one.
		return (null == items || items.size() < 1);
	}
}
