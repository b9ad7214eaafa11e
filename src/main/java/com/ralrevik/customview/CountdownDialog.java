/*
 * Dialog that shows a remaining time as minutes and seconds, lets the action button be pressed
 * only once the count reaches zero, and holds an optional text field and hint line. Each click
 * goes first to handleClick on the shared PlayeApp instance and then to an OnDialogClickListener
 * with the view's id.
 */
package com.ralrevik.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrevik.playe.PlayeApp;

public class CountdownDialog extends Dialog implements View.OnClickListener{
	private TextView timeText;
	private TextView hintText;
	private Button actionButton;
	private EditText inputField;
	private OnDialogClickListener listener;
	
	/**
	 * Formats whole seconds as mm:ss, so 125 gives 02:05. Minutes are not capped, so 3600 gives
	 * 60:00. Zero or a negative count shows 00:00 and enables the button.
	 */
	public void setCountdown(long seconds){
		String text = "00:00";
		if(seconds > 0){
			long mins = seconds / 60;
			long sec = seconds % 60;
			text = String.format("%02d:%02d", mins,sec);
			actionButton.setEnabled(false);
		}else{
			actionButton.setEnabled(true);
		}
		timeText.setText(text);
	}
	
	public void setHintVisible(boolean visible){
		if(visible){
			hintText.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the hint's space, so the layout does not shift when it is hidden.
			hintText.setVisibility(View.INVISIBLE);
		}
	}
	
	public String getInput(){
		return inputField != null?inputField.getText().toString():"";
	}
	
	public void setInput(String input){
		if(inputField != null){
			inputField.setText(input);
		}
	}
	
	protected CountdownDialog(Context context) {
		super(context);
		
		
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		PlayeApp.instance.handleClick(v);
		if(listener != null){
			listener.onDialogClick(v, v.getId());
		}
	}
	
	public interface OnDialogClickListener{
		public void onDialogClick(View view, int id);
	}
	
}
