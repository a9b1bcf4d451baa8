package com.miraria.globalmessenger.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import app.messenger.ActionResultHandler;
import app.messenger.AlertRoomHandler;
import app.messenger.BookmarkDeleteHandler;
import app.messenger.BookmarkListHandler;
import app.messenger.BookmarkResultHandler;
import app.messenger.ChatMessageHandler;
import app.messenger.ChatMessagePacket;
import app.messenger.ChatRoomBoardAlarmHandler;
import app.messenger.ChatRoomNewMessageRequest;
import app.messenger.ChatRoomOutRequest;
import app.messenger.ChatRoomRequest;
import app.messenger.ChatStatusHandler;
import app.messenger.ClientSession;
import app.messenger.CloseStatusParser;
import app.messenger.CloudFileHandler;
import app.messenger.CompanyGroupParser;
import app.messenger.CompanyUserParser;
import app.messenger.ConnectionManager;
import app.messenger.ContactSyncHandler;
import app.messenger.ContactSyncHandler2;
import app.messenger.ContactSyncHandler3;
import app.messenger.ContactUpdateHandler;
import app.messenger.ContextData;
import app.messenger.DeptConfigHandler;
import app.messenger.EmptyParserFactory;
import app.messenger.FavoriteHandler;
import app.messenger.FavoriteRequest;
import app.messenger.FavouriteSyncHandler;
import app.messenger.FileDownloadFinishedHandler;
import app.messenger.FileDownloadHandler;
import app.messenger.FileFinishRequest;
import app.messenger.FileFinishedHandler;
import app.messenger.FileMessageHandler;
import app.messenger.FileReceivedHandler;
import app.messenger.FileRequestMessage;
import app.messenger.FileRequestParser;
import app.messenger.FileSaveHandler;
import app.messenger.FileSendHandler;
import app.messenger.FileSendHandler2;
import app.messenger.FileSendResultHandler;
import app.messenger.FileStatusHandler;
import app.messenger.FileTcpTask;
import app.messenger.FileUploadHandler;
import app.messenger.FileWantHandler;
import app.messenger.FolderCreateHandler;
import app.messenger.FolderUserDeleteHandler;
import app.messenger.GetFilesHandler;
import app.messenger.GroupDeleteHandler;
import app.messenger.GroupRecordHandler;
import app.messenger.GroupRecordHandler2;
import app.messenger.HelpCallHandler;
import app.messenger.IncomingMessageHandler;
import app.messenger.ItemUpdateHandler;
import app.messenger.ListResultHandler;
import app.messenger.ListResultHandler2;
import app.messenger.LiveAlarmHandler;
import app.messenger.LiveRequest;
import app.messenger.LogonStatusParser;
import app.messenger.MarkReadHandler;
import app.messenger.MemoEventHandler;
import app.messenger.MemoNotificationHandler;
import app.messenger.MemoReceiveParser;
import app.messenger.MessageDeleteHandler;
import app.messenger.MessageFileHandler;
import app.messenger.MessageReadHandler;
import app.messenger.MessageSendResultHandler;
import app.messenger.NewDataRequest;
import app.messenger.NewRoomHandler;
import app.messenger.NicknameHandler;
import app.messenger.NicknameHandler2;
import app.messenger.NicknameRequestBody;
import app.messenger.NoticeHandler;
import app.messenger.NoticeResultHandler;
import app.messenger.PacketHandler;
import app.messenger.PendingListHandler;
import app.messenger.PushEnableHandler;
import app.messenger.PushKeywordDeleteHandler;
import app.messenger.PushKeywordHandler;
import app.messenger.PushKeywordResultHandler;
import app.messenger.ReadStateHandler;
import app.messenger.ReloadHandler;
import app.messenger.RoomCreateHandler;
import app.messenger.RoomCreateRequest;
import app.messenger.RoomInviteHandler;
import app.messenger.RoomInviteMessage;
import app.messenger.RoomListHandler;
import app.messenger.RoomNameHandler;
import app.messenger.RoomNewMsgCountHandler;
import app.messenger.RoomNewMsgCountRequest;
import app.messenger.RoomOneHandler;
import app.messenger.RoomOutHandler;
import app.messenger.RoomOutHandler2;
import app.messenger.RoomTagHandler;
import app.messenger.RoomUpdateHandler;
import app.messenger.ServerAddress;
import app.messenger.SessionDuplicateHandler;
import app.messenger.SessionExpiredHandler;
import app.messenger.SessionExpiredHandler2;
import app.messenger.SessionExpiredHandler3;
import app.messenger.SessionStatusHandler;
import app.messenger.ShortcutsHandler;
import app.messenger.SipAnswerHandler;
import app.messenger.SipCallHandler;
import app.messenger.SipCallHandler2;
import app.messenger.SipHangupHandler;
import app.messenger.SipHangupHandler2;
import app.messenger.SipIncomingCallHandler;
import app.messenger.SipMemberHandler;
import app.messenger.SipResultHandler;
import app.messenger.SipStatusHandler;
import app.messenger.StatusHandler;
import app.messenger.StatusHandler2;
import app.messenger.SyncStateHandler;
import app.messenger.TalkHistoryHandler;
import app.messenger.ThumbnailHandler;
import app.messenger.TypingHandler;
import app.messenger.UnreadCountHandler;
import app.messenger.UserAddHandler;
import app.messenger.UserFolderUpdateHandler;
import app.messenger.UserListRequest;
import app.messenger.UserModInfoHandler;
import app.messenger.UserStatusRequest;
import com.miraria.globalmessenger.client.packetver2.AgreeItemRequest;
import com.miraria.globalmessenger.client.packetver2.AlarmDocParser;
import com.miraria.globalmessenger.client.packetver2.AlarmGroupSipPacket;
import com.miraria.globalmessenger.client.packetver2.AlarmPacket;
import com.miraria.globalmessenger.client.packetver2.AlertRoomPacket;
import com.miraria.globalmessenger.client.packetver2.BookmarkAddPacket;
import com.miraria.globalmessenger.client.packetver2.BookmarkDeletePacket;
import com.miraria.globalmessenger.client.packetver2.BookmarkRequest;
import com.miraria.globalmessenger.client.packetver2.CancelMessagePacket;
import com.miraria.globalmessenger.client.packetver2.ChatRoomBoardAlarmRequest;
import com.miraria.globalmessenger.client.packetver2.ChatRoomNamePacket;
import com.miraria.globalmessenger.client.packetver2.CloseParser;
import com.miraria.globalmessenger.client.packetver2.CloudFileMessage;
import com.miraria.globalmessenger.client.packetver2.CompanyGroupXmlParser;
import com.miraria.globalmessenger.client.packetver2.CompanyUserXmlParser;
import com.miraria.globalmessenger.client.packetver2.CreateGroupSipPacket;
import com.miraria.globalmessenger.client.packetver2.DefaultParser;
import com.miraria.globalmessenger.client.packetver2.DefaultParser2;
import com.miraria.globalmessenger.client.packetver2.DeleteFolderPacket;
import com.miraria.globalmessenger.client.packetver2.FavoritePacket;
import com.miraria.globalmessenger.client.packetver2.FavoriteRoomPacket;
import com.miraria.globalmessenger.client.packetver2.FavoriteUserListPacket;
import com.miraria.globalmessenger.client.packetver2.FileFinishPacket;
import com.miraria.globalmessenger.client.packetver2.FileFinishPacket2;
import com.miraria.globalmessenger.client.packetver2.FileRequestXmlParser;
import com.miraria.globalmessenger.client.packetver2.FileSaveRequestPacket;
import com.miraria.globalmessenger.client.packetver2.FileSendRequest;
import com.miraria.globalmessenger.client.packetver2.FileSendingPacket;
import com.miraria.globalmessenger.client.packetver2.FileWantPacket;
import com.miraria.globalmessenger.client.packetver2.FolderCreatePacket;
import com.miraria.globalmessenger.client.packetver2.FolderUpdateRequest;
import com.miraria.globalmessenger.client.packetver2.GetFilesRequest;
import com.miraria.globalmessenger.client.packetver2.GetTalkRequest;
import com.miraria.globalmessenger.client.packetver2.GroupMembersPacket;
import com.miraria.globalmessenger.client.packetver2.HelpCallRequest;
import com.miraria.globalmessenger.client.packetver2.HttpFileRequestParser;
import com.miraria.globalmessenger.client.packetver2.HttpFileResponsePacket;
import com.miraria.globalmessenger.client.packetver2.KeywordAddPacket;
import com.miraria.globalmessenger.client.packetver2.LiveAlarmRequest;
import com.miraria.globalmessenger.client.packetver2.LogonOffResponseParser;
import com.miraria.globalmessenger.client.packetver2.MarkReadPacket;
import com.miraria.globalmessenger.client.packetver2.MemoRevDataParser;
import com.miraria.globalmessenger.client.packetver2.MsgPacket;
import com.miraria.globalmessenger.client.packetver2.NewDataPacket;
import com.miraria.globalmessenger.client.packetver2.NewDataPacket2;
import com.miraria.globalmessenger.client.packetver2.NicknameRequest;
import com.miraria.globalmessenger.client.packetver2.NicknamesRequest;
import com.miraria.globalmessenger.client.packetver2.OutGroupSipMessage;
import com.miraria.globalmessenger.client.packetver2.PureUserListPacket;
import com.miraria.globalmessenger.client.packetver2.PushEnablePacket;
import com.miraria.globalmessenger.client.packetver2.PushKeywordDeletePacket;
import com.miraria.globalmessenger.client.packetver2.PushKeywordRequest;
import com.miraria.globalmessenger.client.packetver2.ReadMessagePacket;
import com.miraria.globalmessenger.client.packetver2.RoomCreatePacket;
import com.miraria.globalmessenger.client.packetver2.RoomInvitePacket;
import com.miraria.globalmessenger.client.packetver2.RoomListRequest;
import com.miraria.globalmessenger.client.packetver2.RoomOnePacket;
import com.miraria.globalmessenger.client.packetver2.RoomOutPacket;
import com.miraria.globalmessenger.client.packetver2.RoomTagPacket;
import com.miraria.globalmessenger.client.packetver2.ShortCutsXmlParser;
import com.miraria.globalmessenger.client.packetver2.SipAnswerPacket;
import com.miraria.globalmessenger.client.packetver2.SipClosePacket;
import com.miraria.globalmessenger.client.packetver2.SipHangupPacket;
import com.miraria.globalmessenger.client.packetver2.SipResponseParser;
import com.miraria.globalmessenger.client.packetver2.SipResultPacket;
import com.miraria.globalmessenger.client.packetver2.StatusRequest;
import com.miraria.globalmessenger.client.packetver2.ThumbnailRequestPacket;
import com.miraria.globalmessenger.client.packetver2.TimecardRequest;
import com.miraria.globalmessenger.client.packetver2.TypingPacket;
import com.miraria.globalmessenger.client.packetver2.UserAddRequest;
import com.miraria.globalmessenger.client.packetver2.UserDeleteParser;
import com.miraria.globalmessenger.client.packetver2.UserListPacket;
import com.miraria.globalmessenger.client.packetver2.UserModInfoPacket;
import com.miraria.globalmessenger.client.packetver2.WebAutoLoginPacket;
import com.miraria.globalmessenger.util.Logger2;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Android service that owns the messenger session and wires each incoming packet tag to the code
 * that parses and handles it. It also receives connection events as a
 * ConnectionManager.ConnectionListener.
 */
