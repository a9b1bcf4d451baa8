/*
 * Shows one contact or group as a full-screen overlay, filled from a UserParcel passed in the
 * fragment arguments, and reports each user choice back to the hosting activity as an integer
 * action code. The static factories pick a show type, which chooses the layout and therefore which
 * buttons exist. onCreateView binds whatever views that layout has and attaches this class as the
 * ripple listener. updateViews then fills them in. onComplete maps each finished ripple to an
 * action; performAction pops the back stack and hands the action and contact to the
 * ContactInfoListener obtained in onAttach.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.andexert.library.RippleView;
import com.miraria.bravotalk.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.client.preferencemodel.VoiceIPServer;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

import app.messenger.PhotoLoader;
import app.messenger.WarningOverlayBase;
import app.messenger.UserParcel;

/**
 * Each RippleView's completion callback comes back through onComplete, which tells the buttons
 * apart by comparing against the stored view fields.
 */
public class ContactInfoFragment extends WarningOverlayBase implements RippleView.OnRippleCompleteListener {

    /**
     * View fields may stay null because each show type inflates a different layout, and a layout
     * can lack some of these ids.
     */
    private ViewGroup parentLayout;
    private RoundedImageView photoImage;
    private RippleView exitButton;
    private RippleView chatButton, whisperButton, voiceCallButton, videoCallButton, saveContactButton, favouriteButton;
    private RippleView removeGroupButton, editGroupButton;
    private RippleView telephoneButton, mobilePhoneButton, emailButton;
    private TextView fullNameText, telephoneText, mobilePhoneText, emailText, positionText, groupMemberText;
    private ImageView favouriteImage;

    /**
     * Read from the arguments in onCreateView, so a value set earlier through setContactInfo is
     * replaced when the view is created.
     */
    private UserParcel contactInfo;
    /**
     * Set to the activity in onAttach and cleared in onDetach; while it is null, performAction and
     * the exit button do nothing.
     */
    private ContactInfoListener listener;
    private Context context;
    private PhotoLoader photoLoader;
    // Set by a long press so that the following ripple completion is ignored
    private boolean longPressed = false;
    /**
     * Holds the confirmation dialog currently shown from onComplete so that onStop can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Closes the overlay before notifying the listener, so the receiver acts after this fragment's
     * back-stack entry has been popped. With no listener attached, nothing happens and the overlay
     * stays open.
     */
    private void performAction(int action) {
        if (listener == null) {
            return;
        }
        getActivity().getSupportFragmentManager().popBackStack();
        listener.onContactAction(action, contactInfo);
    }

    public UserParcel getContactInfo() {
        return contactInfo;
    }

