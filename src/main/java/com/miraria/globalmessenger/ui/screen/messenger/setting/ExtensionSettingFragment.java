/*
 * Builds a settings screen with two parts: a header showing the active account's photo, presence
 * icons, name and nickname, and a list of setting rows with logout and alarm-history buttons. The
 * rows come from the static list built lazily by getMenuItems. SettingAdapter draws each row's
 * numeric id with one of three cell layouts, and the click handler maps the tapped position back
 * to the same id to pick an action. Navigation goes to the host activity through
 * SettingNavigationListener, which is set in onAttach and cleared in onDetach. A version check
 * runs through VersionChecker, and the adapter's loading flag shows a progress bar until
 * onVersionChecked answers.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.LocationTrackingService;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.UploadProgressDialog;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.alarm_history.AlarmHistory119Activity;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.PresenceStatusHelper;
import com.miraria.globalmessenger.util.PreferenceStore;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.lib.pjsipclient.util.DeviceUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import app.messenger.AccountStore;
import app.messenger.AuthSession;
import app.messenger.ConfirmDialogFragment;
import app.messenger.ConnectionAwareActivity;
import app.messenger.PhotoLoader;
import app.VersionChecker;
import app.messenger.WarningOverlayBase;

public class ExtensionSettingFragment extends WarningOverlayBase implements VersionChecker.OnVersionListener {

	/**
	 * Host activity cast in onAttach and set to null in onDetach; callers in the list click
	 * handler check for null first, but the photo click handler does not.
	 */
	public SettingNavigationListener listener;

	private ListView listView;
	private RoundedImageView photoImage;
	private TextView statusText;
	private ImageView statusImage;
	private ImageView statusDualImage;
	private TextView titleText;
	private ImageView logoutImage;
	private ImageView pushAlarmImage;
	/**
	 * Created in onActivityCreated, so refreshProfile returns early if called before then; its
	 * loading flag is also set directly from this class.
	 */
	private SettingAdapter adapter;
	/**
	 * Created in onCreate and cancelled in onDetach so a pending check does not call back into a
	 * detached fragment.
	 */
	private VersionChecker versionChecker;
	private PhotoLoader photoLoader;
	private UploadProgressDialog uploadDialog;
	/**
	 * Shared by every instance and built only once per process, from the first Context passed to
	 * getMenuItems; later calls reuse it unchanged.
	 */
	private static List<Integer> menuItems;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_extension_setting, container, false);
		listView = (ListView) view.findViewById(R.id.list_view_setting);
		photoImage = (RoundedImageView) view.findViewById(R.id.rounded_image_photo_contact);
		statusText = (TextView) view.findViewById(R.id.tv_status);
		statusImage = (ImageView) view.findViewById(R.id.imv_status);
		statusDualImage = (ImageView) view.findViewById(R.id.imv_status_dual);
		titleText = (TextView) view.findViewById(R.id.tv_title);
		logoutImage = (ImageView) view.findViewById(R.id.imv_logout);
		pushAlarmImage = (ImageView) view.findViewById(R.id.imv_push_alarm);
		ImageHelper.applyRoundedStyle(photoImage);
		return view;
	}

	/**
	 * Builds the adapter and wires every click handler; it relies on the views found in
	 * onCreateView and on versionChecker from onCreate already existing.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (photoLoader == null) {
			photoLoader = new PhotoLoader(getActivity());
		}
		
		adapter = new SettingAdapter(getActivity());
		listView.setAdapter(adapter);
	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener == null) {
					return;
				}
				// The list position is turned back into a menu id through the same cached list the
				// adapter draws from, so rows and actions stay aligned.
				int flag = getMenuItems(getActivity()).get(position);
				if (flag == 0) {
					listener.openProfile();
				} else if (flag == 1) {
					listener.openDisplay();
				} else if (flag == 2) {
					listener.openNotifications();
				} else if (flag == 5) {
					if (getActivity() == null) {
						return;
					}
					// The loading flag stops a second tap from starting another check while one is
					// pending; notifyDataSetChanged redraws the version row so its progress bar
					// appears.
					if (!adapter.loading) {
						adapter.loading = true;
						adapter.notifyDataSetChanged();
						versionChecker.checkVersion(getActivity().getPackageName(), ExtensionSettingFragment.this);
					}
				}else if (flag == 4) {
					if (getActivity() == null) {
						return;
					}
					PermissionUtils.openAppSettings(getActivity());
				} else if (flag == 3) {
					// When the session supports the agreement API, the change is sent to the
					// service and the local preference is left alone. The status sent is 0 while
					// GPS is currently enabled and 1 while it is disabled, the value the toggle
					// moves to. Otherwise the preference is flipped locally and the tracking
					// service is started or stopped to match.
					if (SessionUtil.hasSupportApi(getActivity(), "AGREEITEM")) {
						int gpsStatus = PreferenceStore.isGpsEnabled(getActivity()) ? 0 : 1;
						MessengerCenterService.sendGpsAgree(getActivity(), gpsStatus);
					} else {
						boolean enabled = !PreferenceStore.isGpsEnabled(getActivity());
						PreferenceStore.setGpsEnabled(getActivity(), enabled);
						adapter.notifyDataSetChanged();
						if (enabled) {
							LocationTrackingService.startTrackingService(getActivity());
						} else {
							LocationTrackingService.stopTrackingService(getActivity());
						}
					}
				}else if (flag == 7) {
					listener.openTalk();
				} else if (flag == 8) {
					listener.openBiometric();
				} else if (flag == 9) {
					// Flips the debug flag, shows or hides the host's warning overlay, and redraws
					// the row so its on/off value updates. Turning it on makes sure the log file
					// exists; a failure to create it is only printed. Turning it off opens the
					// upload dialog.
					boolean enabled = !SessionUtil.isDebugMode(getContext());
					SessionUtil.setDebugMode(getContext(), enabled);
					if (getActivity() instanceof ConnectionAwareActivity) {
						((ConnectionAwareActivity) getActivity()).setOverlayWarningVisible(enabled);
					}
					adapter.notifyDataSetChanged();
					if (enabled) {
						File logFile = Logger2.getLogFile();
						try {
							if (!logFile.exists()) {
								logFile.createNewFile();
							}
						} catch (Exception error) {
							error.printStackTrace();
						}
					} else {
						showUploadDialog();
					}
				}
			}
		});

		photoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPhotoClicked();
			}
		});
		
		logoutImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Request code 1000 identifies this logout confirmation to whatever receives the
				// dialog's result.
				ConfirmDialogFragment.newInstanceWithHolder(
						R.string.alert_confirm_title,
						R.string.dlg_logout_confirm_msg,
						1000, null).show(getFragmentManager());
			}
		});

		pushAlarmImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmHistory119Activity.start(getActivity());
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// SettingNavigationListener.
		listener = (SettingNavigationListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		versionChecker = new VersionChecker();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		if (versionChecker != null) {
			versionChecker.cancel();
		}
	}
	
	// Menu item ids: 0 profile, 1 display, 2 notifications, 3 GPS agreement, 4 system permissions,
	// 5 version, 6 copyright, 7 talk, 8 biometric, 9 debugging mode
	public static List<Integer> getMenuItems(Context con) {
		// Entries are added in display order: notifications, profile, display, talk, biometric
		// only when SIP is enabled, system permissions only on API 23 and above, then version. For
		// example, on API 23 or later with SIP enabled the list is 2,0,1,7,8,4,5; below API 23
		// without SIP it is 2,0,1,7,5.
		if(menuItems == null) {
			boolean isSipEnabled = SessionUtil.getVoiceIPServer(con).isSipEnable();
			menuItems = new Vector<Integer>();
			menuItems.add(2);
			menuItems.add(0);
			menuItems.add(1);
			if(DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
				menuItems.add(7);
				if(isSipEnabled) {
					menuItems.add(8);
				}
				menuItems.add(4);
				menuItems.add(5);
			} else {
				menuItems.add(7);
				if(isSipEnabled) {
					menuItems.add(8);
				}
				menuItems.add(5);
			}
		}
		return menuItems;
	}

	/**
	 * Redraws the header from the active account and its roster entry. It does nothing until both
	 * an account and the adapter exist, since the contact lookup goes through the adapter.
	 */
	private void refreshProfile() {
		Account account = AccountStore.getActiveAccount(getActivity());

		if (account == null || adapter == null) {
			return;
		}

		String name = "";
		String nickName = "";
		RosterUser user = adapter.findContact(account.getUserKey());

		// With no roster entry, the photo is loaded by account key with photo time -999L and
		// female false. Presence shows only the mobile-online icon.
		if (user == null) {
			if (photoLoader != null) photoLoader.load(getContext(), GlideHelper.getGlideRequests(this), account.getUserKey(), -999L, false, photoImage, true);
			statusImage.setVisibility(View.GONE);
			statusDualImage.setVisibility(View.VISIBLE);
			statusDualImage.setImageResource(R.drawable.ic_online_mobile);
		} else {
			if (photoLoader != null) photoLoader.load(getContext(), 
										GlideHelper.getGlideRequests(this),
										user.getUserKey(),
										user.getPhotoTime(),
										user.isFemale(),
										photoImage,
										true);
			int statusImageRes = 0;
			// Online users with login type five show both icons: presence status plus mobile.
			// Standard login types show only the presence icon in the dual slot. Other online
			// types show only the mobile icon, and offline users show neither.
			if(user.isOnline()) {
				if(user.isLoginTypeFive()) {
					statusImage.setVisibility(View.VISIBLE);
					statusDualImage.setVisibility(View.VISIBLE);
					statusImage.setImageResource(PresenceStatusHelper.fromOrdinal(user.getStatus()).getIconResId());
					statusDualImage.setImageResource(R.drawable.ic_online_mobile);
				} else if(user.isStandardLoginType()){
					statusImageRes = PresenceStatusHelper.fromOrdinal(user.getStatus()).getIconResId();
					statusImage.setVisibility(View.GONE);
					statusDualImage.setVisibility(View.VISIBLE);
					statusDualImage.setImageResource(statusImageRes);
				} else {
					statusImage.setVisibility(View.GONE);
					statusDualImage.setVisibility(View.VISIBLE);
					statusDualImage.setImageResource(R.drawable.ic_online_mobile);
				}
			} else {
				statusImage.setVisibility(View.GONE);
				statusDualImage.setVisibility(View.GONE);
			}

			
			name = user.getName(getContext());

			if (!TextUtils.isEmpty(user.getNickName())) {
				nickName = String.format(Locale.ENGLISH, "(%s)", user.getNickName());
			}
		}

		// With no roster entry, name stays empty, so the title becomes " (userName)" and the
		// status line is blank. A nickname "Kim" is shown as "(Kim)".
		String title = name + " (" + account.getUserName() + ")";
		titleText.setText(title);
		statusText.setText(nickName);
	}

	/**
	 * Called from outside to redraw both the rows, which reread their on/off values, and the
	 * header.
	 */
	public void refreshSettings() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		refreshProfile();
	}

	/**
	 * Always clears the loading flag first so the progress bar hides whatever the outcome. An
	 * empty result shows the failure toast. A current version equal to or newer than the fetched
	 * one shows the up-to-date toast. Otherwise a confirm dialog with request code 1010 shows the
	 * fetched version formatted into its message.
	 */
	@SuppressLint("StringFormatInvalid")
	@Override
	public void onVersionChecked(String fetchedVersion) {
		String currentVersion = GlobalMessenger.getVersionName(getActivity());
		adapter.loading = false;
		adapter.notifyDataSetChanged();
		if (TextUtils.isEmpty(fetchedVersion)) {
			Toast.makeText(getContext(), R.string.setting_extension_version_alert_2, Toast.LENGTH_SHORT).show();
		} else if(compareVersions(currentVersion, fetchedVersion) >= 0){
			Toast.makeText(getContext(), R.string.setting_extension_version_alert, Toast.LENGTH_SHORT).show();
		} else {
			String msg = getString(R.string.setting_extension_version_alert_1);
			msg = String.format(Locale.ENGLISH, msg, fetchedVersion);
			String title = getString(R.string.alert_confirm_title);
			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(title,
					msg, 1010);
	        dialog.show(getFragmentManager());
		}
	}

	/**
	 * Compares dot-separated versions component by component, numerically when both components are
	 * all digits, otherwise ignoring case. Missing components count as "0".
	 */
	private static int compareVersions(String a, String b) {
		// String.split drops trailing empty strings, so "1.2." splits the same as "1.2". A missing
		// component is treated as "0", so "1.0" equals "1".
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i].trim() : "0";
			String y = i < pb.length ? pb[i].trim() : "0";
			int c;
			// All-digit components are compared by length after leading zeros are stripped, then
			// character by character, which avoids parsing overflow on long numbers. The lookahead
			// keeps one digit, so "000" becomes "0" and "02" becomes "2". For "1.2.10" against
			// "1.2.9", the third components "10" and "9" differ in length, so the result is
			// positive.
			if (x.matches("\\d+") && y.matches("\\d+")) {
				x = x.replaceFirst("^0+(?=\\d)", "");
				y = y.replaceFirst("^0+(?=\\d)", "");
				c = x.length() != y.length() ? Integer.compare(x.length(), y.length()) : x.compareTo(y);
			} else {
				c = x.compareToIgnoreCase(y);
			}
			// The first differing component decides the sign; only when all components match is 0
			// returned.
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * Each of the three cell layouts must provide all five ids looked up here.
	 */
	private static class SettingViewHolder {
		private ImageView iconView;
		TextView titleView;
		TextView descriptionView;
		TextView valueView;
		ProgressBar progressBar;

		SettingViewHolder(View view) {
			iconView = (ImageView) view.findViewById(R.id.imv_icon);
			titleView = (TextView) view.findViewById(R.id.tv_title);
			descriptionView = (TextView) view.findViewById(R.id.tv_description);
			valueView = (TextView) view.findViewById(R.id.tv_value);
			progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		}
	}

	private static class SettingAdapter extends BaseAdapter {

		private Context context;
		private boolean loading;

		public SettingAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns (0 to 2) so ListView only hands back
			// a recycled view of the same layout, keeping the tag cast in each builder valid.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int flag = getMenuItems(context).get(position);

			// Flags 2, 3 and 9 use the cell with an on/off value, flag 5 uses the cell with a
			// progress bar, and every other flag uses the plain title and description cell.
			if ((flag == 2) || (flag == 3) || flag == 9) {
				return 1;
			} else if (flag == 5) {
				return 2;
			} else {
				return 0;
			}
		}


		@Override
		public Object getItem(int position) {
			return getMenuItems(context).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return getMenuItems(context).size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			if (type == 0) {
				return getDescriptionView(position, convertView, parent);
			} else if (type == 1) {
				return getValueView(position, convertView, parent);
			} else if (type == 2) {
				return getLoadingView(position, convertView, parent);
			}
			return null;
		}

		private View getDescriptionView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SettingViewHolder holder;

			// The icon is made visible only when the cell is inflated; a recycled cell keeps the
			// visibility it already had.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_extension_setting_detail_description, parent, false);
				holder = new SettingViewHolder(convertView);
				convertView.setTag(holder);
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				holder = (SettingViewHolder) convertView.getTag();
			}

			int flag = getMenuItems(context).get(position);
			holder.titleView.setText(getTitleRes(flag));
			holder.descriptionView.setText(getDescriptionRes(flag));
			holder.iconView.setImageResource(getIconRes(flag));
			return convertView;
		}

		private View getValueView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SettingViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_extension_setting_detail_description_value, parent, false);
				holder = new SettingViewHolder(convertView);
				convertView.setTag(holder);
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				holder = (SettingViewHolder) convertView.getTag();
			}

			int flag = getMenuItems(context).get(position);
			int valueRes;
			holder.titleView.setText(getTitleRes(flag));
			holder.descriptionView.setText(getDescriptionRes(flag));
			holder.iconView.setImageResource(getIconRes(flag));
			
			// Each toggle row reads its current state straight from storage on every bind, so
			// notifyDataSetChanged is enough to show a change.
			if (flag == 2) {
				valueRes = PreferenceStore.isPushNotificationEnabled(context) ? R.string.setting_extension_value_on : R.string.setting_extension_value_off;
				holder.valueView.setText(valueRes);
			} else if (flag == 3) {		
				valueRes = PreferenceStore.isGpsEnabled(context) ? R.string.setting_extension_value_on : R.string.setting_extension_value_off;
				holder.valueView.setText(valueRes);
			} else if (flag == 9) {
				valueRes = SessionUtil.isDebugMode(context) ? R.string.setting_extension_value_on : R.string.setting_extension_value_off;
				holder.valueView.setText(valueRes);
			}

			return convertView;
		}

		private View getLoadingView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SettingViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_extension_setting_detail_description_value_loading, parent, false);
				holder = new SettingViewHolder(convertView);
				convertView.setTag(holder);
				holder.iconView.setVisibility(View.VISIBLE);
			} else {
				holder = (SettingViewHolder) convertView.getTag();
			}

			int flag = getMenuItems(context).get(position);
			holder.titleView.setText(getTitleRes(flag));
			holder.descriptionView.setText(getDescriptionRes(flag));
			holder.iconView.setImageResource(getIconRes(flag));

			// The version row shows the installed version name, and its progress bar follows the
			// loading flag; any other flag on this layout gets a blank value and no bar.
			if (flag == 5) {
				holder.valueView.setText(GlobalMessenger.getVersionName(context));
				holder.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
			} else {
				holder.progressBar.setVisibility(View.GONE);
				holder.valueView.setText("");
			}
			return convertView;
		}

		private RosterUser findContact(String userKey) {
			// Assumes the adapter's Context is a HomeActivity; any other host throws
			// ClassCastException here.
			return ((HomeActivity) context).findContact(userKey);
		}

		private int getTitleRes(int flag) {
			switch (flag) {
				case 0:
					return R.string.setting_extension_title_profile;
				case 1:
					return R.string.setting_extension_title_display;
				case 2:
					return R.string.setting_extension_title_notifications;
				case 7:
					return R.string.setting_extension_title_talk;
				case 5:
					return R.string.setting_extension_title_version;
				case 6:
					return R.string.setting_extension_title_copy_right;
				case 4:
					return R.string.setting_extension_title_system_setting;
				case 3:
					return R.string.setting_extension_title_gps_agree;
				case 9:
					return R.string.fireman_menu_debugging_mode;
				case 8:
					return R.string.setting_extension_title_biometric;
			}

			// Ids without a title map to the empty string resource; getDescriptionRes does the
			// same for the many ids with no description.
			return R.string.empty_string;
		}

		private int getDescriptionRes(int flag) {
			switch (flag) {
				case 0:
					return R.string.setting_extension_desc_profile;
				case 1:
					return R.string.setting_extension_desc_display;
				case 2:
					return R.string.setting_extension_desc_notifications;
				case 5:
					return R.string.setting_extension_desc_version;
			}
			
			return R.string.empty_string;
		}

		private int getIconRes(int flag) {
			switch (flag) {
			case 0:
				return R.drawable.ic_setting_profile;
			case 1:
				return R.drawable.ic_setting_display;
			case 2:
				return R.drawable.ic_setting_notification;
			case 7:
				return R.drawable.ic_setting_talk;
			case 4:
				return R.drawable.ic_setting_app_permission;
			case 6:
				return R.drawable.ic_copy_right;
			case 5:
				return R.drawable.ic_setting_version;
			case 3:
				return R.drawable.ic_setting_agree_gps;
			case 9:
				return R.drawable.ic_debugging_mode;
				
			case 8:
				return R.drawable.ic_setting_biometric;
				
			}
			// Unknown ids fall back to the profile icon rather than leaving the cell without an
			// icon.
			return R.drawable.ic_setting_profile;
		}
	}

	public interface SettingNavigationListener {
		void openProfile();
		void openDisplay();
		void openTalk();
		void onPhotoClicked();
		void openNotifications();
		void openBiometric();
	}

	/**
	 * Returns early while a dialog is still showing, so repeated toggles do not stack dialogs. The
	 * dialog's finish condition and its immediate start both depend on whether the home activity
	 * is visible. If the activity is not visible now, the dialog opens without starting the
	 * upload.
	 */
	private void showUploadDialog() {
		if (uploadDialog != null && uploadDialog.isShowing()) {
			return;
		}
		uploadDialog = new UploadProgressDialog(getContext());
		uploadDialog.setTitle(getResources().getString(R.string.dialog_upload_title));
		uploadDialog.setCallback(new UploadProgressDialog.DismissCondition() {
			@Override
			public boolean isFinished() {
				return isHomeReady();
			}
		});
		if (isHomeReady()) {
			uploadDialog.startUpload();
		}
	}

	private boolean isHomeReady() {
		// Casts to HomeActivity, so it throws if the fragment is hosted elsewhere; it returns
		// false once the fragment is detached.
		ConnectionAwareActivity activity = (HomeActivity) getActivity();
		return activity != null && activity.isActivityVisible();
	}
}
