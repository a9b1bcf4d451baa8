/*
 * Keeps the filter's working values in four plain fields copied from the ParcelItem in onCreate,
 * and writes them back into a new ParcelItem whenever state is saved, so picks survive recreation.
 * The whole panel is built in code in onCreateView, and every change (period button, picked date)
 * goes through showDates to refresh the two labels. A DatePickerFragment is shown on the parent
 * fragment manager, and the host routes its result into applyDate. Nothing is reported until OK;
 * cancel and OK both pop the parent back stack.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.messenger.DatePickerFragment;
import app.messenger.ParcelItem;

/**
 * Date filter panel shown over a history list. The {@link ParcelItem} carries the period in days
 * (id), the start and end dates as yyyy-MM-dd (title, path) and the auto-refresh flag (enabled): a
 * period button sets the start date that many days before the end date, and the date fields open a
 * {@link DatePickerFragment} whose pick the host hands back through {@link #applyDate}. The
 * auto-refresh choice shows only when asked for (the fast history); the flag passes through
 * otherwise. OK hands the values to the host's {@link FilterListener} and closes the panel.
 */
public class DateFilterFragment extends Fragment {

    /** Receives the chosen filter. */
    public interface FilterListener {
        /**
         * Called only from OK and only when the host activity implements this interface; the date
         * strings are passed as held, so they may be null or empty.
         */
        void onFilterSelected(int value, String first, String second, boolean flag);
    }

    /**
     * Both keys serve the arguments and the saved state alike, so onCreate reads either bundle
     * with the same code.
     */
    private static final String ARG_ITEM = "BUNDLE_FILTER_ITEM";
    private static final String ARG_AUTO_REFRESH_SHOWN = "BUNDLE_FILTER_AUTO_REFRESH_SHOWN";
    private static final int PICK_START = 1;
    private static final int PICK_END = 2;
    /**
     * Each entry becomes one button labelled with its day count, such as "30d".
     */
    private static final int[] PERIODS = {7, 30, 90, 300};

    /**
     * Set only when the attached activity implements FilterListener and cleared on detach; while
     * null, OK just closes the panel.
     */
    private FilterListener listener;
    private boolean autoRefreshShown;
    private int value;
    private String first;
    private String second;
    /**
     * These four fields are the edited copy of the item; the host sees them only through
     * onFilterSelected.
     */
    private boolean flag;

    private TextView startView;
    private TextView endView;

    /**
     * Values travel in the arguments bundle so a recreated fragment still gets them.
     */
    public static DateFilterFragment newInstance(ParcelItem item, boolean autoRefreshShown) {
        DateFilterFragment fragment = new DateFilterFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        args.putBoolean(ARG_AUTO_REFRESH_SHOWN, autoRefreshShown);
        fragment.setArguments(args);
        return fragment;
    }

    /** The date the given number of days before today, as yyyy-MM-dd. */
    public static String formatDate(int daysBefore) {
        Calendar calendar = Calendar.getInstance();
        // A negative add rolls back across month and year ends, and 0 gives today.
        calendar.add(Calendar.DAY_OF_MONTH, -daysBefore);
        return format(calendar);
    }

    private static String format(Calendar calendar) {
        // Locale.ENGLISH keeps the text the same whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * Null, empty or unparseable text yields the current date and time; a parsed date has its time
     * at midnight. A fresh Calendar is returned, so callers may change it.
     */
    private static Calendar parse(String date) {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(date)) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date));
            } catch (ParseException e) {
                // today is used
            }
        }
        return calendar;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FilterListener) {
            listener = (FilterListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments because it holds edits made before recreation.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        ParcelItem item = args != null ? (ParcelItem) args.getParcelable(ARG_ITEM) : null;
        autoRefreshShown = args != null && args.getBoolean(ARG_AUTO_REFRESH_SHOWN);
        // Without an item the fields keep 0, null, null and false, and the labels then show today.
        if (item != null) {
            value = item.getId();
            first = item.getTitle();
            second = item.getPath();
            flag = item.isEnabled();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A new ParcelItem is built from the current fields so period presses and picked dates
        // outlive rotation.
        outState.putParcelable(ARG_ITEM, new ParcelItem(value, first, second, flag));
        outState.putBoolean(ARG_AUTO_REFRESH_SHOWN, autoRefreshShown);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        // A clickable root takes the touches, so they do not fall through to the list underneath.
        root.setClickable(true);

        LinearLayout periods = new LinearLayout(getActivity());
        for (final int days : PERIODS) {
            Button button = new Button(getActivity());
            button.setText(days + "d");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The period is recorded here only; a later picked date leaves it unchanged.
                    value = days;
                    // The start counts back from the end date, or from today when no end is set.
                    // With no end and 30 pressed, the start becomes 30 days before today while the
                    // end stays empty.
                    Calendar start = parse(second);
                    start.add(Calendar.DAY_OF_MONTH, -days);
                    first = format(start);
                    showDates();
                }
            });
            // Width 0 with weight 1 shares the row equally among the buttons.
            periods.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(periods);
        startView = dateField(root, PICK_START);
        endView = dateField(root, PICK_END);
        // Runs only after both labels exist, since showDates skips missing views.
        showDates();
        if (autoRefreshShown) {
            final CheckBox autoRefresh = new CheckBox(getActivity());
            autoRefresh.setText("Auto refresh");
            autoRefresh.setChecked(flag);
            // Only this checkbox changes the flag; when it is hidden the item's flag passes
            // through as it was.
            autoRefresh.setOnCheckedChangeListener((b, checked) -> flag = checked);
            root.addView(autoRefresh);
        }

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(getActivity());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> close());
        Button ok = new Button(getActivity());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (listener != null) {
                // Empty dates go out empty, although the labels show today in their place.
                listener.onFilterSelected(value, first, second, flag);
            }
            close();
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        return root;
    }

    /**
     * The field's identifier goes to the picker and comes back in applyDate to choose which date
     * to set.
     */
    private TextView dateField(LinearLayout root, final int which) {
        TextView field = new TextView(getActivity());
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        field.setPadding(0, pad, 0, pad);
        field.setOnClickListener(v -> {
            // The picker opens on the field's current date, or on today when none is set.
            Calendar calendar = parse(which == PICK_START ? first : second);
            DatePickerFragment.newInstance(which, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)).show(getParentFragmentManager(), "date_picker");
        });
        root.addView(field);
        return field;
    }

    private void showDates() {
        if (startView != null) {
            // Null checks cover applyDate running before onCreateView has made the labels.
            startView.setText("From: " + (TextUtils.isEmpty(first) ? formatDate(0) : first));
        }
        if (endView != null) {
            endView.setText("To: " + (TextUtils.isEmpty(second) ? formatDate(0) : second));
        }
    }

    /** A date picked for the start (identifier 1) or end (2) field. */
    public void applyDate(int year, int month, int day, int identifier) {
        // The calendar keeps the current time of day, but only the date is formatted. The month is
        // zero-based, as in Calendar. An identifier other than 1 or 2 changes nothing but still
        // refreshes the labels.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        if (identifier == PICK_START) {
            first = format(calendar);
        } else if (identifier == PICK_END) {
            second = format(calendar);
        }
        showDates();
    }

    private void close() {
        // Guards against a click arriving after the fragment has left its manager.
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }
}