    /**
     * Pushes contactInfo into every bound view, skipping views this layout lacks. It does nothing
     * before onAttach, after onDetach, or without a contact. It is called at the end of
     * onCreateView and must be called again after setContactInfo to show the new data.
     */
    public void updateViews() {
        if ((contactInfo == null) || (context == null)) {
            return;
        }
        if (positionText != null) {
            // An empty subtitle is set as it is; a non-empty one is wrapped, so "Manager" becomes
            // "(Manager)".
            if (TextUtils.isEmpty(contactInfo.getSubtitle())) {
                positionText.setText(contactInfo.getSubtitle());
            } else {
                positionText.setText(String.format(Locale.ENGLISH, "(%s)", contactInfo.getSubtitle()));
            }
        }
        if (fullNameText != null) {
            // Falls back to the email when there is no description, so the name line is never left
            // blank while an email exists.
            if (TextUtils.isEmpty(contactInfo.getDescription())) {
                fullNameText.setText(contactInfo.getEmail());
            } else {
                fullNameText.setText(contactInfo.getDescription());
            }
        }
        if (emailButton != null) {
            // Each contact row below is shown only when its value is non-empty, and shows that
            // value. The email row uses getAvatarUrl, the mobile row getNickname and the telephone
            // row getName.
            if (!TextUtils.isEmpty(contactInfo.getAvatarUrl())) {
                emailButton.setVisibility(View.VISIBLE);
                emailText.setText(contactInfo.getAvatarUrl());
            } else {
                emailButton.setVisibility(View.GONE);
            }
        }
        if (mobilePhoneButton != null) {
            if (!TextUtils.isEmpty(contactInfo.getNickname())) {
                mobilePhoneButton.setVisibility(View.VISIBLE);
                mobilePhoneText.setText(contactInfo.getNickname());
            } else {
                mobilePhoneButton.setVisibility(View.GONE);
            }
        }
        if (telephoneButton != null) {
            if (!TextUtils.isEmpty(contactInfo.getName())) {
                telephoneButton.setVisibility(View.VISIBLE);
                telephoneText.setText(contactInfo.getName());
            } else {
                telephoneButton.setVisibility(View.GONE);
            }
        }
        if (favouriteImage != null) {
            // The selected flag drives both the view state and the icon, and onComplete reads the
            // same flag to choose between adding and removing the favourite.
            favouriteImage.setSelected(contactInfo.isSelected());
            favouriteImage.setImageResource(contactInfo.isSelected() ? R.drawable.ic_profile_favorite_active : R.drawable.ic_profile_favorite_normal);
        }
        // A pinned contact is displayed as a group: both call buttons are hidden, a group
        // placeholder replaces the photo, and getStatus is used as the member count.
        if (contactInfo.isPinned()) {
            if (voiceCallButton != null) {
                voiceCallButton.setVisibility(View.GONE);
            }
            if (videoCallButton != null) {
                videoCallButton.setVisibility(View.GONE);
            }
            if (photoImage != null) {
                photoImage.setImageResource(R.drawable.ic_no_photo_group);
            }
            if (groupMemberText != null) {
                if (contactInfo.getStatus() > 0) {
                    groupMemberText.setVisibility(View.VISIBLE);
                    // Picks the singular label only for exactly one. A status of 1 gives "1 " plus
                    // the member string; 3 gives "3 " plus the members string; 0 or less hides the
                    // line.
                    if (contactInfo.getStatus() == 1) {
                        groupMemberText.setText(String.format(Locale.ENGLISH, "%d %s", contactInfo.getStatus(), context.getString(R.string.org_contact_information_member)));
                    } else {
                        groupMemberText.setText(String.format(Locale.ENGLISH, "%d %s", contactInfo.getStatus(), context.getString(R.string.org_contact_information_members)));
                    }
                } else {
                    groupMemberText.setVisibility(View.GONE);
                }
            }
        } else {
            // Calls are offered only for someone other than the logged-in user who has a non-empty
            // title. Voice then needs SIP enabled, and video needs SIP enabled plus video support
            // on the server.
            if (!RosterUser.isLoggedInUser(context, contactInfo.getKey()) && !TextUtils.isEmpty(contactInfo.getTitle())) {
                VoiceIPServer voiceServer = SessionUtil.getVoiceIPServer(context);
                if (voiceCallButton != null) {
                    voiceCallButton.setVisibility(SessionUtil.getVoiceIPServer(context).isSipEnable() ? View.VISIBLE : View.GONE);
                }
                boolean sipEnable = (SessionUtil.getVoiceIPServer(context).isSipEnable() && voiceServer.isSupportVideoCall());
                if (videoCallButton != null) {
                    videoCallButton.setVisibility(sipEnable ? View.VISIBLE : View.GONE);
                }
            } else {
                if (voiceCallButton != null) {
                    voiceCallButton.setVisibility(View.GONE);
                }
                if (videoCallButton != null) {
                    videoCallButton.setVisibility(View.GONE);
                }
            }
            // The photo is loaded only for non-group contacts, using the contact key, its
            // timestamp and its muted flag.
            if (photoLoader != null) {
                photoLoader.load(getContext(), GlideHelper.getGlideRequests(this), contactInfo.getKey(), contactInfo.getTimestamp(), contactInfo.isMuted(), photoImage, true);
            }

            // When the server lacks the "MYROOM" API, chat is disabled on one's own profile. When
            // the API is present, the button's enabled state is left unchanged.
            if (!SessionUtil.hasSupportApi(context, "MYROOM")) {
                if (chatButton != null) {
                    chatButton.setEnabled(!RosterUser.isLoggedInUser(context, contactInfo.getKey()));
                }
            }
        }
    }

