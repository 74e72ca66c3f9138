package com.cylerel.app.commodities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {
  public interface onDateSetListener {
    /// 0 based for month int!
    void onDateSet(int year, int month, int day);
  }


	onDateSetListener mCallback;

	// For the system, which recreates the picker after a rotation or a restore; its callback,
	// the page that opened it, is recreated too, so a picker without one closes.
	public DatePickerFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mCallback == null)
			dismissAllowingStateLoss();
	}

	public DatePickerFragment(onDateSetListener callback) {
		super();
		mCallback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, as DatePickerDialog expects, so January is 0.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
			// The callback fires only when one is set and the picker view is shown; the month
			// passes through still 0-based.
			if (mCallback != null)
				if (view.isShown())
					mCallback.onDateSet(year, month, day);
	}

}
