/*
 * Shows the sort options as radio buttons in a titleless dialog, with the initial choice taken
 * from the "ACTION" argument passed to newInstance. Each change of checked button is sent as sort
 * code 1, 2 or 3 to the host activity, which onAttach casts to SortSelectedListener. The radio
 * group listener is attached in onActivityCreated, after onCreateView has checked the initial
 * button, so that first check is not reported. The favourite option is hidden unless SessionUtil
 * reports the FAVORITEROOM API, and the cancel button dismisses the dialog.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

public class SortSelectorDialog extends BaseDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
  RadioGroup radioGroup;
  private Button cancelButton;
  private SortSelectedListener listener;

  public static SortSelectorDialog newInstance(int action) {
    Bundle args = new Bundle();
    args.putInt("ACTION", action);
    return create(args);
  }

  private static SortSelectorDialog create(Bundle args) {
    SortSelectorDialog frag = new SortSelectorDialog();
    frag.setStyle(STYLE_NORMAL, R.style.GlobalMessengerTheme_MyDialog);
    if (args != null) {
      frag.setArguments(args);
    }
    return frag;
  }

  // 1 = unread, 2 = latest (default), 3 = favourite
  private int getAction() {
    // Missing arguments, or a missing key, give 2.
    return getArguments() != null ? getArguments().getInt("ACTION", 2) : 2;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    radioGroup.setOnCheckedChangeListener(this);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the host activity does not implement SortSelectedListener.
    listener = (SortSelectedListener) activity;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
    // Any checked id other than favourite or unread maps to 2, the latest sort.
    int op = 2;
    if (checkedId == R.id.rad_fav) {
      op = 3;
    } else if (checkedId == R.id.rad_unread) {
      op = 1;
    }

    if (listener != null) {
      listener.onSortSelected(op);
    }

  }

  @Override
  public void onClick(View v) {
    if (v.equals(cancelButton)) {
      dismiss();
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog d = super.onCreateDialog(savedInstanceState);
    // Must come before the dialog's content is set, or requesting the feature fails.
    d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    d.setCanceledOnTouchOutside(false);
    return d;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_dialog_sort_selector, container, false);
    cancelButton = (Button) v.findViewById(R.id.bt_cancel);
    cancelButton.setOnClickListener(this);
    radioGroup = (RadioGroup) v.findViewById(R.id.rad_group);

    boolean supportFavor = SessionUtil.hasSupportApi(getActivity(), "FAVORITEROOM");
    v.findViewById(R.id.rad_fav).setVisibility(supportFavor ? View.VISIBLE : View.GONE);

    // An action outside 1 to 3 falls back to checking the latest option.
    int action = getAction();
    if (action == 3) {
      radioGroup.check(R.id.rad_fav);
    } else if (action == 2) {
      radioGroup.check(R.id.rad_latest);
    } else if (action == 1) {
      radioGroup.check(R.id.rad_unread);
    } else {
      radioGroup.check(R.id.rad_latest);
    }
    return v;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clearing the listener stops callbacks reaching a detached activity; onCheckedChanged skips
    // the call when it is null.
    listener = null;
  }

  public interface SortSelectedListener {
    void onSortSelected(int sort);
  }

}
