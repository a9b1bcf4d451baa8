/*
 * Completes a finished file download. It checks the room key and file key, then looks up the file
 * message. It copies the downloaded file from app storage to a download location when the message
 * came from another user or has status 4. It then updates the message time and file status in the
 * chat store, deletes the resume state and the downloaded file, calls release(), and broadcasts a
 * finish intent. Which intent is sent depends on whether the custom directory feature is on.
 */
package app.messenger;

import android.content.Intent;
import android.text.TextUtils;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.client.packetver2.DetailResponse;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;

import java.io.File;
import java.util.Vector;

public class FileDownloadFinishedHandler extends MessengerServiceRef<DetailResponse> {
	
	public FileDownloadFinishedHandler(MessengerCenterService service) {
		super(service);
	}

	@Override
	public void handle(DetailResponse response) {
		if (response == null)
			return;
		String roomKey = response.getRoomKey();
        String fileKey = response.getFileKey();
        // The priority field carries the status that is written back with the file status update.
        int status = response.getPriority();
        long timestamp = response.getTimestamp();
        String messageKey = response.getMessageKey();
        boolean customDir = FeatureUtils.useCustomDirectory(getContext());
        Logger2.info("MessengerCenterService","File Finished:"+fileKey);
        // The file key must be a bare name, with no separators and not "." or "..", because it is
        // later used to build paths that are deleted recursively.
        if(TextUtils.isEmpty(roomKey) || !isPlainName(fileKey)) return;
         String origin = FileStorage.resolveFilePath(getContext(), fileKey);
         boolean fileCopied=false;
         String filePath="";
         // Indices 0, 1 and 2 are read as the stored file path, the sender's user key and the
         // message status.
         Vector<String> key = ChatDataAccess.getInstance().getFileMessageInfo(getContext(), fileKey, roomKey);
         if(key!=null){
        	String fileName = new File(key.get(0)).getName();
 	        String userKey = key.get(1);
 	        String statusString = key.get(2);
 	        // An empty status string is treated as 0.
 	        int msgStatus = TextUtils.isEmpty(statusString) ? 0 : Integer.parseInt(statusString);
 	        FileTypeUtil.getFileCategory(fileName);
 	        Account account = AccountStore.getCurrentAccount(getContext());
 	        // For a message sent by the current user, the copy happens only at status 4. Otherwise
 	        // filePath stays "" and fileCopied stays false.
 	        if (account != null &&(!account.getUserKey().equals(userKey) || msgStatus==4)) {
 	        	// The target is built from the bare file name, under the default location when the
 	        	// custom directory is on and under the download location otherwise.
 	        	String filePathName = FileUtils.getUniqueFileName(customDir?FileStorage.resolveDefaultFile(fileName):FileStorage.resolveDownloadFile(getContext(), fileName));
 	            FileUtils.copyFile(origin, filePathName);
 	            filePath = filePathName;
 	            fileCopied=true;
 	        }
         }
         ChatDataAccess.getInstance().updateMessageDateByKey(getContext(), roomKey, messageKey, timestamp);
        if(fileCopied){  	
            // Status 2 is written in both branches; the new path is stored only when a copy was
            // made.
            ChatDataAccess.getInstance().updateFilePathStatus(getContext(), fileKey,2,filePath,status);
        }else{
      	// update db
        	ChatDataAccess.getInstance().updateFileStatus(getContext(), fileKey,2,status);      
        }
      // delete states
        String statesPath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(getContext()),fileKey);
        FileUtils.deleteRecursively(statesPath);
        // The original is removed whether or not it was copied, so the copy at filePath is the
        // only one that remains.
        FileUtils.deleteRecursively(origin);
        
        release();
        // Without the custom directory the intent always goes out, even when filePath is "". With
        // it, an intent is sent only after a copy, and that intent carries no path.
        if (!customDir) {
        	Intent intent = new Intent("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED");
        	intent.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
            intent.putExtra("com.miraria.globalmessenger.extra.msg.file_number_key", messageKey);
            intent.putExtra("com.miraria.globalmessenger.extra.msg.file_path", filePath);
            broadcastIntent(intent);
		} else if (fileCopied) {
			Intent intent = new Intent("com.miraria.globalmessenger.action.FILE_DOWNLOAD_FINISHED_PUBLIC_ALL_USER");
			intent.putExtra("com.miraria.globalmessenger.extra.msg.room_key", roomKey);
			intent.putExtra("com.miraria.globalmessenger.extra.msg.file_number_key", messageKey);
			broadcastIntent(intent);
		}
	}

	private static boolean isPlainName(String name) {
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.equals(new File(name).getName());
	}

}
