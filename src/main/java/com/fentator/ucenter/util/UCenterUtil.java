/*
 * Three static helpers for the screens and the service. One checks a nickname and toasts the
 * reason for a refusal, one derives a cache file name from a URL, and one broadcasts a sign-in to
 * other apps. None keeps state.
 */
package com.fentator.ucenter.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fentator.ucenter.R;
import com.fentator.ucenter.aidl.ExternalConstParam;

import java.io.UnsupportedEncodingException;

public class UCenterUtil {
	/** Longest nickname, in GBK bytes: a Chinese character counts 2, an ASCII one 1. */
	private static final int NICKNAME_MAX_BYTES = 16;

	/**
	 * 昵称检查: an empty nickname passes; one with '+' or longer than NICKNAME_MAX_BYTES is refused
	 * with a toast.
	 */
	public static boolean checkNickNameIsValid(Context context, String nickName) {
		if (TextUtils.isEmpty(nickName)) {
			return true;
		}
		if (nickName.contains("+")) {
			ToastManager.show(context, R.string.plus_char);
			return false;
		}
		int bytes = 0;
		try {
			// Example: "ab" is 2 bytes and a Chinese character 2, so eight Chinese characters (16)
			// pass and nine (18) fail.
			bytes = nickName.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			// If GBK is unsupported the count stays 0, and the length check passes.
			e.printStackTrace();
		}
		if (bytes > NICKNAME_MAX_BYTES) {
			ToastManager.show(context, R.string.ucenter_register_nickname_max_len);
			return false;
		}
		return true;
	}

	/**
	 * The last path segment of a URL, without its query; null when there is none.
	 */
	public static String getFileNameByUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		// Example: "h/a/b.png?x=1" becomes "b.png"; "h/a/" has an empty last segment and gives
		// null.
		int query = url.indexOf('?');
		if (query >= 0) {
			url = url.substring(0, query);
		}
		// With no '/', lastIndexOf gives -1 and the whole string is kept.
		String name = url.substring(url.lastIndexOf('/') + 1);
		return TextUtils.isEmpty(name) ? null : name;
	}

	/**
	 * Tells the other apps that a user has signed in, with the type of the app that asked.
	 */
	public static void sendBroadcastUserLogin(Context context, String appType) {
		Intent intent = new Intent(ExternalConstParam.ACTION_INTENT_LOGIN);
		intent.putExtra(ExternalConstParam.APP_REQUEST_TYPE, appType);
		context.sendBroadcast(intent);
	}
}
