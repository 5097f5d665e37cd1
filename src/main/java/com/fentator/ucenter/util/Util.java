/*
 * Static helpers shared by screens and the service: storage checks, URL decoding and mail-site
 * links, opening a browser, filling views, and saving or scaling images. The two
 * verification-state fields are public and mutable, so they are shared by every screen in the
 * process.
 */
package com.fentator.ucenter.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.widget.EditText;
import android.widget.ImageView;

import com.fentator.ucenter.R;
import com.fentator.ucenter.aidl.ExternalConstParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Util {
	/** Verification state of the profile's email and phone as last shown (1 verified). */
	public static int ACTIVE_EMIAL_STATE = ExternalConstParam.IS_NOT_ACTIVESTATE;
	public static int ACTIVE_PHONE_STATE = ExternalConstParam.IS_NOT_ACTIVESTATE;

	/** Room that external storage must have left for a photo. */
	private static final long MIN_FREE_BYTES = 1024 * 1024;

	public static boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSdcardHasMoreSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// MIN_FREE_BYTES is 1024*1024 = 1048576 bytes; having exactly that much counts as not
		// enough.
		return stat.getAvailableBytes() > MIN_FREE_BYTES;
	}

	/** Decodes a URL-encoded value of the third-party sign-in's callback; null stays null. */
	public static String decodeUrlResultString(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required charset, so returning the raw value is only a formal fallback.
			return value;
		}
	}

	/** The web mail site of an address's domain, such as http://mail.163.com for a@163.com. */
	public static String getEmailUrl(String email) {
		// Without '@', indexOf gives -1 and the whole string follows "mail.".
		return "http://mail." + email.substring(email.indexOf('@') + 1);
	}

	public static void openExplorer(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastManager.show(context, R.string.no_default_brower);
		}
	}

	public static void setValue(EditText edit, String value) {
		// null clears the field instead of showing the text "null".
		edit.setText(value == null ? "" : value);
	}

	public static void setBitmap(ImageView view, Bitmap bitmap) {
		// A null bitmap leaves the current image in place.
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}

	/** Writes the bitmap as a JPEG file, making its folder first. */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100; the result is compress's own success flag.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Decodes an image file scaled down by a power of two to about size pixels; null if absent. */
	public static Bitmap createThumbnail(String path, int size) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the width and height, with no pixels.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while the long side divided by the next sample still reaches size.
		// Example: 1000 px and size 200 pass at 500 and 250 and stop at 125, so sample 4 gives 250
		// px.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
