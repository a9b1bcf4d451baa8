/*
 * Drives a chat input bar that sits above a bottom-sheet picker and a keyboard-height panel view
 * (KBView). It switches between two rows: a chat layout with a message field, a send button and
 * photo, video, record, more and emoji tabs, and a board-writing layout with photo, video, record,
 * attach, cloud and note buttons. initWithViews or initWithBoard must run first to wire the
 * activity, panel view, BottomSheetBehavior, ChatPopupMenu and keyboard-height observer. Tab
 * clicks set currentItem and ask the ChatPopupMenu to open that panel; its callbacks return
 * through menuListener and go to ChatListener or BoardListener. Layouts are re-inflated often, so
 * typed text and caret live in fields, while picked media sit in static SelectedMediaStore lists
 * that every setupChatMenulayout call empties.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.messenger.EmoticonItem;
import app.messenger.LinkItem;
import app.messenger.MediaItem;
import app.messenger.MediaPreviewAdapter;
import app.messenger.MessageGroup;
import app.messenger.PlaceSuggestion;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.miraria.bravotalk.R;
import com.miraria.core.widget.editext.InputEditText;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.lib.widget.popupmenuchat.emoj.EmojRecentList;
import com.garteno.lib.widget.popupmenuchat.emoj.Emoji;
import com.garteno.lib.widget.popupmenuchat.emoj.IEmoj;
import com.garteno.lib.widget.popupmenuchat.provider.EmoticonRepository;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KBMenuChat extends LinearLayout {
    /**
     * The tab whose panel is open or was last opened. Its id chooses the highlighted icon, the
     * send-file branch and the emoji-tab rules, and for the emoji tab its name holds the chosen
     * emoji tab tag. It points into the static MENU_ITEMS array, so setName on an entry changes
     * that entry for every instance.
     */
    private TagItem currentItem;
    /**
     * Each entry's id equals its index, so MENU_ITEMS[id] turns a stored id back into its item, as
     * initWithViews does with the saved index.
     */
    private static final TagItem[] MENU_ITEMS = new TagItem[]{
            new TagItem(0, "photo"),
            new TagItem(1, "video"),
            new TagItem(2, "record"),
            new TagItem(3, "more"),
            new TagItem(4, "emoj"),
            new TagItem(5, "attach"),
            new TagItem(6, "clouddisk"),
            new TagItem(7, "writenote")
    };

    private Activity activity;
    /**
     * Mirror of the message field's text, kept by the text watchers so it survives re-inflation;
     * setupChatMenulayout and setMessageInput write it back into the field.
     */
    private String inputText = "";
    /**
     * Set by openAttachBoard and consumed by the bottom-sheet onSlide handler, which at offset -1
     * dismisses the panel and rebuilds the chat row even when the board is not marked opened.
     */
    private boolean pendingCollapse = false;
    private boolean multiSelect = true;
    private boolean cloudEnabled = true;
    private boolean noteEnabled = false;
    /**
     * Set when text is written in by code, so the chat text watcher does not expand a collapsed
     * bar. Touching the field clears it again.
     */
    private boolean textSetByCode = false;
    /**
     * Caret range saved before a rebuild in openAttachBoard, or set by setTextToChatAndSelect.
     * restoreSelection re-applies it.
     */
    private int selectionStart;
    private int selectionEnd;
    private CollapseRunnable collapseRunnable;
    /**
     * True while the bar shows the tab option row and hides the expand button; only setCollapsed
     * changes it.
     */
    private boolean collapsed = true;
    private TextView selectSumText;
    private KBView boardView;
    /**
     * First visible list position reported by the picker. A nonzero value means the list is
     * scrolled, which makes a drag snap the sheet back to expanded.
     */
    private int sheetState;
    /**
     * True while the media selection row replaces the chat row. It stops showSelectedMedia and
     * showSelectedPhotos from re-inflating that row, and setupChatMenulayout resets it.
     */
    private boolean selected;
    private RecyclerView previewRecycler;
    private MediaPreviewAdapter previewAdapter;
    private ChatPopupMenu.ChatMenuCallback menuListener;
    private SheetListener sheetListener;
    private BoardListener boardListener;
    private ViewGroup tabContainer,selectContainer;
    private AppCompatImageButton sendButton;
    private boolean textPresent;
    private ChatListener chatListener;
    private ViewGroup messageContainer;
    private EditText messageInput;
    private boolean boardWrite = false;
    private ViewGroup tabOptionContainer;
    private AppCompatImageButton photoButton;
    private AppCompatImageButton videoButton;
    private AppCompatImageButton recordButton;
    private AppCompatImageButton moreButton;
    private ImageView attachButton;
    private ImageView cloudDiskButton;
    private ImageView writeNoteButton;
    private AppCompatImageButton backButton;
    private AppCompatImageButton expandButton;
    private TextView emojiKeyText;
    private ImageView emoticonImage;
    private TextView emoticonPreviewText;
    private ViewGroup emoticonPreviewContainer;
    private ImageView cancelEmoticonButton;
    private ImageView quoteExitButton;
    private ViewGroup quoteContainer;
    private TextView quoteText;
    private AppCompatImageButton sendFileButton;
    private BottomSheetBehavior sheetBehavior;
    private ViewGroup sheetContainer;
    private KeyboardHeightObserver keyboardWatcher;
    private boolean softKeyboardOpen;
    private boolean inChatRoom;
    private boolean draggingDown;
    private boolean showTabs;
    private AppCompatImageButton emoticonButton;
    private MediaPreviewAdapter.PreviewListener previewListener;
    private ChatPopupMenu popupMenu;
    private ChatPopupMenu.ScrollPositionListener sheetStateListener;
    private boolean locked = false;
    /**
     * Blocks the send button for 400 ms after each send outside a chat room.
     */
    private boolean sendCooldown;
    /**
     * When true, the next keyboard-hide event clears the picked emoji, dismisses the panel and
     * puts the window back into resize mode. It is set when the field is used while a panel shows,
     * and cleared when applyBoardState opens a panel.
     */
    private boolean restoreOnHide = false;
    /**
     * Both flags follow the bottom-sheet states. expanded decides which branch openAttachBoard
     * takes.
     */
    private boolean halfExpanded;
    private boolean expanded;
    private IEmoj selectedItem = null;
    private Handler handler;
    /**
     * Lets only one ACTION_DOWN per gesture run the focus logic. The chat-row touch listener
     * clears it again on ACTION_UP or ACTION_CANCEL.
     */
    private boolean touchHandled = false;
    /**
     * Kept so bindChatClicks can detach the previous watcher before adding a new one. An external
     * field outlives each re-inflation and would otherwise gather one more watcher per rebuild.
     */
    private TextWatcher chatTextWatcher;

    /**
     * Reacts to the soft keyboard appearing and disappearing, as reported by the observer that
     * setupKeyboardWatcher installs.
     */
    private KeyboardHeightObserver.KeyboardHeightListener keyboardCallback = new KeyboardHeightObserver.KeyboardHeightListener() {
        @Override
        public void onKeyboardShown(int height) {
            Logger2.logDebug("onSoftKeyboardOpened", "");
            softKeyboardOpen = true;
            // Outside a chat room a visible keyboard expands the bar, and any panel still showing
            // is closed so the panel and keyboard do not both take the space.
            if (!inChatRoom) {
                setCollapsed(false);
                if(boardView.isShow()) closePopup();
            }
        }

        @Override
        public void onKeyboardHidden() {
            Logger2.logDebug("onSoftKeyboardClosed", "");
            softKeyboardOpen = false;
            // The keyboard-hide cleanup runs first, so the collapse decision below sees the board
            // already dismissed in that case.
            if (restoreOnHide) {
                clearSelectedItem();
                boardView.dismiss();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            if (!inChatRoom) {
                // Only an emoji panel that is still showing keeps the bar expanded once the
                // keyboard is gone. Every other state collapses it.
                if (boardView.isShow() && currentItem.getId() == 4) {
                    setCollapsed(false);
                } else {
                    setCollapsed(true);
                }
            }
        }
    };

    /**
     * Detaches the callback and drops the observer, so setupKeyboardWatcher can install a new one
     * without two observers reporting into the same callback.
     */
    private void removeKeyboardWatcher() {
        if (keyboardWatcher != null) {
            keyboardWatcher.removeListener(keyboardCallback);
            keyboardWatcher = null;
        }
    }

    public KBMenuChat(Context context) {
        this(context, null, 0);
    }

    public KBMenuChat(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the first tab is chosen here. Views and collaborators are wired later by initWithViews
     * or initWithBoard, and most methods depend on that call.
     */
    public KBMenuChat(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        currentItem = MENU_ITEMS[0];
    }

    /**
     * Reads the send button's selected state, which setBtnSend controls. The button exists only
     * after a chat row has been inflated.
     */
    public boolean getBtnSend() {
        return sendButton.isSelected();
    }

    public boolean getLockView() {
        return locked;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Returns the quote shown above the field, or an empty string before a chat row exists. The
     * send button passes this value as the first argument of onSend and onSendWithEmoji.
     */
    public String getTextQuoteMsg() {
        return (quoteText != null) ? quoteText.getText().toString() : "";
    }

    public void setBoardWrite(boolean boardWrite) {
        this.boardWrite = boardWrite;
    }

    public void setBtnSend(boolean flag) {
        sendButton.setSelected(flag);
    }

    /**
     * Showing the quote only needs text set here; clearQuote hides the container and empties it
     * again.
     */
    public void setTextQuoteMsg(String text) {
        if (quoteContainer != null) quoteContainer.setVisibility(VISIBLE);
        if (quoteText != null) quoteText.setText(text);
    }

    public void setTextSumSelected(String text) {
        selectSumText.setText(text);
    }

    public void setTextToChat(String text) {
        // Flags the text as written by code, so the chat watcher will not expand a collapsed bar
        // for it.
        textSetByCode = true;
        messageInput.setText(text);
    }

    /**
     * Puts the caret after the last character; for "hello" both saved ends become 5. Because they
     * are stored, later rebuilds restore the same caret.
     */
    public void setTextToChatAndSelect(String text) {
        messageInput.setText(text);
        selectionStart = text.length();
        selectionEnd = text.length();
        restoreSelection();
    }

    /**
     * Persists the board type and leaves only one board button enabled. A type of -1 enables all
     * six; 0, 1, 2, 5, 6 or 7 disables all and re-enables its own button; any other value leaves
     * all six disabled. For example, type 5 leaves only the attach button enabled and highlighted.
     * The attach, cloud and note buttons are looked up only by setupMenuBoard.
     */
    public void setTypeAttachFileBoard(int type) {
        SessionUtil.setBoardType(activity, type);
        setAttachButtonsEnabled(type == -1);

        highlightButton(type);

        switch (type) {
            case 0:
                photoButton.setEnabled(true);
                break;
            case 1:
                videoButton.setEnabled(true);
                break;
            case 2:
                recordButton.setEnabled(true);
                break;
            case 5:
                attachButton.setEnabled(true);
                break;
            case 6:
                cloudDiskButton.setEnabled(true);
                break;
            case 7:
                writeNoteButton.setEnabled(true);
                break;
        }
    }

    /**
     * Rebuilds the bar from scratch. It clears the selection flag and the picked images and
     * videos, then either builds the board row or inflates a fresh chat row. It rewires every view
     * and listener and swaps the result in as the only child, so view references taken from an
     * earlier layout no longer belong to the shown row.
     */
    public void setupChatMenulayout(Context context) {
        selected = false;
        SelectedMediaStore.images.clear();
        SelectedMediaStore.videos.clear();

        if (boardWrite) {
            setupMenuBoard(context);
            return;
        }
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.kb_chatboxmenu, null);
        tabContainer = layout.findViewById(R.id.kb_tabmenu);
        tabOptionContainer = layout.findViewById(R.id.kb_tabmenu_option);
        expandButton = layout.findViewById(R.id.kb_expand_action);
        sendButton = layout.findViewById(R.id.kb_icSend);
        messageContainer = layout.findViewById(R.id.kb_vg_message);
        quoteContainer = layout.findViewById(R.id.vg_qoute_massage);
        quoteText = layout.findViewById(R.id.tv_quote_msg);
        quoteExitButton = layout.findViewById(R.id.imv_quote_msg_exit);
        // With an external field in a chat room, the built-in field and send button are hidden.
        // Otherwise the row's own field becomes messageInput, and restoreOnHide is armed so a
        // later keyboard hide also dismisses the panel.
        if (inChatRoom && messageInput != null) {
            messageContainer.setVisibility(GONE);
            sendButton.setVisibility(GONE);
        } else {
            messageInput = layout.findViewById(R.id.edtMessage);
            restoreOnHide = true;
            focusMessageInput();
        }
        emoticonButton = layout.findViewById(R.id.kb_icEmoticon);
        // Without tabs the emoji button is INVISIBLE rather than GONE, so it still takes its place
        // in the row.
        if (!showTabs) emoticonButton.setVisibility(View.INVISIBLE);
        photoButton = layout.findViewById(R.id.kb_icPhotomenu);
        videoButton = layout.findViewById(R.id.kb_icVideomenu);
        recordButton = layout.findViewById(R.id.kb_icRecordmenu);
        moreButton = layout.findViewById(R.id.kb_icMoremenu);
        emoticonPreviewContainer = layout.findViewById(R.id.vg_preview_emoticon);
        emoticonImage = layout.findViewById(R.id.img_emoticon);
        emoticonPreviewText = layout.findViewById(R.id.tv_emoticon);
        emojiKeyText = layout.findViewById(R.id.tv_key_emoj);
        cancelEmoticonButton = layout.findViewById(R.id.btn_cancel_emoticon);


        emoticonPreviewContainer.setVisibility(GONE);
        // The text goes back before bindChatClicks attaches this row's watcher, so a freshly
        // inflated field does not pass the restore through it. The caret is restored only when
        // there is text.
        messageInput.setText(inputText);
        if (!TextUtils.isEmpty(inputText)) {
            restoreSelection();
        }
        bindChatClicks();
        // Removing first means the bar never holds two rows; a selection row or an earlier chat
        // row is dropped here.
        removeAllViews();
        addView(layout, params);
    }

    /**
     * Builds the board-writing row. The cloud button follows cloudEnabled as it stands at this
     * moment, so setCloudEnabled must come before the row is built to take effect. The more button
     * is looked up, but bindBoardClicks gives it no listener.
     */
    public void setupMenuBoard(Context context) {
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.kb_board_write, null);
        photoButton = layout.findViewById(R.id.kb_icPhotomenu);
        videoButton = layout.findViewById(R.id.kb_icVideomenu);
        recordButton = layout.findViewById(R.id.kb_icRecordmenu);
        moreButton = layout.findViewById(R.id.kb_icMoremenu);
        attachButton = layout.findViewById(R.id.kb_ic_attach_file);
        cloudDiskButton = layout.findViewById(R.id.kb_ic_clouddisk);
        writeNoteButton = layout.findViewById(R.id.kb_ic_write_note);

        cloudDiskButton.setVisibility(cloudEnabled ? VISIBLE : GONE);
        bindBoardClicks();
        removeAllViews();
        addView(layout, params);
    }

    /**
     * Wires an external EditText passed to setMessageInput. Alt keys jump to send,
     * keyboard-committed content goes to onImageSent, and touches or clicks bring up the keyboard
     * and refresh the menu. Typed text is mirrored into inputText.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindInputListeners() {
        // Alt keys move focus to the send button
        messageInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ALT_LEFT) {
                    // Only ACTION_DOWN is consumed; the matching ACTION_UP returns false and
                    // reaches the field.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        sendButton.requestFocus();
                        return true;
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        sendButton.requestFocus();
                        return true;
                    }
                }
                return false;
            }

        });
        // Only the InputEditText subclass can toggle emoji parsing and report rich content
        // committed by the keyboard, whose content URI is forwarded. A plain EditText skips this
        // block.
        if (messageInput instanceof com.miraria.core.widget.editext.InputEditText) {
            com.miraria.core.widget.editext.InputEditText edt = (com.miraria.core.widget.editext.InputEditText) messageInput;
            edt.setEnableEmojicon(SessionUtil.isAutoParseEmoji(activity));
            edt.setKeyBoardInputCallbackListener(new com.miraria.core.widget.editext.InputEditText.KeyBoardInputCallback() {
                @Override
                public void onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                    chatListener.onImageSent(inputContentInfo.getContentUri());
                }
            });
        }
        messageInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Here touchHandled is set on the first touch and never cleared, so later touches
                // do nothing in this listener and the click listener below takes over. Returning
                // false lets the field still place the caret.
                if (!touchHandled) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        messageInput.setFocusable(true);
                        messageInput.setFocusableInTouchMode(true);
                        ChatUtils.showKeyboard(getContext(), messageInput);
                        if(boardView.isShow()) restoreOnHide = true;
                        refreshChatMenu();
                    }
                    touchHandled = true;
                }
                return false;
            }
        });
        messageInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchHandled) {
                    messageInput.setFocusable(true);
                    messageInput.setFocusableInTouchMode(true);
                    ChatUtils.showKeyboard(getContext(), messageInput);
                    if(boardView.isShow()) restoreOnHide = true;
                    refreshChatMenu();
                }
            }
        });

        // This watcher only mirrors the text. Bar collapse and send-button state belong to the
        // chat-row watcher.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                inputText = s.toString();
            }
        });
    }

    /**
     * Applies the saved caret only when the field has text and the saved end fits. With "abc", a
     * saved 1..2 selects "b", while 4..4 is skipped.
     */
    private void restoreSelection() {
        int len = messageInput.getText().length();
        if (selectionEnd <= len && len > 0) {
            messageInput.setSelection(selectionStart, selectionEnd);
        }
    }

    /**
     * Returns the popup menu to its default type and, outside board mode, restores the four chat
     * tab icons. Unlike resetIconImages, it leaves the emoji icon alone.
     */
    private void resetMenuIcons() {
        if (popupMenu != null) popupMenu.resetMenuType();
        if (!boardWrite) {
            photoButton.setImageResource(R.drawable.kb_ic_image);
            videoButton.setImageResource(R.drawable.kb_ic_video);
            recordButton.setImageResource(R.drawable.kb_ic_voice);
            moreButton.setImageResource(R.drawable.kb_ic_more);
        }
    }

    /**
     * Photo, video and record open their panel just as the chat tabs do. Attach, cloud and note
     * first notify the board listener and then go through openAttachBoard, so they open no panel
     * of their own.
     */
    private void bindBoardClicks() {

        photoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[0];
                openPanel();

            }
        });

        videoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[1];
                openPanel();
            }
        });

        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[2];
                openPanel();
            }
        });

        attachButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[5];

                if (boardListener != null) {
                    boardListener.onAttachClick();
                }

                openAttachBoard();
            }
        });

        cloudDiskButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[6];

                if (boardListener != null) {
                    boardListener.onCloudClick();
                }

                openAttachBoard();
            }
        });

        writeNoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[7];

                if (boardListener != null) {
                    boardListener.onNoteClick();
                }

                openAttachBoard();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindChatClicks() {
        photoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[0];
                openPanel();

            }
        });

        videoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[1];
                openPanel();
            }
        });

        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[2];
                openPanel();
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[3];
                openPanel();
            }
        });

        emoticonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = MENU_ITEMS[4];
                openPanel();
            }
        });

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending is handled here only for the plain chat bar; in board mode and in chat
                // rooms this button does nothing.
                if (boardWrite) return;
                if (!inChatRoom) {
                    if (sendCooldown) return;
                    // Text with a visible character is sent, with the picked emoji or sticker
                    // attached if there is one. Empty or whitespace-only text is sent only
                    // together with a picked emoji. Either way the field and quote are cleared
                    // afterwards, so "   " alone is discarded unsent. Each sent item is also
                    // recorded in EmoticonRepository.
                    if (ChatUtils.hasNonWhitespace(inputText)) {
                        if (selectedItem == null) {
                            chatListener.onSend(getTextQuoteMsg(), inputText);
                        } else {
                            EmoticonRepository.getInstance().addEmoticon(getContext(), selectedItem);
                            chatListener.onSendWithEmoji(getTextQuoteMsg(), inputText, selectedItem);
                            clearSelectedItem();
                        }
                    } else {
                        if (selectedItem != null) {
                            EmoticonRepository.getInstance().addEmoticon(getContext(), selectedItem);
                            chatListener.onSendWithEmoji(getTextQuoteMsg(), inputText, selectedItem);
                            clearSelectedItem();
                        }
                    }
                    clearQuote();
                    // Clearing the field runs the chat watcher, which collapses the bar because
                    // the text is now empty.
                    messageInput.setText("");
                    selectionStart = 0;
                    selectionEnd = 0;
                    inputText = "";

                    // The flag and the 400 ms post stop a quick second tap from sending twice. The
                    // new Handler posts to the thread running this click, which is the UI thread.
                    sendCooldown = true;

                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCooldown = false;
                        }
                    }, 400);

                }
            }
        });

        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending 5 s auto-collapse is cancelled first, so it cannot fire again after
                // this explicit collapse.
                if (boardWrite) return;
                if (!inChatRoom) {
                    if (handler != null) handler.removeCallbacks(collapseRunnable);
                    setCollapsed(true);
                }
            }
        });

        // Alt keys move focus to the send button
        messageInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ALT_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        sendButton.requestFocus();
                        return true;
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        sendButton.requestFocus();
                        return true;
                    }
                }
                return false;
            }

        });
        if (messageInput instanceof com.miraria.core.widget.editext.InputEditText) {
            com.miraria.core.widget.editext.InputEditText edt = (com.miraria.core.widget.editext.InputEditText) messageInput;
            edt.setEnableEmojicon(SessionUtil.isAutoParseEmoji(activity));
            edt.setKeyBoardInputCallbackListener(new com.miraria.core.widget.editext.InputEditText.KeyBoardInputCallback() {
                @Override
                public void onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                    chatListener.onImageSent(inputContentInfo.getContentUri());
                }
            });
        }
        messageInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN runs the focus logic once per gesture, and ACTION_UP or
                // ACTION_CANCEL re-arms it. Returning false keeps the field's normal touch
                // handling, such as caret placement.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!touchHandled) {
                        messageInput.setFocusable(true);
                        messageInput.setFocusableInTouchMode(true);
                        ChatUtils.showKeyboard(getContext(), messageInput);
                        // While a panel is showing, restoreOnHide makes the next keyboard hide
                        // dismiss it.
                        if(boardView.isShow()) restoreOnHide = true;
                        if (inChatRoom) {
                            refreshChatMenu();
                        } else {
                            // Outside a chat room, a touch drops the code-set flag, restarts the 5
                            // s auto-collapse, closes any panel and expands the bar.
                            textSetByCode = false;
                            if (handler != null) handler.removeCallbacks(collapseRunnable);
                            if (handler != null)
                                handler.postDelayed(collapseRunnable, 5000);
                            focusMessageInput();
                            applyBoardState(false);
                            setCollapsed(false);
                        }
                        touchHandled = true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    touchHandled = false;
                }
                return false;
            }
        });
        messageInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same work as the touch path, but only while touchHandled is still set.
                if (touchHandled) {
                    messageInput.setFocusable(true);
                    messageInput.setFocusableInTouchMode(true);
                    ChatUtils.showKeyboard(getContext(), messageInput);
                    if(boardView.isShow()) restoreOnHide = true;
                    if (inChatRoom) {
                        refreshChatMenu();
                    } else {
                        textSetByCode = false;
                        if (handler != null) handler.removeCallbacks(collapseRunnable);
                        if (handler != null) handler.postDelayed(collapseRunnable, 5000);

                        focusMessageInput();
                        applyBoardState(false);
                        setCollapsed(false);
                    }
                }
            }
        });
        if (chatTextWatcher != null) messageInput.removeTextChangedListener(chatTextWatcher);
        chatTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (chatListener != null) chatListener.onTextChanged(s.toString());
                inputText = s.toString();
                if (!inChatRoom) {

                    // Non-empty text expands a collapsed bar unless it came from setTextToChat.
                    // The send button is enabled only with a visible character: " " disables it
                    // and "a " enables it. Empty text collapses the bar and re-enables send, which
                    // then acts only if an emoji is picked.
                    if (!TextUtils.isEmpty(inputText)) {
                        textPresent = true;
                        if(!textSetByCode && collapsed) setCollapsed(false);

                        if (ChatUtils.hasNonWhitespace(inputText)) {
                            sendButton.setEnabled(true);
                        } else {
                            sendButton.setEnabled(false);
                        }
                    } else {
                        setCollapsed(true);
                        textPresent = false;
                        sendButton.setEnabled(true);
                    }
                }
            }
        };
        messageInput.addTextChangedListener(chatTextWatcher);

        // Tapping either the cancel icon or the preview itself drops the picked emoji or sticker
        // and hides the preview.
        cancelEmoticonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectedItem();
            }
        });

        emoticonPreviewContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectedItem();
            }
        });

        quoteExitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearQuote();
            }
        });
    }

    /**
     * Puts all five chat tab icons, including emoji, back to inactive. highlightButton calls it
     * before marking the current tab.
     */
    private void resetIconImages() {
        photoButton.setImageResource(R.drawable.kb_ic_image);
        videoButton.setImageResource(R.drawable.kb_ic_video);
        recordButton.setImageResource(R.drawable.kb_ic_voice);
        moreButton.setImageResource(R.drawable.kb_ic_more);
        emoticonButton.setImageResource(R.drawable.kb_ic_emoticon);
    }

    /**
     * Hides the panel and hands the space back to the keyboard. The window pans instead of
     * resizing, the keyboard is shown, the sheet drops to zero peek and collapses, and the board
     * is emptied. The opened flag is cleared only 250 ms later, so isOpened still reports true
     * during that gap.
     */
    private void closePopup() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final android.os.Handler handler = new android.os.Handler();

        ChatUtils.showKeyboard(getContext(), messageInput);
        sheetBehavior.setPeekHeight(0);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        boardView.removeAllViews();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boardView.setOpened(false);
            }
        }, 250);
        Logger2.logDebug("Popup", "CLOSE");
    }

    /**
     * Builds the callback given to ChatPopupMenu. It turns picker events into updates of this bar
     * and calls to whichever of chatListener and boardListener is set. It must run before
     * initWithViews creates the ChatPopupMenu.
     */
    private void initMenuListener() {
        menuListener = new ChatPopupMenu.ChatMenuCallback() {
            @Override
            public void onNoteRequested() {
                if (chatListener != null) chatListener.onNoteClick();
                if (boardListener != null) boardListener.onNoteClick();
            }

            @Override
            public void onPhotosSelected(ArrayList<String> filePaths) {
                // In a chat room or board, picked photos go to the listeners after the bar returns
                // to the chat row. In the plain chat bar the paths are not forwarded here; the
                // panel is closed instead.
                if (inChatRoom || boardWrite) {
                    returnToChatMenu();
                    if (chatListener != null) chatListener.onMediaAdded(filePaths);
                    if (boardListener != null) boardListener.onMediaAdded(filePaths);
                } else {
                    openAttachBoard();
                }
            }

            @Override
            public void onStickerSelected(EmoticonItem item) {
                // The sticker is previewed and kept as selectedItem, so the send button attaches
                // it. onStickerPicked below only previews.
                showImagePreview(Uri.parse(item.getEmojiFilePath()));
                selectedItem = item;

            }

            @Override
            public void onEmojiLongClicked(Emoji emoji) {
                showEmojiPreview(emoji);
            }

            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (chatListener != null) chatListener.onPreviewVisibility(isVisible);
                if (boardListener != null) boardListener.onPreviewVisibility(isVisible);
            }

            @Override
            public void onEmojiPicked(Emoji emoji) {
                // These locals shadow the saved-selection fields, which stay untouched. With
                // "hello" and a backward selection of 3..1, min and max give 1..3, so "el" becomes
                // the emoji. With no caret, where the start is -1, the emoji is appended.
                int selectionStart = messageInput.getSelectionStart();
                int selectionEnd = messageInput.getSelectionEnd();

                if (selectionStart < 0) {
                    messageInput.append(emoji.getUnicode());
                } else {
                    messageInput.getText().replace(
                            Math.min(selectionStart, selectionEnd),
                            Math.max(selectionStart, selectionEnd),
                            emoji.getUnicode(),
                            0,
                            emoji.getUnicode().length()
                    );
                }

                // The popup menu keeps the recent-emoji list; getRecentEmojis below reads it back
                // from there.
                popupMenu.saveRecentEmoji(emoji);
            }

            @Override
            public void onVideosSelected(ArrayList<String> videoFilePaths) {
                if (inChatRoom || boardWrite) {
                    returnToChatMenu();
                    if (chatListener != null) chatListener.onVideosAdded(videoFilePaths);
                    if (boardListener != null) boardListener.onVideosAdded(videoFilePaths);
                } else {
                    openAttachBoard();
                }
            }

            @Override
            public void onStickerPicked(EmoticonItem item) {
                showImagePreview(Uri.parse(item.getEmojiFilePath()));
            }

            @Override
            public void onEmojiTabSelected(LinkItem action) {
                saveEmojiTag(action.getLabel());
            }

            @Override
            public void onPickerClosed() {
                returnToChatMenu();
            }

            @Override
            public void onPreviewCleared() {
                if (chatListener != null) chatListener.onPreviewCleared();
                if (boardListener != null) boardListener.onPreviewCleared();
            }

            @Override
            public void onCloudRequested() {
                if (chatListener != null) chatListener.onCloudClick();
                if (boardListener != null) boardListener.onCloudClick();
            }

            @Override
            public void onLocationRequested() {
                if (chatListener != null) chatListener.onMapClick();
            }

            @Override
            public void onAttachFileRequested() {
                if (chatListener != null) chatListener.onAttachClick();
                if (boardListener != null) boardListener.onAttachClick();
            }

            @Override
            public void onPopupReset() {
                // Sends a backspace key-down to the field, which deletes the character before the
                // caret or the current selection, as the keyboard's delete key does.
                messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            @Override
            public void onKeyboardRequested() {
                // When the keyboard returns with an emoji or sticker still picked, its preview is
                // shown again. Anything that is not an EmoticonItem is cast to Emoji.
                if (selectedItem != null) {
                    setPreviewHidden(false);

                    if (selectedItem instanceof EmoticonItem) {
                        EmoticonItem item = (EmoticonItem) selectedItem;
                        showImagePreview(Uri.parse(item.getEmojiFilePath()));
                    } else {
                        Emoji emoji = (Emoji) selectedItem;
                        showEmojiPreview(emoji);
                    }
                } else {
                    clearSelectedItem();
                }
            }

            @Override
            public void onSelectionCountChanged(int count) {

            }
            @Override
            public void onVideoItemChecked(boolean isChecked, MediaItem item) {
                // Checking a video tile refreshes the selection row from the picked videos. When
                // that list empties, the bar switches back to the chat row.
                showSelectedMedia();
            }
            @Override
            public void onCategorySelected(String category) {
                // The chat side receives the category as a quote through onTextQuote, while the
                // board side receives it through onTextAdded.
                if (chatListener != null) chatListener.onTextQuote(category);
                if (boardListener != null) boardListener.onTextAdded(category);
            }

            @Override
            public void onPhotoItemChecked(boolean isChecked, PlaceSuggestion item) {
                // Checking a photo tile refreshes the selection row from the picked images,
                // falling back to the chat row when none remain.
                showSelectedPhotos();
            }

            @Override
            public void onSheetCollapsed() {
                // If the board is still marked opened but no longer shown, this collapse finishes
                // closing it and restores resize mode.
                if (boardView.isOpened() && !boardView.isShow()) {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    boardView.dismiss();
                }
            }
            @Override
            public EmojRecentList getRecentEmojis(Context context) {
                return popupMenu.getRecentEmojis(context);
            }
        };
    }

    /**
     * Restores the six board buttons to inactive. Those views are assigned only by setupMenuBoard.
     */
    private void resetBoardIcons() {
        photoButton.setImageResource(R.drawable.kb_ic_image);
        videoButton.setImageResource(R.drawable.kb_ic_video);
        recordButton.setImageResource(R.drawable.kb_ic_voice);
        attachButton.setImageResource(R.drawable.kb_ic_attach_file);
        cloudDiskButton.setImageResource(R.drawable.kb_ic_cloud_menu);
        writeNoteButton.setImageResource(R.drawable.kb_ic_write_note);
    }

    /**
     * Replaces the bar with the media selection row: a horizontal preview list, a count label, a
     * back button and a send-file button. The preview adapter is created once and reused by later
     * calls with its first listener. hideSelectPreview empties it here.
     */
    public void showSelectLayout() {
        selected = true;
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
        View select = LayoutInflater.from(getContext()).inflate(R.layout.kb_menu_select, null);
        selectContainer = select.findViewById(R.id.kb_vg_preview_media);
        previewRecycler = select.findViewById(R.id.kb_recycle_view_preview_media);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        if(previewAdapter == null) {
            previewAdapter = new MediaPreviewAdapter(getContext(), GlideHelper.getGlideRequests(getContext()));
            previewAdapter.setListener(previewListener);
        }

        previewRecycler.setLayoutManager(manager);
        previewRecycler.setItemAnimator(new DefaultItemAnimator());
        previewRecycler.setAdapter(previewAdapter);
        hideSelectPreview();

        selectSumText = select.findViewById(R.id.kb_sumSelect);
        selectSumText.setText(getContext().getString(R.string.kb_sum_select));
        backButton = select.findViewById(R.id.kb_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back rebuilds the chat row, which also clears the picked images and videos, then
                // reopens the panel and the media menu.
                setupChatMenulayout(getContext());

                applyBoardState(true);

                if (popupMenu != null) {
                    popupMenu.reopenMediaMenu();
                }
            }
        });
        sendFileButton = select.findViewById(R.id.ic_send_file);
        // In chat rooms and board mode the send-file button shows a plus icon instead.
        if (inChatRoom || boardWrite) {
            sendFileButton.setImageResource(R.drawable.kb_ic_plus_toolbar);
        }
        sendFileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the photo (0) and video (1) tabs send; other tabs do nothing here. The path
                // list is rebuilt from the picked items on each tap: images give their description
                // strings and videos their paths. The same static list goes to both listeners
                // every time and is cleared on the next tap.
                switch (currentItem.getId()) {
                    case 0:
                        SelectedMediaStore.imagePaths.clear();
                        for (PlaceSuggestion item : SelectedMediaStore.images) {
                            SelectedMediaStore.imagePaths.add(item.getDescription());
                        }
                        if (chatListener != null)
                            chatListener.onMediaAdded(SelectedMediaStore.imagePaths);
                        if (boardListener != null)
                            boardListener.onMediaAdded(SelectedMediaStore.imagePaths);
                        // After forwarding, board mode and chat rooms return to the chat row with
                        // the sheet collapsed. The plain chat bar rebuilds and closes the panel,
                        // which brings the keyboard back.
                        if (boardWrite) {
                            returnToChatMenu();
                        } else if (inChatRoom) {
                            returnToChatMenu();
                        } else {
                            resetAfterSend();
                        }

                        break;
                    case 1:
                        SelectedMediaStore.videoPaths.clear();
                        for (MediaItem item : SelectedMediaStore.videos) {
                            SelectedMediaStore.videoPaths.add(item.getPath());
                        }
                        if (chatListener != null)
                            chatListener.onVideosAdded(SelectedMediaStore.videoPaths);
                        if (boardListener != null)
                            boardListener.onVideosAdded(SelectedMediaStore.videoPaths);
                        if (boardWrite) {
                            returnToChatMenu();
                        } else if (inChatRoom) {
                            returnToChatMenu();
                        } else {
                            resetAfterSend();
                        }
                        break;
                }

            }
        });

        removeAllViews();
        addView(select, params);
    }

    /**
     * Ties sheet states to the expansion flags, the selection count and rebuilds of the chat row.
     * Nothing is registered when sheetBehavior is null, and sheetStateListener then stays null
     * when given to ChatPopupMenu. The callbacks use sheetListener and popupMenu, which
     * initWithViews assigns after this call, so sheet events must not fire before setup finishes.
     */
    public void setupBottomSheet() {
        if (sheetBehavior != null) {
            sheetStateListener = new ChatPopupMenu.ScrollPositionListener() {
                @Override
                public void onFirstVisibleChanged(int position) {
                    sheetState = position;
                }
            };
            // registers the sheet state callback
            sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState) {
                        // In the collapsed state the sheet counts as half expanded, the sheet
                        // listener is told, and the selection count is hidden.
                        case BottomSheetBehavior.STATE_COLLAPSED:

                            expanded = false;
                            draggingDown = false;
                            halfExpanded = true;
                            sheetListener.onSheetExpanded();
                            popupMenu.setCountVisible(false);
                            break;
                        case BottomSheetBehavior.STATE_DRAGGING:
                            // While the picker list is scrolled off its first item, a drag is
                            // undone by snapping back to expanded. Only a list at the top can be
                            // dragged down.
                            if (sheetState != 0) {
                                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            } else {
                                draggingDown = true;
                            }
                            break;
                        // Fully expanded shows the selection count and clears the half-expanded
                        // and dragging flags.
                        case BottomSheetBehavior.STATE_EXPANDED:
                            expanded = true;
                            draggingDown = false;
                            halfExpanded = false;
                            sheetListener.onSheetHalfExpanded();
                            popupMenu.setCountVisible(true);
                            break;
                        // Hidden rebuilds the chat row, which also clears the picked media, and
                        // resets the popup menu's type and count.
                        case BottomSheetBehavior.STATE_HIDDEN:
                            expanded = false;
                            draggingDown = false;
                            halfExpanded = false;
                            sheetListener.onSheetHidden();
                            setupChatMenulayout(getContext());
                            resetMenuIcons();
                            popupMenu.resetMenuType();
                            popupMenu.setCountVisible(false);
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            halfExpanded = false;
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // During a downward drag the panel shrinks with the sheet. A keyboard height
                    // of 800 at offset -0.25 gives 800 × 0.75 = 600 px.
                    if (slideOffset <= 0 && draggingDown) {
                        boardView.updateHeight((int) (popupMenu.getKeyboardHeight() * (1f + slideOffset)), false);
                    }
                    // At -1 the sheet is fully gone. If a panel is open or openAttachBoard asked
                    // for a collapse, the panel is dismissed, the sheet hidden, the chat row
                    // rebuilt and the window returned to resize mode.
                    if (slideOffset == -1 && (boardView.isOpened() || pendingCollapse)) {
                        pendingCollapse = false;
                        boardView.dismiss();
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        setupChatMenulayout(getContext());
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                }
            });
        }
    }

    /**
     * Clears the lock flag and re-enables the tab row and send button of the row present now. Both
     * views exist only in the chat row.
     */
    public void unlockInput() {
        locked = false;

        tabContainer.setEnabled(true);
        sendButton.setEnabled(true);
    }

    /**
     * Only the plain chat bar shows this preview. Selection mode is on for every tab except photo.
     * The picked images go in as media items and the picked videos as selected items.
     */
    public void showSelectedPreview() {
        if (!boardWrite) {
            if (!inChatRoom) {
                if (selectContainer != null) {
                    selectContainer.setVisibility(VISIBLE);
                }

                if (previewAdapter != null) {
                    previewAdapter.setSelectionMode(currentItem.getId() != 0);

                    previewAdapter.setMediaItems(SelectedMediaStore.images);
                    previewAdapter.setSelectedItems(SelectedMediaStore.videos);
                }
            }
        }
    }

    /**
     * The lock disables only the views present at this call. A later rebuild brings fresh views
     * this call never touched, while the locked flag stays set.
     */
    public void lockInput() {
        locked = true;
        tabContainer.setEnabled(false);
        sendButton.setEnabled(false);
    }

    /**
     * true refreshes from the picked videos and shows the count; false refreshes from the picked
     * photos and hides it.
     */
    public void updateMenuState(boolean show) {
        if (show) {
            showSelectedMedia();
            if (popupMenu != null) {
                popupMenu.setCountVisible(true);
            }
        } else {
            showSelectedPhotos();
            if (popupMenu != null) {
                popupMenu.setCountVisible(false);
            }
        }
    }

    public void focusMessageInput() {
        messageInput.requestFocus();
    }

    /**
     * Leaves any panel or selection row. It rebuilds the chat row, dismisses the board, resets and
     * collapses the popup menu, and returns the window to resize mode.
     */
    public void returnToChatMenu() {
        setupChatMenulayout(getContext());
        boardView.dismiss();
        popupMenu.resetMenuType();
        popupMenu.collapseSheet();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void clearQuote() {
        if (quoteContainer != null) quoteContainer.setVisibility(GONE);
        if (quoteText != null) quoteText.setText("");
    }

    /**
     * The preview is hidden before the picked item is dropped; the send button reads selectedItem
     * to decide what to attach.
     */
    public void clearSelectedItem() {
        setPreviewHidden(true);
        selectedItem = null;
    }

    public void hideSelectPreview() {
        if (!boardWrite) {
            if (!inChatRoom) {
                if (selectContainer != null) selectContainer.setVisibility(GONE);
                if (previewAdapter != null) previewAdapter.clearItems();
            }
        }
    }

    /**
     * Unlike returnToChatMenu, this ends in closePopup, so the keyboard comes back instead of the
     * window returning to resize mode.
     */
    public void resetAfterSend() {
        setupChatMenulayout(getContext());
        resetMenuIcons();
        closePopup();
    }

    /**
     * Closes whatever the sheet shows. When expanded, it only collapses the sheet and hides the
     * album, leaving pendingCollapse for onSlide to finish. Otherwise it switches to resize mode,
     * and then either rebuilds the chat row (no peek) or hides the sheet and zeroes its peek.
     * Finally it empties, resets and dismisses the board.
     */
    public void openAttachBoard() {
        pendingCollapse = true;

        if (expanded) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            popupMenu.hideAlbum();
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            if (sheetBehavior.getPeekHeight() == 0) {
                // The caret is saved before the rebuild so setupChatMenulayout can put it back,
                // which it does only when there is text.
                selectionStart = messageInput != null ? messageInput.getSelectionStart() : 0;
                selectionEnd = messageInput != null ? messageInput.getSelectionEnd() : 0;
                popupMenu.closeRecordMenu();
                setupChatMenulayout(getContext());
                resetMenuIcons();
            } else {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                sheetBehavior.setPeekHeight(0);
            }
            boardView.removeAllViews();
            popupMenu.resetMenuType();
            boardView.dismiss();
        }
    }

    /**
     * With picked videos, the selection row is inflated once and labelled with the count: 3 videos
     * give the kb_sum_select text followed by " 3". With none, the chat row returns with the
     * current tab highlighted.
     */
    public void showSelectedMedia() {
        if (!SelectedMediaStore.videos.isEmpty()) {
            if (!selected) {
                showSelectLayout();
            }
            setTextSumSelected(getContext().getString(R.string.kb_sum_select) + " " + SelectedMediaStore.videos.size());
            showSelectedPreview();
        } else {
            setupChatMenulayout(getContext());
            highlightButton(currentItem.getId());
        }
    }

    /**
     * Same flow as showSelectedMedia, but counting the picked images.
     */
    public void showSelectedPhotos() {
        if (!SelectedMediaStore.images.isEmpty()) {
            if (!selected) {
                showSelectLayout();
            }
            setTextSumSelected(getContext().getString(R.string.kb_sum_select) + " " + SelectedMediaStore.images.size());
            showSelectedPreview();
        } else {
            setupChatMenulayout(getContext());
            highlightButton(currentItem.getId());
        }
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * Collapsed shows and enables the tab option row, hides the expand button and uses the short
     * hint. Expanded does the reverse with the full hint and resets the icons. Board mode is
     * ignored, since its row has none of these views.
     */
    private void setCollapsed(boolean collapsed) {
        if(boardWrite) return;
        this.collapsed = collapsed;
        messageInput.setHint(getContext().getString(collapsed ? R.string.kb_hintchatcollapse : R.string.kb_hintchat));

        expandButton.setEnabled(!collapsed);
        tabOptionContainer.setEnabled(collapsed);

        tabOptionContainer.setVisibility(collapsed ? VISIBLE : GONE);
        expandButton.setVisibility(collapsed ? GONE : VISIBLE);

        if (!collapsed) resetMenuIcons();
    }

    /**
     * With false, a showing panel is closed and marked closed at once, ahead of closePopup's
     * delayed reset. With true, the current tab's panel opens only if none is opened, and
     * restoreOnHide is disarmed so a keyboard hide will not dismiss the new panel. Both cases
     * re-highlight the current tab.
     */
    private void applyBoardState(boolean open) {
        if (!open) {
            if (boardView.isShow()) {
                closePopup();
                boardView.setOpened(false);
            }
        } else {
            if (!boardView.isOpened()) {
                openPanelFor(currentItem);
                restoreOnHide = false;
                if(messageInput!=null) messageInput.setFocusable(true);
            }
        }

        highlightButton(currentItem.getId());
    }

    /**
     * Adopts an external message field, ignoring null. It restores the mirrored text and caret and
     * then attaches the listeners from bindInputListeners, not the chat-row ones.
     */
    public void setMessageInput(EditText editText) {
        if (editText == null) return;
        messageInput = editText;
        messageInput.setText(inputText);
        restoreSelection();
        bindInputListeners();
    }

    private void setAttachButtonsEnabled(boolean enabled) {
        photoButton.setEnabled(enabled);
        videoButton.setEnabled(enabled);
        recordButton.setEnabled(enabled);
        attachButton.setEnabled(enabled);
        cloudDiskButton.setEnabled(enabled);
        writeNoteButton.setEnabled(enabled);
    }

    /**
     * When a panel is showing, the chat row is rebuilt and the panel closed, which also brings the
     * keyboard up.
     */
    public void refreshChatMenu() {
        resetMenuIcons();
        if (boardView.isShow()) {
            setupChatMenulayout(getContext());
            closePopup();
        }
    }

    /**
     * Clears the image so only the emoji character and its description key show. It does nothing
     * until a chat row has assigned the preview views.
     */
    public void showEmojiPreview(Emoji emoji) {
        if (emoticonPreviewContainer != null) {
            emoticonPreviewContainer.setVisibility(VISIBLE);
            emoticonImage.setImageBitmap(null);
            emoticonPreviewText.setText(emoji.getUnicode());
            emojiKeyText.setText(emoji.getEmojDescriptionKey());
        }
    }

    public void setNoteEnabled(boolean enabled) {
        this.noteEnabled = enabled;
    }

    public void setCloudEnabled(boolean enabled) {
        this.cloudEnabled = enabled;
    }

    /**
     * Clears both text views and loads the image through Glide into the preview. Like
     * showEmojiPreview, it needs the chat row's preview views.
     */
    public void showImagePreview(Uri iconFile) {
        if (emoticonPreviewContainer != null) {
            emoticonPreviewContainer.setVisibility(VISIBLE);
            emoticonPreviewText.setText("");
            emojiKeyText.setText("");
            GlideHelper.getGlideRequests(activity).load(iconFile).into(emoticonImage);
        }
    }

    public void forwardAttachment(MessageGroup item) {
        if (popupMenu != null) {
            popupMenu.applyMenuSelection(item);
        }
    }

    public void setPreviewHidden(boolean hide) {
        if (emoticonPreviewContainer != null) emoticonPreviewContainer.setVisibility(hide ? GONE : VISIBLE);
    }

    /**
     * Resets every icon of the current row's set, then marks the button for id as active; for
     * example, 2 lights the record icon. An id outside 0..7 leaves all icons inactive.
     */
    private void highlightButton(int id) {
        if (boardWrite) {
            resetBoardIcons();
        } else {
            resetIconImages();
        }

        switch (id) {
            case 0:
                photoButton.setImageResource(R.drawable.kb_ic_image_active);
                break;
            case 1:
                videoButton.setImageResource(R.drawable.kb_ic_video_active);
                break;
            case 2:
                recordButton.setImageResource(R.drawable.kb_ic_voice_active);
                break;
            case 3:
                moreButton.setImageResource(R.drawable.kb_ic_more_active);
                break;
            case 4:
                emoticonButton.setImageResource(R.drawable.kb_ic_emoticon);
                break;
            case 5:
                attachButton.setImageResource(R.drawable.kb_ic_attach_file_active);
                break;
            case 6:
                cloudDiskButton.setImageResource(R.drawable.kb_ic_clouddisk_active);
                break;
            case 7:
                writeNoteButton.setImageResource(R.drawable.kb_ic_write_note_active);
                break;
        }
    }

    /**
     * Outside board mode, the tab id is persisted. The emoji tab resolves its saved tab tag,
     * falling back to "TAG_EMOJ_UNICODE" when the EMOTICON api is not supported; other tabs drop
     * any picked emoji. applyBoardState then opens the panel through openPanelFor if none is open,
     * so a first open calls openMenu twice: once with false and once with true.
     */
    public void openPanel() {
        if (!boardWrite) {
            SessionUtil.setCurrentItem(activity, currentItem.getId());
            if (currentItem.getId() == 4) {
                String tag = SessionUtil.getEmojiExtendsTab(getContext());
                if (!SessionUtil.hasSupportApi(activity, "EMOTICON")) {
                    tag = "TAG_EMOJ_UNICODE";
                }
                currentItem.setName(tag);
            } else {
                clearSelectedItem();
            }
        }
        applyBoardState(true);
        popupMenu.openMenu(true, currentItem, cloudEnabled, noteEnabled, multiSelect);
    }

    /**
     * Only the emoji tab keeps and persists a tab tag; other tabs ignore it.
     */
    private void saveEmojiTag(String tag) {
        if (currentItem.getId() == 4) {
            currentItem.setName(tag);
            SessionUtil.setEmojiTag(activity, currentItem.getName());
        }
    }

    /**
     * Order matters here. The activity, panel view and sheet come first because setupBottomSheet
     * and initMenuListener use them. The message field stays null unless in a chat room or board
     * mode. The row, handler, collapse runnable, popup menu, saved tab and keyboard watcher
     * follow. The saved tab index must lie in 0..7. The popup menu receives the tab that was
     * current before the saved index is applied.
     */
    public void initWithViews(View rootView, Activity activity, EditText messageInput, boolean inChatRoom, boolean showTabs, ViewGroup sheetContainer, View bottomSheet, View tabMenuBoard, KBView kbView, SheetListener listener, ChatListener chatListener, MediaPreviewAdapter.PreviewListener previewListener) {
        this.activity = activity;
        boardView = kbView;
        this.sheetContainer = sheetContainer;
        sheetBehavior = BottomSheetBehavior.from(this.sheetContainer);
        setupBottomSheet();
        initMenuListener();
        sheetListener = listener;
        this.previewListener = previewListener;

        this.inChatRoom = inChatRoom;
        this.showTabs = showTabs;
        this.messageInput = null;

        if (inChatRoom && messageInput != null) this.messageInput = messageInput;

        if (boardWrite) this.messageInput = messageInput;

        // In board mode and chat rooms, the picker's done label is hidden and its plus icon shown.
        if (boardWrite || inChatRoom) {
            View tvDone = tabMenuBoard.findViewById(R.id.tv_choose_done);
            tvDone.setVisibility(GONE);
            View icPlus = tabMenuBoard.findViewById(R.id.kb_ic_plus);
            icPlus.setVisibility(VISIBLE);
        }

        setupChatMenulayout(activity);
        resetMenuIcons();
        handler = new Handler();
        collapseRunnable = new CollapseRunnable(this);
        this.chatListener = chatListener;
        popupMenu = new ChatPopupMenu(rootView, this.activity, menuListener, this.chatListener, boardListener, this.sheetContainer, tabMenuBoard, currentItem, bottomSheet, sheetBehavior, boardView, sheetStateListener);
        int current = SessionUtil.getCurrentItem(this.activity);
        currentItem = MENU_ITEMS[current];
        setupKeyboardWatcher((ViewGroup) rootView);
    }

    /**
     * boardWrite is set before initWithViews, so its setupChatMenulayout builds the board row.
     * There is no chat or preview listener, and tabMenuChat is passed in the bottom-sheet
     * position.
     */
    public void initWithBoard(View rootView, Activity activity, EditText messageInput, ViewGroup sheetContainer, View tabMenuChat, View tabMenuBoard, KBView kbView, SheetListener listener, BoardListener boardListener) {
        setBoardWrite(true);
        this.boardListener = boardListener;
        initWithViews(rootView, activity, messageInput, false, false, sheetContainer, tabMenuChat, tabMenuBoard, kbView, listener, null, null);
        this.messageInput = messageInput;
    }

    /**
     * Swaps the keyboard for the panel. The window pans, the keyboard is hidden, the menu opens
     * and the board is shown at keyboard height so the panel takes the keyboard's place. The
     * context must be an Activity for the cast to work.
     */
    private void openPanelFor(TagItem item) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ChatUtils.hideKeyboard((Activity) getContext());
        popupMenu.openMenu(false, item, cloudEnabled, noteEnabled, multiSelect);
        boardView.setShow(true);
        Logger2.logDebug("Popup", "SHOW");
        boardView.updateHeight(popupMenu.getKeyboardHeight(), false);
    }

    /**
     * Does nothing without a context or a message field.
     */
    public void hideKeyboard(Context context) {
        if (context != null && messageInput != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        }
    }

    /**
     * Any earlier observer is detached first, so repeated setup leaves a single observer on the
     * given root.
     */
    private void setupKeyboardWatcher(ViewGroup rootView) {
        removeKeyboardWatcher();
        keyboardWatcher = new KeyboardHeightObserver(rootView);
        keyboardWatcher.addListener(keyboardCallback);
    }

    /**
     * Receives the bottom sheet's state changes from setupBottomSheet's callback.
     */
    public interface SheetListener {
        void onSheetHalfExpanded();

        void onSheetExpanded();

        void onSheetHidden();
    }

    /**
     * Receives chat-bar events. The first argument of onSend and onSendWithEmoji carries the
     * current quote text, which is empty when no quote is shown.
     */
    public interface ChatListener {
        void onSend(String categoryTag, String msg);

        void onSendWithEmoji(String categoryTag, String msg, IEmoj item);

        void onTextChanged(String text);

        void onMediaAdded(ArrayList<String> filePaths);

        void onSelectionCleared();

        void onSelectionChanged();

        void onPreviewVisibility(boolean isVisible);

        void onImageSent(Uri file);

        void onVideosAdded(ArrayList<String> videoFilePaths);

        void onNoteClick();

        void onTextQuote(String text);

        void onAttachClick();

        void onPreviewHidden();

        void onPreviewCleared();

        void onCloudClick();

        /** The location item of the more menu; screens without a map ignore it. */
        default void onMapClick() {
        }

        /** The picker's camera tiles; screens without a camera ignore them. */
        default void onCameraClick() {
        }

        default void onCameraVideoClick() {
        }
    }

    /**
     * The board-mode counterpart of ChatListener; onTextAdded receives the categories that the
     * chat side gets through onTextQuote.
     */
    public interface BoardListener {
        void onMediaAdded(ArrayList<String> filePaths);

        void onSelectionCleared();

        void onSelectionChanged();

        void onPreviewVisibility(boolean isVisible);

        void onAttachClick();

        void onVideosAdded(ArrayList<String> videoFilePaths);

        void onNoteClick();

        void onTextAdded(String text);

        void onPreviewHidden();

        void onPreviewCleared();

        void onCloudClick();

        /** The picker's camera tiles; screens without a camera ignore them. */
        default void onCameraClick() {
        }

        default void onCameraVideoClick() {
        }
    }

    /**
     * Posted 5 s after the field is touched outside a chat room, and cancelled by a new touch or
     * the expand button. It holds the view weakly, so a pending post does not keep it reachable,
     * and collapses the bar only if the field is empty when it runs.
     */
    private static class CollapseRunnable implements Runnable {
        private WeakReference<KBMenuChat> chatRef;

        CollapseRunnable(KBMenuChat chat) {
            chatRef = new WeakReference<>(chat);
        }

        @Override
        public void run() {
            KBMenuChat chat = chatRef.get();
            if (chat != null && TextUtils.isEmpty(chat.messageInput.getText().toString()))
                chat.setCollapsed(true);
        }
    }
}
