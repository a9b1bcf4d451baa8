/*
 * Shows a date picker dialog whose starting date and integer identifier come from the arguments
 * set in newInstance, and hands the chosen date and identifier back to the host activity. The
 * activity must implement DatePickListener; the listener is bound in onAttach and cleared in
 * onDetach.
 */
package app.messenger;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private int identifier;
	private DatePickListener listener;

	public static DatePickerFragment newInstance(int identify, int year,
			int month, int day) {
		DatePickerFragment dialog = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("b_k_identify", identify);
		args.putInt("b_k_year", year);
		// The month goes unchanged to DatePickerDialog, which counts months from zero as Calendar
		// does, so 0 means January.
		args.putInt("b_k_month", month);
		args.putInt("b_k_day", day);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement DatePickListener.
		listener = (DatePickListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		int year, month, day;
		if (args == null) {
			// Without arguments the picker starts at the current date
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			// In this branch identifier keeps its default of 0.
			return new DatePickerDialog(getActivity(), this, year, month, day);
		} else {
			identifier = args.getInt("b_k_identify");
			year = args.getInt("b_k_year");
			month = args.getInt("b_k_month");
			day = args.getInt("b_k_day");
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The null check covers a date that is set after onDetach has cleared the listener.
		if (listener != null)
			listener.onDatePicked(identifier, year, month, day);
	}

	public interface DatePickListener {
		void onDatePicked(int identify, int year, int month, int day);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

}
