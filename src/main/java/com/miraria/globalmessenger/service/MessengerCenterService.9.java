package com.miraria.globalmessenger.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;

import app.messenger.AccountStore;
import app.messenger.CacheFiles;
import app.messenger.ClientSession;
import app.messenger.FileTcpConnection;
import app.messenger.FileTcpTask;
import app.messenger.MessageItem2;
import app.messenger.ResumableFileTransfer;
import app.messenger.ServerAddress;
import app.messenger.XmppConnector;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

/**
 * The background service which is responsible for connecting to the chat server, 
 * fetching information, sending request and sending message
 */
public class MessengerCenterService extends Service implements XmppConnector.ConnectionListener{
    /**
     * The action and extra strings below are the contract between the static start helpers and the
     * service's intent handling. Renaming a value on one side only makes the other side read
     * nothing.
     */
    private static final String TAG = "MessengerCenterService";
    public static final String ACTION_LOGIN = "com.miraria.globalmessenger.action.LOGIN";
    public static final String ACTION_REGISTER = "com.miraria.globalmessenger.room.REGISTERER";
    public static final String ACTION_INVITE = "com.miraria.globalmessenger.room.INVITE";
    public static final String ACTION_SEND_MESSAGE = "com.miraria.globalmessenger.room.send.msg";
    public static final String ACTION_SEND_BOARDINFO = "com.miraria.globalmessenger.room.send.msg.boardinfo";
    public static final String ACTION_SEND_FILE = "com.miraria.globalmessenger.room.send.msg.file";
    public static final String ACTION_SEND_FILE_CLOUDDISK = "com.miraria.globalmessenger.room.send.msg.file.clouddisk";
    public static final String ACTION_SEND_TYPING = "com.miraria.globalmessenger.room.send.typing";
    public static final String ACTION_READED_MESSAGE = "com.miraria.globalmessenger.room.send.msg.readed";
    public static final String ACTION_GET_FILE_LIST = "com.miraria.globalmessenger.room.send.msg.get.files";
    public static final String ACTION_GET_BOOKMARKLIST = "com.miraria.globalmessenger.room.send.msg.bookmark.list";
    public static final String ACTION_ADD_BOOKMARK = "com.miraria.globalmessenger.room.send.msg.add.a_bookmark";
    public static final String ACTION_UPDATE_ROOMTAG_BY_ROOMKEY = "com.miraria.globalmessenger.room.list.change.TAG.NAME";
    
	//download file from tcp server
	public static final String ACTION_DOWNLOAD_FILE = "com.miraria.globalmessenger.room.download.msg.file";
	
    //HTTP file
    public static final String ACTION_DOWNLOAD_FILE_HTTP = "com.miraria.globalmessenger.room.download.msg.file.non.tcp";
    
    //save clouddisk file
    public static final String ACTION_SAVE_FILE_CLOUDDISK = "com.miraria.globalmessenger.room.send.save.clouddisk.file";
    
    //fast HTTP file
    public static final String ACTION_DOWNLOAD_FILE_FAST_HTTP = "com.miraria.globalmessenger.room.download.msg.file.fast.non.tcp";
  
    //send file fast HTTP
    public static final String ACTION_SEND_FILE_FAST_HTTP = "com.miraria.globalmessenger.room.send.msg.file.fast.http";
    
    /**
     * Some starters put the room under EXTRA_ROOM_KEY and others under EXTRA_MESSAGE_ROOM_KEY, so
     * each action must be read with the key its starter used.
     */
    public static final String EXTRA_ROOM_KEY = "com.miraria.globalmessenger.extra.room.roomkey";
    public static final String EXTRA_ROOM_NAME = "com.miraria.globalmessenger.extra.room.roomname";
    public static final String EXTRA_ROOM_USER_KEY = "com.miraria.globalmessenger.extra.room.user.key";
    
    public static final String EXTRA_USER_STATUS = "com.miraria.globalmessenger.extra.user.status";
    public static final String EXTRA_USER_NICKNAME = "com.miraria.globalmessenger.extra.user.nickname";
    
