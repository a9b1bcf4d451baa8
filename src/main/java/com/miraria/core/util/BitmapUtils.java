/*
 * Static helpers that decode image files and resources at reduced size, correct them with the EXIF
 * orientation tag, clip them into a circle or a circular grid of up to four images, and compress
 * bitmaps to JPEG bytes. Most decoders use the same two passes: a bounds-only decode fills the
 * options' outWidth and outHeight, calculateInSampleSize turns those into a power-of-two divisor,
 * and a second decode reads the pixels at that reduced size. The rotating decoders call
 * readExifRotation first and apply the angle with a Matrix, recycling intermediate bitmaps that
 * are not returned. Most methods swallow exceptions and report failure as null or a default value.
 */
package com.miraria.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public final class BitmapUtils {
	/**
	 * Returns null if decoding fails or throws. inJustDecodeBounds must be cleared before the
	 * second decode, because a bounds-only decode returns no bitmap.
	 */
	public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			result = BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Maps the EXIF orientation tag to degrees: 90, 180 or 270 for the three pure rotation values,
	 * and 0 for normal, a missing tag, any other value, or a file that raises IOException.
	 */
	public static int readExifRotation(String path) {
		int rotation = 0;

		try {
			File f = new File(path);
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
		} catch (IOException e) {
		}

		return rotation;
	}

	/**
	 * Decodes at the sampled size, then rotates by the EXIF angle, so a 90 or 270 result has width
	 * and height swapped relative to the stored pixels. Returns null if decoding fails or throws.
	 */
	public static Bitmap decodeRotatedFile(String path, int reqWidth, int reqHeight) {
		Bitmap result = null;
		try {
			int rotation = readExifRotation(path);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			Bitmap resampledBitmap = BitmapFactory.decodeFile(path, options);

			if (resampledBitmap != null) {
				if (rotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					// The final true filters the rotated pixels. The sampled bitmap is recycled
					// only when createBitmap returned a different object, so the returned bitmap
					// is never the one freed.
					result = Bitmap.createBitmap(resampledBitmap, 0, 0, resampledBitmap.getWidth(),resampledBitmap.getHeight(), matrix, true);
					if (result != resampledBitmap) {
						resampledBitmap.recycle();
					}
				} else {
					result = resampledBitmap;
				}
			}

		} catch (Exception e) {}

		return result;
	}

	/**
	 * Returns the displayed width:height as raw pixel counts, not reduced. For example, a
	 * 4000x3000 file tagged 90 degrees gives "3000:4000". Videos, empty paths and paths starting
	 * with http keep the "1:1" default.
	 */
	public static String getImageAspectRatio(String path, boolean isVideo) {
		String aspectRatio = "1:1";
		if (!isVideo && !TextUtils.isEmpty(path) && !path.startsWith("http")) {
			try {
				int rotation = readExifRotation(path);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				// A quarter turn swaps the sides, so 90 and 270 report the height first.
				if (rotation == 0 || rotation == 180) {
					aspectRatio = options.outWidth + ":" + options.outHeight;
				} else {
					aspectRatio = options.outHeight + ":" + options.outWidth;
				}
			} catch (Exception e) {

			}
		}
		return aspectRatio;
	}

	/**
	 * Decodes at a sampled size, scales to exactly reqWidth keeping the aspect ratio, then applies
	 * the EXIF rotation. reqHeight only influences the sample size.
	 */
	public static Bitmap decodeScaledRotatedFile(String path, int reqWidth, int reqHeight) {
		Bitmap rotatedDownloadBitmap = null;
		Bitmap resampledBitmap;
		Bitmap scaledBitmap;

		try {
			int rotation = readExifRotation(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			resampledBitmap = BitmapFactory.decodeFile(path, options);
			// A null decode, or one already exactly reqWidth wide, is returned as is with no
			// scaling or rotation step.
			if (resampledBitmap == null || resampledBitmap.getWidth() == reqWidth) {
				return resampledBitmap;
			}

			// Height keeps the ratio in integer math: a 1000x750 sample with reqWidth 500 gives
			// 750*500/1000 = 375. Multiplying first means the division truncates only once.
			scaledBitmap = Bitmap.createScaledBitmap(resampledBitmap, reqWidth, resampledBitmap.getHeight() * reqWidth / resampledBitmap.getWidth(), false);

			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				rotatedDownloadBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
				// Each intermediate is recycled only when it is a different object from the bitmap
				// passed on, so nothing still in use is freed.
				if (resampledBitmap != scaledBitmap) {
					resampledBitmap.recycle();
				}

				if (scaledBitmap != rotatedDownloadBitmap) {
					scaledBitmap.recycle();
				}
				return rotatedDownloadBitmap;
			}
		} catch (Exception e) {
			// On an exception the result is null unless the rotated bitmap had already been
			// created.
			return rotatedDownloadBitmap;
		}

		// Unrotated path: frees the sampled bitmap only if scaling produced a new object.
		if (resampledBitmap != scaledBitmap) {
			try {
				resampledBitmap.recycle();
			} catch (Exception e) {
			}
		}

		return scaledBitmap;
	}


	/**
	 * Same two-pass sampled decode as decodeSampledFile, but reads an app resource by id. Returns
	 * null on failure.
	 */
	public static Bitmap decodeSampledResource(Context context, int resId, int reqWidth, int reqHeight) {
		Bitmap result = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(), resId, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;

			result = BitmapFactory.decodeResource(context.getResources(), resId, options);
		} catch (Exception e){

		}

		return result;
	}

	/**
	 * Produces a roundCornerPx square bitmap showing the image inside a circle of that diameter. A
	 * non-positive reqWidth or reqHeight skips sampling and decodes at full size. Returns null if
	 * decoding fails or throws.
	 */
	public static Bitmap decodeCircleFile(String path, int reqWidth, int reqHeight, int roundCornerPx) {
		Bitmap circleBitmap = null;
		Bitmap sampledBitmap = null;

		try {
			if (reqWidth > 0 && reqHeight > 0) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				options.inJustDecodeBounds = false;
				sampledBitmap = BitmapFactory.decodeFile(path, options);
			} else {
				sampledBitmap = BitmapFactory.decodeFile(path);
			}

			if (sampledBitmap != null) {
				// The whole decoded image is stretched into the square, so a non-square image is
				// distorted rather than cropped.
				circleBitmap = Bitmap.createBitmap(roundCornerPx, roundCornerPx, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(circleBitmap);
				final Paint paint = new Paint();
				final Rect src = new Rect(0, 0, sampledBitmap.getWidth(),sampledBitmap.getHeight());
				final Rect dst = new Rect(0, 0, roundCornerPx, roundCornerPx);

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);
				canvas.drawCircle(roundCornerPx / 2, roundCornerPx / 2, roundCornerPx / 2,paint);
				// SRC_IN keeps the bitmap's pixels only where the opaque circle was drawn and
				// leaves the rest transparent. The grey of the circle does not show where the
				// image is drawn over it.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(sampledBitmap, src, dst, paint);

				// The sampled bitmap is freed here, so the caller receives only the circle bitmap.
				sampledBitmap.recycle();
			}

		} catch (Exception e) {

		}

		return circleBitmap;
	}

	/**
	 * Builds a screenWidth square clipped to a circle. Type 2 splits it into left and right
	 * halves. Type 3 puts bitmap1 across the top half and bitmap2 and bitmap3 in the bottom
	 * quarters. Type 4 fills four quarters. Each source is stretched to its cell, and only the
	 * bitmaps a type uses are read. Any other type returns the plain grey circle. Exceptions are
	 * not caught here.
	 */
	public static Bitmap composeGridBitmap(Bitmap bitmap1,Bitmap bitmap2, Bitmap bitmap3, Bitmap bitmap4, int type, int screenWidth) {
		final Bitmap gridBitmap = Bitmap.createBitmap(screenWidth, screenWidth,Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(gridBitmap);
		final Paint paint = new Paint();
		// src and dst are reused for every cell and reset before each draw.
		final Rect src = new Rect(0, 0, gridBitmap.getWidth(),gridBitmap.getHeight());
		final Rect dst = new Rect(0, 0, gridBitmap.getWidth(),gridBitmap.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(screenWidth / 2, screenWidth / 2, screenWidth / 2,paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		if (type == 2) {
			src.set(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
			dst.set(0, 0, screenWidth / 2, screenWidth);
			canvas.drawBitmap(bitmap1, src, dst, paint);
			src.set(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
			dst.set(screenWidth / 2, 0, screenWidth, screenWidth);
			canvas.drawBitmap(bitmap2, src, dst, paint);
		} else if (type == 3) {
			src.set(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
			dst.set(0, 0, screenWidth, screenWidth / 2);
			canvas.drawBitmap(bitmap1, src, dst, paint);
			src.set(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
			dst.set(0, screenWidth / 2, screenWidth / 2, screenWidth);
			canvas.drawBitmap(bitmap2, src, dst, paint);
			src.set(0, 0, bitmap3.getWidth(), bitmap3.getHeight());
			dst.set(screenWidth / 2, screenWidth / 2, screenWidth,screenWidth);
			canvas.drawBitmap(bitmap3, src, dst, paint);
		} else if (type == 4) {
			src.set(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
			dst.set(0, 0, screenWidth / 2, screenWidth / 2);
			canvas.drawBitmap(bitmap1, src, dst, paint);
			src.set(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
			dst.set(screenWidth / 2, 0, screenWidth, screenWidth / 2);
			canvas.drawBitmap(bitmap2, src, dst, paint);
			src.set(0, 0, bitmap3.getWidth(), bitmap3.getHeight());
			dst.set(0, screenWidth / 2, screenWidth / 2, screenWidth);
			canvas.drawBitmap(bitmap3, src, dst, paint);
			src.set(0, 0, bitmap4.getWidth(), bitmap4.getHeight());
			dst.set(screenWidth / 2, screenWidth / 2, screenWidth,
					screenWidth);
			canvas.drawBitmap(bitmap4, src, dst, paint);
		}

		return gridBitmap;
	}

	/**
	 * Returns the JPEG bytes, or null if compression throws or closing the stream fails. quality
	 * goes straight to Bitmap.compress, which expects 0 to 100.
	 */
	public static byte[] compressToJpegBytes(Bitmap bitmap,int quality) {
		ByteArrayOutputStream stream = null;
		byte[] data = null;
		try {
			stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			data = stream.toByteArray();
		} catch (Exception e) {

		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				data = null;
			}
		}
		return data;
	}

	/**
	 * Returns a power of two that keeps the decoded size at or above the request on both sides.
	 * Example: a 4000x3000 source with a 1000x750 request halves to 2000x1500. The check passes at
	 * 1 and at 2 (1000 and 750 still reach the request), so the size doubles to 4 and then stops,
	 * giving a 1000x750 decode. A source already within the request returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Doubles inSampleSize while both halved dimensions still reach
			// the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
}
