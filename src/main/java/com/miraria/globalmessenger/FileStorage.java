package com.miraria.globalmessenger;

import android.content.Context;
import android.text.TextUtils;

import com.miraria.core.util.PersistLRUCache;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import app.messenger.AccountStore;

/**
 * Internal class responsible for managing the per-user storage directories and file caches.
 */
public final class FileStorage {

	/**
	 * Cached absolute path of the app's external files directory. While it is empty it counts as
	 * unresolved, so a failed lookup is retried on the next call.
	 */
	private static String externalRootPath;

	/**
	 * Resolves full path for secret download file.
	 *
	 * @param context application context
	 * @param fileName secret file name
	 * @return absolute file path under secret download directory
	 */
	public static String resolveSecretFile(Context context, String fileName) {
		String basePath = getSecretDownloadDir(context);
		// Every secret file gets this fixed suffix appended, so callers pass the bare name.
		String fullName = fileName + ".examplecorp_abcxyz_file_ext";
		return com.miraria.core.util.FileUtils.joinPath(basePath, fullName);
	}

	/**
	 * Like the other directory getters, this creates the directory on first use, ignores whether
	 * mkdirs succeeded and returns the path either way.
	 */
	public static String getPhotosDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), "photos");
		File photosDir = new File(path);
		if (!photosDir.exists()) photosDir.mkdirs();
		return path;
	}

	public static String getTempsDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), "temps");
		File tempsDir = new File(path);
		if (!tempsDir.exists()) tempsDir.mkdirs();
		return path;
	}

	/**
	 * Resolves full cache file path for file-storage category.
	 */
	public static String resolveFilePath(Context context, String key) {
		String basePath = getFilesDir(context);
		return com.miraria.core.util.FileUtils.joinPath(basePath, key);
	}

	/**
	 * Nested file path variant under file-storage category.
	 */
	public static String resolveFilesSubPath(Context context, String category, String key) {
		// Category and key are joined with no separator between them, so "img" and "a.png" give
		// ".../files/imga.png" unless category ends with one.
		return com.miraria.core.util.FileUtils.joinPath(getFilesDir(context), category + key);
	}

	/**
	 * Resolves full cache file path for download category.
	 */
	public static String resolveDownloadFile(Context context, String key) {
		String basePath = getDownloadDir(context);
		return com.miraria.core.util.FileUtils.joinPath(basePath, key);
	}

	/**
	 * Resolves full cache file path for groupware board category.
	 */
	public static String resolveBoardFile(Context context, String key) {
		String basePath = getBoardDir(context);
		return com.miraria.core.util.FileUtils.joinPath(basePath, key);
	}

	/**
	 * Resolves full cache file path for default/global category.
	 */
	public static String resolveDefaultFile(String key) {
		String basePath = getDefaultDir();
		return com.miraria.core.util.FileUtils.joinPath(basePath, key);
	}

	public static String getFilesDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), "files");
		File filesDir = new File(path);
		if (!filesDir.exists()) filesDir.mkdirs();
		return path;
	}

	public static String getBoardDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), "groupware_board");
		File boardDir = new File(path);
		if (!boardDir.exists()) boardDir.mkdirs();
		return path;
	}

	public static String getGroupwareDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), "groupware");
		File groupwareDir = new File(path);
		if (!groupwareDir.exists()) groupwareDir.mkdirs();
		return path;
	}

	public static String getDownloadDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), "Download");
		File downloadDir = new File(path);

		if (!downloadDir.exists()) downloadDir.mkdirs();

		return path;
	}

	/**
	 * Returns the storage directory of the current user.
	 * Structure: {externalFilesDir}/{id}_{key}
	 *
	 * @param context context used for external file access
	 * @return user-scoped root storage path
	 */
	public static String getUserRootDir(Context context) {
		int id = SessionUtil.getUriId(context);
		Account activeAccount = AccountStore.findActive(context);
		// If no account is active, provide a placeholder
		String key = activeAccount != null ? activeAccount.getUserKey() : "000000";

		// For example, user id 42 with key "ab12" gives "{externalRoot}/42_ab12". Without an
		// active account, every session with the same id shares "{id}_000000".
		return getUserScopedDir(context, id, key);
	}

	/**
	 * Root of the current user's storage, where captures and painted images are saved and under
	 * which every file the app stores for the user lies. Created when missing.
	 */
	public static String getRootDir(Context context) {
		String path = getUserRootDir(context);
		File file = new File(path);
		if (!file.exists()) file.mkdirs();
		return path;
	}

	public static String getUserKey(Context context) {
		int userId = SessionUtil.getUriId(context);
		Account activeAccount = AccountStore.findActive(context);
		String key = activeAccount != null ? activeAccount.getUserKey() : "000000";
		// Same "{id}_{key}" form as the user root directory name.
		return String.format(Locale.ENGLISH, "%s_%s", userId, key);
	}

	/**
	 * Builds the user directory path "{id}_{key}" under the external files directory,
	 * whose path is resolved once and cached.
	 *
	 * @param context context used for external file access
	 * @return directory path for the given user
	 */
	private static String getUserScopedDir(Context context, int id, String key) {
		if (TextUtils.isEmpty(externalRootPath)) {
			File externalFilePath = context.getExternalFilesDir(null);
			if (externalFilePath != null) {
				externalRootPath = externalFilePath.getAbsolutePath();
			}

			// Keeps the field non-null when external storage is unavailable, so the emptiness
			// check above retries later.
			if (externalRootPath == null) {
				externalRootPath = "";
			}
		}

		return com.miraria.core.util.FileUtils.joinPath(
				externalRootPath,
				String.format(Locale.ENGLISH, "%s_%s", id, key));
	}

	/** The directory of the user's keyed files, where transfers also keep their state files. */
	public static String getBasePath(Context context) {
		return getFilesDir(context);
	}

	/** The user's URL-preview cache directory, as a File. */
	public static File getCacheDir(Context context) {
		return new File(getUserUrlPreviewDir(context));
	}

	public static String getUserFilesDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), "user_files");
		File file = new File(path);
		if (!file.exists()) file.mkdirs();
		return path;
	}

	public static String getSecretDownloadDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), ".secret_download_file");
		File directory = new File(path);
		if (!directory.exists()) directory.mkdirs();
		return path;
	}

	public static String getUserUrlPreviewDir(Context context) {
		String path = com.miraria.core.util.FileUtils.joinPath(getUserRootDir(context), "user_url_preview_files");
		File file = new File(path);
		if (!file.exists()) file.mkdirs();
		return path;
	}

	public static void clearStorage(Context context) {
		// Any failure, including one during deletion, is swallowed, so this method never throws.
		try {
			Logger2.logInfo("GlobalMessengerFolderManagement", "clearAllSecretDownloadFile");
			GlobalMessenger.ensureDirectories(context);

			// Offline mode keeps these directories, and trimCaches bounds them by count instead.
			// Temps, user files and downloads are never cleared here.
			if (!SessionUtil.isOfflineMode(context)) {
				// clear all secret files
				com.miraria.core.util.FileUtils.deleteRecursively(getSecretDownloadDir(context));

				com.miraria.core.util.FileUtils.deleteRecursively(getFilesDir(context));

				com.miraria.core.util.FileUtils.deleteRecursively(getGroupwareDir(context));

				com.miraria.core.util.FileUtils.deleteRecursively(getBoardDir(context));
			}
		} catch (Exception e) {
		}
	}

	public static void saveMediaFile(Context context, String path) {
		// Only IMAGE and VIDEO types are registered; any other type is ignored.
		String type = FileTypeUtil.getFileCategory(path);
		if (type.equals("IMAGE")) {
			//image
			AppUtil.registerImage(context, path, com.miraria.core.util.FileUtils.getFileExtension(path));
		} else if (type.equals("VIDEO")) {
			//video
			AppUtil.registerVideo(context, path, com.miraria.core.util.FileUtils.getFileExtension(path));
		}
	}

	public static void trimCaches(Context context) {
		// Keeps the 70 newest entries once the directory holds more than 100. User files use 700
		// and 1000 instead.
		trimDirectory(FileStorage.getTempsDir(context), 70, 100);
		trimDirectory(FileStorage.getUserFilesDir(context), 700, 1000);

		if (SessionUtil.isOfflineMode(context)) {
			trimDirectory(FileStorage.getBoardDir(context), 70, 100);
			trimDirectory(FileStorage.getGroupwareDir(context), 70, 100);
			trimDirectory(FileStorage.getFilesDir(context), 70, 100);
			trimDirectory(FileStorage.getDownloadDir(context), 70, 100);
		}

		// Runs after trimming. Outside offline mode it wipes the secret, files, groupware and
		// board directories entirely.
		clearStorage(context);
	}

	public static void trimAllCaches(Context context) {
		// With limits of 0, every entry is deleted whenever the directory holds at least one.
		trimDirectory(FileStorage.getTempsDir(context), 0, 0);
		trimDirectory(FileStorage.getUserFilesDir(context), 0, 0);

		if (SessionUtil.isOfflineMode(context)) {

			trimDirectory(FileStorage.getGroupwareDir(context), 0, 0);
			trimDirectory(FileStorage.getFilesDir(context), 0, 0);
			trimDirectory(FileStorage.getDownloadDir(context), 0, 0);
		}

		clearStorage(context);
	}

	/**
	 * When the directory holds more than {@code max} files, deletes all but the
	 * {@code start} most recently modified ones.
	 */
	private static void trimDirectory(String dir, int start, int max) {
		File[] oldFiles;
		File file = new File(dir);
		oldFiles = file.listFiles();

		// listFiles returns null when the path is not a directory or cannot be read.
		if (oldFiles == null)
			return;

		if (oldFiles.length <= max)
			return;

		// Sorts newest first by modification time, so the entries kept are those at indices below
		// start. For example, 150 files with start 70 and max 100 lose their 80 oldest.
		Arrays.sort(oldFiles, new Comparator<File>() {
			public int compare(File file1, File file2) {
				if (file1.lastModified() > file2.lastModified())
					return -1;
				else if (file1.lastModified() < file2.lastModified())
					return 1;
				else
					return 0;
			}
		});

		for (int i = start; i < oldFiles.length; i++) {
			// The return value is ignored, so a non-empty subdirectory stays in place.
			oldFiles[i].delete();
		}
	}

	/**
	 * Synchronized on the class together with savePersistedCache, so a read never overlaps a
	 * write.
	 */
	public static synchronized PersistLRUCache<String, String> loadPersistedCache(Context context, String fileName) throws ClassNotFoundException {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		PersistLRUCache<String, String> obj = null;

		try {
			fis = context.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			// Unchecked cast. A stored object of another class fails with ClassCastException,
			// which is not caught.
			obj = (PersistLRUCache<String, String>) ois.readObject();
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			try {
				if (fis != null) fis.close();
				if (ois != null) ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Any IOException, including a missing file, ends here with a new empty cache of capacity
		// 1000. ClassNotFoundException still propagates to the caller.
		if (obj == null) {
			obj = new PersistLRUCache<String, String>(1000);
		}

		return obj;
	}

	public static synchronized void savePersistedCache(Context context, String fileName, PersistLRUCache<String, String> emoticonCache) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		try {
			// MODE_PRIVATE replaces any previous file of the same name.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(emoticonCache);
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
				if (oos != null) oos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String getDefaultDir() {
		// Not user-scoped, so every account shares this directory.
		String path = ImageHelper.downloadPath;
		File file = new File(path);
		if (!file.exists()) file.mkdirs();
		return path;
	}
}
