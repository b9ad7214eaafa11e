/*
 * Adapts the fixed top-country list shown in the region screen's header. It uses the same
 * alternating row layouts as RegionAdapter but hides the section letter on every row, so it never
 * reads a region's letter.
 */
package com.ralrevik.region;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrevik.playe.R;

import java.util.ArrayList;

public class TopRegionAdapter extends BaseAdapter {

    private ArrayList<Region> regions = null;
    private LayoutInflater inflater;

    /**
     * Two view types keyed on parity make recycled rows keep their even or odd layout, matching
     * getViewTypeCount.
     */
    private int evenViewType = 0;
    private int oddViewType = 1;

    public Object getItem(int position) {
        return this.getRegion(position);
    }

    public TopRegionAdapter(Context context, ArrayList<Region> regions) {
        this.regions = regions;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return this.regions.size();
    }

    public Region getRegion(int position) {
        return this.regions.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return (position % 2 == 0) ? this.evenViewType : this.oddViewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            if (position % 2 == 0) {
                view = this.inflater.inflate(R.layout.mechat_region_item, parent, false);
            } else {
                view = this.inflater.inflate(R.layout.mechat_region_item_second, parent, false);
            }
        }

        Region region = this.regions.get(position);
        // Hides the header view on each bind, since the shared layouts include it and these
        // regions have no letter.
        if (region != null) {
            ((TextView)view.findViewById(R.id.tvRegionHeader)).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.tvRegionText)).setText(region.getName());
        }

        return view;
    }
}
