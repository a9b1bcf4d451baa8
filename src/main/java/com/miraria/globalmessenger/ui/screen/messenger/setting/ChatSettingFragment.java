/*
 * Shows four chat settings in a ListView and stores each change through SessionUtil. ITEM_TYPES
 * maps a row position to a setting, and the adapter, its view-type choice and the click listener
 * all index it the same way, so its order is the row order. The first two types are value rows: a
 * tap opens a PopupMenu that writes a numeric code and calls notifyDataSetChanged, and getView
 * then reads the code back and turns it into a label. The other two are switch rows whose
 * checked-change listener writes the boolean straight to SessionUtil.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.WarningOverlayBase;

public class ChatSettingFragment extends WarningOverlayBase {

    public static ChatSettingFragment newInstance(Bundle args) {
        ChatSettingFragment fragment = new ChatSettingFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast below throws ClassCastException at attach time when the host activity does not
        // implement SettingsListener.
        super.onAttach(activity);
        // the host activity must implement SettingsListener
        SettingsListener listener = (SettingsListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private ListView listView;
    private SettingAdapter adapter;

    public static final int ITEM_TYPE_ROOM_SORT_TYPE = 0;
    public static final int ITEM_TYPE_CHAT_IMAGE_QUALITY = 1;
    public static final int ITEM_TYPE_AUTO_PARSE_EMOJI = 2;
    public static final int ITEM_TYPE_VIDEO_CALL_HD_RESOLUTION = 3;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Row order comes from this array: position 0 is room sort, 1 is image quality, 2 is emoji
     * parsing and 3 is HD video calls. getCount returns its length.
     */
    public static final int[] ITEM_TYPES = {
        ITEM_TYPE_ROOM_SORT_TYPE,
        ITEM_TYPE_CHAT_IMAGE_QUALITY,
        ITEM_TYPE_AUTO_PARSE_EMOJI,
        ITEM_TYPE_VIDEO_CALL_HD_RESOLUTION,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_chat, container, false);
        listView = (ListView) root.findViewById(R.id.list_display);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.setting_extension_title_talk);

        adapter = new SettingAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The ListView only reports positions below getCount, so this index stays within
                // ITEM_TYPES.
                int itemType = ITEM_TYPES[position];
                if (itemType == ITEM_TYPE_ROOM_SORT_TYPE) {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    MenuInflater menuInflater = popup.getMenuInflater();
                    menuInflater.inflate(R.menu.menu_setting_room_sort_type, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // The codes 1, 2 and 3 stored here are the same cases
                            // getSortLabelResId turns back into labels. An unmatched menu id
                            // stores nothing but still refreshes the list.
                            if (itemId == R.id.mnu_sort_unread) {
                                SessionUtil.setRoomSortType(getContext(), 1);
                            } else if (itemId == R.id.mnu_sort_latest_message) {
                                SessionUtil.setRoomSortType(getContext(), 2);
                            } else if (itemId == R.id.mnu_sort_favourite) {
                                SessionUtil.setRoomSortType(getContext(), 3);
                            }
                            // notifyDataSetChanged makes the ListView call getView again, which
                            // re-reads SessionUtil so the row's value label shows the new choice.
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                    // Gravity.RIGHT aligns the popup with the right edge of the tapped row.
                    popup.setGravity(Gravity.RIGHT);
                    popup.show();
                } else if (itemType == ITEM_TYPE_CHAT_IMAGE_QUALITY) {
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    MenuInflater menuInflater = popup.getMenuInflater();
                    menuInflater.inflate(R.menu.menu_setting_quality_image_type, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // The values 50, 80 and 100 must match the cases in
                            // getQualityLabelResId, or the row shows the standard label whatever
                            // was stored.
                            if (itemId == R.id.mnu_image_quality_standard) {
                                SessionUtil.setChatImageQuality(getContext(), 50);
                            } else if (itemId == R.id.mnu_image_quality_high) {
                                SessionUtil.setChatImageQuality(getContext(), 80);
                            } else if (itemId == R.id.mnu_image_quality_orginal) {
                                SessionUtil.setChatImageQuality(getContext(), 100);
                            }
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                    popup.setGravity(Gravity.RIGHT);
                    popup.show();
                }
            }
        });
    }

    public void refresh() {

    }

    /**
     * Both row layouts share this holder, and getView touches only the fields that belong to the
     * layout it inflated.
     */
    private static class SettingItemViewHolder {
        TextView titleText;
        TextView valueText;
        SwitchCompat switchValue;

        SettingItemViewHolder(View itemView) {
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            TextView descriptionText = (TextView) itemView.findViewById(R.id.tv_description);
            valueText = (TextView) itemView.findViewById(R.id.tv_value);
            switchValue = (SwitchCompat) itemView.findViewById(R.id.switch_value);
        }
    }

    /**
     * Rows are built from ITEM_TYPES and from values read from SessionUtil at draw time, so the
     * adapter keeps no copy of the settings.
     */
    static class SettingAdapter extends BaseAdapter {
        private Context context;

        SettingAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns only 0 or 1, so two types suffice. The ListView then hands
            // back a convertView only to a row of the same type, which lets getView cast the tag
            // without checking which layout it holds.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int itemType = ITEM_TYPES[position];

            // Popup-driven settings use the value layout (type 0), and every other setting uses
            // the switch layout (type 1).
            if (itemType == ITEM_TYPE_ROOM_SORT_TYPE || itemType == ITEM_TYPE_CHAT_IMAGE_QUALITY) {
                return 0;
            }
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Rows are fixed, so the position doubles as both the id and the item.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return ITEM_TYPES.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi;
            SettingItemViewHolder mHolder;
            // Each branch inflates its layout only when there is no recycled view, stores a holder
            // in the tag, and on reuse takes the holder back from the tag.
            int itemViewType = getItemViewType(position);
            if (itemViewType == 0) {
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) {
                    convertView = vi.inflate(R.layout.cell_extension_setting_detail_description_value, parent, false);
                    mHolder = new SettingItemViewHolder(convertView);
                    convertView.setTag(mHolder);
                } else {
                    mHolder = (SettingItemViewHolder) convertView.getTag();
                }
                int itemType = ITEM_TYPES[position];
                mHolder.titleText.setText(getTitleResId(itemType));
                if (itemType == ITEM_TYPE_ROOM_SORT_TYPE) {
                    // The stored sort code becomes a label here. For example, code 2 gives the
                    // "latest message" string.
                    mHolder.valueText.setText(getSortLabelResId(SessionUtil.getRoomSortType(context)));
                } else if (itemType == ITEM_TYPE_CHAT_IMAGE_QUALITY) {
                    mHolder.valueText.setText(getQualityLabelResId(SessionUtil.getChatImageQuality(context)));
                } else {
                    mHolder.valueText.setText("");
                }

            } else {
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) {
                    convertView = vi.inflate(R.layout.cell_extension_setting_detail_description_switch, parent, false);
                    mHolder = new SettingItemViewHolder(convertView);
                    convertView.setTag(mHolder);
                } else {
                    mHolder = (SettingItemViewHolder) convertView.getTag();
                }

                int itemType = ITEM_TYPES[position];
                mHolder.titleText.setText(getTitleResId(itemType));
                // The listener must be cleared before setChecked. A recycled switch still holds
                // the listener from its earlier row, which captured that row's itemType, and
                // setChecked would fire it and copy this row's value into the other setting.
                mHolder.switchValue.setOnCheckedChangeListener(null);
                mHolder.switchValue.setChecked(isSwitchOn(itemType));

                // The new listener captures this row's itemType, so a toggle writes only the
                // setting this row shows.
                mHolder.switchValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        setSwitchOn(itemType, b);
                    }
                });
            }

            return convertView;
        }

        /**
         * Any type outside the four constants gets the empty string resource.
         */
        private int getTitleResId(int itemType) {
            switch (itemType) {
                case ITEM_TYPE_ROOM_SORT_TYPE:
                    return R.string.setting_extension_title_sort_room;
                case ITEM_TYPE_CHAT_IMAGE_QUALITY:
                    return R.string.setting_extension_title_image_resolution;
                case ITEM_TYPE_AUTO_PARSE_EMOJI:
                    return R.string.setting_extension_emoticon_auto_correct;
                case ITEM_TYPE_VIDEO_CALL_HD_RESOLUTION:
                    return R.string.sip_video_resolution;
                default:
                    return R.string.empty_string;
            }
        }

        private boolean isSwitchOn(int itemType) {
            switch (itemType) {
                case ITEM_TYPE_AUTO_PARSE_EMOJI:
                    return SessionUtil.isAutoParseEmoji(context);
                case ITEM_TYPE_VIDEO_CALL_HD_RESOLUTION:
                    return SessionUtil.isVideoCallHdResolution(context);
                default:
                    return false;
            }
        }

        private void setSwitchOn(int itemType, boolean b) {
            switch (itemType) {
                case ITEM_TYPE_AUTO_PARSE_EMOJI:
                    SessionUtil.setAutoParseEmoji(context, b);
                    return;
                case ITEM_TYPE_VIDEO_CALL_HD_RESOLUTION:
                    SessionUtil.setVideoCallHdResolution(context, b);
                    return;
                default:
                    return;
            }
        }

        /**
         * Any unknown stored code, such as 0 when nothing has been saved yet, falls back to the
         * unread label.
         */
        private int getSortLabelResId(int type) {
            switch (type) {
                case 1:
                    return R.string.menu_sort_by_unread;
                case 2:
                    return R.string.menu_sort_by_latest_message;
                case 3:
                    return R.string.menu_sort_by_favourite;
                default:
                    return R.string.menu_sort_by_unread;
            }
        }

        /**
         * Only exact matches on 50, 80 and 100 pick a label. Any other stored value, such as 70,
         * shows the standard label.
         */
        private int getQualityLabelResId(int type) {
            switch (type) {
                case 50:
                    return R.string.setting_extension_title_image_resolution_standard;
                case 80:
                    return R.string.setting_extension_title_image_resolution_high;
                case 100:
                    return R.string.setting_extension_title_image_resolution_orginal;
                default:
                    return R.string.setting_extension_title_image_resolution_standard;
            }
        }
    }

    /**
     * The host activity must implement this interface, or the cast in onAttach fails.
     */
    public interface SettingsListener {

    }
}