    public static final String EXTRA_INVITE_LIST = "com.miraria.globalmessenger.extra.room.invitelist";
    public static final String EXTRA_INVITE_LIST_CUG_NAMES = "com.miraria.globalmessenger.extra.room.invitelistname";
    
    public static final String EXTRA_FORWARD_DATA = "com.miraria.globalmessenger.extra.room.forward_data";
    public static final String EXTRA_ALIAS_PRIVATE = "com.miraria.globalmessenger.extra.room.alias_private";
    public static final String EXTRA_lastmsg_RECEIVER_NUMBER = "com.miraria.globalmessenger.extra.lastmsg.number";
    public static final String EXTRA_lastmsg_RECEIVER_NUMBER_TIME = "com.miraria.globalmessenger.extra.lastmsg.number_time";
    
    public static final String EXTRA_ROOM_GETTALK_COUNT = "com.miraria.globalmessenger.extra.msg.gettalk.count";
    public static final String EXTRA_ROOM_GETTALK_LASTTIME = "com.miraria.globalmessenger.extra.msg.gettalk.lasttime";
    
    public static final String EXTRA_FILE_PATH = "com.miraria.globalmessenger.extra.msg.file_path";
    public static final String EXTRA_FILE_NAME = "com.miraria.globalmessenger.extra.msg.file_name";
    public static final String EXTRA_FILE_SIZE = "com.miraria.globalmessenger.extra.msg.file_size";
    public static final String EXTRA_FILE_URL = "com.miraria.globalmessenger.extra.msg.file_url";
    public static final String EXTRA_FILE_THUMBNAIL = "com.miraria.globalmessenger.extra.msg.file_thumbnail";
    public static final String EXTRA_FILE_KEY = "com.miraria.globalmessenger.extra.msg.file_key";
    public static final String EXTRA_FILE_NUMBER_KEY = "com.miraria.globalmessenger.extra.msg.file_number_key";
    public static final String EXTRA_FILE_IP = "com.miraria.globalmessenger.extra.msg.file_ip";
    public static final String EXTRA_FILE_PORT = "com.miraria.globalmessenger.extra.msg.file_port";
    public static final String EXTRA_FILE_TYPE = "com.miraria.globalmessenger.extra.msg.file_type";
    
    //HTTP file
    public static final String EXTRA_FILE_HTTP_STORAGE_PATH = "com.miraria.globalmessenger.extra.msg.file.http.storage_path";
    public static final String EXTRA_FILE_SERVER_FILE_PATH = "com.miraria.globalmessenger.extra.msg.file.server_file_path";
    public static final String EXTRA_FILE_SERVER_FILE_NAME = "com.miraria.globalmessenger.extra.msg.file.server_file_name";
    public static final String EXTRA_FILE_FAST_HTTP = "com.miraria.globalmessenger.extra.msg.file.fast_http";
    public static final String EXTRA_FILE_TIME_STAMP = "com.miraria.globalmessenger.extra.msg.file_time_stamp";
    public static final String EXTRA_HTTP_HOST_NAME = "com.miraria.globalmessenger.extra.msg.http_host_name";
    
    public static final String EXTRA_MESSAGE_ROOM_KEY = "com.miraria.globalmessenger.extra.msg.room_key";
    public static final String EXTRA_MESSAGE_SENDER_USERKEY = "com.miraria.globalmessenger.extra.msg.sender_userkey";
    public static final String EXTRA_MESSAGE_RECEIVER_LIST = "com.miraria.globalmessenger.extra.msg.receiver_list";
    public static final String EXTRA_MESSAGE_EMOTICON = "com.miraria.globalmessenger.extra.msg.emoticon";
    public static final String EXTRA_MESSAGE_CLIENT_ID = "com.miraria.globalmessenger.extra.msg.client.id";
    public static final String EXTRA_MESSAGE_TEXT_CONTENT = "com.miraria.globalmessenger.extra.msg.text_content";
    public static final String EXTRA_BOARD_INFO = "com.miraria.globalmessenger.extra.msg.board_info";
    public static final String EXTRA_MESSAGE_RECORD_TIME = "com.miraria.globalmessenger.extra.msg.record_time";
    
