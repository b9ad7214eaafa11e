/*
 * Shows a list of search strings, one text row each, and colours the row at selectedPosition
 * differently from the rest. Setting the selection or the items stores the value and calls
 * notifyDataSetChanged, so the visible rows are rebound with the new colours or text.
 */
package CalleLin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrevik.playe.R;

import java.util.ArrayList;

public class PopularSearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<String> items;
    /**
     * -1 means no selection, since no row position is negative.
     */
    private int selectedPosition = -1;
    
    public PopularSearchAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
    }

	@Override
	public int getCount() {
		// A null list counts as empty. getView reads items directly, so it relies on getCount
		// returning 0 first.
		return (null == items) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return (null == items) ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        if (null == convertView) {
        	convertView = inflater.inflate(R.layout.popular_item, parent, false);    // don't bind to parent layout.
        }
        
        TextView txtView = (TextView)convertView.findViewById(R.id.txSearchName);
        txtView.setText(items.get(position));
        
        // 加上這行來保證 View 的選取狀態是 true
        txtView.setSelected(true);
        
        // Colour is set in both branches because a recycled row keeps the colour from the position
        // it last showed.
        if (selectedPosition == position) {
        	txtView.setTextColor(context.getResources().getColor(R.color.COLOR_SEARCH_ITEM_SELECTED_TEXT));
        } else {
        	txtView.setTextColor(context.getResources().getColor(R.color.COLOR_SEARCH_ITEM_TEXT));
        }
                
        return convertView;
	}
	
	/**
	 * Any int is accepted; a value matching no row leaves every row in the normal colour.
	 */
	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
		
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public void setItems(ArrayList<String> items) {
		this.items = items;
		
		notifyDataSetChanged();
	}

}
