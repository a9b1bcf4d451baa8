/*
 * A dialog fragment that previews one message before it is forwarded. The message travels as a
 * parcelable in the arguments bundle. The host activity must implement ForwardListener, which is
 * bound on attach and cleared on detach. onCreateView binds the views and shows either a single
 * contact photo or a combined group photo. It then shows one content panel, chosen in this order:
 * emoticon, image, video, else plain text. Cancel only dismisses, while the send button dismisses
 * and passes the parcel to the listener.
 */
package app.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.GlobalMessengerCombineImageView;
import com.garteno.lib.widget.popupmenuchat.EmojiInitializer;

import java.util.Vector;

public class QuickForwardDialog extends BaseDialogFragment implements View.OnClickListener {

    private TextView titleText;

    private ImageView contactPhoto;
    private GlobalMessengerCombineImageView combinedPhoto;
    /**
     * Created lazily in onCreateView and reused for the combined group photo.
     */
    private PhotoLoader imageLoader;

    private TextView messageText;
    private ImageView filePhoto;
    private ImageView emojiImage;

    private ImageView videoThumbnail;
    private ViewGroup videoThumbnailContainer;
    private ViewGroup messageContainer;


    private Button cancelButton;
    private Button sendButton;

    /**
     * Set from the host activity in onAttach and set to null in onDetach, so a click after detach
     * sends nothing.
     */
    private ForwardListener listener;

    /**
     * The item is stored under "FORWARD_PARCEL", which getForwardParcel reads back. The style is
     * applied in createFragment.
     */
    public static QuickForwardDialog newInstance(MessageItem2 item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("FORWARD_PARCEL", item);

        return createFragment(bundle);
    }

    /**
     * Returns null when there are no arguments or the key is absent, and onCreateView then leaves
     * the views unfilled.
     */
    private MessageItem2 getForwardParcel() {
        MessageItem2 forwardedParcel = null;
        if (getArguments() != null) {
            forwardedParcel = getArguments().getParcelable("FORWARD_PARCEL");
        }

        return forwardedParcel;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement ForwardListener.
        this.listener = (ForwardListener) activity;
    }

