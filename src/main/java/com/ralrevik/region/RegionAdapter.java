/*
 * Adapts the region list for the main ListView, alternating two row layouts by position parity and
 * showing a section letter only on the first row of each run that shares a first letter. It also
 * answers letter-to-row lookups for the side strip. Sections come out right only when the list is
 * grouped by letter, as the sort in filterRegions does.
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

public class RegionAdapter extends BaseAdapter {

    private ArrayList<Region> regions = null;
    private LayoutInflater inflater;

    /**
     * With getViewTypeCount of 2, the ListView recycles a row only into a position of the same
     * parity, so a reused convertView already has the matching layout.
     */
    private int evenViewType = 0;
    private int oddViewType = 1;

    public Object getItem(int position) {
        return this.getRegion(position);
    }

    public RegionAdapter(Context context, ArrayList<Region> regions) {
        this.regions = regions;
        this.inflater = LayoutInflater.from(context);
    }

    public void setRegions(ArrayList<Region> regions) {
        this.regions = regions;
        this.notifyDataSetChanged();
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
        if (region != null) {
            TextView tvHeader = ((TextView)view.findViewById(R.id.tvRegionHeader));
            // Needs a non-empty letter; only its first character is shown.
            tvHeader.setText(String.valueOf(region.getLetter().charAt(0)));
            ((TextView)view.findViewById(R.id.tvRegionText)).setText(region.getName());
            boolean isNewSection = this.isNewSection(position, region.getLetter().charAt(0));
            if (isNewSection) {
                tvHeader.setVisibility(View.VISIBLE);
            } else {
                tvHeader.setVisibility(View.GONE);
            }
        }

        return view;
    }

    public int findPositionForLetter(int letter) {
        int regionCount = this.getCount();
        for (int i = 0; i < regionCount; i++) {
            char l = this.getRegion(i).getLetter().charAt(0);
            // Linear scan that returns the first match. Example: letters I, S, S, T searched for
            // 'S' give 1; no match gives -1.
            if(l == letter) {
                return i;
            }
        }
        return -1;
    }

    public boolean isNewSection(int currentPosition, int letter) {

        // Row 0 always starts a section; any other row is compared with the row above it. Example:
        // I, M, M gives true, true, false.
        if (currentPosition == 0) {
            return true;
        }

        int preLetter = this.getRegion(currentPosition - 1).getLetter().charAt(0);
        return preLetter != letter;
    }
}
