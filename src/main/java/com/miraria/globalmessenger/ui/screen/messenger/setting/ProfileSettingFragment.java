/*
 * Shows the profile settings as one RecyclerView list: section headers, a nickname row that can be
 * edited in place, one row per presence status, a password row and a dangerous-action row. The
 * fragment builds the adapter once the activity exists and fills it with the active account's
 * contact status and nickname. It then turns row clicks into calls on the host activity's
 * SettingCallback. The adapter holds the display state (nickname, editing flag, selected status)
 * and rebinds every row on each change. Row positions are computed from
 * PresenceStatus2.getCount(), so the fragment's click mapping and the adapter's view-type mapping
 * must stay in step.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.core.util.KeyboardUtil;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.DividerItemDecoration2;
import com.miraria.globalmessenger.util.PresenceStatus;
import com.miraria.globalmessenger.util.PresenceStatus2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import app.messenger.AccountStore;
import app.messenger.AuthSession;
import app.messenger.AutoLoginFactory;
import app.messenger.ContactProviderHelper;
import app.messenger.StateListenerHost;
import app.messenger.StorageInfo;
import app.messenger.WarningOverlayBase;
import app.messenger.Priority;

public class ProfileSettingFragment extends WarningOverlayBase {

	private RecyclerView recyclerView;
	private SettingAdapter adapter;
	/**
	 * Host activity, set in onAttach and cleared in onDetach; null means detached, and row clicks
	 * are then dropped.
	 */
	private SettingCallback callback;

	/**
	 * Must be implemented by the host activity, because onAttach casts the activity to this type.
	 */
	public interface SettingCallback {
		void onNicknameSaved(String nickName);

		void onPasswordRowClicked();

		void onDangerActionClicked();

		void onStatusSelected(int statusPosition);
	}

	/**
	 * Has effect only after onActivityCreated has built the adapter; earlier calls are dropped.
	 * The value is compared with each row's computed status value in onBindViewHolder, not with a
	 * row position.
	 */
	public void setStatus(int status) {
		if(adapter != null) {
			adapter.selectedStatus = status;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same precondition as setStatus; the next bind outside editing shows this nickname and copies
	 * it into the input field.
	 */
	public void setNickname(String nickname) {
		if(adapter != null) {
			adapter.nickname = nickname;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A non-null callback serves as the attached check before getActivity() is used; with no
	 * focused view nothing is hidden.
	 */
	public void hideKeyboard() {
		if(callback != null) {
			View v = getActivity().getCurrentFocus();
			if(v != null) {
				KeyboardUtil.hideKeyboard(getContext(), v);
			}
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// recyclerView was assigned in onCreateView, which runs before this callback, so it is set
		// here.
		adapter = new SettingAdapter(getActivity());
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration2(getActivity()));

		// The adapter already exists, so the set calls below take effect; with no active account
		// or no matching contact, status stays 0 and nickname stays null.
		Account account = AccountStore.getActiveAccount(getActivity());
		if(account != null) {
			RosterUser user = ContactProviderHelper.getInstance().queryContactByUserKey(getActivity(), account.getUserKey());
			if(user != null) {
				setStatus(user.getStatus());
				setNickname(user.getNickName());
			}
		}

		recyclerView.setAdapter(adapter);
		adapter.setOnSettingClickListener(new SettingAdapter.OnSettingClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if(callback == null) {
					return;
				}

				// Position 1 is the nickname row; turning editing on makes the next bind show the
				// input field.
				if(position == 1) {
					adapter.editing = true;
					adapter.notifyDataSetChanged();
				} else if(position == PresenceStatus2.getCount() + 3 - 2) { // Update Password row
					if(callback != null) {
						callback.onPasswordRowClicked();
					}
				} else if(position == PresenceStatus2.getCount() + 3 - 1) { // dangerous action
					if(callback != null) {
						callback.onDangerActionClicked();
					}
				} else if(position == PresenceStatus2.getCount() + 3) { // auto lock app
					PopupMenu popupMenu = new PopupMenu(getActivity(), view);
					MenuInflater menuInflater = popupMenu.getMenuInflater();
					menuInflater.inflate(R.menu.menu_setting_auto_lock_app, popupMenu.getMenu());
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							int itemId = item.getItemId();
							// Times are in milliseconds; -1 means disabled, and the 1000 ms choice
							// is the value the auto-lock row shows as immediate.
							if(itemId == R.id.menu_disable) {
								AuthSession.getInstance(getContext()).setAutoLockTime(-1);
							} else if(itemId == R.id.menu_direct) {
								AuthSession.getInstance(getContext()).setAutoLockTime(1 * 1000);
							} else if(itemId == R.id.menu_10_s) {
								AuthSession.getInstance(getContext()).setAutoLockTime(10 * 1000);
							} else if(itemId == R.id.menu_30_s) {
								AuthSession.getInstance(getContext()).setAutoLockTime(30 * 1000);
							} else if(itemId == R.id.menu_5_m) {
								AuthSession.getInstance(getContext()).setAutoLockTime(5 * 60 * 1000);
							}

							adapter.notifyDataSetChanged();

							return true;
						}
					});
					popupMenu.setGravity(Gravity.RIGHT);
					popupMenu.show();
				} else if(position == PresenceStatus2.getCount() + 3 + 1) { // dangerous action
					if(callback != null) {
						callback.onDangerActionClicked();
					}
				} else {
					// Status rows start at position 3, so position 3 gives 0 and asks for ordinal
					// 1. Positions 0 and 2 give -3 and -1, and NO_POSITION (-1) gives -4; all of
					// these fail the check and are ignored.
					int selectedPresenceValue = position - 3;
					if(selectedPresenceValue >= 0) {
						PresenceStatus selectedPresence = PresenceStatus.fromOrdinal(selectedPresenceValue + 1);
						// Offline is skipped by moving one ordinal forward, the same step
						// onBindViewHolder takes, so the reported value equals that row's
						// statusValue; for example, position 3 with ordinal 1 offline reports 2.
						if(selectedPresence == PresenceStatus.offline) {
							selectedPresenceValue += 1;
						}

						callback.onStatusSelected(selectedPresenceValue + 1);
					}
				}
			}

			@Override
			public void onNicknameChanged(String nickname) {
				if(callback != null) {
					callback.onNicknameSaved(nickname);
				}
			}
		});
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement SettingCallback.
		callback = (SettingCallback)activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_setting_profile, container, false);
		recyclerView = (RecyclerView)root.findViewById(R.id.list_profile);
		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callback = null;
	}

	/**
	 * Arguments are attached only when non-null.
	 */
	public static ProfileSettingFragment newInstance(Bundle arguments) {
		ProfileSettingFragment fragment = new ProfileSettingFragment();
		if(arguments != null) {
			fragment.setArguments(arguments);
		}
		return fragment;
	}

	/**
	 * Holds the list's display state; each change calls notifyDataSetChanged, which rebinds every
	 * visible row.
	 */
	static class SettingAdapter extends RecyclerView.Adapter<SettingViewHolder> {
		private String nickname;
		private boolean editing;

		private Context context;
		private OnSettingClickListener listener;
		private int selectedStatus;

		/**
		 * Last password dialog shown for the fingerprint toggle; while it is showing, further
		 * switch changes are reverted.
		 */
		private AutoLoginFactory.AutoLoginHelper passwordDialog;

		SettingAdapter(Context context) {
			this.context = context;
		}

		public interface OnSettingClickListener {
			void onItemClick(View view, int position);

			void onNicknameChanged(String nickname);
		}

		@Override
		public int getItemCount() {
			// Evaluates to N+3, so positions run 0..N+2: two headers, the nickname row, N-2 status
			// rows at 3..N, password at N+1 and dangerous action at N+2. For example, N = 6 gives
			// 9 rows.
			return PresenceStatus2.getCount() + 3 - 2 + 2;
		}

		@Override
		public int getItemViewType(int position) {
			if(position == 0 || position == 2) {
				return 0; // common title sections
			}

			if(position == 1) {
				return 1; // nickname cell
			}

			// N+1, the same position the fragment's click handler treats as the password row.
			if(position == PresenceStatus2.getCount() - 2 + 3) {
				return 3; // password
			}

			if(position == PresenceStatus2.getCount() - 2 + 3 + 1) {
				return 6; // dangerous action
			}

			// All remaining positions, 3..N, are status rows.
			return 2; // status cell
		}

		@Override
		public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = null;
			// common title sections
			if(viewType == 0) {
				view = inflater.inflate(R.layout.cell_extension_setting_common_header, parent, false);
			} else if(viewType == 1) {
				view = inflater.inflate(R.layout.cell_extension_setting_nickname, parent, false);
			} else if(viewType == 2) {
				view = inflater.inflate(R.layout.cell_extension_setting_status, parent, false);
			} else if(viewType == 3) {
				view = inflater.inflate(R.layout.cell_extension_setting_detail_description, parent, false);
			} else if(viewType == 4) {
				view = inflater.inflate(R.layout.cell_extension_setting_detail_description_switch, parent, false);
			} else if(viewType == 5) {
				view = inflater.inflate(R.layout.cell_extension_setting_detail_description_value, parent, false);
			} else if(viewType == 6) {
				view = inflater.inflate(R.layout.cell_extension_setting_common_dangrous_action, parent, false);
			}
			// For a view type not listed above, view stays null, and RecyclerView.ViewHolder
			// throws on a null itemView.
			return new SettingViewHolder(view);
		}

		public void setOnSettingClickListener(OnSettingClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onBindViewHolder(final SettingViewHolder holder, int position) {
			int viewType = holder.getItemViewType();
			if(viewType == 0) {
				// Header rows occur only at positions 0 and 2.
				if(position == 0) {
					holder.titleView.setText(R.string.setting_title_my_nick_name);
				} else if(position == 2) {
					holder.titleView.setText(R.string.setting_title_my_status);
				} else {
					holder.titleView.setText("");
				}
			} else if(viewType == 1) { // nickname cell
				if(editing) {
					// The delayed focus is scheduled only when the input was still hidden from the
					// last bind, so rebinds during editing do not schedule it again.
					if(holder.inputContainer.getVisibility() == View.GONE) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// A synthetic down/up pair at view coordinates (0,0) acts like a
								// tap on the field; the cursor is then moved to the end of the
								// text.
								holder.inputField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
								holder.inputField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
								holder.inputField.setSelection(holder.inputField.getText().length());
							}
						}, 200);
					}

					holder.inputContainer.setVisibility(View.VISIBLE);
					holder.valueView.setVisibility(View.GONE);
				} else {
					holder.inputContainer.setVisibility(View.GONE);
					holder.valueView.setVisibility(View.VISIBLE);

					holder.valueView.setText(nickname);
					// Resetting the field here drops any unsaved text after cancel.
					holder.inputField.setText(nickname);
				}

				holder.changeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editing = false;
						KeyboardUtil.hideKeyboard(context, holder.inputField);
						notifyDataSetChanged();

						// The nickname is stored and reported only when a listener is set; the
						// fragment sets one right after setAdapter.
						if(listener != null) {
							nickname = holder.inputField.getText().toString();
							listener.onNicknameChanged(nickname);
						}
					}
				});

				holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editing = false;
						KeyboardUtil.hideKeyboard(context, holder.inputField);
						notifyDataSetChanged();
					}
				});
			} else if(viewType == 2) { // status cell
				// statusValue is position - 2, so position 3 maps to ordinal 1.
				int statusValue = position - 3 + 1;
				PresenceStatus presenceStatus = PresenceStatus.fromOrdinal(statusValue);
				if(presenceStatus == PresenceStatus.offline) {
					statusValue += 1;
					presenceStatus = PresenceStatus.fromOrdinal(statusValue);
				}

				holder.titleView.setText(presenceStatus.getLabelRes());
				holder.statusIcon.setImageResource(presenceStatus.getIconRes());

				// Selection compares status values, so it matches the value the fragment reported
				// through onStatusSelected.
				boolean selected = statusValue == selectedStatus;
				int textRes = selected ? R.color.color_setting_status_text_active : R.color.color_setting_status_text_deactive;
				int textColor = context.getResources().getColor(textRes);
				holder.titleView.setTextColor(textColor);
			} else if(viewType == 3) { // change groupware password
				holder.titleView.setText(R.string.setting_extension_title_change_groupware_password);
			} else if(viewType == 4) { // fingerprint
				holder.titleView.setText(R.string.setting_extension_fingerprint);

				// Removing the listener before setChecked keeps this programmatic change from
				// starting the toggle flow.
				holder.switchView.setOnCheckedChangeListener(null);
				final boolean enabled = AuthSession.getInstance(context).isBiometricEnabled(SessionUtil.getLastDomain(context), SessionUtil.getLastUsername(context));
				holder.switchView.setChecked(enabled);
				holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// target comes from the state read at bind time, not from isChecked.
						final boolean target = !enabled;
						// While a password dialog is showing, rebinding puts the switch back to
						// the stored state and the tap is ignored.
						if(passwordDialog != null && passwordDialog.isShowing()) {
							notifyDataSetChanged();
						} else {
							// On a failed state event a message is shown and the switch is
							// rebound. On success a password dialog is opened whose cancel stores
							// target, and finishFingerprintToggle waits for the next result.
							AuthSession.getInstance(context).getStateHost().addListener(new StateListenerHost.StateListener() {
								@Override
								public void onEvent(boolean success, StorageInfo info, Priority priority) {
									if(!success) {
										Toast.makeText(context, info.getName(), Toast.LENGTH_SHORT).show();
										notifyDataSetChanged();
									} else {
										passwordDialog = new AutoLoginFactory.AutoLoginHelper(context, new AutoLoginFactory.AutoLoginListener() {
											@Override
											public void onCancel() {
												AuthSession.getInstance(context).setBiometricEnabled(target);
												notifyDataSetChanged();
											}
										});

										passwordDialog.show();
										finishFingerprintToggle(passwordDialog, target);
									}
								}
							});
						}
					}
				});
			} else if(viewType == 5) { // auto lock app
				holder.titleView.setText(R.string.setting_extension_auto_lock_app);

				// These cases match the popup choices: a negative value means disabled, exactly
				// 1000 means immediate, and any other value is formatted as a duration.
				long delay = AuthSession.getInstance(context).getAutoLockTime();
				if(delay < 0) {
					holder.valueView.setText(R.string.common_disable);
				} else if(delay == 1000) {
					holder.valueView.setText(R.string.common_immediate);
				} else {
					holder.valueView.setText(TimeUtils.formatShortDuration(context, delay));
				}
			}

			// getAdapterPosition is read at click time, so it reflects the row's current position;
			// NO_POSITION falls into the fragment's status branch and is ignored there.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.onItemClick(holder.itemView, holder.getAdapterPosition());
					}
				}
			});
		}

		/**
		 * Stores biometric as off first, then handles only the next state event.
		 */
		private void finishFingerprintToggle(final AutoLoginFactory.AutoLoginHelper c, final boolean enable) {
			AuthSession.getInstance(context).setBiometricEnabled(false);
			AuthSession.getInstance(context).getStateHost().addListenerOnce(new StateListenerHost.StateListener() {
				@Override
				public void onEvent(boolean success, StorageInfo info, Priority priority) {
					if(!success) {
						// On lockout the dialog is cancelled unless the info reports unlimited,
						// and the info's name is shown.
						if(info.isLockedOut()) {
							if(c != null && !info.isUnlimited()) {
								c.cancel();
							}
							Toast.makeText(context, info.getName(), Toast.LENGTH_SHORT).show();
						}

						// On cancel the dialog is closed if still showing, biometric is stored as
						// off, and the list is rebound so the switch shows that state.
						if(info.isCanceled()) {
							if(c != null) {
								if(c.isShowing()) {
									c.dismiss();
								}
							}
							AuthSession.getInstance(context).setBiometricEnabled(false);
							notifyDataSetChanged();
						}
					} else {
						c.dismiss();
						if(enable) {
							AuthSession.getInstance(context).setBiometricEnabled(false);
							AuthSession.getInstance(context).clearBiometricData();
							AuthSession.getInstance(context).clearLockState();
						} else {
							AuthSession.getInstance(context).setBiometricEnabled(true);
						}
						notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Looks up every id for every view type; a field stays null when the inflated layout lacks its
	 * id, and onBindViewHolder uses only the fields of the row's type.
	 */
	private static class SettingViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;
		TextView valueView;
		ImageView statusIcon;
		SwitchCompat switchView;
		ViewGroup inputContainer;
		EditText inputField;
		Button changeButton;
		Button cancelButton;

		public SettingViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.tv_title);
			valueView = itemView.findViewById(R.id.tv_value);
			statusIcon = itemView.findViewById(R.id.imv_status_icon);
			switchView = (SwitchCompat)itemView.findViewById(R.id.switch_value);
			inputContainer = (ViewGroup)itemView.findViewById(R.id.vg_input);
			inputField = (EditText)itemView.findViewById(R.id.ed_input);
			changeButton = (Button)itemView.findViewById(R.id.bt_change);
			cancelButton = (Button)itemView.findViewById(R.id.bt_cancel);
		}
	}
}