    @Override
    public void onClick(View view) {
        // Only the two buttons are registered, so any view other than cancel counts as send. The
        // dialog is dismissed before the listener call in both cases.
        if (view.equals(cancelButton)) {
            dismiss();
        } else {
            dismiss();
            if (listener != null) {
                listener.onForwardRequested(getForwardParcel());
            }
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog content is set. Touches outside the dialog do
        // not dismiss it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_quick_forward_message, container, false);

        titleText = (TextView) root.findViewById(R.id.tv_title);

        contactPhoto = (ImageView) root.findViewById(R.id.rounded_image_photo_contact);
        combinedPhoto = (GlobalMessengerCombineImageView) root.findViewById(R.id.combine_photo);

        messageText = (TextView) root.findViewById(R.id.tv_message);
        // Lets long message text scroll inside its own TextView.
        messageText.setMovementMethod(ScrollingMovementMethod.getInstance());

        emojiImage = (ImageView) root.findViewById(R.id.imv_emoj);

        filePhoto = (ImageView) root.findViewById(R.id.imv_file_photo);
        videoThumbnail = (ImageView) root.findViewById(R.id.imv_file_video);
        videoThumbnailContainer = (ViewGroup) root.findViewById(R.id.vg_video_thumbnail);

        messageContainer = (ViewGroup) root.findViewById(R.id.vg_msg_content);

        cancelButton = (Button) root.findViewById(R.id.bt_cancel);
        sendButton = (Button)root.findViewById(R.id.bt_send);

        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        if (imageLoader == null) {
            imageLoader = new PhotoLoader(getContext());
        }

        MessageItem2 item = getForwardParcel();
        if (item != null) {
            // Combined items show the group photo view. Other items show the sender's single
            // photo.
            if (item.isCombined()) {
                contactPhoto.setVisibility(View.GONE);
                combinedPhoto.setVisibility(View.VISIBLE);

                showCombinedPhotos(item, combinedPhoto);
            } else {
                contactPhoto.setVisibility(View.VISIBLE);
                combinedPhoto.setVisibility(View.GONE);

                // A known contact supplies its photo time and gender. An unknown one is loaded
                // with photo time -999 and gender false.
                RosterUser user = ContactProviderHelper.getInstance().queryContactByUserKey(getContext(), item.getUserKey());
                if (user != null) {
                    imageLoader.load(getContext(), GlideHelper.getGlideRequests(this), user.getUserKey(), user.getPhotoTime(), user.isFemale(), contactPhoto, false);
                } else {
                    imageLoader.load(getContext(), GlideHelper.getGlideRequests(this), item.getUserKey(), -999L, false, contactPhoto, false);
                }
            }

            titleText.setText(item.getTitle());

            // The checks run in order, so an item that reports several types shows only the first
            // one that matches.
            if (item.isEmoticon()) {
                filePhoto.setVisibility(View.GONE);
                videoThumbnailContainer.setVisibility(View.GONE);
                messageContainer.setVisibility(View.VISIBLE);

                // The emoji image stays hidden unless the emoji key resolves to an item.
                emojiImage.setVisibility(View.GONE);

                if (item.hasEmojiImage()) {
                    EmoticonItem emoticonItem = EmojiInitializer.getInstance(getContext()).getEmoji(item.getEmojiKey());
                    if (emoticonItem != null) {
                        emojiImage.setVisibility(View.VISIBLE);

                        ImageOptions imageOptions = new ImageOptions().setPlaceholder(AvatarDefaults.EMOJI_PLACEHOLDER);
                        GlideHelper.getGlideRequests(this).load(Uri.parse(emoticonItem.getEmojiFilePath()))
                                .apply(imageOptions).into(emojiImage);
                    }
                }

                messageText.setText(item.getEmoticonText());
            }
            else if (item.isImage()) {
                // Image previews are sized to the cell photo dimensions, and video previews below
                // use the cell video dimensions.
                int chatMediaWidth = getResources().getDimensionPixelSize(R.dimen.cell_photo_size_width);
                int chatMediaHeight = getResources().getDimensionPixelSize(R.dimen.cell_photo_size_height);

                ImageOptions imageOptions = new ImageOptions().setPlaceholder(AvatarDefaults.PHOTO_PLACEHOLDER)
                        .override(chatMediaWidth, chatMediaHeight);

                filePhoto.setVisibility(View.VISIBLE);
                videoThumbnailContainer.setVisibility(View.GONE);
                messageContainer.setVisibility(View.GONE);

                GlideHelper.getGlideRequests(this).load(item.getMediaPath()).apply(imageOptions).into(filePhoto);
            } else if (item.isVideo()) {
                int chatMediaWidth = getResources().getDimensionPixelSize(R.dimen.cell_video_size_width);
                int chatMediaHeight = getResources().getDimensionPixelSize(R.dimen.cell_video_size_height);

                filePhoto.setVisibility(View.GONE);
                videoThumbnailContainer.setVisibility(View.VISIBLE);
                messageContainer.setVisibility(View.GONE);

                ImageOptions imageOptions = new ImageOptions().setPlaceholder(AvatarDefaults.PHOTO_PLACEHOLDER)
                        .override(chatMediaWidth, chatMediaHeight);
                GlideHelper.getGlideRequests(this).load(item.getMediaPath()).apply(imageOptions).into(videoThumbnail);
            } else {
                filePhoto.setVisibility(View.GONE);
                videoThumbnailContainer.setVisibility(View.GONE);
                messageContainer.setVisibility(View.VISIBLE);

                // Every other type shows its body text in the scrolling message view.
                messageText.setText(item.getBodyText());
            }
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Style 0 is DialogFragment.STYLE_NORMAL with a custom theme. Arguments are set only when a
     * bundle is given.
     */
    private static QuickForwardDialog createFragment(Bundle bundle) {
        QuickForwardDialog fragment = new QuickForwardDialog();
        fragment.setStyle(0, R.style.GlobalMessengerTheme_MyDialog);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Collects up to four member keys, skipping the logged-in user. For example, keys [self, a, b,
     * c, d, e] give [a, b, c, d]. A null key list, or one that holds only the user, leaves the
     * view untouched.
     */
    private void showCombinedPhotos(MessageItem2 messageItem2, GlobalMessengerCombineImageView imageContainer) {
        Vector<String> members = new Vector<>();
        if (messageItem2.getMemberKeys() == null) {
            return;
        }

        for (int i = 0; i < messageItem2.getMemberKeys().size(); i++) {
            String userKey = messageItem2.getMemberKeys().get(i);
            if (!RosterUser.isLoggedInUser(getContext(), userKey)) {
                members.add(userKey);
            }

            // The check runs after each add, so the loop stops once four keys are collected.
            if (members.size() >= 4) {
                break;
            }
        }

        if (members.size() == 0) {
            return;
        }

        imageContainer.setMemberNames(getContext(), GlideHelper.getGlideRequests(this), imageLoader, members);
    }

    /**
     * Implemented by the host activity. It receives the forwarded parcel, which may be null.
     */
    public interface ForwardListener {
        void onForwardRequested(MessageItem2 messageItem2);
    }
}
