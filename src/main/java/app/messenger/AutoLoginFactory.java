/*
 * Builds the modal dialogs for a login prompt and reports what the user does through
 * FingerprintCallbacks. FingerprintHelper wraps a dialog that has a password entry, an OK button
 * and a fallback button. AutoLoginHelper wraps a simpler dialog with only a Cancel button. Each
 * helper inflates its layout, keeps the icon view for shake feedback (a vibration plus a
 * horizontal wobble) and exposes show, dismiss and isShowing on the dialog it wraps. Neither
 * dialog closes on back or on outside taps; it closes only through its Cancel button or the
 * helper's own calls.
 */
package app.messenger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.EditText;

import com.miraria.bravotalk.R;

public class AutoLoginFactory {
	public interface FingerprintCallbacks {
		void onPassword(String pass);
		void onFingerResult(boolean swipe, boolean finish);
		void onCancel();
	}
	/**
	 * A no-op adapter, so callers override only the callbacks they need.
	 */
	public static class AutoLoginListener implements FingerprintCallbacks {
		public void onPassword(String pass) { };
		public void onFingerResult(boolean swipe, boolean finish) { };
		public void onCancel() { };
	}
	public static class FingerprintHelper {
		private Context context;
		AlertDialog dialog;
		View icon;

		public FingerprintHelper(Context ctxt, FingerprintCallbacks callbacks) {
			context = ctxt;
			LayoutInflater inflater = LayoutInflater.from(ctxt);
			// Inflated with a null parent because the AlertDialog hosts the view; layout params on
			// the XML root are therefore ignored.
			View layout = inflater.inflate(R.layout.finger_dialog, null);
			icon = layout.findViewById(R.id.imv_finger);
			// The callbacks are captured by the dialog's listeners; the helper itself does not
			// keep them.
			dialog = createPasswordDialog(ctxt, layout, callbacks);
		}

		public boolean isShowing() {
			return dialog.isShowing();
		}

		/**
		 * Starts the vibration, then a one-second wobble of the icon.
		 */
		public void shake() {
			vibrate(context);
			animateShake(icon, 1000);
		}
		public void dismiss() {
			dialog.dismiss();
		}
		public void show() {
			dialog.show();
		}
	}

	public static class AutoLoginHelper {
		private Context context;
		AlertDialog dialog;
		View icon;

		public AutoLoginHelper(Context ctxt, FingerprintCallbacks callbacks) {
			context = ctxt;
			LayoutInflater inflater = LayoutInflater.from(ctxt);
			View layout = inflater.inflate(R.layout.finger_dialog_simple, null);
			icon = layout.findViewById(R.id.imv_finger);
			View swipe = layout.findViewById(R.id.imv_finger_swipe);
			final ViewGroup group = (ViewGroup)layout.findViewById(R.id.vg_container);
			dialog = createSimpleDialog(ctxt, layout, callbacks);
		}

		public boolean isShowing() {
			return dialog.isShowing();
		}

		public void shake() {
			vibrate(context);
			animateShake(icon, 1000);
		}

		/** A failed try that may be repeated: the prompt stays open and shakes. */
		public void showRetry() {
			if (isShowing()) {
				shake();
			}
		}
		public void dismiss() {
			dialog.dismiss();
		}
		public void show() {
			dialog.show();
		}
		/** Closes the prompt as cancelled, without reporting onCancel to the callbacks. */
		public void cancel() {
			dialog.cancel();
		}
	}

	private static AlertDialog createSimpleDialog(Context context, final View v, final FingerprintCallbacks callbacks) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(v);
		// Because the dialog is not cancelable, the back key does nothing; the Cancel button
		// closes it and calls onCancel.
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// AlertDialog buttons dismiss the dialog on their own after this listener
						// runs.
						callbacks.onCancel();
					}
				});
		return builder.create();
	}

	private static AlertDialog createPasswordDialog(Context context, final View v, final FingerprintCallbacks callbacks) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View icon = v.findViewById(R.id.imv_finger);
		View container = v.findViewById(R.id.vg_pass_code);
		final EditText passwordField = (EditText)v.findViewById(R.id.ed_password);
		// The pass-code container starts hidden.
		container.setVisibility(View.GONE);
		final Button fall = (Button)v.findViewById(R.id.bt_use);
		fall.setText(R.string.fingermodule_use_screen_lock_type);
		final Button ok = (Button)v.findViewById(R.id.bt_ok);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.onPassword(passwordField.getText().toString());
				// Cleared after reporting, so the entered text does not stay on screen and the
				// next try starts empty.
				passwordField.setText("");
			}
		});

		builder.setView(v);
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callbacks.onCancel();
					}
				});
		final AlertDialog dlg =builder.create();
		fall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// swipe is always true here; finish carries the fallback button's selected state.
				callbacks.onFingerResult(true, fall.isSelected());
			}
		});
		return dlg;
	}

	private static void animateShake(View view, long duration) {
		// CycleInterpolator(7) maps progress to a sine with 7 periods. Over 1000 ms the view
		// therefore swings to ±16 px about every 143 ms and ends back at 0. The animation starts
		// on the next frame without an explicit start call.
		view.animate()
				.translationX(16)
				.setDuration(duration)
				.setInterpolator(new CycleInterpolator(7));
	}

	/**
	 * The annotation only silences lint; the call still needs the VIBRATE permission at run time.
	 */
	@SuppressLint("MissingPermission")
	private static Vibrator vibrate(final Context context){
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern {0, 500, 500} means: start at once, vibrate for 500 ms, then stay off for 500
		// ms. A repeat index of -1 plays the pattern once.
		v.vibrate(new long[]{0, 500, 500}, -1);
		return v;
	}
}
