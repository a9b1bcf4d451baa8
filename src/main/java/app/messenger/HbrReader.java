/*
 * Parses a length-prefixed binary memo record: a JSON list of text shapes, an encoded drawing
 * bitmap and an encoded image bitmap, then an optional trailer with a format version and a text
 * string. All parsing runs in the constructor, which also closes the stream, so the getters only
 * return what was read. Each block is a 4-byte big-endian length followed by that many bytes.
 */
package app.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;

public class HbrReader {
	private Bitmap drawing;
	private Bitmap image;
	/**
	 * Stays null when no bytes follow the image; it becomes "" when a trailer is present without
	 * marker -3.
	 */
	private String text;
	private List<MemoShapeModel> texts;
	/**
	 * Stays -1 unless the trailer marker is -2 or -3.
	 */
	private int formatVersion = -1;
	
	public HbrReader(InputStream iStream) throws IOException,
			JSONException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				iStream));

		try {
			int textsSize = in.readInt();
			byte[] arrayTexts = new byte[textsSize];
			in.readFully(arrayTexts);
			Log.v("FileSaveValue", "saved : textsSize : "+textsSize);
			texts = MemoShapeModel.parseList(new String(arrayTexts));

			int drawingSize = in.readInt();
			byte[] arrayDrawing = new byte[drawingSize];
			in.readFully(arrayDrawing);

			// decodeByteArray returns null for bytes that are not a decodable image, so getDrawing
			// and getImage can return null.
			drawing = BitmapFactory.decodeByteArray(arrayDrawing, 0,
					arrayDrawing.length);

			int imageSize = in.readInt();
			byte[] arrayImage = new byte[imageSize];
			in.readFully(arrayImage);

			image = BitmapFactory.decodeByteArray(arrayImage, 0,
					arrayImage.length);
			// Optional trailer: a negative marker, a skipped block, then version and text depending on the marker
			if (in.available() > 0) {
				int extra = in.readInt();
				// Trace of the markers: -1 skips one length-prefixed block only; -2 also reads the
				// version; -3 reads the version and a length-prefixed text; 0 or above reads
				// nothing more.
				if (extra <= -1) {
					int nextLength = in.readInt();
					in.skip(nextLength);
				}
				if (extra == -2 || extra == -3) {
					formatVersion = in.readInt();
				}
				if (extra == -3) {
					int arrayTextLength = in.readInt();
					byte[] arrayText = new byte[arrayTextLength];
					in.readFully(arrayText);
					text = new String(arrayText);
				} else
					text = "";
			}
			Log.v("FileSaveValue", "saved : textsSize : "+textsSize+" drawingSize : "+drawingSize+" imageSize : "+imageSize
					+"\n json:"+(new String(arrayTexts)));
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown after logging so the caller sees the failure; the finally block closes the
			// stream on every path, JSONException included.
			throw e;
		} finally {
			in.close();
		}
	}

	public Bitmap getDrawing() {
		return drawing;
	}

	public List<MemoShapeModel> getTexts() {
		return texts;
	}
	public int getFormatVersion() {
		return formatVersion;
	}

	public Bitmap getImage() {
		return image;
	}
	public String getText() {
		return text;
	}
	
	
}
