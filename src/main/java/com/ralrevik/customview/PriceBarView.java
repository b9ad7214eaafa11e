/*
 * Drives a price bar found inside an activity or a view. The bar shows a product's list price,
 * struck through beside a special price when there is one, converted by the ratio of the chosen
 * currency's rate to the region currency's rate. showPrice and showPriceStrings store the
 * unconverted prices and a display mode in fields, and selectCurrency later reuses them to redraw
 * in another currency from the app's list. The currency icon opens a PickerDialog. Its selection
 * either redraws the bar directly or, when setTarget supplied a listener, records the index on the
 * target and notifies that listener. The tips icon opens a PopupDialog with the unconverted price.
 */
package com.ralrevik.customview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.activity.CurrencyActivity;
import com.ralrevik.activity.WishlistAdapter;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.region2.CountryItem;
import com.ralrevik.region2.RegionManager;

import java.util.ArrayList;

public class PriceBarView implements View.OnClickListener {
    public interface CurrencyChangeListener {
        void onCurrencyChanged();
    }

    /**
     * Root of the bar; bindViews looks up every child view inside it, so it must be found before
     * bindViews runs.
     */
    LinearLayout bar;
    private DeleteLineTextView priceView;
    private TextView specialPriceView;
    private TextView estimatedView;
    private ImageView currencyIcon;
    private ImageView currencyTipsIcon;
    private PickerDialog pickerDialog;
    private int textColor;
    private int highlightColor;

    /**
     * Unconverted prices kept from the last showPrice or showPriceStrings call, so selectCurrency
     * can apply a different rate without the product data.
     */
    private float originalPrice;
    private float specialPrice;

    /**
     * -1 means nothing has been picked yet. showCurrencyPicker then works out a starting index
     * from the app's current currency.
     */
    private int selectedCurrency = -1;

    private ArrayList<CurrencyActivity.CurrencyInfo> currencies = null;
    private ArrayList<String> currencyNames = null;

    private int priceMode = 0; // 0: normal price 1: discount price, 2: empty
    private PopupDialog tipsDialog;
    private CurrencyChangeListener changeListener;
    /**
     * Receives the picked currency index in the picker callback. Only WishlistAdapter.Item and
     * ProductDetailData instances are handled there.
     */
    private Object target;

    public PriceBarView(Activity act) {
        bar = (LinearLayout) act.findViewById(R.id.llPriceBar);
        bindViews(act);
    }

    public PriceBarView(View v) {
        bar = (LinearLayout) v.findViewById(R.id.llPriceBar);
        bindViews(v.getContext());
    }

    /**
     * Both colors are read here once and later passed to the picker as its normal and selected
     * colors.
     */
    public void bindViews(Context context) {
        priceView = (DeleteLineTextView) bar.findViewById(R.id.tvPrice);
        specialPriceView = (TextView) bar.findViewById(R.id.tvSpecialPrice);
        priceView.setDeleteLineColor(context.getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
        priceView.setDeleteLineWidth(context.getResources().getDimension(R.dimen.DELETE_LINE_WIDTH));
        estimatedView = (TextView) bar.findViewById(R.id.tvEstimated);
        currencyIcon = (ImageView) bar.findViewById(R.id.imgvCurrency);
        currencyIcon.setOnClickListener(this);
        currencyTipsIcon = (ImageView) bar.findViewById(R.id.imgvCurrencyTips);
        currencyTipsIcon.setOnClickListener(this);

        textColor = context.getResources().getColor(R.color.COLOR_NORMAL_TEXT);
        highlightColor = context.getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL);
    }

