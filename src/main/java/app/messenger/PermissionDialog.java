/*
 * A dialog fragment that cannot be cancelled, showing a title and message taken from its
 * arguments. On OK it requests external storage write permission for the hosting activity, and on
 * Cancel it finishes that activity. The factories store the arguments, onCreateView inflates the
 * layout and binds the views and click handlers, and onActivityCreated then fills in the text, so
 * the views must exist before any text is set. showDialog posts the show call to a Handler instead
 * of showing at once.
 */
package app.messenger;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.garteno.multipleselection.LayoutIds;
import com.garteno.multipleselection.ResourceIds;

public class PermissionDialog extends DialogFragment implements View.OnClickListener {
  private TextView titleView, contentView;

  public static PermissionDialog newInstance(String title, String content,
      int requestCode) {

    Bundle args = new Bundle();
    args.putString("BUNDLE_CONTENT", content);
    args.putString("BUNDLE_TITLE", title);
    args.putInt("BUNDLE_REQUEST_CODE", requestCode);
    // Title, content and request code travel in the arguments so they survive recreation; the
    // request code is read when the permission is requested.
    return newInstance(args);
  }

  /**
   * This runs after onCreateView, so titleView and contentView are already bound here. Without
   * arguments the views keep the text from the layout.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (getArguments() != null) {
      String title = getArguments().getString("BUNDLE_TITLE");
      String content = getArguments().getString("BUNDLE_CONTENT");
      titleView.setText(title);
      contentView.setText(content);
    }
  }

  @Override public void onClick(View view) {
    int i = view.getId();
    if (i == ResourceIds.tv_cancel) {
      // Cancel closes the whole hosting activity, not just this dialog.
      getActivity().finish();
    } else if (i == ResourceIds.tv_ok) {
      // Asks with the request code passed to newInstance (1 if none was given); results reach
      // the activity's callback.
      int requestCode = getArguments() != null
          ? getArguments().getInt("BUNDLE_REQUEST_CODE", 1) : 1;
      ActivityCompat.requestPermissions(
              getActivity(), new String[] {
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
              }, requestCode);
      dismiss();
    }
  }



  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Back presses and outside taps cannot dismiss the dialog, so the user has to choose OK or
    // Cancel.
    setCancelable(false);
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Removes the window title bar, because the layout supplies its own title view.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutIds.multi_selector_permission_dialog, container, false);
    bindViews(view);
    return view;
  }

  /**
   * The bundle keys must match those read in onActivityCreated and onClick.
   */
  public static PermissionDialog newInstance(Bundle bundle) {
    PermissionDialog dialog = new PermissionDialog();
    dialog.setArguments(bundle);
    return dialog;
  }

  private void bindViews(View view) {
    titleView = (TextView) view.findViewById(ResourceIds.tv_permission_title);
    contentView = (TextView) view.findViewById(ResourceIds.tv_permission_content);

    view.findViewById(ResourceIds.tv_cancel).setOnClickListener(this);
    view.findViewById(ResourceIds.tv_ok).setOnClickListener(this);
  }

  public void showDialog(final FragmentManager fragmentManager) {
    // new Handler() binds to the calling thread's looper, so this must be called from a thread
    // that has one. The show call runs on a later pass of that loop.
    new Handler().post(new Runnable() {
      @Override public void run() {
        show(fragmentManager, "PermissionAlertDialog");
      }
    });
  }
}
