/*
 * Lists notification settings in a ListView, one row per item code in the array from
 * getVisibleItems, which adds the push keyword row only when that API is supported.
 * NotificationAdapter looks that array up again on each count, item, type and bind call, and
 * chooses one of three row layouts per code. Switch rows read and write their values through
 * PreferenceStore and SessionUtil; the message alert change goes to MessengerCenterService only
 * when it differs from the stored value. Tapping the channel row calls
 * AppUtil.openChannelSettings, and tapping the keyword row asks the host activity, through
 * NotificationCallback, to open the keyword settings.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.PreferenceStore;
import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.WarningOverlayBase;

public class NotificationSettingFragment extends WarningOverlayBase {

    // Item codes: 0 message alert, 1 notification channel, 2 pop-up, 3 sound, 4 quick reply, 5 push keyword
    public static final int[] ALL_ITEMS = {0, 1, 2, 3, 4, 5};
    /**
     * Same order without code 5, so positions 0 to 4 give the same codes in both arrays.
     */
    public static final int[] BASE_ITEMS = {0, 1, 2, 3, 4};
    /**
     * Set in onCreateView and used without a null check in onActivityCreated, so the view must
     * exist first.
     */
    private ListView listView;
    private NotificationAdapter adapter;
    /**
     * Non-null only between onAttach and onDetach; item taps are ignored while it is null.
     */
    private NotificationCallback callback;

    /**
     * Rebinds every row from the stored values; does nothing before onActivityCreated has created
     * the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new NotificationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback == null) {
                    return;
                }
                // The position becomes an item code through the same array the adapter uses; with
                // keyword support, position 5 gives code 5.
                int item = getVisibleItems(getActivity())[position];
                // Only codes 1 and 5 act on a tap; switch rows change through their own switch
                // listener.
                if (item == 1) {
                    AppUtil.openChannelSettings(NotificationSettingFragment.this.getActivity(), "BRAVO_TALK_CHANNEL_ID");
                } else if (item == 5) {
                    callback.openPushKeywordSettings();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement NotificationCallback.
        this.callback = (NotificationCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_notification, container, false);
        listView = view.findViewById(R.id.list_notification);
        return view;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference makes later item taps return early.
        this.callback = null;
    }

    // The push keyword row is only listed when the "PUSHKEYWORD" API is supported
    public static int[] getVisibleItems(Context context) {
        // The check runs on every call, so the list follows the current session's supported APIs.
        if (SessionUtil.hasSupportApi(context, "PUSHKEYWORD")) {
            return ALL_ITEMS;
        } else {
            return BASE_ITEMS;
        }
    }

    public static NotificationSettingFragment newInstance(Bundle bundle) {
        // A null bundle leaves the arguments unset rather than setting an empty bundle.
        NotificationSettingFragment fragment = new NotificationSettingFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Adds nothing of its own; the host gets openPushKeywordSettings through
     * NotificationSettingListener.
     */
    public interface NotificationCallback extends NotificationSettingFragment2.NotificationSettingListener {
    }

    static class NotificationAdapter extends BaseAdapter {

        private Context context;

        NotificationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Recomputed on each call: 6 rows with keyword support, 5 without.
            return getVisibleItems(context).length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the item code as a boxed Integer, not the position.
            return getVisibleItems(context)[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Type 0 is the normal switch row, 1 the value row, 2 the low-padding switch row; any
            // other value would return null.
            int viewType = getItemViewType(position);
            View view = null;
            if (viewType == 0) {
                view = createSwitchRow(position, convertView, parent);
            } else if (viewType == 1) {
                view = createValueRow(position, convertView, parent);
            } else if (viewType == 2) {
                view = createLowPaddingSwitchRow(position, convertView, parent);
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Covers the three values getItemViewType returns (0 to 2), so ListView hands back a
            // convertView only from the same layout type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: codes 2 and 4 give type 0, codes 0 and 3 give type 2, and codes 1 and 5
            // fall through to type 1.
            int item = getVisibleItems(context)[position];
            switch (item) {
                case 2:
                case 4:
                    return 0;
                case 0:
                case 3:
                    return 2;
            }
            return 1;
        }

        private View createSwitchRow(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SettingItemHolder holder;
            View view;
            // A recycled view already holds its holder in the tag, so findViewById runs only once
            // per inflated row.
            if (convertView == null) {
                view = li.inflate(R.layout.cell_extension_setting_detail_description_switch, parent, false);
                holder = new SettingItemHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SettingItemHolder) view.getTag();
            }
            // Captured as final so the switch listener writes to the code this row was bound for.
            final int item = getVisibleItems(context)[position];
            holder.titleView.setText(getTitleRes(item));
            holder.descriptionView.setText(getDescriptionRes(item));

            // The old listener is removed before setChecked, so showing the stored state on a
            // recycled view writes nothing back.
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(isItemEnabled(item));
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setItemEnabled(item, isChecked);
                }
            });
            return view;
        }

        /**
         * Same binding as createSwitchRow, with only the inflated layout differing.
         */
        private View createLowPaddingSwitchRow(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SettingItemHolder holder;
            View view;
            if (convertView == null) {
                view = li.inflate(R.layout.cell_extension_setting_detail_description_switch_low_pading, parent, false);
                holder = new SettingItemHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SettingItemHolder) view.getTag();
            }
            final int item = getVisibleItems(context)[position];
            holder.titleView.setText(getTitleRes(item));
            holder.descriptionView.setText(getDescriptionRes(item));

            // Cleared first for the same reason as in createSwitchRow: setChecked would otherwise
            // fire the previous row's listener.
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(isItemEnabled(item));
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setItemEnabled(item, isChecked);
                }
            });
            return view;
        }

        private View createValueRow(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SettingItemHolder holder;
            View view;
            if (convertView == null) {
                view = li.inflate(R.layout.cell_extension_setting_detail_description_value, parent, false);
                holder = new SettingItemHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SettingItemHolder) view.getTag();
            }
            // Value rows are codes 1 and 5, which have no switch and change only through a tap.
            int item = getVisibleItems(context)[position];
            holder.titleView.setText(getTitleRes(item));
            holder.descriptionView.setText(getDescriptionRes(item));
            // Only the keyword row shows its description; the channel row hides it.
            if (item == 5) {
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }

            // Cleared on every bind, so a recycled row keeps no earlier value text.
            holder.valueView.setText("");
            return view;
        }

        /**
         * Codes 1 and 5 have no switch, so they and any unknown code fall to the default and
         * change nothing.
         */
        private void setItemEnabled(int type, boolean enabled) {
            switch (type) {
                case 0: {
                    // The XOR is true only when the requested state differs from the stored one,
                    // so repeating the same value starts no service call. Example: stored true and
                    // enabled false give true, and the service is started with 0.
                    if (enabled ^ PreferenceStore.isPushNotificationEnabled(context)) {
                        MessengerCenterService.startSetPushEnabled(context, enabled ? 1 : 0);
                    }
                    break;
                }
                case 2: {
                    SessionUtil.setPopupAllowed(context, enabled);
                    break;
                }
                case 3: {
                    SessionUtil.setSoundEnabled(context, enabled);
                    break;
                }
                case 4: {
                    SessionUtil.setQuickReply(context, enabled);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        /**
         * Codes without a switch report false; only 0, 2, 3 and 4 read a stored value.
         */
        private boolean isItemEnabled(int type) {
            switch (type) {
                case 0: {
                    return PreferenceStore.isPushNotificationEnabled(context);
                }
                case 2: {
                    return SessionUtil.isPopupAllowed(context);
                }
                case 3: {
                    return SessionUtil.isSoundEnabled(context);
                }
                case 4: {
                    return SessionUtil.isQuickReply(context);
                }
                default: {
                    return false;
                }
            }
        }

        /**
         * Quick reply (code 4) shares the fallback with unknown codes and gets the empty string as
         * description.
         */
        private int getDescriptionRes(int type) {
            switch (type) {
                case 0: {
                    return R.string.setting_extension_desc_message_alert;
                }
                case 2: {
                    return R.string.setting_extension_desc_pop_up;
                }
                case 3: {
                    return R.string.setting_extension_desc_new_message_sound;
                }
                case 1: {
                    return R.string.notify_channel_default_desc;
                }
                case 5: {
                    return R.string.setting_extension_push_keyword_desc;
                }
                case 4:
                default: {
                    return R.string.empty_string;
                }
            }
        }

        /**
         * Every listed code has its own title; unknown codes get the empty string.
         */
        private int getTitleRes(int type) {
            switch (type) {
                case 0: {
                    return R.string.setting_extension_title_message_alert;
                }
                case 2: {
                    return R.string.setting_extension_title_pop_up;
                }
                case 3: {
                    return R.string.setting_extension_title_new_message_sound;
                }
                case 1: {
                    return R.string.notify_channel_default_title;
                }
                case 5: {
                    return R.string.setting_extension_push_keyword_title;
                }
                case 4: {
                    return R.string.setting_quick_reply;
                }
                default:
                    return R.string.empty_string;
            }
        }
    }

    /**
     * Shared by all three layouts; findViewById returns null for any id a layout lacks, so a field
     * may stay null.
     */
    private static class SettingItemHolder {

        TextView titleView;
        TextView descriptionView;
        TextView valueView;
        SwitchCompat switchView;

        SettingItemHolder(View itemView) {
            titleView = itemView.findViewById(R.id.tv_title);
            descriptionView = itemView.findViewById(R.id.tv_description);
            valueView = itemView.findViewById(R.id.tv_value);
            switchView = itemView.findViewById(R.id.switch_value);
        }
    }
}
