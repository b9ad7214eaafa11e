/*
 * A full-width dialog pinned to the bottom of the screen that wraps a PickerView with a title and
 * two clickable views. The three-argument constructor inflates playe_picker_dialog, looks up the
 * views and sets the window animation. The one-argument constructor then resizes and repositions
 * the window. The setters pass colors, data, selection, text size and a selection listener
 * straight to the PickerView. A click on either clickable view reports true to the
 * PickerActionListener and then dismisses the dialog.
 */
package com.ralrevik.customview;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.playe.R;

import java.util.List;

public class PickerDialog extends Dialog implements View.OnClickListener {
    public interface PickerActionListener {
        void onPickerAction(boolean ok);
    }

    private TextView titleView;
    private ImageView drownView;
    private PickerView pickerView;
    private TextView filterView;
    private Window window = null;

    private PickerActionListener listener;

    public PickerDialog(Context context) {
        this(context, R.style.PickerPopuDialog, "");
        // Size and bottom gravity are set only on this path, after the delegated constructor has
        // set the content view, so the three-argument constructor keeps the theme's window
        // placement.
        this.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.getWindow().getAttributes().gravity = Gravity.BOTTOM;
    }

    public PickerDialog(Context context, int theme, String message) {
        super(context, theme);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;

        View contentView = LayoutInflater.from(context).inflate(R.layout.playe_picker_dialog, null);

        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        this.setContentView(contentView);

        titleView = (TextView) findViewById(R.id.tvPickerTitle);
        drownView = (ImageView) findViewById(R.id.imgvPickerDrown);
        pickerView = (PickerView) findViewById(R.id.pickerDate);
        filterView = (TextView) findViewById(R.id.tvTextFiled);

        // The image and the text view share onClick, which treats them the same.
        drownView.setOnClickListener(this);
        filterView.setOnClickListener(this);
        setWindowStyle(0, 0);
    }

    public void setTextSize(float fontSize, float offsetDivisor) {
        // Both values go unchanged to PickerView.setSizeDivisors, which decides how they affect
        // the text.
        pickerView.setSizeDivisors(fontSize, offsetDivisor);
    }

    public void setWindowStyle(int style, int dimAmount) {
        window = this.getWindow();
        // Applies the PickerPopuDialogAnim style as this dialog window's animation.
        window.setWindowAnimations(R.style.PickerPopuDialogAnim);
    }

    @Override
    public void setTitle(int titleId) {
        setTitleRes(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Calls toString on the title, so a null title throws NullPointerException.
        setTitleText(title.toString());
    }

    public void setTitleRes(int titleId) {
        titleView.setText(titleId);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both views act as confirm. The listener always receives true, and the dialog closes
            // even when no listener is set.
            case R.id.tvTextFiled:
            case R.id.imgvPickerDrown:
                if (listener != null) {
                    listener.onPickerAction(true);
                }
                dismiss();
                break;
        }
    }

    public void setListener(PickerActionListener listener) {
        this.listener = listener;
    }

    public void setOnPickerSelectListener(PickerView.OnItemSelectedListener listener, Object tag) {
        // Each forwarding setter does nothing if the picker view was not found in the inflated
        // layout.
        if (pickerView != null) {
            pickerView.setOnPickerSelectListener(listener, tag);
        }
    }

    public void setPickerRange(int nonSelectedColor, int selectedColor) {
        if (pickerView != null) {
            pickerView.setColors(nonSelectedColor, selectedColor);
        }
    }

    public void setPickerData(List<String> data) {
        if (pickerView != null) {
            pickerView.setData(data);
        }
    }

    public void setSelectedIndex(int index) {
        if (pickerView != null) {
            pickerView.setSelected(index);
        }
    }
}
