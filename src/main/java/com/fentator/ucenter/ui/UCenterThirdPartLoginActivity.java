/*
 * Shows a third-party login page in a WebView and returns the signed-in user to the caller.
 * onCreate asks ucenterApis for the login URL, binding the service first if needed. The reply
 * reaches mHandler as message 2002, which sets a session cookie and loads the page. Each finished
 * page whose URL passes the uid/host test is parsed into a map on a worker thread. The map comes
 * back to mHandler as DEAL_FINISH and becomes a UserInfo returned with RESULT_OK. thirdPartUrl is
 * shared by the handler and isLoginResultHost, so the login-page host only counts after message
 * 2002.
 */
package com.fentator.ucenter.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fentator.ucenter.R;
import com.fentator.ucenter.aidl.ExternalConstParam;
import com.fentator.ucenter.aidl.HttpStatusResponse;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.util.UCenterUtil;
import com.fentator.ucenter.util.Util;

import java.util.HashMap;

/*
 * 第三方登录界面
 */
public class UCenterThirdPartLoginActivity extends UcenterBaseActivity {

	public static final String TAG = "ThirdPartLoginActivity";
	/**
	 * The host of this URL is one of the two hosts whose pages are parsed for user data, and it is
	 * the URL the session cookie is stored under.
	 */
	private static final String CALLBACK_URL = "https://callback.example/callBack.php";
	private int mLoginType;
	private String thirdPartUrl = null;
	private WebView thirdPartView = null;
	/**
	 * The names below are query-parameter keys read from the result URL by getUserInfoFromMap; UID
	 * is also part of the substring test in onPageFinished.
	 */
	public static final String ETON_TOKEN = "eton_token";
	public static final String IS_BBS = "isBBS";
	public static final String USER_NAME = "username";
	public static final String NICK_NAME = "nickname";
	public static final String CREDITS = "credits";
	public static final String EMAIL = "email";
	public static final String EMAIL_ACTIVE = "isactiveOfemail";
	public static final String PHONE_ACTIVE = "isactiveOfphone";
	public static final String PHONE = "phone";
	public static final String HEAD_IMG = "avatar";
	public static final String UID = "uid";
	public static final String REGISTER_TIME = "dateline";
	public static final String GRADE = "grade";
	public static final String PERMISSION = "permissionList";
	public static final String CHILD_PERMISSION = "childPermission";
	public static final String ACCESS_TOKEN = "accessToken";
	/**
	 * Static, so the avatar URL from the last login here stays visible after this activity is
	 * gone.
	 */
	public static String thirdImgUrl = null;
	public static final String APP_TYPE_EB = "YB";  
	public static final String APP_TYPE_EC = "EC";  

