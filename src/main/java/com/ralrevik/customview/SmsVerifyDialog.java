/*
 * Dialog that asks for a verification code, with OK and Cancel buttons and an optional message. OK
 * passes the typed code and Cancel reports a refusal, both through OnConfirmListener. Key presses
 * on the dialog can be forwarded to an OnDialogKeyListener.
 */
package com.ralrevik.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.playe.R;

public class SmsVerifyDialog extends Dialog implements View.OnClickListener{
	private ImageView iconImage;
	private TextView titleText;
    private TextView messageText;
    private EditText edtVfy;
     private Button okButton;
    private Button cancelButton;
    private CheckBox cbTips;
    public SmsVerifyDialog(Context context) {
        this(context, R.style.CustomPopuDialog, "");
    }
    
    public SmsVerifyDialog(Context context, int theme, String message) {
        super(context, theme);
        Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		float scale = dm.density;
        View content = LayoutInflater.from(context).inflate(
                R.layout.playe_smsvfy_popu_dialog, null);
        // The width is the screen width less 40 dp, so 1080 px at density 3 gives 960 px. The
        // height wraps the content.
        int width = (int) (dm.widthPixels - 40 * scale);
        setContentView(content,new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleText = (TextView) findViewById(R.id.txVfyTitle);
        iconImage = (ImageView) findViewById(R.id.imgvPopuIcon);
        messageText = (TextView) findViewById(R.id.tvPopoText);
        // A null or empty message keeps the layout's own text.
        if (message != null && !message.isEmpty()) {
            messageText.setText(message);
        }
        edtVfy = (EditText) findViewById(R.id.edtVfy);
        okButton = (Button)findViewById(R.id.btnPopuOk);
        okButton.setOnClickListener(this);
        cancelButton = (Button)findViewById(R.id.btnPopuCancel);
        cancelButton.setOnClickListener(this);
        cbTips = (CheckBox)findViewById(R.id.cbTips);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyListener != null){
					keyListener.onKeyEvent(keyCode, event);
				}
				// Returning false lets the dialog's default key handling still run, such as Back
				// closing it.
				return false;
			}
		});
    }
    public void setCodeText(String code){
    	edtVfy.setText(code);
    }


    public void onClick(View v) {
        switch(v.getId()){
        case R.id.btnPopuOk:{ 
        	// Dismisses when no listener is set or when the listener returns true. Returning false
        	// keeps the dialog open, for example so a wrong code can be corrected.
        	if(confirmListener == null || confirmListener.onConfirm(true,edtVfy.getText().toString())){
        		dismiss();
        	}
        	
        }
            break;
        case R.id.btnPopuCancel:
        	// Cancel always dismisses, whatever the listener returns, and passes the code as null.
        	if(confirmListener != null){
        		confirmListener.onConfirm(false,null);
        	}
            dismiss();
            break;
			default:
				break;
        }
    }

	public void setConfirmListener(OnConfirmListener listener){
		this.confirmListener = listener;
	}
    private OnDialogKeyListener keyListener = null;
    private OnConfirmListener confirmListener = null;
    public interface OnDialogKeyListener{
    	public void onKeyEvent(int code, KeyEvent event);
    }
    public interface OnConfirmListener{
    	/**
    	 * ok is true from the OK button, with the typed code, and false from Cancel, with null.
    	 * The return value matters only for OK.
    	 */
    	public boolean onConfirm(boolean ok,String code);
    }
}
