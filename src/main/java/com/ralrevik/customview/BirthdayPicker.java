/*
 * Drives three day, month and year spinners from the activity as one birthday input, with position
 * 0 of each spinner holding a hint entry. Touching a spinner opens a shared PickerDialog instead
 * of its own list, and onItemSelected2 writes the pick back into that spinner one position further
 * on. onItemSelected pulls the day back when it exceeds the month's length. The userChanged flag
 * is set by dialog picks and cleared by the constructor and setDate, and it is passed to the
 * ChangeListener when the dialog closes.
 */
package com.ralrevik.customview;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralrevik.playe.DateHelper;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BirthdayPicker implements View.OnTouchListener, AdapterView.OnItemSelectedListener, PickerView.OnItemSelectListener2
{
	private Activity activity;
	private Spinner daySpinner;
	private Spinner monthSpinner;
	private Spinner yearSpinner;
	private ArrayAdapter<CharSequence> dayAdapter = null;
	private ArrayAdapter<CharSequence> monthAdapter = null;
	private ArrayAdapter<CharSequence> yearAdapter = null;
	/**
	 * True once a value has been picked in the dialog; setDate clears it so a restored date is not
	 * reported as a user change.
	 */
	private boolean userChanged = false;
	
	/**
	 * Requires the activity's layout to contain spDay, spMonth and spYear, because each one is
	 * looked up here and given its adapter and listeners.
	 */
	public BirthdayPicker(Activity bornActivity)
	{
		activity = bornActivity;
		
		dayAdapter = ArrayAdapter.createFromResource(activity, R.array.day, R.layout.playe_birth_picker_item);
		monthAdapter = ArrayAdapter.createFromResource(activity, R.array.month, R.layout.playe_birth_picker_item);
		yearAdapter = ArrayAdapter.createFromResource(activity, R.array.year, R.layout.playe_birth_picker_item);
		
		daySpinner = (Spinner)activity.findViewById(R.id.spDay);
		daySpinner.setAdapter(dayAdapter);
		
		daySpinner.setOnItemSelectedListener(this);
		daySpinner.setOnTouchListener(this);
		
		monthSpinner = (Spinner)activity.findViewById(R.id.spMonth);
		monthSpinner.setAdapter(monthAdapter);
		
		monthSpinner.setOnItemSelectedListener(this);
		monthSpinner.setOnTouchListener(this);
				
		yearSpinner = (Spinner)activity.findViewById(R.id.spYear);
		yearSpinner.setAdapter(yearAdapter);
		
		yearSpinner.setOnItemSelectedListener(this);
		yearSpinner.setOnTouchListener(this);

		userChanged = false;
	}
	
	public void setEnabled(Boolean flag)
	{
		daySpinner.setEnabled(flag);
		monthSpinner.setEnabled(flag);
		yearSpinner.setEnabled(flag);
	}
	
	/**
	 * 是否选择了完整的日期
	 */
	public boolean isDateSelected()
	{
		// A spinner still on position 0 shows its hint, so the date counts as incomplete.
		if (daySpinner.getSelectedItemPosition() == 0 || monthSpinner.getSelectedItemPosition() == 0 || yearSpinner.getSelectedItemPosition() == 0)
		{
			return false;
		}
		return true;
	}
	
	private boolean isMonthYearSelected()
	{
		return monthSpinner.getSelectedItemPosition() != 0 && yearSpinner.getSelectedItemPosition() != 0;
	}
	
	public String getDate()
	{
		if (isDateSelected())
		{
			// Builds day/month/year from the adapter texts, the slash order that setDate reads
			// back; entries 07, 05 and 1990 give 07/05/1990.
			return String.format("%s/%s/%s", 
					dayAdapter.getItem(daySpinner.getSelectedItemPosition()),
					monthAdapter.getItem(monthSpinner.getSelectedItemPosition()),
					yearAdapter.getItem(yearSpinner.getSelectedItemPosition()));
		}
		return null;
	}
	
	/**
	 * Accepts day/month/year or year-month-day, and drops anything after a space in the last part.
	 * For 7/5/1990 the parts [7,5,1990] are swapped to [1990,5,7] and padded to [1990,05,07]
	 * before matching. Null input, no separator or fewer than three parts are ignored, and a part
	 * with no matching entry leaves its spinner unchanged.
	 */
	public void setDate(String date)
	{
		if (date == null)
		{
			return;
		}
		String[] items = null;
		
		boolean slash = false;
		
		if (date.contains("/"))
		{
			slash = true;
			items = date.split("/");
			if (items.length < 3)
			{
				return;
			}
		}
		else if (date.contains("-"))
		{
			items = date.split("-");
			if (items.length < 3)
			{
				return;
			}
		}
		else
		{
			return;
		}
		
		int idx = items[2].indexOf(" ");
		if (idx > 0)
		{
			items[2] = items[2].substring(0, idx);
		}
		if (slash)
		{
			String tmp = items[2];
			items[2] = items[0];
			items[0] = tmp;
		}
		
		if (items[1].length() == 1)
		{
			items[1] = "0"+items[1];
		}
		if (items[2].length() == 1)
		{
			items[2] = "0"+items[2];
		}
		
		// Year and month are set before the day, so the onItemSelected call below can clamp the
		// day against them.
		for (int i = 0; i < yearAdapter.getCount(); i++)
		{
			if (items[0].contentEquals(yearAdapter.getItem(i)))
			{
				yearSpinner.setSelection(i);
				break;
			}
		}
		
		for (int i = 0; i < monthAdapter.getCount(); i++)
		{
			if (items[1].contentEquals(monthAdapter.getItem(i)))
			{
				monthSpinner.setSelection(i);
				break;
			}
		}

		for (int i = 0; i < dayAdapter.getCount(); i++)
		{
			if (items[2].contentEquals(dayAdapter.getItem(i)))
			{
				daySpinner.setSelection(i);
				onItemSelected(null, daySpinner, 0, 0);
				break;
			}
		}

		userChanged = false;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		if (isDateSelected())
		{
			int dayPosition = daySpinner.getSelectedItemPosition();
			
			// Positions 1 to 28 fit every month, so the month length is only looked up for later
			// days. The position is compared directly with the day count, so position 31 in a
			// 30-day month selects position 30.
			if (dayPosition > 28)
			{
				String month = monthAdapter.getItem(monthSpinner.getSelectedItemPosition()).toString();
				String year = yearAdapter.getItem(yearSpinner.getSelectedItemPosition()).toString();
				int daysInMonth = DateHelper.getDaysInMonth(year, month);

				if (dayPosition > daysInMonth)
				{
					daySpinner.setSelection(daysInMonth);
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}
	
	private Spinner activeSpinner;
	
	private PickerDialog dialog;
	
	private ChangeListener listener;
	
	private void showPicker()
	{
		String[] array;
		int hint;
		int maxCount = -1;
		
		if (activeSpinner == daySpinner)
		{
			array = activity.getResources().getStringArray(R.array.day);
			hint = R.string.STR_DAY;
			// The day list is cut to the month's length only when both month and year are chosen;
			// otherwise maxCount stays -1 and every day is offered.
			if (isMonthYearSelected())
			{
				String month = monthAdapter.getItem(monthSpinner.getSelectedItemPosition()).toString();
				String year = yearAdapter.getItem(yearSpinner.getSelectedItemPosition()).toString();
				maxCount = DateHelper.getDaysInMonth(year, month);
			}
		}
		else if (activeSpinner == monthSpinner)
		{
			array = activity.getResources().getStringArray(R.array.month);
			hint = R.string.STR_MONTH;
		}
		else
		{
			if (activeSpinner != yearSpinner)
			{
				return;
			}
			
			array = activity.getResources().getStringArray(R.array.year);
			hint = R.string.STR_YEAR;
			// An unset year is first moved to position 81, so the dialog opens on that entry
			// rather than the first one.
			if (activeSpinner.getSelectedItemId() == 0)
			{
				activeSpinner.setSelection(81);
			}
		}
		List<String> pickerData = Arrays.asList(array);
		List<String> newData = new ArrayList<String>();
		newData.addAll(pickerData);
		// Drops the hint entry, so dialog index i matches spinner position i+1.
		newData.remove(0);
		if (maxCount > 0)
		{
			while (newData.size() > maxCount)
			{
				newData.remove(newData.size()-1);
			}
		}
		
		// The dialog is built once and reused for all three spinners; its dismiss listener reports
		// whether any pick came from the user.
		if (dialog == null)
		{
			dialog = new PickerDialog(activity);
			dialog.setOnPickerSelectListener(this, null);
			dialog.setPickerRange(activity.getResources().getColor(R.color.COLOR_NORMAL_TEXT), activity.getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (listener != null)
					{
						listener.onChanged(userChanged);
					}
				}
			});
		}
		dialog.setPickerData(newData);
		dialog.setTitleRes(hint);
		//Spinner第0项是提示项，所以要减一
		int idx = activeSpinner.getSelectedItemPosition()-1;
		if (idx < 0) {
			idx = 0;
		}
		dialog.setSelectedIndex(idx);
		// Writes the dialog's starting value into the spinner, so an unset day at position 0 opens
		// at index 0 and becomes position 1. userChanged is restored so that this step alone is
		// not reported.
		boolean changedBefore = userChanged;
		onItemSelected2(idx, newData.get(idx), null);
		userChanged = changedBefore;
		dialog.show();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the press opens the picker. Returning true consumes every touch, so the spinner's
		// own dropdown never opens.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			PlayeApp.instance.hideSoftInput(v);
			activeSpinner = (Spinner)v;
			showPicker();
		}
		return true;
	}

	@Override
	public void onItemSelected2(int which, String data, Object extra)
	{
		// Shifts the dialog index past the hint entry and runs onItemSelected at once to clamp the
		// day.
		int index = which+1;
		if (activeSpinner != null)
		{
			userChanged = true;
			activeSpinner.setSelection(index);
			onItemSelected(null, activeSpinner, index, index);
		}
	}
	
	public void setListener(ChangeListener listener)
	{
		this.listener = listener;
	}

	public static interface ChangeListener
	{
		void onChanged(boolean byUser);
	}
	
}
