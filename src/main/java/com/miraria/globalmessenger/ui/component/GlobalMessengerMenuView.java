package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Vector;

/**
 * Bottom tab bar. A tab's index is its position in tabViews, and that must equal the TAB_* value
 * set by initTabIndexes.
 */
public class GlobalMessengerMenuView extends LinearLayout implements View.OnClickListener {

	private Vector<ViewGroup> tabViews;
	private Vector<View> tabIcons;
	private int selectedIndex;
	private OnMenuClickListener menuClickListener;
	private TextView badgeView, groupBadgeView, whisperBadgeView;

	/**
	 * These are static and rewritten by each instance's initTabIndexes, so all instances share the
	 * last group-chat setting.
	 */
	public static int TAB_CONTACTS;
	public static int TAB_CHAT;
	public static int TAB_GROUP_CHAT;
	public static int TAB_WHISPER;
	public static int TAB_ALARM_HISTORY;
	public static int TAB_SETTING;

	public GlobalMessengerMenuView(Context context) {
		this(context, null, 0);
	}

	public GlobalMessengerMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GlobalMessengerMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		boolean isGroupChat = SessionUtil.isGroupChatEnabled(getContext());
		this.initTabIndexes(isGroupChat);

		tabViews = new Vector<ViewGroup>();
		tabIcons = new Vector<View>();

		final LayoutInflater vi = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.widget_global_messenger_menu, this, true);
		badgeView = (TextView) findViewById(R.id.tv_badge);
		groupBadgeView = (TextView) findViewById(R.id.tv_group_badge);
		whisperBadgeView = (TextView) findViewById(R.id.tv_whisper_badge);
		// Alarm history is never added to tabViews, and that is why its index can duplicate the
		// whisper index.
		findViewById(R.id.tab_group_chat).setVisibility(isGroupChat ? View.VISIBLE : View.GONE);

		findViewById(R.id.tab_alarm_history).setVisibility(GONE);

		// tab views
		tabViews.add((ViewGroup) findViewById(R.id.tab_contacts));
		tabViews.add((ViewGroup) findViewById(R.id.tab_chat));
		if (isGroupChat) {
			tabViews.add((ViewGroup) findViewById(R.id.tab_group_chat));
		}
		tabViews.add((ViewGroup) findViewById(R.id.tab_whisper));
		tabViews.add((ViewGroup) findViewById(R.id.tab_setting));

		// tab icons
		tabIcons.add(findViewById(R.id.imv_contacts));
		tabIcons.add(findViewById(R.id.imv_chat));
		if (isGroupChat) {
			tabIcons.add(findViewById(R.id.imv_group_chat));
		}
		tabIcons.add(findViewById(R.id.imv_whisper));
		tabIcons.add(findViewById(R.id.imv_setting));

		int count = tabViews.size();
		for (int i = 0; i < count; i++) {
			ViewGroup tab = tabViews.get(i);
			// The tag string is the index that onClick parses, so every clickable view must carry
			// a numeric tag.
			tab.setTag(i + "");
			tab.setOnClickListener(this);
		}
		// Clicking a badge acts like clicking the tab whose index is its tag. The fixed 2 and 1
		// only match the whisper and chat tabs when group chat is off, because with group chat on,
		// whisper is at 3.
		whisperBadgeView.setTag("" + 2);
		badgeView.setTag("" + 1);
		groupBadgeView.setTag("" + 1);
		whisperBadgeView.setOnClickListener(this);
		badgeView.setOnClickListener(this);
		groupBadgeView.setOnClickListener(this);
		// -1 makes the first click or setSelectedButton always apply, since no tab has that index.
		selectedIndex = -1; // not selected
	}

	public static void initTabIndexes(boolean isGroupChat) {
		TAB_CONTACTS = 0;
		TAB_CHAT = 1;
		if(isGroupChat) {
			TAB_GROUP_CHAT = TAB_CHAT + 1;
		} else {
			// Without group chat, group chat has no own slot. With it: contacts 0, chat 1, group
			// 2, whisper 3, setting 4. Without it, whisper is 2 and setting 3.
			TAB_GROUP_CHAT = TAB_CHAT;
		}
		TAB_WHISPER = TAB_GROUP_CHAT + 1;
		// the alarm history tab is hidden and shares the whisper index
		TAB_ALARM_HISTORY = TAB_WHISPER;
		TAB_SETTING = TAB_ALARM_HISTORY + 1;
	}

	public int getCurrentSelectIndex() {
		return selectedIndex;
	}

	@Override
	public void onClick(View view) {
		int index = Integer.parseInt(view.getTag().toString());
		// Re-tapping the current tab only notifies the listener with isReselected true and leaves
		// selection state unchanged.
		if (index == selectedIndex) {
			if (menuClickListener != null) {
				menuClickListener.onMenuClick(index, true);
			}
			return;
		}

		selectedIndex = index;
		int count = tabViews.size();
		for (int i = 0; i < count; i++) {
			tabViews.get(i).setSelected(false);
			tabIcons.get(i).setSelected(false);
		}

		tabViews.get(index).setSelected(true);
		tabIcons.get(index).setSelected(true);
		if (menuClickListener != null) {
			menuClickListener.onMenuClick(index, false);
		}
	}

	/**
	 * Above 99 the badge shows "99+". Zero clears both the text and the background. Negative
	 * counts fall to the last branch and are shown as is.
	 */
	public void setBadgeCount(long cnt) {
		if (cnt > 99) {
			badgeView.setBackgroundResource(R.drawable.bg_red_circle);
			badgeView.setText("99+");
		} else if (cnt == 0) {
			badgeView.setBackgroundColor(0);
			badgeView.setText("");
		} else {
			badgeView.setBackgroundResource(R.drawable.bg_red_circle);
			badgeView.setText("" + cnt);
		}
	}

	public void setGroupBadgeCount(long cnt) {
		if (cnt > 99) {
			groupBadgeView.setBackgroundResource(R.drawable.bg_red_circle);
			groupBadgeView.setText("99+");
		} else if (cnt == 0) {
			groupBadgeView.setBackgroundColor(0);
			groupBadgeView.setText("");
		} else {
			groupBadgeView.setBackgroundResource(R.drawable.bg_red_circle);
			groupBadgeView.setText("" + cnt);
		}
	}

	public void setWhisperBadgeCount(long cnt) {
		if (cnt > 99) {
			whisperBadgeView.setBackgroundResource(R.drawable.bg_red_circle);
			whisperBadgeView.setText("99+");
		} else if (cnt == 0) {
			whisperBadgeView.setBackgroundColor(0);
			whisperBadgeView.setText("");
		} else {
			whisperBadgeView.setBackgroundResource(R.drawable.bg_red_circle);
			whisperBadgeView.setText("" + cnt);
		}
	}

	public void setOnMenuClickListener(OnMenuClickListener listener) {
		this.menuClickListener = listener;
	}

	/**
	 * Unlike onClick, this does not notify the listener. The index must be within 0 to tab count
	 * minus 1, or get throws.
	 */
	public void setSelectedButton(int index) {
		if (index == selectedIndex) {
			return;
		}

		selectedIndex = index;
		int count = tabViews.size();
		for (int i = 0; i < count; i++) {
			tabViews.get(i).setSelected(false);
			tabIcons.get(i).setSelected(false);
		}

		tabViews.get(index).setSelected(true);
		tabIcons.get(index).setSelected(true);
	}

	public interface OnMenuClickListener {
		public void onMenuClick(int index, boolean isReselected);
	}
}
