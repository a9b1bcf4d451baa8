/*
 * Edits the notification sound setting. A checkbox chooses whether the system setting is followed,
 * and a radio list chooses a custom sound. The list's contents depend on the notification mode
 * from NotificationModeProvider: no items for mode 0, silent and vibration for mode 1, and those
 * two plus the custom sounds otherwise. Tapping an item previews it, stores its value through
 * SessionUtil and redraws the list. The views are bound in onCreateView, and the adapter is built
 * in onActivityCreated, which must happen before refresh or the checkbox listener can run.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.ArrayList;

import app.messenger.NotificationModeProvider;
import app.messenger.NotificationModeProvider.SoundItem;
import app.SoundPlayer;
import app.messenger.WarningOverlayBase;

public class SoundSettingFragment extends WarningOverlayBase {

    public interface SoundSettingDelegate {
    }

    private CheckBox followSystemCheck;
    private ViewGroup customContainer;
    private ListView soundListView;

    private SoundAdapter adapter;

    /**
     * The custom list is hidden when the system setting is followed or the mode is 0. The adapter
     * is reloaded for the current mode in either case, so it matches the stored mode even while
     * hidden.
     */
    private void updateCustomContainer(boolean isChecked) {
        int mode = NotificationModeProvider.getMode(getActivity());
        customContainer.setVisibility(isChecked || mode == 0 ? View.GONE : View.VISIBLE);
        adapter.setMode(mode);
    }

    /**
     * Depends on the adapter created in onActivityCreated. If setChecked changes the box, the
     * listener also runs, writing the same value back and updating the container.
     */
    public void refresh() {
        followSystemCheck.setChecked(SessionUtil.isSoundUseSystemSetting(getActivity()));
        updateCustomContainer(followSystemCheck.isChecked());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created before the checkbox listener is attached, because the listener
        // calls updateCustomContainer, which uses the adapter.
        adapter = new SoundAdapter(getActivity(), NotificationModeProvider.getMode(getActivity()));
        soundListView.setAdapter(adapter);
        followSystemCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SessionUtil.setSoundUseSystemSetting(getActivity(), checked);
                updateCustomContainer(checked);
            }
        });
        adapter.scrollToSelected(soundListView, SessionUtil.getCustomRingtoneUri(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes attaching to an activity that does not implement SoundSettingDelegate
        // fail with ClassCastException.
        SoundSettingDelegate delegate = (SoundSettingDelegate) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sound_setting, container, false);
        followSystemCheck = v.findViewById(R.id.ch_follow_system);
        customContainer = v.findViewById(R.id.vg_custom);
        soundListView = v.findViewById(R.id.list_sound_view);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private static class SoundAdapter extends BaseAdapter {

        private Context context;
        private int mode;
        private ArrayList<SoundItem> items;

        public SoundAdapter(Context context, int mode) {
            this.context = context;
            this.mode = mode;
            items = new ArrayList<>();
            loadItems(mode);
        }

        /**
         * Items build up in order: for mode 1 the list is [silent, vibration], and for other
         * non-zero modes the custom sounds follow at index 2 onward.
         */
        private void loadItems(int mode) {
            items.clear();
            if (mode == 0) {
                return;
            }
            SoundItem silentItem = new SoundItem(context.getString(R.string.sound_setting_silent), "silent");
            SoundItem vibrationItem = new SoundItem(context.getString(R.string.sound_setting_vibration), "vibration");
            items.add(silentItem);
            items.add(vibrationItem);
            if (mode == 1) {
                return;
            }

            ArrayList<SoundItem> customSounds = NotificationModeProvider.getCustomSounds(context);
            items.addAll(customSounds);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        static class ViewHolder {

            ViewGroup container;
            TextView titleView;
            RadioButton radioButton;

            public ViewHolder(View v) {
                container = v.findViewById(R.id.vg_container);
                titleView = v.findViewById(R.id.tv_title);
                radioButton = v.findViewById(R.id.rad_check);
            }
        }

        @Override
        public View getView(int i, View layout, ViewGroup container) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            if (layout == null) {
                layout = inflater.inflate(R.layout.cell_sound_setting_item, container, false);
                holder = new ViewHolder(layout);
                layout.setTag(holder);
            } else {
                holder = (ViewHolder) layout.getTag();
            }

            final SoundItem item = items.get(i);
            holder.titleView.setText(item.getTitle());

            // An item's radio button is on when its value equals the stored ringtone value. In
            // mode 1, when the stored value matches neither item, for example a custom sound URI,
            // the vibration row is shown as selected.
            String currentTitle = SessionUtil.getCustomRingtoneUri(context);
            if (item.getValue().equals(currentTitle))
                holder.radioButton.setChecked(true);
            else if (mode == 1) {
                if (currentTitle.equals("silent"))
                    holder.radioButton.setChecked(false);
                else
                    holder.radioButton.setChecked("vibration".equals(item.getValue()));
            } else {
                holder.radioButton.setChecked(false);
            }

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item != null) {
                        // Any playing preview is stopped before a new one starts. Only real sound
                        // values are played, while silent and vibration are just stored.
                        SoundPlayer.getInstance().stop();
                        if (!item.getValue().equals("silent") && !item.getValue().equals("vibration"))
                            SoundPlayer.getInstance().play(context, item.getValue());
                        SessionUtil.setCustomRingtoneUri(context, item.getValue());
                        // Redrawing rechecks every row against the newly stored value, so only the
                        // tapped item stays selected.
                        notifyDataSetChanged();
                    }
                }
            });
            return layout;
        }

        /**
         * Replacing the items and notifying keeps the list consistent when the mode changes while
         * the fragment is open.
         */
        public void setMode(int mode) {
            this.mode = mode;
            loadItems(mode);
            notifyDataSetChanged();
        }

        public void scrollToSelected(ListView listView, String selected) {
            SoundItem item = new SoundItem("title", selected);
            // indexOf compares using SoundItem's equals, with a probe item that carries the stored
            // value.
            int pos = items.indexOf(item);
            if (pos < 0) return;
            // The list is scrolled so the selected item sits up to three rows below the top. For
            // example, position 5 scrolls to 2, and position 1 clamps to 0.
            pos -= 3;
            listView.setSelection(pos < 0 ? 0 : pos);
        }
    }
}
