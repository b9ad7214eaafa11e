/*
 * Shows a searchable region list for picking a dialling code and returns the pick to the caller.
 * The full list is parsed once from a string resource into a static cache. It is shown below a
 * header that holds a fixed six-country list; typing hides that header list and filters by name,
 * and clearing the text restores both. A side letter strip scrolls the list by section letter.
 * Tapping a row finishes with RESULT_OK and an Intent whose "id" is "+" plus the code; the top
 * list also adds "name".
 */
package com.ralrevik.region;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RegionActivity extends BaseFrameActivity {

    /**
     * Parallel to countryCodes by index; the loop in onCreate walks the length of countryNames, so
     * both arrays must keep the same size.
     */
    public final String[] countryNames = { "Singapore", "Indonesia", "Malaysia", "Thailand", "Philippines", "Vietnam" };
    public final String[] countryCodes = { "65", "62", "60", "66", "63", "84" };

    private EditText searchEdit = null;
    private Drawable clearIcon = null;
    private Drawable searchIcon = null;

    private ListView topList;
    private View topHeaderView;
    private TopRegionAdapter topAdapter;
    private ArrayList<Region> topRegions = null;

    private ListView regionList;
    private RegionAdapter regionAdapter;

    private static RegionComparator regionComparator = new RegionComparator();
    /**
     * Static cache filled by loadRegions on first use and reused by every later instance in the
     * process; filterRegions may sort it in place.
     */
    private static ArrayList<Region> allRegions = null;
    private TextWatcher textWatcher = new TextWatcher() {
        // True while only the search icon is shown; it makes the switch between full and filtered
        // modes happen once per transition rather than on every keystroke.
        private boolean iconHidden = true;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                if (!iconHidden) {
                    // The text went from something to empty: rebind the full list, drop the clear
                    // icon and show the top list again.
                    bindRegionList();
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
                    iconHidden = true;
                    topList.setVisibility(View.VISIBLE);
                }
                return;
            } else {
                if (iconHidden) {
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, clearIcon, null);
                    iconHidden = false;
                    topList.setVisibility(View.GONE);
                }
                // Reads the field rather than s and trims it, so spaces alone still switch the
                // icon but filter with an empty string, which shows every region.
                String searchTxt = RegionActivity.this.searchEdit.getText().toString().trim();
                RegionActivity.this.filterRegions(searchTxt);
            }
        }
    };

    private View.OnTouchListener clearTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            switch (event.getAction()) {
                // A tap within 48 dp of the right edge, where the clear icon sits,
                // empties the field. For example, at density 2 that is the last 96 px.
                case MotionEvent.ACTION_UP:
                    int x = (int) event.getX();
                    float size = getResources().getDisplayMetrics().density * 48.0F;
                    if (x > v.getWidth() - size && !TextUtils.isEmpty(searchEdit.getText())) {
                        searchEdit.setText("");
                        // The field receives the same up event while its input type is 0, then its
                        // saved type is restored; returning true keeps the default touch handling
                        // from running a second time.
                        int inputType = RegionActivity.this.searchEdit.getInputType();
                        searchEdit.setInputType(0);
                        searchEdit.onTouchEvent(event);
                        searchEdit.setInputType(inputType);
                        handled = true;
                    }
                    break;
            }
            return handled;
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setPageType(30);
        // Android accepts window feature requests only before content is added, so this call stays
        // ahead of initDrawers, and the title layout is set right after.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.initDrawers(R.layout.mechat_region);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);

        this.searchIcon = getResources().getDrawable(R.drawable.mechat_region_search);
        this.clearIcon = getResources().getDrawable(R.drawable.mechat_region_clear);

        this.searchEdit = (EditText) findViewById(R.id.etRegion);
        this.searchEdit.addTextChangedListener(textWatcher);
        this.searchEdit.setOnTouchListener(clearTouchListener);
        this.searchEdit.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
        this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // On the search key, hides the keyboard and filters with the trimmed text; other
                // editor actions are left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    PlayeApp.instance.hideKeyboard(RegionActivity.this.searchEdit);
                    String searchTxt = view.getText().toString().trim();
                    RegionActivity.this.filterRegions(searchTxt);
                    handled = true;
                }
                return handled;
            }
        });

        // bind top list
        this.topRegions = new ArrayList<Region>();
        // Builds the six fixed regions with no letter set; TopRegionAdapter reads only the name.
        for (int i = 0; i < this.countryNames.length; i++) {
            Region region = new Region();
            region.setName(this.countryNames[i]);
            region.setPhoneCode(this.countryCodes[i]);

            this.topRegions.add(region);
        }

        this.topHeaderView = LayoutInflater.from(this).inflate(R.layout.mechat_region_top, null);
        this.topList = (ListView) topHeaderView.findViewById(R.id.lvRegionTop);
        this.topList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PlayeApp.instance.hideKeyboard(view);
                Region region = (Region) parent.getItemAtPosition(position);

                Intent intent = new Intent();
                // Example: tapping Malaysia returns id "+60" and name "Malaysia".
                intent.putExtra("id", "+" + region.getPhoneCode());
                intent.putExtra("name", region.getName());

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        this.topAdapter = new TopRegionAdapter(this, this.topRegions);
        this.topList.setAdapter(this.topAdapter);

        this.regionList = (ListView) findViewById(R.id.lvRegion);
        this.regionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.regionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PlayeApp.instance.hideKeyboard(view);
                // getItemAtPosition on the ListView accounts for the header view, so position maps
                // to the right Region; this path returns only "id".
                Region region = (Region) parent.getItemAtPosition(position);

                Intent intent = new Intent();
                intent.putExtra("id", "+" + region.getPhoneCode());

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // The header is added before bindRegionList sets the adapter, because older Android
        // releases refuse addHeaderView once an adapter is set.
        this.regionList.addHeaderView(topHeaderView);
        this.topHeaderView.setVisibility(View.VISIBLE);

        this.bindRegionList();

        TextView tvDialog = (TextView) findViewById(R.id.tvDlgRegion);
        ChatSideBar sideBar = (ChatSideBar) findViewById(R.id.sbRegion);
        sideBar.setTextView(tvDialog);
        sideBar.setOnTouchingLetterChangedListener(new ChatSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onLetterChanged(String letter) {
                // Looks up the first adapter row with that letter; -1 means no region is filed
                // under it, and the list is left where it is.
                int position = RegionActivity.this.regionAdapter.findPositionForLetter(letter.charAt(0));
                if (position != -1) {
                    RegionActivity.this.regionList.setSelection(position);
                }
            }
        });

        setupTitleBar(R.string.STR_REGION);
    }

    private void setupTitleBar(int pageTitle) {
        this.setTitleRes(pageTitle);

        ImageView backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        backButton.setBackgroundResource(R.drawable.hbtn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayeApp.instance.hideKeyboard(view);
                finish();
            }
        });
    }

    private void bindRegionList() {
        // Ensures the cache is filled; the adapter is created on the first call and afterwards
        // only has its data swapped, so the ListView keeps the same adapter instance.
        RegionActivity.loadRegions(RegionActivity.this);
        if (this.regionAdapter == null) {
            this.regionAdapter = new RegionAdapter(this, allRegions);
            this.regionList.setAdapter(this.regionAdapter);
        } else {
            this.regionAdapter.setRegions(allRegions);
        }
    }

    /**
     * Single Singapore entry that loadRegions adds when the resource string or its split is null.
     */
    private static Region fallbackRegion() {
        Region region = new Region();
        region.setPhoneCode("65");
        region.setName("Singapore");
        region.setLetter("S");

        return region;
    }

    public static ArrayList<Region> loadRegions(Context context) {
        // Parses only when the cache is empty; later calls return the same list without reading
        // the resource again.
        if (allRegions == null) {
            allRegions = new ArrayList<Region>();
            final String regionCodes =  context.getText(R.string.STR_REGION_CODE).toString();
            if (regionCodes == null) {
                allRegions.add(fallbackRegion());
                return null;
            }

            // Entries are separated by a comma plus a space, and each holds code:name:letter.
            // Example: "65:Singapore:S, 62:Indonesia:I" gives two regions in that order; an entry
            // with fewer than three parts is skipped, and parts after the third are ignored.
            final String[] regions = regionCodes.split(", ");
            if (regions == null) {
                allRegions.add(fallbackRegion());
                return null;
            }

            for (int i = 0; i < regions.length; i ++) {
                final String[] region = regions[i].split(":");
                if (region != null && region.length >= 3) {
                    Region r = new Region();
                    r.setPhoneCode(region[0]);
                    r.setName(region[1]);
                    r.setLetter(region[2]);
                    allRegions.add(r);
                }
            }
        }

        return allRegions;
    }

    private void filterRegions(String filter) {
        ArrayList<Region> filterRegions = new ArrayList<Region>();

        // An empty filter sorts and shows the cached list itself rather than a copy.
        if (TextUtils.isEmpty(filter)) {
            filterRegions = allRegions;
        } else {
            // Case-insensitive substring match on the name, lowercased with the fixed US locale;
            // for example "ind" matches "Indonesia".
            filter = filter.toLowerCase(Locale.US);
            filterRegions.clear();
            for (Region region : allRegions) {
                if (region.getName().toLowerCase(Locale.US).contains(filter)) {
                    filterRegions.add(region);
                }
            }
        }

        // Collections.sort is stable, so regions that share a letter keep their resource order
        // while the sections follow RegionComparator.
        Collections.sort(filterRegions, regionComparator);
        this.regionAdapter.setRegions(filterRegions);
    }

    protected void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the screen stops, including after a row tap has
        // finished it.
        PlayeApp.instance.hideKeyboard(this.searchEdit);
    }
}
