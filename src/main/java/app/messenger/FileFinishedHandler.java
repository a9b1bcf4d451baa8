/*
 * Handles a finished file download identified by a relation number and an external timestamp. It
 * looks up the file message for that pair. When an account exists and the message sender differs
 * from the account's user key, it copies the downloaded file to a unique path in the files
 * directory. It then records status 2 on the message, along with the new path when a copy was
 * made. Last, it deletes the saved transfer state and the downloaded file and calls release().
 */
package app.messenger;

import android.text.TextUtils;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.service.MessengerServiceRef;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;

import java.io.File;
import java.util.Vector;

public class FileFinishedHandler extends MessengerServiceRef<StringPairHolder> {
	public FileFinishedHandler(MessengerCenterService service) {
	    super(service);
    }

	@Override
	public void handle(StringPairHolder holder) {
		if (holder == null) {
			return;
		}
		String relnum = holder.getKey();
		String externalTimestamp = holder.getValue();
		Logger2.log("MessengerCenterService", "File Finished:" + externalTimestamp);
		// Both the relation number and the timestamp are needed to find the message, so if either
		// is empty, or the timestamp is not a bare file name, nothing is updated.
		if (TextUtils.isEmpty(relnum) || TextUtils.isEmpty(externalTimestamp)
				|| !externalTimestamp.equals(new File(externalTimestamp).getName())
				|| ".".equals(externalTimestamp) || "..".equals(externalTimestamp)) {
			return;
		}

		// If file is mine, copy the file from download directory to
		// files directory
		boolean isMine = true;
		String destPath = "";
		String sdFileDownload = FileStorage.resolveDownloadFile(getContext(), externalTimestamp);
		// The returned vector holds the stored file path at index 0 and the sender's key at index
		// 1; null means no matching message, which leaves the download uncopied.
		Vector<String> fileMessageInfo = ChatDataAccess.getInstance().getFileMessageInfo(getContext(), externalTimestamp, relnum);
		if (fileMessageInfo != null) {
			// Only the name part of the stored path is kept, so the copy lands directly in the
			// files directory.
			String fileName = new File(fileMessageInfo.get(0)).getName();
			String from = fileMessageInfo.get(1);
			Account account = AccountStore.getAccount(getContext());
			if (account == null) {
				isMine = false;
            } else if (account.getUserKey().equals(from)) {
                isMine = false;
            }

			if (isMine) {
				FileTypeUtil.setCurrentFile(fileName);
				String sdFileMine = FileStorage.resolveFilePath(getContext(), fileName);
				sdFileMine = FileUtils.getUniqueFileName(sdFileMine);
				FileUtils.copyFile(sdFileDownload, sdFileMine);
				destPath = sdFileMine;
			}
		} else {
			isMine = false;
		}
		if (isMine) {
			ChatDataAccess.getInstance().updateFilePathStatus(getContext(), externalTimestamp, 2, destPath, 0);
		} else {
			int newStatus = 2;
			ChatDataAccess.getInstance().updateFileStatus(getContext(), externalTimestamp, newStatus, 0);
		}

		// Delete the transfer state
		String statePath = ResumableFileTransfer.buildStatePath(FileStorage.getFilesDir(getContext()), externalTimestamp);
		FileUtils.deleteRecursively(statePath);
		// Delete the downloaded file
		FileUtils.deleteRecursively(sdFileDownload);
		release();
	}
}