    public static final String EXTRA_LOGIN_SERVER = "com.miraria.globalmessenger.extra.login.server";
    public static final String EXTRA_LOGIN_USERNAME = "com.miraria.globalmessenger.extra.login.username";
    public static final String EXTRA_LOGIN_PASSWORD = "com.miraria.globalmessenger.extra.login.password";
    public static final String EXTRA_LOGIN_OTP = "com.miraria.globalmessenger.extra.login.otp";
    public static final String EXTRA_LOGIN_SEND_SOCKET_ONLY = "com.miraria.globalmessenger.extra.login.send_socket_only";
    
    public static final String EXTRA_ADD_PENDING = "com.miraria.globalmessenger.extra.msg.add_pending";
    
    public static final String EXTRA_NUMBER_KEY_LIST = "com.miraria.globalmessenger.extra.msg.number_key_list";
    
    public static final String EXTRA_FILTER_TYPE = "com.miraria.globalmessenger.extra.msg.gettalk.filter_type";
    
    /**
     * Fields are package-visible or public so other code in the package can read session state
     * directly.
     */
    public String userKey;
    String accountId;
    String authKey;

    ServerAddress accountInfo;

	public List<String> inviteList;
    
    ClientSession client;
    private Timer timer;
    Handler handler;

    /**
     * Returned to bound clients so they can call the running service instance directly.
     */
    public class LocalBinder extends Binder {
        public MessengerCenterService getService() {
            return MessengerCenterService.this;
        }
    }