	public static final int DEAL_FINISH = 100;
	/**
	 * This handler is given to ucenterApis, so it gets service replies as well as DEAL_FINISH from
	 * the parsing thread. Every message first closes the progress dialog.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissProgressDialog();
			switch (msg.what) {
			// 获取第三方登录地址成功
			case 2002:
				HttpStatusResponse result = (HttpStatusResponse) msg.obj;
				// Stored so isLoginResultHost can also accept result pages served from the login
				// page's own host.
				thirdPartUrl = result.describe;
				Log.i(TAG, "Loading Url: " + thirdPartUrl);
				// The cookie is set before loadUrl so that the first request already carries it.
				setPhpSession(thirdPartUrl, result.extravalue);			
				thirdPartView.loadUrl(thirdPartUrl);
				break;
			case DEAL_FINISH:	
				// dealThirdPartUserInfo is the only sender of DEAL_FINISH shown, and it always
				// posts a HashMap of strings.
				HashMap<String, String> data = (HashMap<String, String>) msg.obj;
				if (data != null) {
					UserInfo mUserInfo = getUserInfoFromMap(data);
					if (mUserInfo != null) {
						 /*通过第三方登录,进行标示*/
						mUserInfo.mIsThird = 1;						
						Intent intent = new Intent();
						intent.putExtra("data", mUserInfo);
						intent.putExtra("isThirdPartLogin", true);
						// The caller reads the user under "data" and sees isThirdPartLogin true.
						UCenterThirdPartLoginActivity.this.setResult(Activity.RESULT_OK, intent);
						UCenterThirdPartLoginActivity.this.finish();
					} 
				}				
				break;
			case 5:
				// Sends the same URL request that onCreate sends when the service is already
				// bound.
				ucenterApis.getThirdPartURL(mLoginType, "EB");
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thirdpart_login);
		ucenterApis.setHandler(mHandler);
		thirdPartView = (WebView) findViewById(R.id.WebView);
		thirdPartView.getSettings().setJavaScriptEnabled(true);
		thirdPartView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// 证书错误时不继续加载
				handler.cancel();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showProgressDialog(R.string.loading);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded in this same WebView; returning true keeps it from
				// being handed to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(TAG, "url===========>" + url);
				dismissProgressDialog();
				if (url != null && url.contains(UID) && url.contains("usernamenameOfThird")
						&& isLoginResultHost(url)) {
					dealThirdPartUserInfo(url);
				}
			}
		});
		Intent intent = getIntent();
		// Type 0 is used when the extras carry no "type".
		mLoginType = intent.getExtras().getInt("type", 0);
		showProgressDialog(R.string.loading);
		
		// If the service is not bound yet, this only binds it; message 5 in mHandler sends the
		// same URL request.
		if (ucenterApis.isBinded()) {
			ucenterApis.getThirdPartURL(mLoginType, "EB");
		} else {
			ucenterApis.bindService();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes this screen when returning to it after a login has already completed.
		if (ucenterApis.getLoginState()) {
			finish();
		}
	}

	/**
	 * Keys missing from the map leave their fields null. The two active flags default to
	 * IS_NOT_ACTIVESTATE when empty; otherwise they are parsed with Integer.valueOf, so
	 * "isactiveOfemail=1" gives 1, and a non-numeric value throws NumberFormatException.
	 */
	private UserInfo getUserInfoFromMap(HashMap<String, String> data) {
		if (data == null) {
			return null;
		}

		UserInfo userInfo = new UserInfo();
		userInfo.mUserName = Util.decodeUrlResultString(data.get(USER_NAME));
		userInfo.mNickName = Util.decodeUrlResultString(data.get(NICK_NAME));
		userInfo.mCredits = data.get(CREDITS);

		userInfo.mIsActiveEmail = TextUtils.isEmpty(data.get(EMAIL_ACTIVE)) ? ExternalConstParam.IS_NOT_ACTIVESTATE : Integer.valueOf(data.get(EMAIL_ACTIVE));
		userInfo.mIsActiveTel = TextUtils.isEmpty(data.get(PHONE_ACTIVE)) ? ExternalConstParam.IS_NOT_ACTIVESTATE : Integer.valueOf(data.get(PHONE_ACTIVE));

		userInfo.mEtonToken = data.get(ETON_TOKEN);

		userInfo.mEmail = data.get(EMAIL);

		userInfo.mPhone = data.get(PHONE);
		thirdImgUrl = data.get(HEAD_IMG);
		// The photo path is set only when getFileNameByUrl returns a name; it is that name under
		// the fixed cache directory.
		String strImagName = UCenterUtil.getFileNameByUrl(thirdImgUrl);
		if(strImagName!=null){
		userInfo.mUserPhotoAdd = "/sdcard/ucenter/cache/image/"+strImagName;
		}
		userInfo.mPermission = data.get(PERMISSION);
		userInfo.mChildPermission = data.get(CHILD_PERMISSION);
		userInfo.mUID = data.get(UID);
		userInfo.mRegdate = data.get(REGISTER_TIME);
		userInfo.mGrouptitle = Util.decodeUrlResultString(data.get(GRADE));
		return userInfo;
	}

	/**
	 * Returns true when the URL's host equals, ignoring case, either the callback host or the
	 * login-page host. Before message 2002, loginHost is null and only the callback host matches.
	 */
	private boolean isLoginResultHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		String callbackHost = Uri.parse(CALLBACK_URL).getHost();
		String loginHost = thirdPartUrl == null ? null : Uri.parse(thirdPartUrl).getHost();
		return host.equalsIgnoreCase(callbackHost) || host.equalsIgnoreCase(loginHost);
	}

	/**
	 * Parses on a separate thread and hands the map back to the main thread through mHandler. For
	 * example, "x?uid=7&a=&b&t=p=q" gives uid→7, a→"", b→"", t→"p=q", because the split limit of 2
	 * keeps later '=' in the value. With no '?', the whole URL is parsed. Values are not decoded
	 * here; getUserInfoFromMap decodes some fields.
	 */
	private void dealThirdPartUserInfo(final String url) {
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> dataMap = new HashMap<String, String>();
				String result = url.substring(url.indexOf('?') + 1);
				String[] datas = result.split("&");
				for (String data : datas) {
					if (TextUtils.isEmpty(data)) {
						continue;
					}
					String keyValues[] = data.split("=", 2);
					try {
						dataMap.put(keyValues[0], keyValues[1]);
					} catch (ArrayIndexOutOfBoundsException ae) {
						dataMap.put(keyValues[0], "");
					}
				}
				Message msg = mHandler.obtainMessage(DEAL_FINISH);
				msg.obj = dataMap;
				msg.sendToTarget();
			}
		});
		mThread.start();
	}

	/**
	 * setPhpSession:(设置cookie)
	 */
	private void setPhpSession(String url, String cookieString) {
		// 同步cookie信息
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Old session cookies, cache and history are cleared before the new cookie is set, so the
		// login page starts only with the service-issued session.
		cookieManager.removeSessionCookie();
		thirdPartView.clearCache(true);
		thirdPartView.clearHistory();
		if (cookieManager != null) {
			Log.d("CookieDebug", "cookieString set");
			CookieSyncManager.getInstance().startSync();
			// The Secure attribute is appended, so the cookie is sent only over HTTPS.
			cookieManager.setCookie(CALLBACK_URL, cookieString + "; Secure");
			CookieSyncManager.getInstance().sync();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by Back wipes the session cookie, cache and history, so the next attempt starts
		// fresh.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		thirdPartView.clearCache(true);
		thirdPartView.clearHistory();
	}
}
