/*
 * Lets the user pick a country region from RegionManager's list in a picker dialog, and enables
 * Save only when the pick differs from the current region. Save asks for confirmation, then looks
 * the region up again by its localised name on the button, stores its code, resets app-wide state
 * and starts SplashActivity.
 */
package com.ralrevik.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrevik.customview.PickerDialog;
import com.ralrevik.customview.PickerView;
import com.ralrevik.customview.PopupDialog;
import com.ralrevik.playe.ApiClient;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.region2.CountryItem;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.user.UserProfile2;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseFrameActivity implements PickerView.OnItemSelectListener2 {

    private Button countryButton;

    private Button saveButton;

    private ImageView backButton;

    /**
     * Built in the same order as countries, so a picker index maps straight back to a CountryItem.
     */
    private ArrayList<String> countryNames = null;

    private List<CountryItem> countries = null;

    private PickerDialog countryPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDrawers(R.layout.playe_settings);

        backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        backButton.setBackgroundResource(R.drawable.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleRes(R.string.STR_SETTINGS);

        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmSave();
            }
        });

        countryButton = (Button) findViewById(R.id.btnTitle);
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        // Names are resolved from each region's string resource, so matching later is done on
        // localised text.
        countries = RegionManager.getInstance().getRegions();
        countryNames = new ArrayList<String>();
        for (CountryItem item : countries) {
            countryNames.add(getText(item.nameRes).toString());
        }

        CountryItem currentRegion = RegionManager.getInstance().getRegion();
        countryButton.setText(currentRegion.nameRes);
        // Save starts disabled because the button already shows the current region.
        saveButton.setEnabled(false);
    }

    private void confirmSave() {
        PopupDialog popupDialog = new PopupDialog(this);
        popupDialog.setTitleRes(R.string.STR_TITLE_SAVE_SETTINGS);
        popupDialog.setButtonLabels(R.string.STR_OKAY, R.string.STR_CANCEL);
        popupDialog.setConfirmListener(new PopupDialog.ConfirmListener() {

            @Override
            public boolean onConfirm(boolean isLeftClick) {
                // Only the left button, given the OK label, saves; the cancel button just closes.
                if (isLeftClick) {
                    saveRegionAndRestart();
                }
                return true;
            }
        });

        popupDialog.setMessage(getText(R.string.STR_MESSAGE_CONFIRM_SAVE_AND_RESTART).toString());
        popupDialog.show();
    }

    private void saveRegionAndRestart() {
        CountryItem newRegion = null;
        // The region is found by comparing localised names with the button text; if two regions
        // shared a name, the last match would win, and with no match nothing is saved or
        // restarted.
        for (CountryItem item : countries) {
            if (getText(item.nameRes).toString().equals(countryButton.getText().toString())) {
                newRegion = item;
            }
        }

        if (newRegion != null) {
            RegionManager.getInstance().setRegion(newRegion.code);
            Toast.makeText(this, R.string.STR_SETTINGS_SAVED, Toast.LENGTH_SHORT).show();
            finish();
            restartApp(this, 0);
        }
    }

    /**
     * Clears login, sliders, store info and currency, and resets ApiClient, before starting
     * SplashActivity from the given context.
     */
    public static void restartApp(Context context, int type) {
        UserProfile2 userProfile = PlayeApp.instance.getProfile();
        PlayeApp.instance.logout();
        PlayeApp.instance.clearSliders();
        PlayeApp.instance.storeInfo = null;
        PlayeApp.instance.currency = null;
        PlayeApp.instance.setDebugCurrency(false);
        ApiClient.reset();
        Intent intent = new Intent(context, SplashActivity.class);
        // A type of 0 starts with no extras; any other type passes the profile's email, password
        // hash and the type, so a non-null profile is required then.
        if (type != 0) {
            intent.putExtra("email", userProfile.email);
            intent.putExtra("hashpassword", userProfile.password_hash);
            intent.putExtra("type", type);
        }
        context.startActivity(intent);
    }

    private void showCountryPicker() {
        // Selects the button's current country, or the first entry if no name matches.
        int selectedPosition = 0;
        for (int i = 0; i < countryNames.size(); i++) {
            String name = countryNames.get(i);
            if (name.contentEquals(countryButton.getText().toString())) {
                selectedPosition = i;
                break;
            }
        }

        // The dialog and its data are set up once and reused; only the selected index changes on
        // later opens.
        if (countryPicker == null) {
            countryPicker = new PickerDialog(this);
            countryPicker.setOnPickerSelectListener(this, null);
            countryPicker.setPickerRange(getResources().getColor(R.color.COLOR_NORMAL_TEXT),
                    getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
            countryPicker.setTitleRes(R.string.STR_COUNTRY_CODE_LABLE);
            countryPicker.setPickerData(countryNames);
        }

        countryPicker.setSelectedIndex(selectedPosition);
        countryPicker.show();
    }

    @Override
    public void onItemSelected2(int position, String value, Object extended) {
        CountryItem newRegion = countries.get(position);
        countryButton.setText(newRegion.nameRes);

        CountryItem currentRegion = RegionManager.getInstance().getRegion();
        // Choosing the region already in use disables Save again, so only a real change can be
        // saved.
        if (newRegion.code.equals(currentRegion.code)) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
    }
}