    /**
     * Start the service for downloading files
     */
    public static void startDownloadFile(Context context, String roomKey, String fileNumberKey, String ip, int port,String fileKey, String filePath, long fileSize){

        Logger2.info(TAG, "starting message center for download file");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NUMBER_KEY, fileNumberKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_KEY, fileKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_IP, ip);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PORT, port);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);

        startServiceSafely(context, intent);
    }

    /**
     * Start the service for downloading files without tcp
     */
    public static void startDownloadFileNonTcp(Context context, String roomKey, String fileNumberKey, String fileKey,String fileUrl, String filePath, long fileSize, boolean isFastHttp, long recordTime){

        Logger2.info(TAG, "starting message center for download file with non tcp");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE_HTTP);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NUMBER_KEY, fileNumberKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_KEY, fileKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_URL, fileUrl);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECORD_TIME, recordTime);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_FAST_HTTP, isFastHttp);

        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for downloading files with fast non tcp
     */
    public static void startFastDownloadFileNonTcp(Context context, String roomKey, String fileNumberKey, String fileKey, String filePath, long fileSize, String userKey, String fileType, String fileName, String receiverList, 
    		String httpStoragePath, String serverFilePath, String serverFileName, String thumbnail, long timeStamp, String httpHostName, long record_time){

        Logger2.info(TAG, "starting message center for download file with fast non tcp");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE_FAST_HTTP);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NUMBER_KEY, fileNumberKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_KEY, fileKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_SENDER_USERKEY, userKey);
        
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECEIVER_LIST, receiverList);
        
        intent.putExtra(MessengerCenterService.EXTRA_FILE_HTTP_STORAGE_PATH, httpStoragePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SERVER_FILE_PATH, serverFilePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SERVER_FILE_NAME, serverFileName);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_THUMBNAIL, thumbnail);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TIME_STAMP, timeStamp);
        
        intent.putExtra(MessengerCenterService.EXTRA_HTTP_HOST_NAME, httpHostName);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECORD_TIME, record_time);

        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for saving a clouddisk file
     */
    public static void startSaveClouddiskFile(Context context, String roomKey, String photoPath, long timeStamp){

        Logger2.info(TAG, "starting message center for send file clouddisk");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SAVE_FILE_CLOUDDISK);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        // The receiver reads the photo path under the file-number key, so both sides must agree on
        // that key.
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NUMBER_KEY, photoPath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TIME_STAMP, timeStamp);

        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for sending a file from clouddisk
     */
    public static void sendFileClouddisk(Context context, String roomKey, long fileSize, String fileName, String fileUrl, String fileType, String thumbnail, String senderUserKey, ArrayList<String> receiverList){

        Logger2.info(TAG, "starting message center for send file clouddisk");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_FILE_CLOUDDISK);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_THUMBNAIL, thumbnail);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_URL, fileUrl);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_SENDER_USERKEY, senderUserKey);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_MESSAGE_RECEIVER_LIST, receiverList);

        startServiceSafely(context, intent);
    }
    
	/**
     * Start the service for sending files over HTTP
     */
    public static void sendFileHttp(Context context, String roomKey, String filePath, String fileName,String fileType,ArrayList<String> receiverList, long fileSize, boolean isAddPending){

    	// A fresh random client id is made on every call, so calling this twice for the same file
    	// gives two ids that cannot be matched as one send. Use sendFileFastHttp directly to reuse
    	// an id.
    	sendFileFastHttp(context, roomKey, filePath, fileName,fileType,receiverList, fileSize, UUID.randomUUID().toString(), isAddPending);
    }

    /**
     * Start the service for sending files fast HTTP
     */
    public static void sendFileFastHttp(Context context, String roomKey, String filePath, String fileName,String fileType,ArrayList<String> receiverList, long fileSize, String clientId, boolean isAddPending){

        Logger2.info(TAG, "starting message center for send file http");

        //record time
		long record_time = -1;
		// Only the exact, case-sensitive type "RECORD" gets a measured length. Every other type
		// sends -1, so the handler must treat -1 as "no recording time".
		if("RECORD".equals(fileType)){

			record_time = FileTypeUtil.getRecordTime(filePath);
		}
        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_FILE_FAST_HTTP);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECORD_TIME, record_time);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_MESSAGE_RECEIVER_LIST, receiverList);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_CLIENT_ID, clientId);
        intent.putExtra(MessengerCenterService.EXTRA_ADD_PENDING, isAddPending);
        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for sending files
     */
    public static void sendFile(Context context, String roomKey, long fileSize, String fileName, String filePath,String fileType,ArrayList<String> receiverList){
    	
    	sendFileWithPending(context, roomKey, fileSize, fileName,filePath,fileType, receiverList, false);
    }

    /**
     * Start the service for sending files with specified pending
     */
    public static void sendFileWithPending(Context context, String roomKey, long fileSize, String fileName, String filePath,String fileType,ArrayList<String> receiverList,boolean isAddPending){

        Logger2.info(TAG, "starting message center for send file");

        //record time
		long record_time = -1;
		// Same rule as the fast HTTP path: the record time stays -1 unless the type is exactly
		// "RECORD".
		if("RECORD".equals(fileType)){

			record_time = FileTypeUtil.getRecordTime(filePath);
		}
        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_FILE);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_SIZE, fileSize);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_PATH, filePath);
        intent.putExtra(MessengerCenterService.EXTRA_FILE_TYPE, fileType);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_RECORD_TIME, record_time);
        intent.putExtra(MessengerCenterService.EXTRA_ADD_PENDING, isAddPending);
        intent.putStringArrayListExtra(EXTRA_MESSAGE_RECEIVER_LIST, receiverList);
        startServiceSafely(context, intent);
    }

    /**
     * Start the service to send Message Readed.
     */
    public static void sendMessageReaded(Context context,String roomKey, String senderKey, ArrayList<String> list){

        Logger2.info(TAG, "starting message center for send message readed");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_READED_MESSAGE);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_SENDER_USERKEY, senderKey);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_NUMBER_KEY_LIST, list);
        startServiceSafely(context, intent);
    }

    /**
     * Start the service to start Fetching File list
     */
	public static void requestFiles(Context context,String roomkey, long lasttime, String filterType, int count, String user_key){

        Logger2.info(TAG, "starting message center for send get files");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_GET_FILE_LIST);
        intent.putExtra(MessengerCenterService.EXTRA_FILTER_TYPE, filterType);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomkey);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_GETTALK_COUNT, count);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_GETTALK_LASTTIME, lasttime);
        intent.putExtra(EXTRA_ROOM_USER_KEY, user_key);
        startServiceSafely(context, intent);
	}

	/**
     * Fetch the bookmark list of a room
     */
	public static void requestBookmarkList(Context context,String roomkey, long lasttime, int count) {

        Logger2.info(TAG, "starting message center for send get files");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_GET_BOOKMARKLIST);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomkey );
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_GETTALK_COUNT, count);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_GETTALK_LASTTIME, lasttime);
        startServiceSafely(context, intent);
	}

	/**
     * Add the book mark to a chat conversation
     */
	public static void addBookmark(Context context, String roomkey, long numbertime, String number, String clientId) {

        Logger2.info(TAG, "starting message center for send add bookmark");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_ADD_BOOKMARK);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomkey );
        intent.putExtra(MessengerCenterService.EXTRA_lastmsg_RECEIVER_NUMBER_TIME, numbertime);
        intent.putExtra(MessengerCenterService.EXTRA_lastmsg_RECEIVER_NUMBER, number);
        intent.putExtra(EXTRA_MESSAGE_CLIENT_ID, clientId);
        startServiceSafely(context, intent);
	}

	/**
     * Start the service for sending the typing status
     */
    public static void sendTyping(Context context, String roomKey, String userKey, String nickName, int stat){

        Logger2.info(TAG, "starting message center for send typing");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_TYPING);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_USER_KEY, userKey);
        intent.putExtra(MessengerCenterService.EXTRA_USER_NICKNAME, nickName);
        intent.putExtra(MessengerCenterService.EXTRA_USER_STATUS, stat);
        startServiceSafely(context, intent);
    }

    /**
     * Start the service for sending message
     */
    public static void sendMessage(Context context, String roomKey, String clientId,String senderUserKey, String emoticon,String textContent){

        Logger2.info(TAG, "starting message center for send message");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_MESSAGE);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_CLIENT_ID, clientId);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_SENDER_USERKEY, senderUserKey);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_EMOTICON, emoticon);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_TEXT_CONTENT, textContent);
        

        startServiceSafely(context, intent);
    }
    
	/**
	 * Start the service for sending board info
	 */
	public static void sendBoardInfo(Context context, String roomKey,BoardInfo boardInfo){
		
		Logger2.info(TAG, "starting message center for send message board info");
		
		Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_SEND_BOARDINFO);
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomKey);
        intent.putExtra(MessengerCenterService.EXTRA_BOARD_INFO, boardInfo);

        startServiceSafely(context, intent);
	}

	/**
     * Update the tag of existing rooms by room key
     */
	public static void updateRoomTagByRoomKey(Context context, ArrayList<String> roomkey, String tagname) {

        Logger2.info(TAG, "starting message center for update room tag by room key");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_UPDATE_ROOMTAG_BY_ROOMKEY);
        // A list passed to putExtra takes the Serializable overload, not a string-array-list
        // extra, so the receiver must read this key as a Serializable ArrayList.
        intent.putExtra(MessengerCenterService.EXTRA_MESSAGE_ROOM_KEY, roomkey);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_NAME, tagname);
        startServiceSafely(context, intent);
	}

	/**
     * Register a new room
     */
    public static void registerRoom(Context context, ArrayList<String> inviteList,ArrayList<String> inviteListName, String roomname){

    	// An empty alias is passed when the caller gives none.
    	registerRoomWithAlias(context, inviteList, inviteListName, roomname,"");
    }
    
    /**
     * Register a new room with alias private
     */
    public static void registerRoomWithAlias(Context context, ArrayList<String> inviteList,ArrayList<String> inviteListName, String roomname, String aliasName){

    	// A null forward list means a plain room with no forwarded messages.
    	registerRoomWithForwardData(context, inviteList, inviteListName, roomname, aliasName, null);
    }

    /**
     * Register a new room with forward message
     */
	public static void registerRoomWithForwardData(Context context,ArrayList<String> inviteList,ArrayList<String> inviteListName,String roomname,String aliasName, ArrayList<MessageItem2> forwardData){

        Logger2.info(TAG, "starting message center for room register");

        //invite login account to group chat
        Account account = AccountStore.getAccount(context);
        if(account != null){

            // This changes the caller's own lists. The logged-in user is appended to both lists at
            // the same position, so the key list and the name list stay parallel. Both lists must
            // be non-null. If no account is stored, the lists go out unchanged.
            if(!inviteList.contains(account.getUserKey())){

            	inviteList.add(account.getUserKey());
            	inviteListName.add(account.getUserName());
            }
        }

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_REGISTER);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_INVITE_LIST, inviteList);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_INVITE_LIST_CUG_NAMES, inviteListName);
        intent.putExtra(EXTRA_ROOM_NAME, roomname);
        intent.putExtra(EXTRA_ALIAS_PRIVATE, aliasName);
        intent.putParcelableArrayListExtra(EXTRA_FORWARD_DATA, forwardData);
        startServiceSafely(context, intent);
    }
    
    /**
     * Add a given list of users to a chat conversation.
     *
     * @param inviteList invitation list in user key format
     * @param inviteListName invitation list in nick name format
     */
    public static void inviteToRoom(Context context,String roomkey,ArrayList<String> inviteList,ArrayList<String> inviteListName){

        Logger2.info(TAG, "starting message center for room invite");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_INVITE);
        intent.putExtra(MessengerCenterService.EXTRA_ROOM_KEY, roomkey);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_INVITE_LIST, inviteList);
        intent.putStringArrayListExtra(MessengerCenterService.EXTRA_INVITE_LIST_CUG_NAMES, inviteListName);
        startServiceSafely(context, intent);
    }
    
    /**
     * Start the service for login
     */
    public static void login(Context context, String server, String uname, String password,String OTP,boolean sendSocketOnly){

        Logger2.info(TAG, "starting message center for login");

        Intent intent = new Intent(context, MessengerCenterService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(MessengerCenterService.EXTRA_LOGIN_SERVER, server);
        intent.putExtra(MessengerCenterService.EXTRA_LOGIN_USERNAME, uname);
        intent.putExtra(MessengerCenterService.EXTRA_LOGIN_PASSWORD, password);
        intent.putExtra(MessengerCenterService.EXTRA_LOGIN_OTP, OTP);
        intent.putExtra(EXTRA_LOGIN_SEND_SOCKET_ONLY, sendSocketOnly);
        startServiceSafely(context, intent);
    }

    /**
     * The connection is stopped before pending user-list and groupware requests are cancelled. The
     * flag is passed through to stopConnection.
     */
    private void shutdown(boolean sendSocketOnly) {
        Logger2.info(TAG,"destroying messenger center");
        stopConnection(sendSocketOnly);
        cancelUserListRequest();
        cancelGroupwareRequests();
    }

    /**
     * Any failure to start the service is printed and dropped, so the request is lost without
     * notice. One example is the IllegalStateException Android throws when a background app may
     * not start services. Callers get no result either way.
     */
    private static void startServiceSafely(Context context, Intent intent){
        try {
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the disconnect on its own thread so the caller is not blocked by network teardown. Any
     * error during disconnect is ignored.
     */
    private static final class ClientCloser extends Thread{
        private final XmppConnector connector;

        ClientCloser(XmppConnector connector){
            this.connector = connector;
        }

        @Override
        public void run(){
            try{
                connector.disconnect();
            }catch(Exception e){}
        }
    }

    /**
     * Closes the session off the calling thread. Failures are ignored, so a half-closed session
     * produces no error here.
     */
    private static final class SessionCloser extends Thread{
        private final ClientSession session;

        SessionCloser(ClientSession session){
            this.session = session;
        }

        @Override
        public void run(){
            try{
                session.close();
            }catch(Exception e){}
        }
    }

    /**
     * Cancels TCP file tasks in the background. The service is held only weakly, so a pending
     * cancel does not keep a destroyed service alive. If the service is already gone, nothing is
     * cancelled.
     */
    private static final class MediaCancelThread extends Thread{
        private WeakReference<MessengerCenterService> service;
        private final Map<String,FileTcpTask> tasks;
        private ArrayList<String> fileIds;
        private String storagePath;
        private boolean enabled;

        MediaCancelThread(MessengerCenterService service, Map<String,FileTcpTask> tasks, ArrayList<String> fileIds, boolean enabled){
            this.service = new WeakReference<MessengerCenterService>(service);
            this.tasks = tasks;
            this.fileIds = fileIds;
            // The storage path is resolved here, on the creating thread, while the service is
            // known to be alive.
            this.storagePath = FileStorage.getStoragePath(service);
            this.enabled = enabled;
        }

        @Override
        public void run(){
            MessengerCenterService service = this.service.get();
            if(service != null){
                try{
                    // A null id list means cancel every task. In that case pending entries are not
                    // removed one by one.
                    if(this.fileIds == null ){
                        for(FileTcpTask task : tasks.values()){
                            task.cancel();
                        }
                        tasks.clear();
                    }else{
                        // Any exception stops the loop, so ids after a failing one are left
                        // uncancelled.
                        for(String fileId : fileIds){
                            FileTcpTask task = tasks.get(fileId);
                            if(task != null){
                                task.cancel();
                                tasks.remove(fileId);
                                service.removeFromPending(fileId);
                            }else{
                                // A state file is marked only when exactly one id was asked for
                                // and it has no running task. With several ids, unknown ones are
                                // skipped.
                                if(fileIds.size() == 1){
                                    //fileid not registered to cancel, update media file status to unknown error
                                    Logger2.warn(TAG,"File error unknown. update to unknown error code" + fileId);
                                    File state = new File(ResumableFileTransfer.buildStatePath(storagePath, fileId));
                                    CacheFiles.setEnabled(state, enabled);
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        }
    }

    /**
     * Works the same way as MediaCancelThread, but closes download connections instead of
     * cancelling tasks.
     */
    private static final class DownloadCancelThread extends Thread{
        private WeakReference<MessengerCenterService> service;
        private final Map<String,FileTcpConnection> connections;
        private ArrayList<String> fileIds;
        private String storagePath;
        private boolean enabled;

        DownloadCancelThread(MessengerCenterService service, Map<String,FileTcpConnection> connections, ArrayList<String> fileIds, boolean enabled){
            this.service = new WeakReference<MessengerCenterService>(service);
            this.connections = connections;
            this.fileIds = fileIds;
            this.storagePath = FileStorage.getStoragePath(service);
            this.enabled = enabled;
        }

        @Override
        public void run(){
            MessengerCenterService service = this.service.get();
            if(service != null){
                try{
                    // A null id list closes every connection and clears the map, without touching
                    // pending entries.
                    if(fileIds == null){
                        for(FileTcpConnection conn : connections.values()){
                            conn.close();
                        }
                        connections.clear();
                    }else{
                        for(String fileId : fileIds){
                            FileTcpConnection conn = connections.get(fileId);
                            if(conn != null){
                                conn.close();
                                connections.remove(fileId);
                                service.removeFromPending(fileId);
                            }else{
                                // As in MediaCancelThread, only a lone, unregistered id updates
                                // its state file. Unknown ids in a longer list are ignored.
                                if(fileIds.size() == 1){
                                    //fileid not registered to cancel, update media file status to unknown error
                                    Logger2.warn(TAG,"File error unknown. update to unknown error code");
                                    File state = new File(ResumableFileTransfer.buildStatePath(storagePath,fileId));
                                    CacheFiles.setEnabled(state, enabled);
                                }
                            }
                        }
                    }
                }catch(Exception e){}
            }
        }
    }
}
