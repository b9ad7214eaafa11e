/*
 * A general message and confirm dialog built on playe_popu_dialog and sized to the screen width
 * minus 40 dp. It can show a title, icon, message, OK and Cancel buttons, a text input and a list,
 * and the input and list start hidden. Callers configure it through the setters before show(). A
 * resource id of -1 hides the title, the message or a button, and an icon id of 0 hides the icon.
 * Both buttons report to the ConfirmListener, but only Cancel always dismisses, while OK dismisses
 * only when the listener returns true. Key events go to an optional KeyPressListener without being
 * consumed.
 */
package com.ralrevik.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevik.playe.R;

public class PopupDialog extends Dialog implements View.OnClickListener {
    public interface ConfirmListener {
        /**
         * The return value matters only for OK, where true lets the dialog close. For Cancel it is
         * ignored.
         */
        boolean onConfirm(boolean isOk);
    }
    public interface KeyPressListener {
        void onKey2(int keyCode, KeyEvent event);
    }

    private TextView titleView;
    private ImageView iconView;
    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    private CheckBox tipsCheck;
    private EditText inputView;
    private ListView listView;

    private ConfirmListener confirmListener;
    private KeyPressListener keyListener;
    /**
     * tag and resultCode are only stored for the caller; the dialog itself never reads them.
     */
    private Object tag;
    private int resultCode;

    public PopupDialog(Context context) {
        this(context, R.style.CustomPopuDialog, "");
    }

    public PopupDialog(Context context, int theme, String message) {
        super(context, theme);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;

        View contentView = LayoutInflater.from(context).inflate(R.layout.playe_popu_dialog, null);

        // On a screen 1080 pixels wide with density 3.0, the width is 1080 - 40 * 3 = 960 pixels,
        // which leaves about 20 dp on each side.
        int dialogWidth = (int) (dm.widthPixels - 40 * density);
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(dialogWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setContentView(contentView, layoutParam);

        titleView = (TextView) findViewById(R.id.tvRightTitle);
        iconView = (ImageView) findViewById(R.id.imgvPopuIcon);
        messageView = (TextView) findViewById(R.id.tvPopoText);
        // The constructor's message is set at once; the one-argument constructor passes an empty
        // string.
        messageView.setText(message);
        okButton = (Button) findViewById(R.id.btnPopuOk);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.btnPopuCancel);
        cancelButton.setOnClickListener(this);
        tipsCheck = (CheckBox) findViewById(R.id.cbTips);
        inputView = (EditText) findViewById(R.id.etPopu);
        inputView.setVisibility(View.GONE);
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyListener != null) {
                    keyListener.onKey2(keyCode, event);
                }
                // Returning false leaves the event to the dialog's default key handling, so the
                // listener only observes keys.
                return false;
            }
        });
        listView = (ListView) findViewById(R.id.lvPopu);
        listView.setVisibility(View.GONE);
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setTitleRes(int titleId) {
        // -1 hides the title. Any other id sets the text but also sets the view to GONE, so
        // setTitleVisible(true) is needed to show it.
        if (titleId == -1) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(titleId);
            titleView.setVisibility(View.GONE);
        }
    }

    public void setTitleVisible(boolean visible) {
        if(visible) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    public void setMessageGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    public void setMessageRes(int textId) {
        if (textId == -1) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(textId);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike setMessageRes, this always makes the message visible, even for empty text.
     */
    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setIconRes(int imageId) {
        // 0 hides the icon. Any other id is shown stretched to the view with FIT_XY.
        if (imageId != 0) {
            iconView.setImageResource(imageId);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    public void setButtonLabels(int ok, int cancel) {
        // Each label is handled on its own: -1 hides that button and any other value is a string
        // resource shown on it. For example, (R.string.STR_CLOSE, -1) leaves a single button.
        if (ok == -1) {
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(ok);
        }
        if (cancel == -1) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(cancel);
        }
    }

    public void setInputVisible(boolean visible) {
        if (visible) {
            // The input is cleared every time it is made visible, so text from an earlier show
            // does not carry over.
            inputView.setText("");
            inputView.setVisibility(View.VISIBLE);
        } else {
            inputView.setVisibility(View.GONE);
        }
    }

    public String getInput() {
        return inputView.getText().toString();
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPopuOk:
                // With no listener, or when onConfirm(true) returns false, OK leaves the dialog
                // open.
                if (confirmListener != null && confirmListener.onConfirm(true)) {
                    dismiss();
                }
                break;
            case R.id.btnPopuCancel:
                // Cancel notifies the listener if there is one and then dismisses in every case.
                if (confirmListener != null) {
                    confirmListener.onConfirm(false);
                }
                dismiss();
                break;
        }
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

}
