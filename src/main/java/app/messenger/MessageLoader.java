/*
 * Background loader that reads one page of a chat room's messages into Message2 items and marks
 * how the list should render them: where a sender group ends, which messages show a profile, and
 * where a day begins. loadInBackground picks the path from the fast server-history setting.
 * loadFromStart walks the cursor forward from startIndex, while loadFromEnd walks a page from
 * queryMessagesBefore from its last row back to its first. Both run a similar grouping pass that
 * carries previous-item state across loop turns, close the cursor in finally, and log the elapsed
 * time.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Patterns;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageLoader<E> extends BaseLoader {

    /**
     * A negative room id makes both loaders return an empty list without querying.
     */
    private long roomId;
    private int startIndex;
    private int pageSize;
    /**
     * When zero, loadFromEnd overwrites startIndex to 0 and pageSize to 20, and the overwritten
     * values stay for any later call on this loader.
     */
    private long anchorNumber;

    public MessageLoader(Context context, long roomId, String roomKey, int startIndex, int pageSize, long anchorNumber) {
        super(context);
        this.roomId = roomId;
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.anchorNumber = anchorNumber;
    }

    private List loadFromStart() {
        long start = System.currentTimeMillis();
        Vector<Message2> lstMessages = new FileItemList();
        if (roomId < 0) {
          return lstMessages;
        }

        // Scratch Calendar handed to TimeUtils for each day comparison.
        Calendar preTime = Calendar.getInstance();
        Cursor cursor = null;
        try {
            cursor = ChatDataAccess.getInstance()
                                   .queryMessages(getContext(), roomId, startIndex, pageSize);

            if (cursor != null && cursor.moveToFirst()) {

                Message2 msgItem = null;
                Message2 prevMsgItem = null;
                Message2 firstDayMsgItem = null;
                Message2 firstGroupMsgItem = null;
                Message2 prevGroupMsgItem = null;

                // Read once per load; messages whose sender key equals it count as the current
                // user's own.
                String myKey = getCurrentUserKey();

                while (true) {
                    msgItem = new Message2(cursor);

                    if (firstDayMsgItem == null) {
                        firstDayMsgItem = msgItem;
                    }

                    // end the previous group when the sender changes
                    if (prevMsgItem != null && !prevMsgItem.getSenderKey().equals(msgItem.getSenderKey())) {
                        prevMsgItem.setGroupEnd(true);
                    }

                    // Worked example for senders A, A, B, none of them mine: A1 gets a profile and
                    // starts the group, A2 changes nothing, and B ends A2's group and gets a
                    // profile. A message from the current user never shows a profile, is marked
                    // dirty when its sender differs from the previous item, and resets
                    // firstGroupMsgItem so the next message from someone else gets a profile
                    // again.
                    boolean isMyMessage = msgItem.getSenderKey().equals(myKey);
                    if (!isMyMessage) {
                        if (firstGroupMsgItem == null) {
                            // show name & photo for first group message
                            msgItem.setShowProfile(true);
                            firstGroupMsgItem = msgItem;
                        } else {
                            // prevGroupMsgItem always holds the same item as prevMsgItem, since
                            // both are set together at the bottom of the loop.
                            if (prevGroupMsgItem != null && !msgItem.getSenderKey()
                                        .equals(prevGroupMsgItem.getSenderKey())) {
                                // show name & photo for first group message
                                msgItem.setShowProfile(true);
                                firstGroupMsgItem = msgItem;
                            }
                        }
                    } else {
                        if (prevMsgItem != null && !msgItem.getSenderKey()
                                                           .equals(prevMsgItem.getSenderKey())) {
                            msgItem.setDirty(true);
                        }

                        msgItem.setShowProfile(false);

                        firstGroupMsgItem = null;
                    }

                    // Skipped for the first row. When isEarlierDay is true between the current
                    // day's first item and this one, that first item is marked readed and shows a
                    // profile, the previous item ends its group, and this message opens the new
                    // day.
                    if (lstMessages.size() > 0) {
                        if (TimeUtils.isEarlierDay(preTime, firstDayMsgItem.getTime(), msgItem.getTime())) {
                            firstDayMsgItem.setReaded(true);
                            firstDayMsgItem.setShowProfile(true);
                            if(prevMsgItem != null) {
                                prevMsgItem.setGroupEnd(true);
                            }
                            firstDayMsgItem = msgItem;
                        }
                    }

                    // Sendable messages get their detail through a second query on the
                    // MessageDetail content URI with the message id appended; the detail is
                    // attached only if hasValidId, and that cursor is closed here.
                    if (msgItem.isSendableType()) {
                        Uri messageUri = MessageDetail.messagesUri;
                        messageUri = Uri.withAppendedPath(messageUri, "" + msgItem.getMessageId());
                        Cursor fileCursor = getContext().getContentResolver().query(messageUri, null, null, null, null);
                        if (fileCursor != null) {
                            if (fileCursor.moveToFirst()) {
                                MessageDetail messageDetail = new MessageDetail(fileCursor);
                                if (messageDetail.hasValidId()) {
                                    msgItem.setFile(messageDetail);
                                }
                            }
                            fileCursor.close();
                        }
                    }

                    lstMessages.add(msgItem);

                    // After the last row, the open day's first item gets the same marks as at a
                    // day change, and the last message always ends a group.
                    if(!cursor.moveToNext()) {
                        if (firstDayMsgItem != null) {
                            firstDayMsgItem.setReaded(true);
                            firstDayMsgItem.setShowProfile(true);
                        }
                        msgItem.setGroupEnd(true);
                        break;
                    }

                    prevMsgItem = msgItem;
                    prevGroupMsgItem = prevMsgItem;
                }
            }
        } finally {
            if(cursor != null) cursor.close();
        }

        long end = System.currentTimeMillis();
        long result = end - start;
        Logger2.logDebug("MessageLoader", "Finished Load Messages in Time: " + result );

        return lstMessages;
    }

    /**
     * Falls back to an empty string when AccountStore returns no account.
     */
    private String getCurrentUserKey() {
        String retValue = "";

        Account account = AccountStore.getAccount(super.getContext());
        if (account != null) {
            retValue = account.getUserKey();
        }

        return retValue;
    }

    /**
     * The fast-history setting picks between paging backward from an anchor and paging forward
     * from startIndex.
     */
    @Override
    public List loadInBackground() {
        // The setting is read on every load, so changing it switches the path from the next load
        // on.
        if (SessionUtil.isServerHistoryUseFast(super.getContext())) {
            List messages = loadFromEnd();
            return messages;
        }

        List lstResult = loadFromStart();

        return lstResult;
    }

    private List loadFromEnd() {

        long start = System.currentTimeMillis();
        Vector<Message2> lstMessages = new FileItemList();
        if (roomId < 0) {
            return lstMessages;
        }

        Calendar preTime = Calendar.getInstance();
        Cursor cursor = null;

        // no anchor: load the latest page
        if (anchorNumber == 0) {
            startIndex = 0;
            pageSize = 20;
        }

        try {
            cursor = ChatDataAccess.getInstance()
                    .queryMessagesBefore(getContext(), roomId, startIndex, pageSize, anchorNumber);

            // Rows are read from last to first, so the list holds them in the reverse of the
            // cursor's order, and the previous item is the row after in the cursor.
            if (cursor != null && cursor.moveToLast()) {

                Message2 msgItem = null;
                Message2 prevMsgItem = null;
                Message2 firstDayMsgItem = null;
                Message2 firstGroupMsgItem = null;
                Message2 prevGroupMsgItem = null;
                String myKey = getCurrentUserKey();

                while (true) {
                    msgItem = new Message2(cursor);

                    if (msgItem.getType() == 1 &&
                            !msgItem.hasLinkUrl())
                    {
                        Pattern r = Patterns.WEB_URL;
                        Matcher m = r.matcher(msgItem.getContent());
                        if (m.find()) {
                            String strUrl = m.group();
                            if (strUrl.startsWith("http://") || strUrl.startsWith("https://")) {
                                msgItem.setLinkUrl(strUrl);
                            }
                        }
                    }

                    // The read count is lowered by one when an account exists and the sender is
                    // neither among the reader keys nor the current user, and by one more if
                    // needsMarkAsReaded; a count of 3 with both cases is stored as 1. The account
                    // is looked up again for every row.
                    int readCount = msgItem.getReadCount();
                    Account account = AccountStore.getAccount(getContext());
                    if(account != null) {
                        if(!msgItem.getReaderKeys().contains(msgItem.getSenderKey())
                                && !account.getUserKey().equals(msgItem.getSenderKey())) {
                            readCount--;
                        }
                    }
                    if(msgItem.needsMarkAsReaded()) {
                        readCount--;
                    }
                    msgItem.setReadCount(readCount);

                    if (firstDayMsgItem == null) {
                        firstDayMsgItem = msgItem;
                    }

                    // The minute check only applies while the previous item's time is below
                    // 90000000000000L; at or above it, only a sender change ends the group.
                    if (prevMsgItem != null) {

                        // end the previous group when the sender changes or the time check splits it
                        if ((!prevMsgItem.getSenderKey()
                                         .equals(msgItem.getSenderKey())) ||
                                ((prevMsgItem.getTime() < 90000000000000L) &&
                                         TimeUtils.isEarlierMinute(preTime, prevMsgItem.getTime(), msgItem.getTime())))
                        {
                            prevMsgItem.setGroupEnd(true);
                        }
                    }

                    boolean isMyMessage = msgItem.getSenderKey().equals(myKey);
                    if (!isMyMessage) {
                        if (firstGroupMsgItem == null) {
                            // show name & photo for first group message
                            msgItem.setShowProfile(true);
                            // For a profile-showing message whose sender differs from the previous
                            // item, setEncrypted receives whether its time is below
                            // 90000000000000L, but only when isThirtyMinutesApart is true;
                            // otherwise setEncrypted is not called.
                            if (prevGroupMsgItem != null
                                    && !msgItem.getSenderKey().equals(prevGroupMsgItem.getSenderKey())
                                    && TimeUtils.isThirtyMinutesApart(prevGroupMsgItem.getTime(), msgItem.getTime())) {
                                msgItem.setEncrypted(msgItem.getTime() < 90000000000000L);
                            }
                            firstGroupMsgItem = msgItem;
                        } else {
                            if (prevGroupMsgItem != null && !msgItem.getSenderKey()
                                        .equals(prevGroupMsgItem.getSenderKey())) {
                                // show name & photo for first group message
                                msgItem.setShowProfile(true);

                                if (TimeUtils.isThirtyMinutesApart(prevGroupMsgItem.getTime(), msgItem.getTime())) {
                                    msgItem.setEncrypted(msgItem.getTime() < 90000000000000L);
                                }
                                firstGroupMsgItem = msgItem;
                            }
                        }
                    } else {
                        if (prevMsgItem != null && !msgItem.getSenderKey()
                                                           .equals(prevMsgItem.getSenderKey()))
                        {
                            msgItem.setDirty(true);
                        }

                        msgItem.setShowProfile(false);

                        firstGroupMsgItem = null;
                    }

                    // Same day split as in the forward loader, except that the readed, profile and
                    // group-end marks are set to whether the day's first item's time is below
                    // 90000000000000L, so they can also be cleared.
                    if (lstMessages.size() > 0) {
                        if (TimeUtils.isEarlierDay(preTime, firstDayMsgItem.getTime(), msgItem.getTime())) {
                            boolean isTrue = firstDayMsgItem.getTime() < 90000000000000L;
                            firstDayMsgItem.setReaded(isTrue);
                            firstDayMsgItem.setShowProfile(isTrue);

                            if (prevMsgItem != null) {
                                prevMsgItem.setGroupEnd(isTrue);
                            }

                            firstDayMsgItem = msgItem;
                        }
                    }

                    // The file detail is built from the same cursor row rather than from a
                    // separate query, and it is attached only if hasValidId.
                    if (msgItem.isSendableType()) {
                        MessageDetail messageDetail = new MessageDetail(cursor);
                        if (messageDetail.hasValidId()) {
                            msgItem.setFile(messageDetail);
                        }
                    }

                    lstMessages.add(msgItem);

                    // The closing marks mirror the day split: the open day's first item gets the
                    // below-threshold flag, while the last message ends its group unconditionally.
                    if(!cursor.moveToPrevious()) {
                        if (firstDayMsgItem != null) {
                            boolean isTrue = firstDayMsgItem.getTime() < 90000000000000L;
                            firstDayMsgItem.setReaded(isTrue);
                            firstDayMsgItem.setShowProfile(isTrue);
                        }
                        msgItem.setGroupEnd(true);

                        break;
                    }

                    prevMsgItem = msgItem;
                    prevGroupMsgItem = prevMsgItem;
                }
            }
        } finally {
            if(cursor != null) cursor.close();
        }

        long end = System.currentTimeMillis();
        long result = end - start;
        Logger2.logDebug("MessageLoader", "Finished Load Messages in Time: " + result );

        return lstMessages;
    }

}
