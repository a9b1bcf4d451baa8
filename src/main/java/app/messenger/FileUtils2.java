/*
 * Local file helpers: MIME lookup through an XML resource table, image detection, sorted directory
 * listing, extension extraction and size formatting. getMimeType parses the MIME table resource
 * anew on every call through loadMimeTable, and isImage builds on it. listFiles returns non-hidden
 * directories first and then non-hidden files, each group sorted by lower-cased name.
 */
package app.messenger;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtils2 {
	
	/**
	 * Groups thousands and allows up to three decimals, although formatSize only passes whole
	 * numbers.
	 */
	public static final DecimalFormat sizeFormat = new DecimalFormat("###,###.###");
	
	private static Comparator<File> nameComparator = new Comparator<File>() {
		@Override
		public int compare(File obj1, File obj2) {
			return obj1.getName().toLowerCase().compareTo(obj2.getName().toLowerCase());
		}
	};
	
	private static FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			String name = f.getName();
			// Names starting with a dot count as hidden and are excluded. The directory filter
			// below does the same.
			return f.isFile() && !name.startsWith(".");
		}
	};
	
	private static FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			String name = f.getName();
			return f.isDirectory() && !name.startsWith(".");
		}
	};

	public static String getMimeType(Context context, File file) {
		MimeTypeMap2 mMimeTypeMap = loadMimeTable(context);

		String mime = null;
		if (file != null) {
			// The lookup uses only the file name. A null file gives a null MIME type.
			mime = mMimeTypeMap.getMimeType(file.getName());
		}
		return mime;
	}
	
	public static boolean isImage(Context context, File file) {
		String mime = getMimeType(context, file);
		return mime != null && mime.startsWith("image/");
	}
	
	public static List<File> listFiles(String path) {
		List<File> list = new ArrayList<File>();
		File parent = new File(path);
		
		// listFiles returns null when the path is not a readable directory. Each null group is
		// skipped, so such a path yields an empty list.
		File[] dirs = parent.listFiles(directoryFilter);
		if (dirs != null) {
			Arrays.sort(dirs, nameComparator);
			list.addAll(Arrays.asList(dirs));
		}

		File[] files = parent.listFiles(fileFilter);
		if (files != null) {
			Arrays.sort(files, nameComparator);
			list.addAll(Arrays.asList(files));
		}
		return list;
	}

	public static String getExtension( String pathname ) {
		if (pathname == null) {
			return null;
		}
		// The returned extension keeps the dot, so "b.tar.gz" gives ".gz". A name with no dot
		// gives an empty string, and a null name gives null.
		int lastIndex = pathname.lastIndexOf(".");
		if(lastIndex >= 0){
			return pathname.substring(lastIndex);
		}
		return "";
	}
	
	/**
	 * The input is in bytes, and anything up to 1024 prints as "0 KB". Each step uses integer
	 * division: 5,000,000 becomes 4882, then 4, shown as "4 MB".
	 */
	public static String formatSize(long size) {
		long value = 0;
		String unit = " KB";
		if (size > 1024) {
			value = size / 1024;
			if (value > 1024) {
				value = value / 1024;
				if (value > 1024) {
					value = value / 1024;
					unit = " GB";
				} else {
					unit = " MB";
				}
			}
		}
		return sizeFormat.format(value) + unit;
	}

	private static MimeTypeMap2 loadMimeTable(Context context) {
        MimeTypeParser2 parser = new MimeTypeParser2();
        // Any exception while parsing the table leaves the map null.
        XmlResourceParser in = context.getResources().getXml(com.garteno.multipleselection.XmlResources.mimetypes);
        MimeTypeMap2 mimeTypeMap = null;
        try {
            mimeTypeMap = parser.parse(in);
        } catch (Exception e) {
            // returns null when the table cannot be read
        }
        return mimeTypeMap;
    }

}
