/*
 * Shows the notification settings list and writes each change to stored preferences, or passes it
 * to the host. The rows come from getVisibleItems, which adds the push keyword row only when the
 * session reports support for that API; the adapter and the click handler call it on each use and
 * index the result by position. Switch rows (alert, sound, pop up, new message sound, quick reply)
 * save through their own change listeners. Taps on the vibrate, tone and keyword rows open a popup
 * or call NotificationSettingListener. After a tone is chosen, the host calls refreshList so the
 * adapter rereads the stored values.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.PreferenceStore;
import com.miraria.globalmessenger.util.SoundPrefs;
import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.WarningOverlayBase;

public class NotificationSettingFragment2 extends WarningOverlayBase {

    // 0: message alert, 1: sound, 2: vibrate, 3: notification tones,
    // 4: pop up, 5: new message sound, 6: quick reply, 7: push keyword
    private static final int[] BASE_ITEMS = new int[] {
        0,
        1,
        2,
        3,
        4,
        5,
        6
    };

    /**
     * Same as BASE_ITEMS plus option 7, so positions 0 to 6 mean the same in both lists and only
     * the extra last row differs.
     */
    private static final int[] ALL_ITEMS = new int[] {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        7
    };

    /**
     * Checked again on every call rather than cached, so the row count and the position mapping
     * both follow the session's support flag.
     */
    public static int[] getVisibleItems(Context context) {
        return SessionUtil.hasSupportApi(context, "PUSHKEYWORD") ? ALL_ITEMS : BASE_ITEMS;
    }

    private ListView listView;
    /**
     * Set in onAttach from the host activity and cleared in onDetach; clicks are ignored while it
     * is null.
     */
    private NotificationSettingListener listener;
    private NotificationAdapter adapter;

    /**
     * The arguments bundle is optional; nothing in this fragment reads it back.
     */
    public static NotificationSettingFragment2 newInstance(Bundle bundle) {
        NotificationSettingFragment2 fragment = new NotificationSettingFragment2();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement NotificationSettingListener, otherwise this cast throws
        // ClassCastException.
        listener = (NotificationSettingListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_notification, container, false);
        listView = (ListView) view.findViewById(R.id.list_notification);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here, after onCreateView, so refreshList does nothing until this point.
        adapter = new NotificationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning early also blocks the vibrate popup, which does not itself use the
                // listener.
                if (listener == null) {
                    return;
                }

                // Switch rows are not handled here: options 0, 1, 4, 5 and 6 change through their
                // switch listeners in the adapter.
                int option = getVisibleItems(getActivity())[position];
                if (option == 2) {
                    PopupMenu menu = new PopupMenu(getActivity(), view);
                    menu.getMenuInflater().inflate(R.menu.menu_setting_vibrate_mode, menu.getMenu());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            // Menu items store modes 0 (off), 1 (on) and 3 (only in vibrate mode);
                            // getVibrationModeRes reads the same numbers back.
                            if (id == R.id.menu_vibrate_off) {
                                SessionUtil.setVibrationModePushIncoming(getActivity(), 0);
                            } else if (id == R.id.menu_vibrate_on) {
                                SessionUtil.setVibrationModePushIncoming(getActivity(), 1);
                            } else if (id == R.id.menu_vibrate_only_vibrate_mode) {
                                SessionUtil.setVibrationModePushIncoming(getActivity(), 3);
                            }

                            // Redraws so the vibrate row's value text shows the newly stored mode.
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                    menu.setGravity(Gravity.RIGHT);
                    menu.show();
                } else if (option == 3) {
                    // The tone row only tells the host to act: it shows the tone picker, and
                    // refreshes this list once a tone is chosen so the new ringtone title shows.
                    listener.onShowNotificationDialog();
                } else if (option == 7) {
                    // The keyword row exists only in ALL_ITEMS, so this branch runs only when the
                    // push keyword API is supported.
                    listener.openPushKeywordSettings();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the null check at the top of the click handler.
        listener = null;
    }

    /**
     * Called by the host after the tone picker returns; guarded because the adapter does not exist
     * before onActivityCreated.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds only a Context and derives every row from getVisibleItems and stored preferences, so
     * notifyDataSetChanged is enough to show new values.
     */
    static class NotificationAdapter extends BaseAdapter {

        private Context context;

        NotificationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Seven rows without push keyword support, eight with it.
            return getVisibleItems(context).length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the option code, not the position; getItemId still returns the position.
            return getVisibleItems(context)[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the three values getItemViewType can return, so the ListView keeps a
            // separate recycle pool for each layout.
            return 3;
        }

        // 0: switch cell, 1: value cell, 2: switch cell with low padding
        @Override
        public int getItemViewType(int position) {
            // Example: option 2 (vibrate) falls to the last branch and gets the value cell, while
            // option 5 gets the low padding switch cell.
            int option = getVisibleItems(context)[position];
            if (option == 1 ||
                    option == 4 ||
                        option == 6) {
                return 0;
            } else if (option == 0 ||
                    option == 5) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each view type has its own layout, so a recycled convertView always matches the
            // builder it is handed to; every type getItemViewType returns has a branch here.
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                return getSwitchView(position, convertView, parent);
            } else if (viewType == 1) {
                return getValueView(position, convertView, parent);
            } else if (viewType == 2) {
                return getLowPaddingSwitchView(position, convertView, parent);
            }

            return null;
        }

        private View getSwitchView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NotificationViewHolder holder;
            // A holder is inflated and attached only for a fresh cell; a recycled cell already
            // carries its holder in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_extension_setting_detail_description_switch, parent, false);
                holder = new NotificationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NotificationViewHolder) convertView.getTag();
            }

            final int option = getVisibleItems(context)[position];
            holder.titleView.setText(getTitleRes(option));
            holder.descriptionView.setText(getDescriptionRes(option));
            // The old listener has to be removed before setChecked. On a recycled cell it still
            // belongs to the previous row's option, and setChecked would fire it and write this
            // row's state into that option.
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(isOptionEnabled(option));
            // Captures this row's option, so a toggle writes the setting the row shows.
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setOptionEnabled(option, isChecked);
                }
            });

            return convertView;
        }

        /**
         * Same binding as getSwitchView, but with the low padding layout used for options 0 and 5.
         */
        private View getLowPaddingSwitchView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NotificationViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_extension_setting_detail_description_switch_low_pading, parent, false);
                holder = new NotificationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NotificationViewHolder) convertView.getTag();
            }

            final int option = getVisibleItems(context)[position];
            holder.titleView.setText(getTitleRes(option));
            holder.descriptionView.setText(getDescriptionRes(option));
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(isOptionEnabled(option));
            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setOptionEnabled(option, isChecked);
                }
            });

            return convertView;
        }

        /**
         * Only switch options have a stored boolean; any other code returns false.
         */
        private boolean isOptionEnabled(int option) {
            switch (option) {
                case 0: {
                    return PreferenceStore.isPushNotificationEnabled(context);
                }
                case 1: {
                    return SessionUtil.isPushIncomingSoundEnabled(context);
                }
                case 4: {
                    return SessionUtil.isPopupAllowed(context);
                }
                case 5: {
                    return SessionUtil.isNewMessageSoundEnabled(context);
                }
                case 6: {
                    return SessionUtil.isQuickReply(context);
                }
            }

            return false;
        }

        /**
         * Writes the toggled value for switch options; any other code does nothing.
         */
        private void setOptionEnabled(int option, boolean isEnabled) {
            switch (option) {
                case 0: {
                    // The message alert setting is changed through the service
                    boolean existingValue = PreferenceStore.isPushNotificationEnabled(context);
                    // The service is started only when the requested state differs from the stored
                    // one, with 1 for on and 0 for off; on a later rebind the switch shows
                    // whatever PreferenceStore then holds.
                    if (isEnabled != existingValue) {
                        MessengerCenterService.startSetPushEnabled(context, isEnabled ? 1 : 0);
                    }
                    break;
                }
                case 1: {
                    SessionUtil.setPushIncomingSoundEnabled(context, isEnabled);
                    break;
                }
                case 4: {
                    SessionUtil.setPopupAllowed(context, isEnabled);
                    break;
                }
                case 5: {
                    SessionUtil.setSoundEnabled(context, isEnabled);
                    break;
                }
                case 6: {
                    SessionUtil.setQuickReply(context, isEnabled);
                    break;
                }
            }
        }

        private View getValueView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NotificationViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_extension_setting_detail_description_value, parent, false);
                holder = new NotificationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (NotificationViewHolder) convertView.getTag();
            }

            int option =  getVisibleItems(context)[position];
            holder.titleView.setText(getTitleRes(option));
            holder.descriptionView.setText(getDescriptionRes(option));
            // Only the push keyword row keeps its description; the vibrate and tone rows show
            // title and value only. Visibility is set on both paths because recycled cells keep
            // their last setting.
            if (option == 7) {
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }
            if (option == 2) {
                // The stored mode becomes a label; for example, 3 becomes the only-in-vibrate-mode
                // text.
                holder.valueView.setText(getVibrationModeRes(SessionUtil.getVibrationModePushIncoming(context)));
            }  else if (option == 3) {
                // Shows the current ringtone title, which is why the host refreshes the list after
                // a new tone is picked.
                holder.valueView.setText(SoundPrefs.getRingtoneTitle(context));
            } else {
                // Clears value text that a recycled cell may carry from another row.
                holder.valueView.setText("");
            }

            return convertView;
        }

        /**
         * Unknown modes, such as 2, are shown as off, the same as 0.
         */
        private int getVibrationModeRes(int value) {
            int res;
            if (value == 1) {
                res = R.string.setting_extension_value_on;
            } else if (value == 0) {
                res = R.string.setting_extension_value_off;
            } else if (value == 3) {
                res = R.string.setting_extension_value_only_in_vibrate_mode;
            } else {
                res = R.string.setting_extension_value_off;
            }

            return res;
        }

        private int getTitleRes(int option) {
            int res;
            switch (option) {
                case 0: {
                    res = R.string.setting_extension_title_message_alert;
                    break;
                }
                case 1: {
                    res = R.string.setting_extension_title_sound;
                    break;
                }
                case 2: {
                    res = R.string.setting_extension_title_vibrate;
                    break;
                }
                case 3: {
                    res = R.string.setting_extension_title_notification_tones;
                    break;
                }
                case 4: {
                    res = R.string.setting_extension_title_pop_up;
                    break;
                }
                case 5: {
                    res = R.string.setting_extension_title_new_message_sound;
                    break;
                }
                case 6: {
                    res = R.string.setting_quick_reply;
                    break;
                }
                case 7: {
                    res = R.string.setting_extension_push_keyword_title;
                    break;
                }
                default:
                    res = R.string.empty_string;
                    break;
            }

            return res;
        }

        /**
         * Option 6 (quick reply) has no description case, so it gets the empty string.
         */
        private int getDescriptionRes(int option) {
            int res;
            switch (option) {
                case 0: {
                    res = R.string.setting_extension_desc_message_alert;
                    break;
                }
                case 1: {
                    res = R.string.setting_extension_desc_sound;
                    break;
                }
                case 2: {
                    res = R.string.setting_extension_desc_vibrate;
                    break;
                }
                case 3: {
                    res = R.string.setting_extension_desc_notification_tones;
                    break;
                }
                case 4: {
                    res = R.string.setting_extension_desc_pop_up;
                    break;
                }
                case 5: {
                    res = R.string.setting_extension_desc_new_message_sound;
                    break;
                }
                case 7: {
                    res = R.string.setting_extension_push_keyword_desc;
                    break;
                }
                default:
                    res = R.string.empty_string;
                    break;
            }

            return res;
        }
    }

    /**
     * Shared by all three cell layouts; each builder uses only the views its own cell needs.
     */
    private static class NotificationViewHolder {

        TextView titleView;
        TextView descriptionView;
        TextView valueView;
        SwitchCompat switchView;

        NotificationViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.tv_title);
            descriptionView = (TextView) view.findViewById(R.id.tv_description);
            valueView = (TextView) view.findViewById(R.id.tv_value);
            switchView = (SwitchCompat) view.findViewById(R.id.switch_value);
        }
    }

    /**
     * Implemented by the host activity for the rows this fragment does not handle itself.
     */
    public interface NotificationSettingListener {
        void onShowNotificationDialog();
        void openPushKeywordSettings();
    }

}