    /**
     * Gray with no context, the neutral color with no contact or for a regular contact, and the
     * default status-bar color only for a pinned (group) contact.
     */
    public int getStatusBarColor() {
        if (context == null) {
            return Color.GRAY;
        }

        if (contactInfo == null) {
            return ContextCompat.getColor(context, R.color.ht_color_cccccc);
        }

        return contactInfo.isPinned() ? ContextCompat.getColor(context, R.color.ht_common_status_bar_color_default) : ContextCompat.getColor(context, R.color.ht_color_cccccc);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments exist for any instance built through the factories, which always pass a
        // bundle. The overlap flag asks for status-bar padding on the root layout.
        boolean hasAppBarLayout = getArguments().getBoolean(BUNDLE_OVERLAP_STATUS, false);
        if (hasAppBarLayout) {
            com.miraria.core.util.HangulViewUtils.applyStatusBarPadding(getActivity(), parentLayout);
        }

        if (listener != null) {
            // Tells the host only after the activity exists and padding is applied, so it can rely
            // on the overlay being set up.
            listener.onFragmentReady();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The host activity must implement ContactInfoListener; otherwise this cast throws
        // ClassCastException.
        listener = (ContactInfoListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Chooses the layout for the show type set by the factories; an unknown type falls back to
        // the normal layout.
        int showType = getArguments().getInt(BUNDLE_SHOW_TYPE_KEY, SHOW_TYPE_NORMAL);
        View view;
        if (showType == SHOW_TYPE_NORMAL) {
            view = inflater.inflate(R.layout.fragment_contact_information, container, false);
        } else if (showType == SHOW_TYPE_LOGIN) {
            view = inflater.inflate(R.layout.fragment_contact_information_simple, container, false);
        } else if (showType == SHOW_TYPE_LOGIN_FAVOURITE) {
            view = inflater.inflate(R.layout.fragment_contact_information_simple_1, container, false);
        } else if (showType == SHOW_TYPE_LOGIN_ORGANIZATION) {
            view = inflater.inflate(R.layout.fragment_contact_information_simple_2, container, false);
        } else if (showType == SHOW_TYPE_GROUP_NOT_EMPTY) {
            view = inflater.inflate(R.layout.fragment_contact_information_simple_3, container, false);
        } else if (showType == SHOW_TYPE_GROUP_EMPTY) {
            view = inflater.inflate(R.layout.fragment_contact_information_simple_4, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_contact_information, container, false);
        }

        // Consuming every touch that reaches the root keeps taps on empty overlay areas from
        // reaching views behind the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        parentLayout = view.findViewById(R.id.vg_main_parent);

        contactInfo = (UserParcel) getArguments().getParcelable(BUNDLE_DATA_KEY);

        saveContactButton = view.findViewById(R.id.ripple_save_contact);
        chatButton = view.findViewById(R.id.ripple_chat);
        whisperButton = view.findViewById(R.id.ripple_whisper);
        favouriteButton = view.findViewById(R.id.ripple_favourite);
        voiceCallButton = view.findViewById(R.id.ripple_voice_call);
        videoCallButton = view.findViewById(R.id.ripple_video_call);
        favouriteImage = view.findViewById(R.id.imv_favourite);
        removeGroupButton = view.findViewById(R.id.ripple_remove_group);
        editGroupButton = view.findViewById(R.id.ripple_edit_group);
        exitButton = view.findViewById(R.id.ripple_exit);
        telephoneButton = view.findViewById(R.id.ripple_telephone);
        mobilePhoneButton = view.findViewById(R.id.ripple_mobile_phone);
        emailButton = view.findViewById(R.id.ripple_email);
        fullNameText = view.findViewById(R.id.tv_full_name);
        telephoneText = view.findViewById(R.id.tv_telephone);
        mobilePhoneText = view.findViewById(R.id.tv_mobile_phone);
        emailText = view.findViewById(R.id.tv_email);
        positionText = view.findViewById(R.id.tv_position);
        groupMemberText = view.findViewById(R.id.tv_group_member);
        // OR-ing the underline flag keeps the paint flags the layout already set.
        if ((telephoneText != null) && (mobilePhoneText != null) && (emailText != null)) {
            telephoneText.setPaintFlags(telephoneText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mobilePhoneText.setPaintFlags(mobilePhoneText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            emailText.setPaintFlags(emailText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        photoImage = view.findViewById(R.id.imv_photo_contact);

        if (exitButton != null) {
            exitButton.setOnRippleCompleteListener(this);
        }
        // Listeners are attached only when every view of a related group exists, so a layout
        // holding just part of a group leaves those buttons inert.
        if ((chatButton != null) && (whisperButton != null)) {
            chatButton.setOnRippleCompleteListener(this);
            whisperButton.setOnRippleCompleteListener(this);
        }
        if (favouriteButton != null) {
            favouriteButton.setOnRippleCompleteListener(this);
        }
        if (saveContactButton != null) {
            saveContactButton.setOnRippleCompleteListener(this);
        }

        if ((videoCallButton != null) && (voiceCallButton != null)) {
            voiceCallButton.setOnRippleCompleteListener(this);
            videoCallButton.setOnRippleCompleteListener(this);
        }
        if ((editGroupButton != null) && (removeGroupButton != null)) {
            editGroupButton.setOnRippleCompleteListener(this);
            removeGroupButton.setOnRippleCompleteListener(this);
        }
        if ((telephoneButton != null) && (mobilePhoneButton != null) && (emailButton != null)) {
            telephoneButton.setOnRippleCompleteListener(this);
            mobilePhoneButton.setOnRippleCompleteListener(this);
            emailButton.setOnRippleCompleteListener(this);
            // A long press sets the flag and returns true. The next ripple completion on one of
            // these rows then only clears the flag instead of acting.
            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longPressed = true;
                    return true;
                }
            };
            telephoneButton.setOnLongClickListener(onLongClickListener);
            mobilePhoneButton.setOnLongClickListener(onLongClickListener);
            emailButton.setOnLongClickListener(onLongClickListener);
        }

        // Created once per fragment instance and kept across view recreation.
        if (photoLoader == null) {
            photoLoader = new PhotoLoader(getContext());
        }

        // Fills the new views immediately from the argument data.
        updateViews();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is notified before the references are dropped; from then on updateViews and
        // performAction are no-ops.
        if (listener != null) {
            listener.onFragmentDetached();
        }
        context = null;
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a confirmation dialog still open when the fragment stops. Resetting the field
        // means a later stop does not dismiss it again.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // The ripple views are tested in turn and the first match handles the event and returns. A
        // view not matched here is ignored.
        if (rippleView.equals(exitButton)) {
            if (listener != null) {
                // Exit pops at once, without notifying the listener, and only while a listener is
                // attached.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
            return;
        }
        if (rippleView.equals(removeGroupButton)) {
            performAction(ContactInfoFragment.ACTION_REMOVE_GROUP);
            return;
        }
        if (rippleView.equals(editGroupButton)) {
            performAction(ContactInfoFragment.ACTION_EDIT_GROUP);
            return;
        }
        if (rippleView.equals(chatButton)) {
            performAction(ContactInfoFragment.ACTION_CHAT);
            return;
        }
        if (rippleView.equals(whisperButton)) {
            // Whisper is forwarded only when the session reports whisper support; otherwise the
            // tap is silently dropped.
            if (SessionUtil.isWhisperSupported(getContext())) {
                performAction(ContactInfoFragment.ACTION_WHISPER);
            }
            return;
        }
        if (rippleView.equals(favouriteButton)) {
            // A null contact counts as not selected, so the tap requests ACTION_FAVOURITE_ADD.
            boolean alreadySelected = ((contactInfo != null) && contactInfo.isSelected());
            performAction(alreadySelected ? ContactInfoFragment.ACTION_FAVOURITE_REMOVE : ACTION_FAVOURITE_ADD);
            return;
        }
        if (rippleView.equals(voiceCallButton)) {
            performAction(ContactInfoFragment.ACTION_VOICE_CALL);
            return;
        }
        if (rippleView.equals(videoCallButton)) {
            performAction(ContactInfoFragment.ACTION_VIDEO_CALL);
            return;
        }
        if (rippleView.equals(telephoneButton)) {
            // A completion that follows a long press is consumed here. A normal tap asks for
            // confirmation first, and only the positive button sends ACTION_TELEPHONE_CALL.
            if (longPressed) {
                longPressed = false;
            } else if ((listener != null) && (getContext() != null)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(contactInfo.getName());
                builder.setPositiveButton(R.string.common_call, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        performAction(ContactInfoFragment.ACTION_TELEPHONE_CALL);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                // Kept in the field so onStop can dismiss it. Showing another dialog replaces the
                // reference.
                dialog = builder.create();
                dialog.show();
            }
            return;
        }
        if (rippleView.equals(mobilePhoneButton)) {
            // Same flow as the telephone row, but the dialog shows the nickname and confirms
            // ACTION_MOBILE_CALL.
            if (longPressed) {
                longPressed = false;
            } else if ((listener != null) && (getContext() != null)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(contactInfo.getNickname());
                builder.setPositiveButton(R.string.common_call, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        performAction(ContactInfoFragment.ACTION_MOBILE_CALL);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                dialog.show();
            }
            return;
        }
        if (rippleView.equals(saveContactButton)) {
            // A pending long-press flag is consumed here as well. Otherwise a dialog titled with
            // the description and showing the nickname confirms ACTION_SAVE_CONTACT.
            if (longPressed) {
                longPressed = false;
            } else if ((listener != null) && (getContext() != null)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(contactInfo.getDescription());
                builder.setMessage(contactInfo.getNickname());
                builder.setPositiveButton(R.string.common_save_user_contact, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        performAction(ContactInfoFragment.ACTION_SAVE_CONTACT);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                dialog = builder.create();
                dialog.show();
            }
            return;
        }
        if (rippleView.equals(emailButton)) {
            // Email skips confirmation: a normal tap sends ACTION_OPEN_EMAIL directly.
            if (longPressed) {
                longPressed = false;
            } else {
                performAction(ContactInfoFragment.ACTION_OPEN_EMAIL);
            }
            return;
        }
    }

    /**
     * Argument keys shared by the factories, which write them, and the lifecycle methods, which
     * read them back.
     */
    private static final String BUNDLE_DATA_KEY = "BUNDLE_DATA_KEY";
    private static final String BUNDLE_SHOW_TYPE_KEY = "BUNDLE_SHOW_TYPE_KEY";
    private static final String BUNDLE_OVERLAP_STATUS = "BUNDLE_OVERLAP_STATUS";

    /**
     * Codes passed to ContactInfoListener.onContactAction; each button maps to exactly one, and
     * all twelve values differ.
     */
    public static final int ACTION_REMOVE_GROUP = 10;
    public static final int ACTION_EDIT_GROUP = 11;
    public static final int ACTION_CHAT = 3;
    public static final int ACTION_WHISPER = 4;
    public static final int ACTION_FAVOURITE_ADD = 1;
    public static final int ACTION_FAVOURITE_REMOVE = 2;
    public static final int ACTION_VOICE_CALL = 8;
    public static final int ACTION_VIDEO_CALL = 9;
    public static final int ACTION_TELEPHONE_CALL = 6;
    public static final int ACTION_MOBILE_CALL = 7;
    public static final int ACTION_SAVE_CONTACT = 12;
    public static final int ACTION_OPEN_EMAIL = 5;

    /**
     * Show types select the layout in onCreateView; they are stored under BUNDLE_SHOW_TYPE_KEY by
     * createWithType.
     */
    public static final int SHOW_TYPE_NORMAL = 1;
    public static final int SHOW_TYPE_LOGIN = 2;
    public static final int SHOW_TYPE_LOGIN_FAVOURITE = 5;
    public static final int SHOW_TYPE_LOGIN_ORGANIZATION = 6;
    public static final int SHOW_TYPE_GROUP_NOT_EMPTY = 3;
    public static final int SHOW_TYPE_GROUP_EMPTY = 4;

    /**
     * Implemented by the host activity: it is told when the overlay is ready, when it is detached,
     * and which action the user chose for which contact.
     */
    public interface ContactInfoListener {
        void onFragmentReady();

        void onFragmentDetached();

        void onContactAction(int action, UserParcel contact);
    }

    public static ContactInfoFragment newInstanceByLogin(Context context, UserParcel contact) {
        return newInstanceByLogin(context, contact, false);
    }

    /**
     * Uses only the favourite or organization layouts. A contact other than the logged-in user
     * with a non-empty title gets SHOW_TYPE_LOGIN_FAVOURITE; anyone else gets
     * SHOW_TYPE_LOGIN_ORGANIZATION.
     */
    public static ContactInfoFragment newInstanceByLogin(Context context, UserParcel contact, boolean overlapStatus) {
        boolean supportVoiceCall = !RosterUser.isLoggedInUser(context, contact.getKey()) && !TextUtils.isEmpty(contact.getTitle());
        int type = supportVoiceCall ? SHOW_TYPE_LOGIN_FAVOURITE : SHOW_TYPE_LOGIN_ORGANIZATION;
        return createWithType(contact, type, overlapStatus);
    }

    public static ContactInfoFragment newInstance(Context context, UserParcel contact) {
        return newInstance(context, contact, false);
    }

    /**
     * Pinned contacts get a group layout chosen by member count. For other contacts, the favourite
     * layout needs a callable contact and SIP enabled; since video also requires SIP, the video
     * test never widens the condition. Every remaining case uses SHOW_TYPE_LOGIN.
     */
    public static ContactInfoFragment newInstance(Context context, UserParcel contact, boolean overlapStatus) {
        int type;
        if (contact.isPinned()) {
            // A count of 0 gives SHOW_TYPE_GROUP_EMPTY; any other count, including a negative one,
            // gives SHOW_TYPE_GROUP_NOT_EMPTY.
            type = (contact.getCount() == 0) ? SHOW_TYPE_GROUP_EMPTY : SHOW_TYPE_GROUP_NOT_EMPTY;
        } else {
            boolean supportVoiceCall = !RosterUser.isLoggedInUser(context, contact.getKey()) && !TextUtils.isEmpty(contact.getTitle());

            if (supportVoiceCall) {
                VoiceIPServer voiceServer = SessionUtil.getVoiceIPServer(context);
                boolean videoCall = (SessionUtil.getVoiceIPServer(context).isSipEnable() && voiceServer.isSupportVideoCall());
                boolean voiceCall = SessionUtil.getVoiceIPServer(context).isSipEnable();
                type = (videoCall || voiceCall) ? SHOW_TYPE_LOGIN_FAVOURITE : SHOW_TYPE_LOGIN;
            } else {
                type = SHOW_TYPE_LOGIN;
            }
        }
        return createWithType(contact, type, overlapStatus);
    }

    /**
     * Packs the contact, show type and overlap flag under the three bundle keys that onCreateView
     * and onActivityCreated read back.
     */
    private static ContactInfoFragment createWithType(UserParcel contact, int showType, boolean overlapStatus) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(BUNDLE_DATA_KEY, contact);
        arguments.putInt(BUNDLE_SHOW_TYPE_KEY, showType);
        arguments.putBoolean(BUNDLE_OVERLAP_STATUS, overlapStatus);

        return createWithArguments(arguments);
    }

    /**
     * A null bundle leaves the instance without arguments. The only caller here always passes one.
     */
    private static ContactInfoFragment createWithArguments(Bundle arguments) {
        ContactInfoFragment instance = new ContactInfoFragment();
        if (arguments != null) {
            instance.setArguments(arguments);
        }
        return instance;
    }

    /**
     * Replaces the contact without refreshing the views; call updateViews afterwards. A later
     * onCreateView reloads the contact from the arguments and overrides this value.
     */
    public void setContactInfo(UserParcel contact) {
        contactInfo = contact;
    }
}
