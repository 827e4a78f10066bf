/*
 * Decodes, scales, rotates and crops images for thumbnails and display, and applies backgrounds,
 * tints and compound drawables to views. The file thumbnail path runs in order. A bounds-only
 * decode picks a power-of-two sample size, the full decode uses it, and the EXIF orientation is
 * applied. The result is then cropped to the exact size and can be written out as PNG. Stream
 * decoding uses the same sample-size rule but buffers the bytes first so the data can be decoded
 * twice. The view helpers choose between older and relative APIs through HardWareUtils version
 * checks.
 */
package com.cyterix.decider.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

	/**
	 * creates thumbnail from fullPath image and store it to outFile with given
	 * dimensions
	 */
	public static void generateAndStoreThumbnail(final Context context,
			File inFile, File outFile, final int width, final int height) {
		FileOutputStream out = null;
		Bitmap bitmap = generateThumbnail(context, inFile, width, height);
		// A null bitmap means the file could not be decoded, and then no output file is written.
		if (bitmap == null) {
			return;
		}
		try {
			out = new FileOutputStream(outFile);
			// PNG is lossless, so the quality value of 100 has no effect on the result.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Also runs when the output file could not be opened, with out still null;
			// flushAndCloseOutput returns early in that case.
			flushAndCloseOutput(out);
		}
		// Recycled only after the stream is closed, because compress reads the pixels; it is
		// recycled even when writing failed.
		bitmap.recycle();
	}

	/**
	 * creates thumbnail from fullPath image with given dimensions
	 */
	public static Bitmap generateThumbnail(final Context context, File file,
			final int width, final int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Calculate inSampleSize
		options.inSampleSize = getInSampleSize(file, width, height);
		options.inJustDecodeBounds = false;
		// Full decode at the sampled size; a file that cannot be decoded gives null here.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
				options);
		if (bitmap == null) {
			return null;
		}
		// Orientation is fixed before cropping so the crop follows the upright image; the bitmap
		// returned may be the same object as before or a new copy.
		bitmap = rotateImage(bitmap, file.getAbsolutePath());
		// extractThumbnail scales and center-crops to exactly width by height, so the aspect ratio
		// is kept and the overflow is cut off.
		return getThumbNail(bitmap, width, height);

	}

	/**
	 * creates stretched bitmap of img by given dimensions
	 */
	public static Bitmap resizeBitmap(Bitmap img, int w, int h) {
		int width = img.getWidth();
		int height = img.getHeight();
		// Each axis is scaled on its own, so the aspect ratio is not kept: a 200x100 image resized
		// to 50x50 uses factors 0.25 and 0.5.
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(((float) w / width), ((float) h / height));
		// recreate the new Bitmap
		return Bitmap.createBitmap(img, 0, 0, width, height, matrix, false);

	}

	/**
	 * resizes bitmap to given dimensions by calculating inSampleSize
	 */
	public static Bitmap getResizedBitmap(InputStream is, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A stream can be read only once, so its bytes are buffered to serve both the bounds pass
		// and the real decode.
		byte[] data = readBytes(is);
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		// Calculate inSampleSize
		int inSampleSize = getInSampleSize(options.outWidth, options.outHeight,
				reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		// Can return null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);

	}

	/**
	 * Reads the stream to its end without closing it; an IOException ends the copy early and
	 * returns the bytes read so far, possibly none.
	 */
	private static byte[] readBytes(InputStream is) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	/**
	 * resizes image with given insamplesize
	 */
	public static Bitmap getResizedBitmap(InputStream is, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		// Decodes the whole stream in one pass at the caller's sample size, with no bounds check
		// and no rotation.
		return BitmapFactory.decodeStream(is, null, options);

	}

	/**
	 * The bounds-only decode consumes the stream, so decoding the image afterwards needs a fresh
	 * stream or one reset to its start.
	 */
	public static int getInSampleSize(InputStream is, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		return getInSampleSize(options.outWidth, options.outHeight, reqWidth,
				reqHeight);

	}

	/**
	 * Only the header is read to get the size; the caller reads the file again for pixels.
	 */
	public static int getInSampleSize(File f, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		return getInSampleSize(options.outWidth, options.outHeight, reqWidth,
				reqHeight);

	}

	/**
	 * Returns the smallest power of two that is at least the smaller of the width and height
	 * ratios. For a 4000x3000 image and a 500x500 request, the ratios are 8 and 6, the minimum is
	 * 6, and the loop goes 1, 2, 4, 8 and returns 8. When the bounds pass failed, the sizes are
	 * -1, the ratio is negative, and 1 is returned.
	 */
	private static int getInSampleSize(int width, int height, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		float sampleSize = Math.min((float) width / reqWidth, (float) height
				/ reqHeight);
		while (inSampleSize < sampleSize) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Flush and close are tried separately so that a failed flush still lets close run; errors are
	 * only printed.
	 */
	private static void flushAndCloseOutput(OutputStream out) {
		if (out == null) {
			return;
		}
		try {
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the EXIF orientation tag of the file, treating a missing tag as normal. Any failure,
	 * such as an unreadable file, returns src unchanged.
	 */
	public static Bitmap rotateImage(Bitmap src, String filePath) {
		Bitmap destImage = src;
		ExifInterface exif;
		try {
			exif = new ExifInterface(filePath);

			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			destImage = rotateImage(src, orientation);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return destImage;

	}

	public static Bitmap rotateImage(Bitmap src, int deg) {
		Bitmap destImage = src;
		try {
			Matrix matrix = new Matrix();

			// Case 1 and any value not listed return src itself, so the caller can get back the
			// very bitmap it passed in.
			switch (deg) {
			case 1:
				return src;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				// A turn of -90 degrees is the same as 270.
				matrix.setRotate(-90);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				// A vertical flip is built as a 180 degree turn followed by a horizontal mirror.
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				// Transpose and transverse are each a quarter turn followed by a horizontal
				// mirror, with the turns in opposite directions.
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			default:
				return src;
			}

			// Creates a new filtered bitmap; src is neither recycled nor changed and stays with
			// the caller.
			destImage = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), matrix, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return destImage;

	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View view, Drawable drawable) {

		// Padding is read before the background is set, because setting a background can replace
		// the view's padding with the drawable's own; the four values are put back afterwards.
		int nPaddingEnd = view.getPaddingLeft();
		int nPaddingStart = view.getPaddingTop();
		int nPaddingBottom = view.getPaddingRight();
		int nPaddingTop = view.getPaddingBottom();
		// INFO : don't remove below condition
		if (HardWareUtils.isCurrentOSGreaterThan(15)) {
			// On this branch the start and end paddings replace left and right, so the values fit
			// setPaddingRelative below.
			if (HardWareUtils.isCurrentOSGreaterThan(16)) {
				nPaddingEnd = view.getPaddingStart();
				nPaddingBottom = view.getPaddingEnd();
			}
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
		if (HardWareUtils.isCurrentOSGreaterThan(16)) {
			view.setPaddingRelative(nPaddingEnd, nPaddingStart,
					nPaddingBottom, nPaddingTop);
		} else {
			view.setPadding(nPaddingEnd, nPaddingStart, nPaddingBottom,
					nPaddingTop);
		}
	}

	public static Drawable drawOverlay(Drawable drawable, int nOverlayColor) {
		// SRC_ATOP paints the color only over the drawable's existing pixels and keeps its
		// transparency; the filter is set on the given drawable, and that same object is returned.
		drawable.setColorFilter(nOverlayColor, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	public static void drawOverlay(View view, Drawable drawable,
			int nOverlayColor) {
		setBackgroundDrawable(view, drawOverlay(drawable, nOverlayColor));
	}

	public static void drawOverlay(ImageView view, Drawable drawable,
			int nOverlayColor) {
		view.setImageDrawable(drawOverlay(drawable, nOverlayColor));
	}

	public static void setCompoundDrawable(TextView tv, Drawable left,
			Drawable start, Drawable right, Drawable bottom) {
		// In the relative call the first and third drawables go to the start and end sides, so
		// they trade places in a right-to-left layout.
		if (HardWareUtils.isCurrentOSGreaterThan(16)) {
			tv.setCompoundDrawablesRelativeWithIntrinsicBounds(left, start,
					right, bottom);
		} else {
			tv.setCompoundDrawablesWithIntrinsicBounds(left, start, right,
					bottom);
		}
	}

	/**
	 * Gets a bitmap version of the contents of the specified view.
	 * 
	 * @param v
	 *            The View to draw.
	 * 
	 * @return A bitmap version of the contents of the specified view.
	 */
	public static Bitmap getBitmapFromView(View v) {
		// The view must already have a non-zero size, since createBitmap rejects a width or height
		// of 0.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// Lays the view out at the origin with its current size so that draw paints from the
		// bitmap's top-left corner.
		v.layout(0, 0, v.getWidth(), v.getHeight());
		v.draw(c);
		return b;
	}

	/**
	 * Gets a rounded shape bitmap
	 */
	public static Bitmap getRoundedShape(final Bitmap bitmap, int nWidth,
			int nHeight, boolean needBorder, int borderColor, int border) {
		int targetWidth = nWidth;
		int targetHeight = nHeight;
		// The circle is centered in the requested area with a radius of half the smaller side; for
		// 100 by 80 that gives center (50, 40) and radius 40.
		int x = (nWidth / 2);
		int y = (nHeight / 2);
		int r = Math.min(y, x);
		Matrix matrix = new Matrix();
		// The bitmap, less 4 pixels on its right and bottom, is fitted centered into an area 4
		// pixels larger than requested, keeping its aspect ratio.
		RectF src = new RectF(0, 0, bitmap.getWidth() - 4,
				bitmap.getHeight() - 4);
		RectF dst = new RectF(0, 0, nWidth + 4, nHeight + 4);
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		// The output is 8 pixels larger on each axis and the circle is shifted by 4 to stay
		// centered; for 100 by 80 the output is 108 by 88 with the circle at (54, 44).
		targetWidth += 8;
		targetHeight += 8;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		Canvas canvas = new Canvas(targetBitmap);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x + 4, y + 4, r, paint);

		// SRC_IN keeps the image only where the circle was already drawn, so everything outside it
		// stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		int dx = (targetWidth - bitmap.getWidth()) / 2;
		int dy = (targetHeight - bitmap.getHeight()) / 2;

		canvas.drawBitmap(bitmap, matrix, paint);

		if (needBorder) {
			// The mode is cleared so the border draws normally on top; the stroke is centered on
			// the circle's edge, so half its width lies outside the radius.
			paint.setXfermode(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(borderColor);
			paint.setStrokeWidth(border);
			canvas.drawCircle(x + 4, y + 4, r, paint);
		}
		return targetBitmap;
	}

	public static Bitmap getThumbNail(Bitmap bitmap, int nWidth, int nHeight) {
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, nWidth, nHeight);
		return bitmap;
	}

}
