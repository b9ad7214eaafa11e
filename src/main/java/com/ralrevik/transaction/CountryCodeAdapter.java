/*
 * Backs country and phone code choices with two sources. One is a static country list with codes
 * sg and hk and names from string resources; the other is the regions loaded by RegionActivity,
 * whose phone codes become +NN labels. The adapter's own spinner views and item methods show the
 * countries. The picker dialog lists country names or phone code labels, chosen by the id of the
 * text view it edits, and writes the picked entry back into that view. parsePhone splits a number
 * on the first matching region prefix.
 */
package com.ralrevik.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrevik.customview.PickerDialog;
import com.ralrevik.customview.PickerView;
import com.ralrevik.playe.R;
import com.ralrevik.region.Region;
import com.ralrevik.region.RegionActivity;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeAdapter extends BaseAdapter implements PickerView.OnItemSelectedListener {
    /**
     * Static and shared by every instance; the names are read from resources on the first load
     * only, so they keep that load's language.
     */
    private static ArrayList<CountryEntry> countries = null;
    private PickerDialog codePicker;
    private List<String> codeNames = new ArrayList<>();
    private List<String> countryNames = new ArrayList<>();
    private ArrayList<Region> regions = null;
    /**
     * Model represent country.
     */
    public static class CountryEntry {
        public String name;
        public String code;
    }

    @Override
    public Object getItem(int position) {
        return getCountryItem(position);
    }

    private Context context;
    public CountryCodeAdapter(Context ctx) {
        context = ctx;
        // Once countries is non-null, loadCountries adds nothing. The first constructor therefore
        // fills the list if it is still unset.
        if (countries == null) {
            loadCountries(ctx);
        }
        // codeNames is built in region order, so entry i matches regions.get(i) and parsePhone's
        // index; a phone code 65 becomes +65.
        regions = RegionActivity.loadRegions(ctx);

        for (Region mRegion : regions) {
            codeNames.add("+" + mRegion.getPhoneCode());
        }
        // populateNames appends, so calling it again would list each country twice.
        populateNames();
    }


    static public ArrayList<CountryEntry> loadCountries(Context ctx) {
        if (countries == null) {
            countries = new ArrayList<>();
            CountryEntry entry = new CountryEntry();
            entry.code = "sg";
            entry.name = ctx.getString(R.string.STR_SINGAPORE);
            countries.add(entry);

            entry = new CountryEntry();
            entry.code = "hk";
            entry.name = ctx.getString(R.string.STR_HONGKONG);
            countries.add(entry);
        }
        return countries;
    }

    /**
     * Matches codes ignoring case and returns null when the list was never loaded or no code
     * matches, so it depends on loadCountries having run first.
     */
    static public String nameForCode(String code) {
        if (countries != null) {
            for (CountryEntry country : countries) {
                if (country.code.equalsIgnoreCase(code)) {
                    return country.name;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 both for the first entry and for no match: hk gives 1, while sg and an unknown
     * code both give 0.
     */
    public int indexOfCode(String code) {
        if (countries != null) {
            for (int i=0; i<countries.size(); i++) {
                if (countries.get(i).code.equalsIgnoreCase(code)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Drop-down rows use 22 sp text and the closed spinner view below uses 18 sp; both show the
     * country name at the position.
     */
    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    android.R.layout.simple_spinner_dropdown_item, parent,
                    false);
        }

        TextView main_text = (TextView) convertView.findViewById(
                android.R.id.text1);
        main_text.setText(countries.get(position).name);
        main_text.setTextSize(22.0f);
        main_text.setTextColor(0xffff0000);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    android.R.layout.simple_spinner_item, parent, false);
        }
        TextView main_text = (TextView) convertView.findViewById(
                android.R.id.text1);
        main_text.setText(countries.get(position).name);
        main_text.setTextSize(18.0f);
        main_text.setTextColor(0xff0000ff);
        return convertView;
    }

    /**
     * The count follows the static country list, not the regions.
     */
    @Override
    public int getCount() {
        return countries.size();
    }

    public CountryEntry getCountryItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void populateNames() {
        List<CountryEntry> list = loadCountries(context);
        CountryEntry ce;
        for (int i=0; i<list.size(); i++) {
            ce = list.get(i);
            countryNames.add(ce.name);
        }
    }

    public static class PhoneCodeParts {
        public int index;
        public String prefix;
        public String number;
    }

    /**
     * Without a match the index stays 0, the prefix stays null and the number is the whole input.
     * The first region whose prefix starts the phone wins, so region order matters: with code 65,
     * +6591234567 gives prefix +65 and number 91234567.
     */
    public PhoneCodeParts parsePhone(String phone) {
        PhoneCodeParts result = new PhoneCodeParts();
        result.index = 0;
        result.number = phone;
        if (phone == null || phone.length() == 0) {
            return result;
        }
        for (int i=0; i<regions.size(); i++) {
            String pc = "+" + regions.get(i).getPhoneCode();
            if (phone.startsWith(pc)) {
                result.index = i;
                result.prefix = pc;
                result.number = phone.substring(pc.length());
                break;
            }
        }

        return result;
    }

    /**
     * Only tvCountry and the two code ids map to a list. Any other id gives null, and indexOfName
     * and showCodePicker call size on the result, so both require one of these three views.
     */
    public List<String> listFor(TextView tv) {
        List<String> list = null;
        switch (tv.getId()) {
        case R.id.tvCountry:
            list = countryNames;
            break;
        case R.id.tvCountryCode:
        case R.id.tvProfileCountryCode:
            list = codeNames;
            break;
        }
        return list;
    }

    /**
     * Returns null for an unknown view or for an index at or past the end of the list.
     */
    public String nameAt(TextView tv, int idx) {
        String name = null;
        List<String> list = listFor(tv);
        if (list != null && list.size() > idx) {
            name = list.get(idx);
        }
        return name;
    }

    /**
     * Matches the view's current text exactly and returns 0 when nothing matches, the same as for
     * the first entry.
     */
    public int indexOfName(TextView tv) {
        List<String> list = listFor(tv);
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).contentEquals(tv.getText().toString())) {
                return i;
            }
        }
        return 0;
    }

    public void showCodePicker(TextView tv) {
        List<String> list = listFor(tv);
        int idx = 0;
        for (int i=0; i<list.size(); i++) {
            if (list.get(i).contentEquals(tv.getText().toString())) {
                idx = i;
                break;
            }
        }
        // The dialog is built once and reused. Each call only swaps in the list, the listener tag
        // and the preselected index, so the title stays the country code label whichever list is
        // shown.
        if (codePicker == null) {
            codePicker = new PickerDialog(context);
            codePicker.setPickerRange(context.getResources().getColor(R.color.COLOR_NORMAL_TEXT), context.getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
            codePicker.setTitleRes(R.string.STR_COUNTRY_CODE_LABLE);
        }
        codePicker.setPickerData(list);
        // The text view travels as the tag and comes back in onItemSelected.
        codePicker.setOnPickerSelectListener(CountryCodeAdapter.this, tv);
        codePicker.setSelectedIndex(idx);
        codePicker.show();
    }


    @Override
    public void onItemSelected(int index, String item, Object tag) {
        // Writes the picked string into the view; if the picker gives none, the name at that index
        // in the view's list is used instead.
        TextView tv = (TextView) tag;
        if (tv != null) {
            if (item != null) {
                tv.setText(item);
            }
            else {
                tv.setText(nameAt(tv, index));
            }
        }
    }

}
