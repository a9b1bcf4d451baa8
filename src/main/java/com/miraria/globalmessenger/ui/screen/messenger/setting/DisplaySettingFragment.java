/*
 * Shows a three-row display settings list and applies each row's change when it is tapped.
 * onCreateView only finds the ListView; onActivityCreated then reads the theme id and chat-room
 * flag from the arguments, builds the adapter and installs the click handler, so it has to run
 * after the view exists. Text size is written into the chat theme's ThemeItemValue and saved to
 * disk, the online-only row flips a SessionUtil flag, and the wallpaper row is passed to the host
 * activity through DisplaySettingListener. After each stored change the adapter is notified, and
 * getView rereads the theme and session values, which is how the list shows the new state.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.miraria.bravotalk.R;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.ChatThemeManager;
import app.messenger.WarningOverlayBase;

public class DisplaySettingFragment extends WarningOverlayBase {

    // 0: text size, 1: wallpaper, 2: show online users only
    public static final int[] OPTIONS = new int[] {
            0,
            1,
            2
    };


    /**
     * Found in onCreateView and given its adapter and click listener in onActivityCreated.
     */
    private ListView listView;
    private DisplayAdapter adapter;
    /**
     * Set in onAttach and cleared in onDetach, so a wallpaper tap while detached makes no
     * callback.
     */
    private DisplaySettingListener listener;

    /**
     * Packs the theme id and chat-room flag under the keys that onActivityCreated reads back; a
     * true flag drops the last row from the list.
     */
    public static DisplaySettingFragment newInstance(String themeId, boolean fromChatRoom) {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_theme_id", themeId);
        bundle.putBoolean("bundle_from_chat_room", fromChatRoom);

        return newInstance(bundle);
    }

    /**
     * Arguments are set only for a non-null bundle, but onActivityCreated reads both keys from
     * getArguments(), so the bundle passed here needs them.
     */
    public static DisplaySettingFragment newInstance(Bundle bundle) {
        DisplaySettingFragment fragment = new DisplaySettingFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DisplaySettingListener, otherwise this cast throws
        // ClassCastException during attach.
        listener = (DisplaySettingListener) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_display, container, false);
        listView = (ListView) view.findViewById(R.id.list_display);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.setting_extension_title_display);

        final String themeId = getArguments().getString("bundle_theme_id");
        boolean fromChatRoom = getArguments().getBoolean("bundle_from_chat_room");

        // The adapter keeps the activity as its Context and uses it to fetch the theme and session
        // values on every getView.
        adapter = new DisplayAdapter(getActivity(), themeId, fromChatRoom);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into OPTIONS; with fromChatRoom the adapter reports only
                // two rows, so option 2 can then never be clicked.
                int option = OPTIONS[position];
                if (option == 0) {
                    // Anchored to the tapped row so the text size menu opens beside it.
                    PopupMenu menu = new PopupMenu(getActivity(), view);
                    menu.getMenuInflater().inflate(R.menu.menu_setting_text_size, menu.getMenu());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            // The theme value is fetched when a menu item is clicked, not when the
                            // popup opened, and one of the styles 3 to 6 is then set on it;
                            // getValueRes maps the same numbers back to labels, so the two must
                            // stay in step.
                            ThemeItemValue itemValue = ChatThemeManager.getInstance().getChatThemeItemValue(getActivity(), themeId);
                            if (id == R.id.menu_text_size_small) {
                                itemValue.setMainTextStyle(3);
                            } else if (id == R.id.menu_text_size_medium) {
                                itemValue.setMainTextStyle(4);
                            } else if (id == R.id.menu_text_size_large) {
                                itemValue.setMainTextStyle(5);
                            } else if (id == R.id.menu_text_size_very_large) {
                                itemValue.setMainTextStyle(6);
                            }

                            // Persists the changed value for this theme id, and the refresh that
                            // follows makes getView redraw the value label at the new size.
                            ChatThemeManager.getInstance().saveThemeToDisk(getActivity(), themeId, itemValue);
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                    menu.setGravity(Gravity.RIGHT);
                    menu.show();
                } else if (option == 1) {
                    if (listener != null) {
                        listener.openWallpaperSettings();
                    }
                } else if (option == 2) {
                    // Reads, inverts and writes back the stored flag, so each tap toggles it; the
                    // refresh makes getView show the matching on or off label.
                    boolean hasOnlineUserOnly = SessionUtil.isShowOnlineUserOnly(getActivity());
                    hasOnlineUserOnly = !hasOnlineUserOnly;
                    SessionUtil.setShowOnlineUserOnly(getActivity(), hasOnlineUserOnly);
                    adapter.notifyDataSetChanged();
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
        // Dropping the activity reference here pairs with the null check before
        // openWallpaperSettings.
        listener = null;
    }

    /**
     * Static, so it holds no reference to the fragment; everything it needs comes in through the
     * constructor.
     */
    static class DisplayAdapter extends BaseAdapter {

        private Context context;
        private String themeId;
        private boolean fromChatRoom;

        DisplayAdapter(Context context, String themeId, boolean fromChatRoom) {
            this.context = context;
            this.themeId = themeId;
            this.fromChatRoom = fromChatRoom;
        }

        @Override
        public int getCount() {
            // With three options and fromChatRoom true this yields 2, so only positions 0 and 1
            // (text size and wallpaper) are shown.
            int count = OPTIONS.length;
            // The last option is hidden when opened from a chat room
            if (fromChatRoom) {
                count -= 1;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data of their own; the position itself is returned and getView looks
            // the option up in OPTIONS.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DisplayViewHolder viewHolder;
            // Rows are recycled: a cell is inflated and given a holder only when no convertView is
            // offered, otherwise the holder stored in its tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_extension_setting_detail_description_value, parent, false);
                viewHolder = new DisplayViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DisplayViewHolder) convertView.getTag();
            }

            // Looked up for every row, though only the text size row reads it.
            ThemeItemValue itemValue = ChatThemeManager.getInstance().getChatThemeItemValue(context, themeId);
            int option = OPTIONS[position];
            viewHolder.titleView.setText(getTitleRes(option));
            viewHolder.descriptionView.setText(getDescriptionRes(option));
            if (option == 0) {
                // The label comes from the stored style, and the value text is sized in pixels
                // from getMainTextSize, so the row previews the chosen size.
                viewHolder.valueView.setText(getValueRes(itemValue.getMainTextStyle()));
                viewHolder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemValue.getMainTextSize());
            } else if (option == 1) {
                // Wallpaper has no inline value; clearing the text also wipes anything left over
                // from a recycled row.
                viewHolder.valueView.setText("");
            } else if (option == 2) {
                boolean hasOnlineUserOnly = SessionUtil.isShowOnlineUserOnly(context);
                viewHolder.valueView.setText(hasOnlineUserOnly ? context.getString(R.string.setting_extension_value_on) : context.getString(R.string.setting_extension_value_off));
            } else {
                viewHolder.valueView.setText("");
            }

            return convertView;
        }

        /**
         * Any code without a case falls back to the empty string resource.
         */
        private int getTitleRes(int option) {
            int res;
            switch (option) {
                case 0: {
                    res = R.string.setting_extension_title_text_size;
                    break;
                }
                case 1: {
                    res = R.string.setting_extension_title_wallpaper;
                    break;
                }
                case 2: {
                    res = R.string.setting_extension_title_show_online_user_only;
                    break;
                }
                default:
                    res = R.string.empty_string;
                    break;
            }

            return res;
        }

        /**
         * Only options 0 and 1 have descriptions; the online-only row gets the empty string.
         */
        private int getDescriptionRes(int option) {
            int res;
            switch (option) {
                case 0: {
                    res = R.string.setting_extension_desc_text_size;
                    break;
                }
                case 1: {
                    res = R.string.setting_extension_desc_wallpaper;
                    break;
                }
                default:
                    res = R.string.empty_string;
                    break;
            }

            return res;
        }

        /**
         * Maps styles 3 to 6 to the small through very large labels; any other stored style, for
         * example 0, is labelled medium.
         */
        private int getValueRes(int textStyle) {
            int res;
            switch (textStyle) {
                case 3: {
                    res = R.string.setting_extension_value_text_size_small;
                    break;
                }
                case 4: {
                    res = R.string.setting_extension_value_text_size_medium;
                    break;
                }
                case 5: {
                    res = R.string.setting_extension_value_text_size_large;
                    break;
                }
                case 6: {
                    res = R.string.setting_extension_value_text_size_very_large;
                    break;
                }
                default:
                    res = R.string.setting_extension_value_text_size_medium;
                    break;
            }

            return res;
        }
    }

    /**
     * Caches the three text views found once per inflated cell; it is kept in the view's tag.
     */
    private static class DisplayViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView valueView;

        DisplayViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.tv_title);
            descriptionView = (TextView) view.findViewById(R.id.tv_description);
            valueView = (TextView) view.findViewById(R.id.tv_value);
        }
    }

    /**
     * Implemented by the host activity, as the cast in onAttach requires.
     */
    public interface DisplaySettingListener {
        void openWallpaperSettings();
    }

}
