/*
 * Shows a two-row settings screen: row 0 is a switch for fingerprint unlock, and row 1 shows the
 * auto lock timeout and opens a popup menu to change it. The fragment owns a RecyclerView filled
 * by the nested BiometricAdapter, and row clicks come back to the fragment through the adapter's
 * ItemClickListener. Both rows read and write their values through the AuthSession singleton, and
 * most paths end with notifyDataSetChanged so the rows rebind from the stored state. Toggling the
 * switch waits for a state event, shows an AutoLoginHelper dialog, and then applyBiometricSetting
 * stores the result once a later event arrives.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.ui.component.DividerItemDecoration2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import app.messenger.AuthSession;
import app.messenger.AutoLoginFactory;
import app.messenger.Priority;
import app.messenger.StateListenerHost;
import app.messenger.StorageInfo;
import app.messenger.WarningOverlayBase;

public class BiometricSettingFragment extends WarningOverlayBase {

    /**
     * Set in onCreateView; onActivityCreated uses it without a null check, so the view must be
     * created first.
     */
    private RecyclerView recyclerView;
    /**
     * Non-null only between onAttach and onDetach; row clicks are ignored while it is null.
     */
    private BiometricCallback callback;
    /**
     * Created in onActivityCreated; the popup menu handler uses it to rebind the rows after a
     * choice.
     */
    private BiometricAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs the activity for context and the recyclerView assigned in onCreateView, which runs
        // before this callback.
        adapter = new BiometricAdapter(getActivity());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration2(getActivity()));
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new BiometricAdapter.ItemClickListener() {

            @Override
            public void onItemClick(final View view, int position) {
                // A click that arrives before attach or after detach is dropped, because onDetach
                // sets callback back to null.
                if (callback == null) {
                    return;
                }
                // Only row 1, the auto lock row, reacts to a row click; row 0 is changed through
                // its switch instead.
                if (position == 1) {
                    // Anchored to the clicked row view and right aligned, so the menu opens next
                    // to the value text.
                    final PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    MenuInflater menuInflater = popupMenu.getMenuInflater();
                    menuInflater.inflate(R.menu.menu_setting_auto_lock_app, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // Auto lock timeout in milliseconds; -1 disables it, 1000 locks immediately
                            if (itemId == R.id.menu_disable) {
                                AuthSession.getInstance(getContext()).setAutoLockTime(-1L);
                            } else if (itemId == R.id.menu_direct) {
                                AuthSession.getInstance(getContext()).setAutoLockTime(1000L);
                            } else if (itemId == R.id.menu_10_s) {
                                AuthSession.getInstance(getContext()).setAutoLockTime(10 * 1000L);
                            } else if (itemId == R.id.menu_30_s) {
                                AuthSession.getInstance(getContext()).setAutoLockTime(30 * 1000L);
                            } else if (itemId == R.id.menu_5_m) {
                                // 5 * 60 * 1000L is 300000 ms; the L literal makes the whole
                                // product a long.
                                AuthSession.getInstance(getContext()).setAutoLockTime(5 * 60 * 1000L);
                            }
                            // Any other menu id leaves the stored time unchanged, but the rows
                            // still rebind; row 1 reformats its label from the stored value.
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                    popupMenu.setGravity(Gravity.RIGHT);
                    popupMenu.show();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement BiometricCallback.
        this.callback = (BiometricCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_biometric, container, false);
        recyclerView = view.findViewById(R.id.list_biometric);
        return view;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = null;
    }

    /**
     * A null bundle leaves the arguments unset rather than setting an empty bundle.
     */
    public static BiometricSettingFragment newInstance(Bundle bundle) {
        BiometricSettingFragment fragment = new BiometricSettingFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Holds the views of either row layout; findViewById returns null for an id the inflated
     * layout lacks, so a field may stay null.
     */
    private static class BiometricItemHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView valueView;
        SwitchCompat switchView;

        public BiometricItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            valueView = itemView.findViewById(R.id.tv_value);
            switchView = itemView.findViewById(R.id.switch_value);
        }
    }

    static class BiometricAdapter extends RecyclerView.Adapter<BiometricItemHolder> {

        private Context context;
        private ItemClickListener itemClickListener;
        /**
         * Dialog of the last toggle; while it is showing, a further toggle only rebinds the row
         * instead of starting another flow.
         */
        private AutoLoginFactory.AutoLoginHelper autoLoginHelper;

        BiometricAdapter(Context context) {
            this.context = context;
        }


        @Override
        public BiometricItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            // viewType follows getItemViewType: 0 inflates the switch layout, 1 the value layout.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.cell_extension_setting_detail_description_switch, parent, false);
            } else if (viewType == 1) {
                view = inflater.inflate(R.layout.cell_extension_setting_detail_description_value, parent, false);
            } else {
                view = null;
            }

            return new BiometricItemHolder(view);
        }

        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onBindViewHolder(final BiometricItemHolder holder, int position) {
            int viewType = holder.getItemViewType();
            // Type 0 is the fingerprint switch row, type 1 the auto lock row.
            if (viewType == 0) {
                holder.titleView.setText(R.string.setting_extension_fingerprint);
                // The listener is removed before setChecked, so restoring the stored value on
                // rebind does not run the toggle flow.
                holder.switchView.setOnCheckedChangeListener(null);
                // The stored flag is looked up for the last domain and username, so the switch
                // shows the current account's state.
                final boolean enabled = AuthSession.getInstance(context).isBiometricEnabled(SessionUtil.getLastDomain(context), SessionUtil.getLastUsername(context));
                holder.switchView.setChecked(enabled);
                holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The state captured at bind time, not isChecked: a cancel keeps it, a
                        // read finger switches it (applyBiometricSetting).
                        boolean newValue = enabled;
                        // A toggle while the dialog is open is undone by rebinding from the stored
                        // value.
                        if (autoLoginHelper != null && autoLoginHelper.isShowing()) {
                            notifyDataSetChanged();
                        } else {

                            // Nothing is changed until the state host reports an event; on failure
                            // the name from storageInfo is toasted and the rebind puts the switch
                            // back.
                            AuthSession.getInstance(context).getStateHost().addListener(new StateListenerHost.StateListener() {
                                @Override
                                public void onEvent(boolean success, StorageInfo storageInfo, Priority priority) {
                                    if (success) {
                                        autoLoginHelper = new AutoLoginFactory.AutoLoginHelper(context, new AutoLoginFactory.AutoLoginListener() {
                                            @Override
                                            public void onCancel() {
                                                // Cancelling writes back the bind-time value, so the
                                                // switch returns to where it was before the tap.
                                                AuthSession.getInstance(context).setBiometricEnabled(newValue);
                                                notifyDataSetChanged();
                                            }
                                        });
                                        autoLoginHelper.show();
                                        // Called after show, so the dialog is already visible when
                                        // the next state event arrives.
                                        applyBiometricSetting(autoLoginHelper, newValue);
                                    } else {
                                        Toast.makeText(context, storageInfo.getName(), Toast.LENGTH_SHORT).show();
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (viewType == 1) {
                holder.titleView.setText(R.string.setting_extension_auto_lock_app);
                // Example: 10000 ms is neither negative nor 1000, so TimeUtils.formatShortDuration
                // formats it; -1 shows the disabled label.
                long autoLockTimeout = AuthSession.getInstance(context).getAutoLockTime();
                if (autoLockTimeout < 0) {
                    holder.valueView.setText(R.string.common_disable);
                } else if (autoLockTimeout == 1000L) {
                    holder.valueView.setText(R.string.common_immediate);
                } else {
                    CharSequence shortDur = TimeUtils.formatShortDuration(context, autoLockTimeout);
                    holder.valueView.setText(shortDur);
                }
            }

            // The position is read at click time through getAdapterPosition, so the click reports
            // the row's current position; the listener is set again on every bind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Always two rows; positions 0 and 1 map to view types 0 and 1.
            return 2;
        }

        /**
         * Stores false first, then waits for one state event. On success it dismisses the dialog
         * and stores the opposite of enable: enable true (switch was on) ends with the flag false
         * and biometric data and lock state cleared, enable false ends with the flag true.
         */
        private void applyBiometricSetting(final AutoLoginFactory.AutoLoginHelper helper, final boolean enable) {
            AuthSession.getInstance(context).setBiometricEnabled(false);
            AuthSession.getInstance(context).getStateHost().addListenerOnce(new StateListenerHost.StateListener() {
                @Override
                public void onEvent(boolean success, StorageInfo storageInfo, Priority priority) {
                    if (success) {
                        helper.dismiss();
                        if (enable) {
                            AuthSession.getInstance(context).setBiometricEnabled(false);
                            AuthSession.getInstance(context).clearBiometricData();
                            AuthSession.getInstance(context).clearLockState();
                        } else {
                            AuthSession.getInstance(context).setBiometricEnabled(true);
                        }
                        notifyDataSetChanged();
                    } else {
                        // On lockout the message is toasted, and the dialog is cancelled unless
                        // storageInfo reports itself as unlimited; no rebind happens on this path.
                        if (storageInfo.isLockedOut()) {
                            if (helper != null && !storageInfo.isUnlimited()) {
                                helper.cancel();
                            }
                            Toast.makeText(context, storageInfo.getName(), Toast.LENGTH_SHORT).show();
                        }
                        // A cancelled read dismisses a still-showing dialog, leaves the flag false
                        // and rebinds, so the switch shows off.
                        if (storageInfo.isCanceled()) {
                            if (helper != null && helper.isShowing()) {
                                helper.dismiss();
                            }
                            AuthSession.getInstance(context).setBiometricEnabled(false);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        /**
         * Position 0 is the switch row; every other position, here only 1, is the value row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        public interface ItemClickListener {

            void onItemClick(View view, int position);
        }
    }

    /**
     * Declares no methods; onAttach only requires the host activity to implement it.
     */
    public interface BiometricCallback {

    }
}