    public void showPrice(ProductDetailData product) {
        CurrencyActivity.CurrencyInfo currency = PlayeApp.instance.currency;
        // Settings are loaded only when no currency is set. The currency must be non-null after
        // that, because its rate and symbol are used below without a check.
        if (currency == null) {
            PlayeApp.instance.loadSettings();
            currency = PlayeApp.instance.currency;
        }
        CountryItem region = RegionManager.getInstance().getRegion();
        // The tips icon and the estimated label appear only when the region code differs from the
        // displayed currency's code.
        if (currency != null && !region.code.equalsIgnoreCase(currency.code)) {
            currencyTipsIcon.setVisibility(View.VISIBLE);
            estimatedView.setVisibility(View.VISIBLE);
        } else {
            currencyTipsIcon.setVisibility(View.GONE);
            estimatedView.setVisibility(View.GONE);
        }
        float currencyRate = getExchangeRate();
        // Example: if the region's currency rate is 1.35 and the chosen currency's rate is 1.0,
        // rate = 1.0 / 1.35 ≈ 0.74, so a stored price of 100 shows as about 74. If the region is
        // not in the list, the divisor is 1.
        float rate = PlayeUtils.parseFloatSafe(currency.rate) / currencyRate;
        originalPrice = PlayeUtils.parseFloatSafe(product.productDetail.getBeforeDiscountPrice());
        float calced = originalPrice * rate;
        // A converted list price of exactly 0 means there is no list price, so a special price, if
        // present, is shown alone and not struck through in priceView. Without a special price
        // nothing is changed, and the views and priceMode keep their earlier state.
        if (calced == 0) {
            if (product.productDetail.hasSpecialPrice()) {
                specialPriceView.setVisibility(View.GONE);
                priceView.setDeleted(false);
                specialPrice = PlayeUtils.parseFloatSafe(product.productDetail.getSpecialPrice());
                calced = specialPrice * rate;
                priceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(calced));
                priceMode = 0;
            }
        } else {
            priceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(calced));
            if (!product.productDetail.hasSpecialPrice()) {
                priceView.setDeleted(false);
                specialPriceView.setVisibility(View.GONE);
                priceMode = 0;
            } else {
                // Mode 1: the list price is struck through and the converted special price is
                // shown beside it.
                priceView.setDeleted(true);
                specialPriceView.setVisibility(View.VISIBLE);

                specialPrice = PlayeUtils.parseFloatSafe(product.productDetail.getSpecialPrice());
                calced = specialPrice * rate;
                specialPriceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(calced));
                priceMode = 1;
            }
        }
    }

    /**
     * A null price clears both views and sets mode 2, which selectCurrency and the tips icon treat
     * as having no price. A null specialPrice means there is no special price. Unlike showPrice,
     * this does not reload settings when the app currency is null.
     */
    public void showPriceStrings(String price, String specialPrice) {
        if (price != null) {
            CurrencyActivity.CurrencyInfo currency = PlayeApp.instance.currency;
            CountryItem region = RegionManager.getInstance().getRegion();
            if (region.code.equalsIgnoreCase(currency.code)) {
                currencyTipsIcon.setVisibility(View.GONE);
                estimatedView.setVisibility(View.GONE);
            } else {
                currencyTipsIcon.setVisibility(View.VISIBLE);
                estimatedView.setVisibility(View.VISIBLE);
            }
            float currencyRate = getExchangeRate();
            float rate = PlayeUtils.parseFloatSafe(currency.rate) / currencyRate;
            originalPrice = PlayeUtils.parseFloatSafe(price);
            float discountPrice = originalPrice * rate;
            this.specialPrice = PlayeUtils.parseFloatSafe((specialPrice));
            float calced = this.specialPrice * rate;
            // Uses a 0.0001 threshold rather than exact zero. For example, a converted price of
            // 0.00005 counts as no list price.
            if (discountPrice < 0.0001) {
                if (specialPrice != null) {
                    specialPriceView.setVisibility(View.GONE);
                    priceView.setDeleted(false);
                    priceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(calced));
                    priceMode = 0;
                }
            } else {
                priceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(discountPrice));
                if (specialPrice == null) {
                    priceView.setDeleted(false);
                    specialPriceView.setVisibility(View.GONE);
                    priceMode = 0;
                } else {
                    priceView.setDeleted(true);
                    specialPriceView.setVisibility(View.VISIBLE);

                    specialPriceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(calced));
                    priceMode = 1;
                }
            }
        } else {
            priceView.setText("");
            specialPriceView.setText("");
            priceMode = 2;
        }
    }

    public void selectCurrency(int sel) {
        // Does nothing when the index is out of range or currencies is still null. currencies is
        // filled only by getExchangeRate or showCurrencyPicker, so this has no effect before
        // showPrice, showPriceStrings or the picker has run.
        if (currencies != null && sel <= (currencies.size() - 1) && sel >= 0) {
            CountryItem region = RegionManager.getInstance().getRegion();
            CurrencyActivity.CurrencyInfo currency = currencies.get(sel);
            if (currency.code.equalsIgnoreCase(region.code)) {
                currencyTipsIcon.setVisibility(View.GONE);
                estimatedView.setVisibility(View.GONE);
            } else {
                currencyTipsIcon.setVisibility(View.VISIBLE);
                estimatedView.setVisibility(View.VISIBLE);
            }
            // Besides returning the region rate, getExchangeRate replaces currencies with the
            // app's current list.
            float currencyRate = getExchangeRate();
            float rate = PlayeUtils.parseFloatSafe(currency.rate) / currencyRate;
            // Mode 2 clears the text but still leaves the tips icon updated above.
            if (priceMode == 2) {
                priceView.setText("");
                specialPriceView.setText("");
                return;
            }
            // No list price but a special price above 0.001 shows only the special price. If both
            // are near zero, no text changes and only the invalidate calls below run.
            if (originalPrice < 0.0001) {
                if (specialPrice > 0.001) {
                    specialPriceView.setVisibility(View.GONE);
                    priceView.setDeleted(false);
                    priceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(specialPrice * rate));
                    return;
                }
            } else if (priceMode == 1) {
                priceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(originalPrice * rate));
                priceView.setDeleted(true);
                specialPriceView.setVisibility(View.VISIBLE);
                specialPriceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(specialPrice * rate));
            } else {
                priceView.setText(currency.symbol + PlayeApp.instance.priceFormat.format(originalPrice * rate));
                priceView.setDeleted(false);
                specialPriceView.setVisibility(View.GONE);
            }
            // Forces both views to redraw after their text and deleted state have changed.
            priceView.invalidate();
            specialPriceView.invalidate();
        }
    }

    public void setVisible(boolean visible) {
        if (visible) {
            bar.setVisibility(View.VISIBLE);
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the rate of the first currency whose code matches the region code, ignoring case, or
     * 1.0 when none matches. As a side effect it refreshes currencies from the app.
     */
    private float getExchangeRate() {
        float ret = 1.0f;
        CountryItem region = RegionManager.getInstance().getRegion();

        currencies = PlayeApp.instance.getCurrencyList();
        for (int i = 0; i < currencies.size(); i++) {
            CurrencyActivity.CurrencyInfo c0 = currencies.get(i);
            if (region.code.equalsIgnoreCase(c0.code)) {
                ret = PlayeUtils.parseFloatSafe(c0.rate);
                break;
            }
        }
        return ret;
    }

    private void showCurrencyPicker(Context context) {
        currencies = PlayeApp.instance.getCurrencyList();
        currencyNames = PlayeApp.instance.getCurrencyNames();

        // The starting index is the last list entry whose code matches the app's current currency,
        // or 0 if none does. It is computed only on the first opening, and later openings start at
        // the previous pick.
        if (selectedCurrency == -1) {
            selectedCurrency = 0;
            for (int i = 0; i < currencies.size(); i++) {
                CurrencyActivity.CurrencyInfo c0 = currencies.get(i);
                if (PlayeApp.instance.currency.code.equalsIgnoreCase(c0.code)) {
                    selectedCurrency = i;
                }
            }
        }

        // The dialog is built once with the names loaded on this first call. Later calls only
        // reset the selected index and show it again, so a later change to the name list is not
        // shown.
        if (pickerDialog == null) {
            pickerDialog = new PickerDialog(context);

            pickerDialog.setOnPickerSelectListener(new PickerView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int id, String name, Object tag) {
                    selectedCurrency = id;
                    // With a listener set, the bar is not redrawn here and redrawing is left to
                    // that listener. Without one, the bar converts itself through selectCurrency.
                    if (changeListener != null) {
                        if (target != null) {
                            if (target instanceof WishlistAdapter.Item) {
                                ((WishlistAdapter.Item) target).setCurrency(selectedCurrency);
                            } else if (target instanceof ProductDetailData) {
                                ((ProductDetailData) target).iTmpCurrencyIndex = selectedCurrency;
                            }
                        }
                        changeListener.onCurrencyChanged();
                    } else {
                        selectCurrency(selectedCurrency);
                    }
                }
            }, null);

            // These two values go to PickerView.setSizeDivisors through PickerDialog.setTextSize.
            pickerDialog.setTextSize(7.5f, 9f);

            pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
            pickerDialog.setPickerRange(textColor, highlightColor);
            pickerDialog.setTitleRes(R.string.STR_SELECT_CURRENCY);
            pickerDialog.setPickerData(currencyNames);
        }

        pickerDialog.setSelectedIndex(selectedCurrency);
        pickerDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgvCurrency:
                showCurrencyPicker(view.getContext());
                break;
            case R.id.imgvCurrencyTips:
                // The tip uses the unconverted special price in mode 1 and the unconverted list
                // price in mode 0. Mode 2 shows no dialog.
                if (priceMode == 1) {
                    showTipsDialog(view.getContext(), PlayeApp.instance.priceFormat.format(specialPrice));
                } else if (priceMode == 0) {
                    showTipsDialog(view.getContext(), PlayeApp.instance.priceFormat.format(originalPrice));
                }
                break;
            default:
                break;
        }
    }

    private void showTipsDialog(Context context, String price) {
        // Built once, with no icon, no title and a single Close button. Its confirm callback
        // returns true, so Close always dismisses.
        if (tipsDialog == null) {
            tipsDialog = new PopupDialog(context);

            tipsDialog.setIconRes(0);
            tipsDialog.setButtonLabels(R.string.STR_CLOSE, -1);
            tipsDialog.setTitleRes(-1);
            tipsDialog.setConfirmListener(new PopupDialog.ConfirmListener() {
                @Override
                public boolean onConfirm(boolean isOk) {
                    return true;
                }
            });
        }
        CharSequence tips = context.getText(R.string.STR_CURRENCY_TIPS);
        CharSequence region;
        int regionEnum = RegionManager.getInstance().getRegion().regionCode;
        // Region codes 2 and 3 pick their own name strings; every other value falls back to
        // STR_SINGAPORE.
        switch (regionEnum) {
            case 2:
                region = context.getText(R.string.STR_HONGKONG);
                break;
            case 3:
                region = context.getText(R.string.STR_TAIWAN);
                break;
            default:
                region = context.getText(R.string.STR_SINGAPORE);
                break;
        }
        // STR_CURRENCY_TIPS is used as a format string with two arguments: the region name, then
        // the app's currency symbol joined to the price.
        String message = String.format(tips.toString(), region, PlayeApp.instance.getCurrencySymbol() + price);
        tipsDialog.setMessage(message);
        tipsDialog.show();
    }

    /**
     * This is the only way target and changeListener are set, so the ProductDetailData branch in
     * the picker callback is reached only if target is assigned that type some other way.
     */
    public void setTarget(WishlistAdapter.Item target, CurrencyChangeListener listener) {
        this.target = target;
        this.changeListener = listener;
    }
}