public class MessengerCenterService extends Service implements ConnectionManager.ConnectionListener {
    private ContextData contextData;
	/**
	 * Session that handlers are registered on. registerHandlers() and isConnected2() both treat
	 * null as not connected.
	 */
	ClientSession client;
    /**
     * Account and server details. A null value means the first handler set is never chosen.
     */
    ServerAddress accountInfo;
	String userKey;

    // file upload, download list
    final Map<String, FileTcpTask> downloads= Collections.synchronizedMap(new HashMap<String, FileTcpTask>());
    /**
     * Also synchronized through Collections.synchronizedMap. Unlike downloads, it is not final, so
     * it can be reassigned, and any code holding an old reference keeps the old map.
     */
    Map<String, String> fileCompletions= Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Registers parser and handler pairs on client for each packet tag. The set depends on which
     * connection check passes, and every handler is given this service. Calling it again registers
     * the pairs again; this method does nothing to prevent duplicates.
     */
    private void registerHandlers() {
        // Only one handler set is ever registered per call. The isConnected2() check runs first,
        // so when both checks would pass, the first set wins and the second is skipped. When
        // neither passes, nothing is registered and incoming packets get no handler from this
        // method.
        if (isConnected2()) {
            // Each tag is registered twice: first with its parser, then with its handler. Every
            // pair in both branches keeps that order, so any new tag should follow it too. Both
            // parts of the pair must use the same tag string, or the parser and handler end up
            // bound to different packets.
            client.addPacketHandler("<USERLIST", new UserListRequest.UserListParser());
            client.addPacketHandler("<USERLIST", new ContactSyncHandler(this));

            client.addPacketHandler("<CLOSE", new CloseStatusParser());
            client.addPacketHandler("<CLOSE", new SessionDuplicateHandler(this));

            client.addPacketHandler("<UNKNOWN", new EmptyParserFactory());
            client.addPacketHandler("<UNKNOWN", new SessionExpiredHandler(this));

            client.addPacketHandler("<LIVE", new LiveRequest.LiveParser());
            client.addPacketHandler("<LIVE", new ListResultHandler2(this));

            client.addPacketHandler("<LOGONOFF", new LogonStatusParser());
            client.addPacketHandler("<LOGONOFF", new RoomUpdateHandler(this));

            client.addPacketHandler("<STATUS", new UserStatusRequest.UserStatusParser());
            client.addPacketHandler("<STATUS", new StatusHandler(this));

            client.addPacketHandler("<NICKNAME", new NicknameRequestBody.NicknameParser());
            client.addPacketHandler("<NICKNAME", new NicknameHandler(this));

            client.addPacketHandler("<COMPANYUSER", new CompanyUserParser());
            client.addPacketHandler("<COMPANYUSER", new ContactSyncHandler2(this));

            client.addPacketHandler("<COMPANYGROUP", new CompanyGroupParser());
            client.addPacketHandler("<COMPANYGROUP", new GroupRecordHandler(this));

            client.addPacketHandler("<FAVORITE", new FavoriteRequest.FavoriteResponseParser());
            client.addPacketHandler("<FAVORITE", new FavoriteHandler(this));

            client.addPacketHandler("<MNEWDATA", new NewDataRequest.NewDataParser());
            client.addPacketHandler("<MNEWDATA", new ChatStatusHandler(this));

            client.addPacketHandler("<ROOMCREATE", new RoomCreateRequest.RoomCreateParser());
            client.addPacketHandler("<ROOMCREATE", new RoomCreateHandler(this));

            client.addPacketHandler("<ROOMONE", new ChatRoomRequest.ChatRoomResponseParser());
            client.addPacketHandler("<ROOMONE", new ListResultHandler(this));

            client.addPacketHandler("<ROOMOUT", new ChatRoomOutRequest.ChatRoomOutParser());
            client.addPacketHandler("<ROOMOUT", new RoomOutHandler(this));

            client.addPacketHandler("<ROOMINVITE", new RoomInviteMessage.RoomInviteResultParser());
            client.addPacketHandler("<ROOMINVITE", new RoomInviteHandler(this));

            client.addPacketHandler("<MSG", new ChatMessagePacket.ChatMessageParser());
            client.addPacketHandler("<MSG", new IncomingMessageHandler(this));

            // "<ROOMNEWMSGCNT" begins with "<ROOMNEWMSG", which is registered right after it. Keep
            // both spellings intact, since renaming one could make it collide with the other.
            client.addPacketHandler("<ROOMNEWMSGCNT", new RoomNewMsgCountRequest.RoomNewMsgCountParser());
            client.addPacketHandler("<ROOMNEWMSGCNT", new RoomNewMsgCountHandler(this));

            client.addPacketHandler("<ROOMNEWMSG", new ChatRoomNewMessageRequest.RoomMessageParser());
            client.addPacketHandler("<ROOMNEWMSG", new UnreadCountHandler(this));

            client.addPacketHandler("<MFILERES", new FileRequestMessage.ResponseParser());
            client.addPacketHandler("<MFILERES", new MessageFileHandler(this));

            client.addPacketHandler("<MFILEREQ", new FileRequestParser());
            client.addPacketHandler("<MFILEREQ", new FileReceivedHandler(this));

            client.addPacketHandler("<MFILEFINISH", new FileFinishRequest.FileFinishParser());
            client.addPacketHandler("<MFILEFINISH", new FileFinishedHandler(this));

            client.addPacketHandler("<MEMOREVDATA", new MemoReceiveParser());
            client.addPacketHandler("<MEMOREVDATA", new MemoEventHandler(this));

        } else if (isConnected()) {
            client.addPacketHandler("<TYPING", new TypingPacket.TypingParser());
            client.addPacketHandler("<TYPING", new TypingHandler(this));

            client.addPacketHandler("<FAVORITEROOM", new FavoriteRoomPacket.FavoriteRoomParser());
            client.addPacketHandler("<FAVORITEROOM", new ActionResultHandler(this));

            client.addPacketHandler("<USERLIST", new UserListPacket.UserListParser());
            client.addPacketHandler("<USERLIST", new DeptConfigHandler(this));

            // one handler serves both user list packets
            PendingListHandler pendingListHandler = new PendingListHandler(this);
            // The same PendingListHandler instance is registered under both <PUREUSERLIST and
            // <FAVUSERLIST. Any state it keeps is shared by the two packet types, so do not
            // replace it with two separate instances without checking that state.
            client.addPacketHandler("<PUREUSERLIST", new PureUserListPacket.PureUserListParser());
            client.addPacketHandler("<PUREUSERLIST", pendingListHandler);

            client.addPacketHandler("<FAVUSERLIST", new FavoriteUserListPacket.FavoriteUserListParser());
            client.addPacketHandler("<FAVUSERLIST", pendingListHandler);

            // "<USER><NICKNAMES" and "<USER><NICKNAME" share their leading text. They are
            // registered as separate tags with separate parsers and handlers, so keep both strings
            // exactly as written.
            client.addPacketHandler("<USER><NICKNAMES", new NicknamesRequest.Parser());
            client.addPacketHandler("<USER><NICKNAMES", new ContactUpdateHandler(this));

            client.addPacketHandler("<USER><USERMODINFO", new UserModInfoPacket.UserInfoParser());
            client.addPacketHandler("<USER><USERMODINFO", new UserModInfoHandler(this));

            // Session
            client.addPacketHandler("<CLOSE", new CloseParser());
            client.addPacketHandler("<CLOSE", new SessionStatusHandler(this));

            client.addPacketHandler("<UNKNOWN", new DefaultParser2());
            client.addPacketHandler("<UNKNOWN", new SessionExpiredHandler3(this));

            client.addPacketHandler("<OLDPROTOCOL", new DefaultParser());
            client.addPacketHandler("<OLDPROTOCOL", new SessionExpiredHandler2(this));

            client.addPacketHandler("<WEBAUTOLOGIN", new WebAutoLoginPacket.ResponseParser());
            client.addPacketHandler("<WEBAUTOLOGIN", new NoticeResultHandler(this));

            client.addPacketHandler("<LIVE", new LiveAlarmRequest.Parser());
            client.addPacketHandler("<LIVE", new LiveAlarmHandler(this));

            // status, nickname
            client.addPacketHandler("<LOGONOFF", new LogonOffResponseParser());
            client.addPacketHandler("<LOGONOFF", new ItemUpdateHandler(this));

            client.addPacketHandler("<STATUS", new StatusRequest.StatusParser());
            client.addPacketHandler("<STATUS", new StatusHandler2(this));

            client.addPacketHandler("<USER><NICKNAME", new NicknameRequest.NicknameParser());
            client.addPacketHandler("<USER><NICKNAME", new NicknameHandler2(this));

            client.addPacketHandler("<COMPANYUSER", new CompanyUserXmlParser());
            client.addPacketHandler("<COMPANYUSER", new ContactSyncHandler3(this));

            client.addPacketHandler("<COMPANYGROUP", new CompanyGroupXmlParser());
            client.addPacketHandler("<COMPANYGROUP", new GroupRecordHandler2(this));

            // "<MNEWDATA2" is registered before "<MNEWDATA", and the two use different parsers and
            // handlers. One tag starts with the other, so keep each string exact.
            client.addPacketHandler("<MNEWDATA2", new NewDataPacket2.NewDataResponseParser());
            client.addPacketHandler("<MNEWDATA2", new SyncStateHandler(this));

            client.addPacketHandler("<MNEWDATA", new NewDataPacket.NewDataParser());
            client.addPacketHandler("<MNEWDATA", new ReloadHandler(this));

            client.addPacketHandler("<FAVORITE", new FavoritePacket.FavoriteParser());
            client.addPacketHandler("<FAVORITE", new FavouriteSyncHandler(this));

            client.addPacketHandler("<DOC", new AlarmDocParser());
            client.addPacketHandler("<DOC", new PacketHandler(this));

            client.addPacketHandler("<ENABLEPUSH", new PushEnablePacket.PushEnableParser());
            client.addPacketHandler("<ENABLEPUSH", new PushEnableHandler(this));

            client.addPacketHandler("<FOLDERCREATE", new FolderCreatePacket.FolderCreateResponseParser());
            client.addPacketHandler("<FOLDERCREATE", new FolderCreateHandler(this));

            client.addPacketHandler("<FOLDERDEL", new DeleteFolderPacket.DeleteFolderParser());
            client.addPacketHandler("<FOLDERDEL", new GroupDeleteHandler(this));

            client.addPacketHandler("<USERADD", new UserAddRequest.UserAddParser());
            client.addPacketHandler("<USERADD", new UserAddHandler(this));

            client.addPacketHandler("<USERDEL", new UserDeleteParser());
            client.addPacketHandler("<USERDEL", new FolderUserDeleteHandler(this));

            client.addPacketHandler("<USERUPDATE", new FolderUpdateRequest.Parser());
            client.addPacketHandler("<USERUPDATE", new UserFolderUpdateHandler(this));

            client.addPacketHandler("<TIMECARD", new TimecardRequest.Parser());
            client.addPacketHandler("<TIMECARD", new NoticeHandler(this));

            // shortcut
            client.addPacketHandler("<SHORTCUTS", new ShortCutsXmlParser());
            client.addPacketHandler("<SHORTCUTS", new ShortcutsHandler(this));

            client.addPacketHandler("<USER><AGREEITEM", new AgreeItemRequest.AgreeItemParser());
            client.addPacketHandler("<USER><AGREEITEM", new ReadStateHandler(this));

            // thumbnail
            client.addPacketHandler("<FILE><GETTHUMBNAIL", new ThumbnailRequestPacket.ThumbnailResponseParser());
            client.addPacketHandler("<FILE><GETTHUMBNAIL", new ThumbnailHandler(this));

            // chat
            client.addPacketHandler("<GETTALK", new GetTalkRequest.TalkResponseParser());
            client.addPacketHandler("<GETTALK", new TalkHistoryHandler(this));

            client.addPacketHandler("<ROOMLIST", new RoomListRequest.RoomListParser());
            client.addPacketHandler("<ROOMLIST", new RoomListHandler(this));

            client.addPacketHandler("<MSGREAD", new ReadMessagePacket.ReadMessageParser());
            client.addPacketHandler("<MSGREAD", new MessageReadHandler(this));

            // mark read
            client.addPacketHandler("<ALLREAD", new MarkReadPacket.MarkReadParser());
            client.addPacketHandler("<ALLREAD", new MarkReadHandler(this));

            client.addPacketHandler("<GETFILES", new GetFilesRequest.GetFilesResponseParser());
            client.addPacketHandler("<GETFILES", new GetFilesHandler(this));

            // bookmark
            client.addPacketHandler("<USER><BOOKMARKLIST", new BookmarkRequest.BookmarkListParser());
            client.addPacketHandler("<USER><BOOKMARKLIST", new BookmarkListHandler(this));

            client.addPacketHandler("<USER><BOOKMARKADD", new BookmarkAddPacket.ResponseParser());
            client.addPacketHandler("<USER><BOOKMARKADD", new BookmarkResultHandler(this));

            client.addPacketHandler("<USER><BOOKMARKDEL", new BookmarkDeletePacket.BookmarkDeleteParser());
            client.addPacketHandler("<USER><BOOKMARKDEL", new BookmarkDeleteHandler(this));

            // cancel message
            client.addPacketHandler("<CHAT><CANCELMSG", new CancelMessagePacket.CancelMessageParser());
            client.addPacketHandler("<CHAT><CANCELMSG", new MessageDeleteHandler(this));

            // chat room
            client.addPacketHandler("<ROOMCREATE", new RoomCreatePacket.RoomCreateParser());
            client.addPacketHandler("<ROOMCREATE", new MessageSendResultHandler(this));

            client.addPacketHandler("<ROOMONE", new RoomOnePacket.ResponseParser());
            client.addPacketHandler("<ROOMONE", new RoomOneHandler(this));

            client.addPacketHandler("<ROOMOUT", new RoomOutPacket.ResponseParser());
            client.addPacketHandler("<ROOMOUT", new RoomOutHandler2(this));

            client.addPacketHandler("<ROOMINVITE", new RoomInvitePacket.RoomInviteParser());
            client.addPacketHandler("<ROOMINVITE", new FileSendHandler2(this));

            client.addPacketHandler("<ROOMNAME", new ChatRoomNamePacket.ChatRoomNameParser());
            client.addPacketHandler("<ROOMNAME", new RoomNameHandler(this));

            client.addPacketHandler("<ALERTROOM", new AlertRoomPacket.ResponseParser());
            client.addPacketHandler("<ALERTROOM", new AlertRoomHandler(this));

            client.addPacketHandler("<MSG", new MsgPacket.MsgParser());
            client.addPacketHandler("<MSG", new ChatMessageHandler(this));

            client.addPacketHandler("<MFILERES", new FileSendRequest.FileResponseParser());
            client.addPacketHandler("<MFILERES", new FileSendHandler(this));

            client.addPacketHandler("<MFILECLOUD", new CloudFileMessage.CloudFileParser());
            client.addPacketHandler("<MFILECLOUD", new CloudFileHandler(this));

            client.addPacketHandler("<MFILEREQ", new FileRequestXmlParser());
            client.addPacketHandler("<MFILEREQ", new FileMessageHandler(this));

            client.addPacketHandler("<MFILEFINISH", new FileFinishPacket2.FileFinishParser());
            client.addPacketHandler("<MFILEFINISH", new FileDownloadFinishedHandler(this));

            client.addPacketHandler("<MFILEWANT", new FileWantPacket.FileWantParser());
            client.addPacketHandler("<MFILEWANT", new FileWantHandler(this));

            client.addPacketHandler("<MFILESENDING", new FileSendingPacket.FileSendingParser());
            client.addPacketHandler("<MFILESENDING", new FileSendResultHandler(this));

            client.addPacketHandler("<MFILESAVE", new FileSaveRequestPacket.FileSaveResponseParser());
            client.addPacketHandler("<MFILESAVE", new FileSaveHandler(this));

            // file upload
            client.addPacketHandler("<HTTPFILERES", new HttpFileResponsePacket.HttpFileResponseParser());
            client.addPacketHandler("<HTTPFILERES", new FileUploadHandler(this));

            client.addPacketHandler("<HTTPFILEREQ", new HttpFileRequestParser());
            client.addPacketHandler("<HTTPFILEREQ", new FileStatusHandler(this));

            client.addPacketHandler("<HTTPFILEFINISH", new FileFinishPacket.FileFinishParser());
            client.addPacketHandler("<HTTPFILEFINISH", new FileDownloadHandler(this));

            client.addPacketHandler("<MEMOREVDATA", new MemoRevDataParser());
            client.addPacketHandler("<MEMOREVDATA", new MemoNotificationHandler(this));

            // sip
            client.addPacketHandler("<SIPCLOSE", new SipClosePacket.SipCloseResponseParser());
            client.addPacketHandler("<SIPCLOSE", new SipHangupHandler(this));

            client.addPacketHandler("<SIPANSWER", new SipAnswerPacket.SipAnswerParser());
            client.addPacketHandler("<SIPANSWER", new SipAnswerHandler(this));

            client.addPacketHandler("<SIPHANGUP", new SipHangupPacket.SipHangupParser());
            client.addPacketHandler("<SIPHANGUP", new SipHangupHandler2(this));

            // "<SIPRESULT", "<SIPRES" and "<SIP" overlap at the start, and each has its own parser
            // and handler. Changing any of these strings risks one tag swallowing another's
            // packets.
            client.addPacketHandler("<SIPRESULT", new SipResultPacket.SipResultParser());
            client.addPacketHandler("<SIPRESULT", new SipResultHandler(this));

            client.addPacketHandler("<SIPRES", new SipResponseParser());
            client.addPacketHandler("<SIPRES", new SipIncomingCallHandler(this));

            // call
            client.addPacketHandler("<SIP", new AlarmPacket.AlarmParser());
            client.addPacketHandler("<SIP", new SipCallHandler(this));

            // The <ALARM><...> tags pair a parent element with a child name. Each child gets its
            // own parser and handler pair.
            client.addPacketHandler("<ALARM><CREATEGROUPSIP", new CreateGroupSipPacket.CreateGroupSipParser());
            client.addPacketHandler("<ALARM><CREATEGROUPSIP", new SipCallHandler2(this));

            client.addPacketHandler("<ALARM><INGROUPSIP", new AlarmGroupSipPacket.AlarmGroupSipParser());
            client.addPacketHandler("<ALARM><INGROUPSIP", new NewRoomHandler(this));

            client.addPacketHandler("<ALARM><OUTGROUPSIP", new OutGroupSipMessage.OutGroupSipParser());
            client.addPacketHandler("<ALARM><OUTGROUPSIP", new SipStatusHandler(this));

            client.addPacketHandler("<ALARM><GROUPSIPMEMBERS", new GroupMembersPacket.GroupMembersParser());
            client.addPacketHandler("<ALARM><GROUPSIPMEMBERS", new SipMemberHandler(this));

            // push
            client.addPacketHandler("<USER><PUSHKEYWORDLIST", new PushKeywordRequest.PushKeywordParser());
            client.addPacketHandler("<USER><PUSHKEYWORDLIST", new PushKeywordHandler(this));

            client.addPacketHandler("<USER><PUSHKEYWORDADD", new KeywordAddPacket.KeywordAddParser());
            client.addPacketHandler("<USER><PUSHKEYWORDADD", new PushKeywordResultHandler(this));

            client.addPacketHandler("<USER><PUSHKEYWORDDEL", new PushKeywordDeletePacket.PushKeywordDeleteParser());
            client.addPacketHandler("<USER><PUSHKEYWORDDEL", new PushKeywordDeleteHandler(this));

            client.addPacketHandler("<ALARM><CHATROOMBOARDALARM", new ChatRoomBoardAlarmRequest.ChatRoomBoardAlarmParser());
            client.addPacketHandler("<ALARM><CHATROOMBOARDALARM", new ChatRoomBoardAlarmHandler(this));

            client.addPacketHandler("<USER><ROOMTAG", new RoomTagPacket.RoomTagParser());
            client.addPacketHandler("<USER><ROOMTAG", new RoomTagHandler(this));

            // help-call user list
            client.addPacketHandler("<USER><CJ_HELPCALL", new HelpCallRequest.Parser());
            client.addPacketHandler("<USER><CJ_HELPCALL", new HelpCallHandler(this));
        }
    }

    /**
     * Static entry point, so callers only need a Context. It sends the LOGOUT action to this
     * service through startServiceSafely and does not stop anything directly. The action string
     * must match the one this service checks for.
     */
    public static void logout(Context context) {
        Logger2.log("MessengerCenterService", "logout  message center");
        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction("com.miraria.globalmessenger.action.LOGOUT");
        MessengerCenterService.startServiceSafely(context, intent);
    }

    /**
     * True only when client and accountInfo are both non-null and the account reports type zero.
     * This selects the first handler set in registerHandlers().
     */
    private boolean isConnected2() {
        return client != null && accountInfo != null && accountInfo.isTypeZero();
    }
}
