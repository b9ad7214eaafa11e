/*
 * Adapts a list of Address objects to list rows, each showing street, city, postcode and country
 * name, with edit and delete icons. getView fills and styles a row and tags each icon with either
 * the Address it acts on or the row view itself. The adapter is the click listener of every icon;
 * onClick reads that tag either to call the AddressActionListener or to slide the row open. The
 * selected row, set by position, gets highlight colors and a highlight background, and the whole
 * list can be swapped through setAddresses.
 */
package com.ralrevik.playe.userprofile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.playe.R;
import com.ralrevik.transaction.CountryCodeAdapter;
import com.ralrevik.user.Address;

import java.util.ArrayList;

public class AddressAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private LayoutInflater inflater;
    private ArrayList<Address> addresses;
    private AddressActionListener listener;
    /**
     * -1 means no row is selected; any other value is treated as a list position.
     */
    private int selectedPosition = -1;
    private Context context;

    @Override
    public Object getItem(int position) {
        // Delegates to getAddress, so a null list gives null.
        return getAddress(position);
    }

    public interface AddressActionListener {
        public void onEdit(Address addr);
        public void onDelete(Address addr);

    }

    /**
     * The context is kept for reading color resources in getView; the inflater is created once
     * here and reused for every row.
     */
    public AddressAdapter(Context c, ArrayList<Address> addr, AddressActionListener listen) {
        context = c;
        addresses = addr;
        listener = listen;

        inflater = LayoutInflater.from(c);
    }

    /**
     * Replaces the backing list and asks the list view to redraw every row.
     */
    public void setAddresses(ArrayList<Address> addr) {
        addresses = addr;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        return addresses == null ? 0 : addresses.size();
    }

    public Address getAddress(int index) {
        return addresses == null ? null : addresses.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the row id, so ids shift when the list changes.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        if(addresses != null){
            final Address address = addresses.get(position);
            View info = convertView;
            // Reuses a recycled row when one is given, so every field and visibility below must be
            // set again on each call.
            if(info == null) info = inflater.inflate(R.layout.address_item, parent, false);
            // A recycled row may still be slid open from an earlier delete tap; scrolling to 0
            // closes it.
            info.scrollTo(0, 0);

            TextView tv = (TextView)info.findViewById(R.id.txViewAddr1);
            tv.setText(address.street);

            final TextView city = (TextView)info.findViewById(R.id.txViewCity);
            city.setText(address.city);

            final TextView postcode = (TextView)info.findViewById(R.id.txViewPostCode);
            postcode.setText(address.postcode);

            final TextView country = (TextView)info.findViewById(R.id.txViewCountry);
            country.setText(CountryCodeAdapter.nameForCode(address.countryId));

            ImageView editButton = (ImageView)info.findViewById(R.id.imgAddrEdit);
            editButton.setOnClickListener(this);
            // Edit icons carry the Address, which onClick passes straight to onEdit.
            editButton.setTag(address);

            ImageView editPressButton = (ImageView)info.findViewById(R.id.imgAddrEditPress);
            editPressButton.setOnClickListener(this);
            editPressButton.setTag(address);

            ImageView deleteButton = (ImageView)info.findViewById(R.id.imgAddrDelete);
            deleteButton.setOnClickListener(this);
            // Delete icons carry the whole row view instead, because their click slides the row
            // rather than deleting.
            deleteButton.setTag(info);

            ImageView deletePressButton = (ImageView)info.findViewById(R.id.imgAddrDeletePress);
            deletePressButton.setOnClickListener(this);
            deletePressButton.setTag(info);

            ImageView confirmDeleteButton = (ImageView)info.findViewById(R.id.imgAddressConfirmDelete);
            confirmDeleteButton.setOnClickListener(this);
            // Only the confirm icon carries the Address that onDelete receives.
            confirmDeleteButton.setTag(address);

            View contentLayout = info.findViewById(R.id.lLContentLayout);
            // The selected row gets highlight text color and background; every other row is reset
            // to white text and a grey panel, undoing any earlier highlight.
            if(position == this.selectedPosition) {
                final int selectedColor = this.context.getResources().getColor(R.color.COLOR_ADDRESS_SELECT_TOP);
                contentLayout.setBackgroundResource(R.drawable.pannel_corner_hili);

                tv.setTextColor(selectedColor);
                city.setTextColor(selectedColor);
                postcode.setTextColor(selectedColor);
                country.setTextColor(selectedColor);

                // With state set to "normal", a selected row shows the pressed edit and delete
                // icons and hides the plain ones.
                String state = "normal";
                switch(state){
                    case "normal":
                        deleteButton.setVisibility(View.GONE);
                        deletePressButton.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.GONE);
                        editPressButton.setVisibility(View.VISIBLE);
                        break;

                    case "delete":
                    case "edit":
                    default:
                        deleteButton.setVisibility(View.VISIBLE);
                        deletePressButton.setVisibility(View.GONE);
                        editButton.setVisibility(View.VISIBLE);
                        editPressButton.setVisibility(View.GONE);
                        break;

                }
            }else{
                final int notSelectedColor = this.context.getResources().getColor(R.color.COLOR_WHITE);
                contentLayout.setBackgroundResource(R.drawable.pannel_corner_grey);

                tv.setTextColor(notSelectedColor);
                city.setTextColor(notSelectedColor);
                postcode.setTextColor(notSelectedColor);
                country.setTextColor(notSelectedColor);

                // With state set to "normal", an unselected row shows the plain icons and hides
                // the pressed ones, the reverse of the selected case.
                String state = "normal";
                switch(state){
                    case "normal":
                        deleteButton.setVisibility(View.VISIBLE);
                        deletePressButton.setVisibility(View.GONE);
                        editButton.setVisibility(View.VISIBLE);
                        editPressButton.setVisibility(View.GONE);
                        break;

                    case "delete":
                    case "edit":
                    default:
                        deleteButton.setVisibility(View.GONE);
                        deletePressButton.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.GONE);
                        editPressButton.setVisibility(View.VISIBLE);
                        break;

                }
            }
            result = info;
        }
        // Null only when the list is null.
        return result;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long presses unconsumed, so other handlers still receive them.
        return false;
    }

    @Override
    public void onClick(View v) {
        // One handler serves every icon, so the view id decides whether the tag is read as an
        // Address or as a row view.
        int action = v.getId();
        switch(action) {
            case R.id.imgAddrEdit:
            case R.id.imgAddrEditPress:
                this.listener.onEdit((Address)v.getTag());
                break;

            case R.id.txAddressDelete:
            case R.id.imgAddressConfirmDelete:
                this.listener.onDelete((Address)v.getTag());
                break;
            case R.id.imgAddrDelete:
            case R.id.imgAddrDeletePress:
                // Slide the row to reveal the action layout, or slide it back
                View itemLayout = (View)v.getTag();
                // A row at scroll 0 slides left by the action layout's width plus both margins:
                // width 120 with margins 8 and 8 scrolls to 136. Any positive scroll slides it
                // back to 0.
                if(itemLayout.getScrollX() <= 0) {
                    View actionLayout = itemLayout.findViewById(R.id.lLActionLayout);
                    int actionWidth = actionLayout.getMeasuredWidth();
                    // The cast requires the action layout's parent to be a LinearLayout, or it
                    // throws ClassCastException.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)actionLayout.getLayoutParams();
                    int leftMargin = layoutParams.leftMargin;
                    int rightMargin = layoutParams.rightMargin;
                    itemLayout.scrollTo(actionWidth + leftMargin + rightMargin, 0);
                } else {
                    itemLayout.scrollTo(0, 0);
                }
                // Forces a redraw so the new scroll offset shows at once.
                itemLayout.invalidate();
                break;
        }
    }

    /**
     * Does not refresh the list; the caller must call notifyDataSetChanged for the highlight to
     * move.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public boolean hasNoAddresses(){
        return addresses.size() < 1;
    }

    public Address getSelectedAddress() {
        // The position must lie between 0 and size - 1: with 2 addresses, 0 and 1 return an
        // Address, while -1 or 2 return null.
        if(addresses != null && addresses.size() != 0 &&
            selectedPosition >= 0 && selectedPosition <= (addresses.size()-1)) {
            return addresses.get(this.selectedPosition);
        } else {
            return null;
        }
    }
}
