/*
 * Lets the user pick the currency that prices are shown in, and saves that pick to the app-wide
 * PlayeApp state. onCreate fills the current-currency label and finds where
 * PlayeApp.instance.currency sits in the shared currency list. That position seeds both
 * selectedIndex and originalIndex. Tapping the label opens a PickerDialog that is built once; a
 * pick there only changes the label and selectedIndex. The save button passes the chosen
 * CurrencyInfo to setCurrency, but only when it differs from the last saved index.
 */
package com.ralrevik.activity;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.customview.PickerDialog;
import com.ralrevik.customview.PickerView;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import java.util.ArrayList;

/**
 * Currency Display Setting activity
 */
public class CurrencyActivity extends BaseFrameActivity implements View.OnClickListener {
    private Button   saveButton;// save button
    private TextView newCurrencyText;// new currency text
    private TextView introText;// currency intro text
    
    private PickerDialog currencyPicker;// currency picker

    private ArrayList<CurrencyInfo> currencies  = null;// all currencies
    /**
     * Picker labels; the index a pick returns is used directly on currencies, so both lists must
     * keep the same order.
     */
    private ArrayList<String>       currencyNames = null;
    /**
     * Index into currencies of the choice shown on screen, which is not stored until the save
     * button is pressed.
     */
    private int                     selectedIndex = 0;
    /**
     * Index last written to PlayeApp; save compares it with selectedIndex so an unchanged choice
     * skips setCurrency.
     */
    private int                     originalIndex = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageType(31);

        // The custom title feature has to be requested before the window content is set, and
        // setFeatureInt then installs the title bar layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initDrawers(R.layout.playe_currency_display);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
        setupTitleBar(R.string.STR_SET_CURRENCY_DISPLAY);
        
        saveButton = (Button) findViewById(R.id.btnSaveCurrency);
        saveButton.setOnClickListener(this);
        newCurrencyText = (TextView) findViewById(R.id.tvNewCurrency);
        newCurrencyText.setOnClickListener(this);
        introText= (TextView) findViewById(R.id.tvCurrencyIntro);
        String tip = getString(R.string.STR_CURRENCY_PAGE_TIPS).toString();
        // The tip string must have at least 11 characters, or the bold span set below throws
        // IndexOutOfBoundsException.
        SpannableString spanStr=new SpannableString(tip);
        // the first 11 characters of the tip are shown in bold
        spanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        introText.setText(spanStr);
        
        currencies = PlayeApp.instance.getCurrencyList();
        currencyNames = PlayeApp.instance.getCurrencyNames();
        
        // Matches by code ignoring case; if several entries match, the last one's text wins, and
        // with no match the label keeps its layout text.
        for (CurrencyInfo currency : currencies) {
            if(currency.code.equalsIgnoreCase(PlayeApp.instance.currency.code)) {
                String currencyText = currency.name + "(" + currency.symbol + ")"; 
                newCurrencyText.setText(currencyText);
            }
        }
        
        // Same match again to find a position: if the current code is HKD at position 2,
        // selectedIndex becomes 2; with no match it stays 0, the first currency.
        for (int i = 0; i < currencies.size(); i++) {
            CurrencyInfo currencyInfo = currencies.get(i);
            if(PlayeApp.instance.currency.code.equalsIgnoreCase(currencyInfo.code)) {
                selectedIndex = i;
            }
        }
        originalIndex = selectedIndex;

    }

    /**
     * sets the title and the back button of the title bar
     * @param titleRes title string resource
     */
    private void setupTitleBar(int titleRes) {
        setTitleRes(titleRes);

        ImageView titleButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        titleButton.setBackgroundResource(R.drawable.hbtn_back);
        titleButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                finish();
                break;
                
            case R.id.tvNewCurrency:
                showCurrencyPicker();
                break;
                
            case R.id.btnSaveCurrency: {
                // Only a changed choice is written; updating originalIndex makes a second save of
                // the same choice skip setCurrency, while the success toast is shown either way.
                if (originalIndex != selectedIndex) {
                    PlayeApp.instance.setCurrency(currencies.get(selectedIndex));    
                    originalIndex = selectedIndex;
                }
                PlayeApp.instance.showToast(R.string.STR_SAVE_SUCC);
            }
                break;

            default:
                break;
        }
    }
    
    private void showCurrencyPicker() {
        // The dialog and its listeners are created on first use and then reused; later opens only
        // reposition it.
        if (currencyPicker == null) {
            currencyPicker = new PickerDialog(this);
            currencyPicker.setOnPickerSelectListener(new PickerView.OnItemSelectListener2() {
                @Override
                public void onItemSelected2(int index, String value, Object extra) {
                    // The picked label shows at once, but the currency is not stored until save.
                    newCurrencyText.setText(value);
                    selectedIndex = index;
                }
            }, null);
            currencyPicker.setTextSize(7.5f, 9f);
            currencyPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            currencyPicker.setPickerRange(
                    getResources().getColor(R.color.COLOR_NORMAL_TEXT),
                    getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
            currencyPicker.setTitleRes(R.string.STR_SELECT_CURRENCY);
            currencyPicker.setPickerData(currencyNames);
        }
        // Positions the picker on selectedIndex each time it is shown, so it opens on the last
        // pick.
        currencyPicker.setSelectedIndex(selectedIndex);
        currencyPicker.show();
    }

    /**
     * currency info
     */
    public static class CurrencyInfo {
        /**
         * Fields are public and filled directly; rate is held as text.
         */
        public String name;
        public String code;
        public String symbol;
        public String rate;
        public int    index;
        
        /**
         * Index 3 gives TWD, 2 gives HKD, and any other value, such as 0, 1 or 7, falls back to
         * SGD; every branch sets rate to "1", and index keeps the value passed in.
         */
        public static CurrencyInfo createForIndex(int index) {
            CurrencyInfo info = new CurrencyInfo();
            info.index = index;
            if (index == 3) {
                info.name = "Taiwan New Dollar";
                info.code = "TWD";
                info.symbol = "NT$";
                info.rate = "1";
            } else if (index == 2) {
                info.name = "HongKong Dollar";
                info.code = "HKD";
                info.symbol = "Hk$";
                info.rate = "1";
            } else {
                info.name = "Singapore Dollar";
                info.code = "SGD";
                info.symbol = "S$";
                info.rate = "1";
            }
            return info;
        }
    }
}
