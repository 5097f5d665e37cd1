/*
 * Binder methods return at once. getLoginState, setLoginState and getUserInfoFromDB read or write
 * the DB on the calling thread; the rest queue a task. Each task builds a form, posts it through
 * open and read, and parses the JSON into an HttpStatusResponse or UserInfo. It writes the DB only
 * on that call's success status, and most tasks then reply. Between requests the service shares
 * the session cookie, which read updates and open sends. Replies go to whichever Messenger arrived
 * last, so a client registers before making a call that answers.
 */
package com.fentator.ucenter.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.fentator.ucenter.R;
import com.fentator.ucenter.aidl.HttpStatusResponse;
import com.fentator.ucenter.api.PasswordByPhone;
import com.fentator.ucenter.api.UCenterRegisterInfo;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.api.UserModifyInfo;
import com.fentator.ucenter.db.DBHelper;
import com.fentator.ucenter.util.UCenterUtil;
import com.fentator.ucenter.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user-center service: each call of IUCenterService posts a form to the server URL that
 * strings.xml names, keeps the signed-in user in DBHelper and answers the client Messenger (given
 * with message 3000) with the reply code and the payload under "response". Calls run one after
 * another on a worker thread, so the three steps of the phone reset keep their order.
 */
public class RemoteUCenterService extends Service {
	private static final String TAG = "RemoteUCenterService";

	/**
	 * A single thread runs tasks in submission order and never overlaps them, so a cookie stored
	 * by one reply is sent with the next request.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	/**
	 * Gathers the phone-reset inputs across three calls. verifyPhone sets the number,
	 * verifyPhoneValidateCode the code, and findPasswordByPhone the new password. Later steps read
	 * the earlier values, so the calls must come in that order.
	 */
	private final PasswordByPhone mPasswordByPhone = new PasswordByPhone();
	private DBHelper mDBHelper;
	private Messenger mClient;
	/** The server's session cookie: the picture code and the register request share it. */
	private String mSessionCookie;

	/**
	 * Runs on the main looper and only records the reply Messenger; messages other than 3000 are
	 * ignored.
	 */
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3000) {
				mClient = msg.replyTo;
			}
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		mDBHelper = DBHelper.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Stops taking new tasks; tasks already queued still run.
		mWorker.shutdown();
		super.onDestroy();
	}

	private final IUCenterService.Stub mBinder = new IUCenterService.Stub() {

		@Override
		public IBinder getAIDLMessager() {
			return mMessenger.getBinder();
		}

		@Override
		public void userLoginRequest(final String appType, final String username, final String password,
				final int accountType, final boolean isRemember) {
			mWorker.execute(new Runnable() {
				public void run() {
					// 3002 is the status placed in the result when the request fails or the reply
					// is not JSON.
					JSONObject json = post(R.string.login_url, 3002, "apptype", appType,
							"username", username, "password", password);
					UserInfo info = toUserInfo(json);
					// Only on 3001 are the form's credentials copied in, because toUserInfo reads
					// no password, login name or account type from the reply.
					if (info.status == 3001) {
						info.mPassword = password;
						info.mUserLoginName = username;
						// Example: accountType 5002 gives "phone"; any value other than 5000 and
						// 5002 gives "email".
						info.mAccoutType = accountType == 5000 ? "username"
								: accountType == 5002 ? "phone" : "email";
						info.mIsRememberPW = isRemember ? 1 : 0;
						storeLogin(info);
						if (!isRemember) {
							// Runs after storeLogin has written the row with the password.
							mDBHelper.queryUserInfoAndClearPW(username);
						}
					}
					// Answers on every outcome, failures included.
					reply(1002, info);
				}
			});
		}

		@Override
		public boolean getLoginState() {
			return mDBHelper.queryUidWithLoginState() != null;
		}

		@Override
		public void setLoginState(String uid, boolean isLogOn) {
			mDBHelper.updateLoginSateByUid(uid, isLogOn ? 1 : 0);
		}

		@Override
		public void logoutWithUser(final String appType, final String uid) {
			mWorker.execute(new Runnable() {
				public void run() {
					// The local row is marked signed out whatever the server answered; a failed
					// request gives status 0.
					JSONObject json = post(R.string.logout_url, 0, "apptype", appType, "uid", uid);
					mDBHelper.updateLoginSateByUid(uid, 0);
					reply(1003, toStatus(json));
				}
			});
		}

		@Override
		public void refreshToken(final String uid) {
			mWorker.execute(new Runnable() {
				public void run() {
					// the refreshed user, with a new token
					JSONObject json = post(R.string.refreshuer_url, 4002, "uid", uid, "newtoken", "1");
					UserInfo info = toUserInfo(json);
					// Only the token is stored, and this call sends the client no reply.
					if (info.status == 4001) {
						mDBHelper.updateEtonTokenByUid(uid, info.mEtonToken);
					}
				}
			});
		}

		@Override
		public void getValidCode(final int iType, final String strtel) {
			mWorker.execute(new Runnable() {
				public void run() {
					// Type 1 downloads the picture code and answers 1001 with the decoded Bitmap,
					// or null when the download fails. Any other type only asks the server to text
					// a code, and no reply is sent.
					if (iType == 1) {
						byte[] png = fetch(getString(R.string.valid_url));
						reply(1001, png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length));
					} else {
						post(R.string.getphonevalid_url, 0, "phone", strtel);
					}
				}
			});
		}

		@Override
		public void requestRegister(final UCenterRegisterInfo info) {
			// Null fields, such as an email or phone left blank, are dropped from the form by
			// post.
			forward(1000, R.string.register_url, 1005, "registertype", info.mRegisterType,
					"username", info.mUserName, "nickname", info.mNickName,
					"password", info.mPassWord, "email", info.mEmail, "phone", info.mTelNum,
					"model", info.mModel, "imei", info.mIMEI, "validcode", info.mValidCode,
					"factory", info.mFactory);
		}

		@Override
		public void getThirdPartURL(final int loginType, final String bbsToken) {
			// bbsToken is sent under the key "apptype".
			forward(1004, R.string.thirdpart_url, 2003, "type", String.valueOf(loginType), "apptype", bbsToken);
		}

		@Override
		public void findPassword(final int iType, final String username) {
			forward(1005, R.string.findpassword_url, 4015, "type", String.valueOf(iType), "address", username);
		}

		@Override
		public void modifyPassword(final String uid, final String oldpassword, final String newpassword) {
			forward(1006, R.string.modifypassword_url, 4009, "uid", uid,
					"oldpassword", oldpassword, "newpassword", newpassword);
		}

		@Override
		public void getUserInfo(final String uid) {
			mWorker.execute(new Runnable() {
				public void run() {
					UserInfo info = toUserInfo(post(R.string.getuserinfo_url, 4002, "uid", uid));
					// 4002 is what post fills in on failure, so a failed request never reaches the
					// DB.
					if (info.status == 4001) {
						mDBHelper.updatePersonbyUid(info);
					}
					reply(1007, info);
				}
			});
		}

		@Override
		public void saveUserInfo(final UserModifyInfo info) {
			mWorker.execute(new Runnable() {
				public void run() {
					// Read before the post. A null path or an unreadable file yields null, and the
					// "photo" key is then left out.
					byte[] photo = readFile(info.mUserPhotoAdd);
					JSONObject json = post(R.string.saveuserinfo_url, 4006, "uid", info.mUID,
							"nickname", info.mNickName, "gender", info.mGender,
							"email", info.mModifyEmail, "phone", info.mModifyPhone,
							"province", info.mProvince, "birthday", info.mBirthday,
							"address", info.mAddress, "constellation", info.mConstellation,
							"photo", photo == null ? null : Base64.encodeToString(photo, Base64.NO_WRAP));
					HttpStatusResponse result = toStatus(json);
					// Only 4003 copies the changes into the local row; other statuses, including
					// 4006 for a failed request, leave it as it was.
					if (result.status == 4003) {
						mDBHelper.updateModifyDatabyUid(info);
					}
					reply(1008, result);
				}
			});
		}

		@Override
		public void sendHttpBaiduToken(final String userUid, final String baiduCooie, final String clientBaiduUid) {
			mWorker.execute(new Runnable() {
				public void run() {
					HttpStatusResponse result = toStatus(post(R.string.savebaiduitoken_url, 0,
							"uid", userUid, "baiducookie", baiduCooie, "baiduuid", clientBaiduUid));
					// Status 1 is the only success here, and describe carries the token that is
					// stored. A failed request gives status 0.
					if (result.status == 1) {
						mDBHelper.updateBaiduTokenbyUid(userUid, result.describe);
					}
					reply(1009, result);
				}
			});
		}

		@Override
		public void reActiveEmail(final String uid, final String email) {
			forward(1011, R.string.reactiveemail_url, 1011, "uid", uid, "email", email);
		}

		@Override
		public UserInfo getUserInfoFromDB() {
			String uid = mDBHelper.queryUidWithLoginState();
			// Null when no row is marked signed in.
			return uid == null ? null : mDBHelper.getUserInfoFromDB(uid);
		}

		@Override
		public void getTelValidCodeForActive(final String telNum) {
			mWorker.execute(new Runnable() {
				public void run() {
					// Sends no reply, so the caller cannot tell whether the code went out.
					post(R.string.getphonevalid_url, 0, "phone", telNum);
				}
			});
		}

		@Override
		public void activePhone(final String uid, final String telnum, final String validCode) {
			mWorker.execute(new Runnable() {
				public void run() {
					HttpStatusResponse result = toStatus(post(R.string.activephone_url, 4026,
							"uid", uid, "phone", telnum, "validcode", validCode));
					// A failed request gives 4026; only 4023 marks the phone verified in the DB.
					if (result.status == 4023) {
						mDBHelper.updatePhoneIsActive(uid);
					}
					reply(1014, result);
				}
			});
		}

		@Override
		public void refreshUserInfo() {
			mWorker.execute(new Runnable() {
				public void run() {
					// With no signed-in row, uid is null and post drops it from the form.
					String uid = mDBHelper.queryUidWithLoginState();
					UserInfo info = toUserInfo(post(R.string.refreshuer_url, 4002, "uid", uid));
					if (info.status == 4001) {
						mDBHelper.updateRefreshUserInfoByUid(info);
					}
					reply(1012, info);
				}
			});
		}

		@Override
		public void verifyPhone(final String telNum) {
			mPasswordByPhone.setPasswordPhone(telNum);
			forward(1015, R.string.verityphone_url, 4017, "phone", telNum);
		}

		@Override
		public void verifyPhoneValidateCode(final String validCode) {
			mPasswordByPhone.setPasswordValidCode(validCode);
			forward(1016, R.string.verityphonevalidcode_url, 4019,
					"phone", mPasswordByPhone.getTelNum(), "validcode", validCode);
		}

		@Override
		public void findPasswordByPhone(final String newPw) {
			mPasswordByPhone.setPasswordParam(newPw);
			// All three values come from the earlier steps. A value never set is null and is
			// dropped from the form.
			forward(1017, R.string.findpasswordbyphone_url, 4022, "phone", mPasswordByPhone.getTelNum(),
					"validcode", mPasswordByPhone.getValidCode(), "newpassword", mPasswordByPhone.getNewPW());
		}

		@Override
		public void downloadThirdUserPhoto(final String imageUrl) {
			mWorker.execute(new Runnable() {
				public void run() {
					HttpStatusResponse result = new HttpStatusResponse();
					String path = "/sdcard/ucenter/cache/image/" + UCenterUtil.getFileNameByUrl(imageUrl);
					byte[] image = fetch(imageUrl);
					// Outcomes: 5002 means the download failed; 5003 means too little room or a
					// failed write; 5001 means saved, with the path in describe.
					if (image == null) {
						result.status = 5002;
					} else if (!Util.isSdcardHasMoreSpace() || !writeFile(path, image)) {
						result.status = 5003;
					} else {
						result.status = 5001;
						result.describe = path;
					}
					reply(1013, result);
				}
			});
		}
	};

	/** Keeps the signed-in user: one row a uid, and only this one signed in. */
	private void storeLogin(UserInfo info) {
		String current = mDBHelper.queryUidWithLoginState();
		// A different signed-in uid is switched off first. The same uid is left as it is and
		// updated below.
		if (current != null && !current.equals(info.mUID)) {
			mDBHelper.updateLoginSateByUid(current, 0);
		}
		Cursor person = mDBHelper.getPersonByUid(info.mUID);
		boolean isNew = person.getCount() == 0;
		// The cursor is closed right after counting, before the row is written.
		person.close();
		if (isNew) {
			mDBHelper.insertPerson(info, false);
		} else {
			mDBHelper.updateLoginInfobyUid(info);
		}
	}

	/** Posts the form on the worker thread and answers its status with the reply code what. */
	private void forward(final int what, final int urlId, final int failStatus, final String... form) {
		mWorker.execute(new Runnable() {
			public void run() {
				// The client gets only the status, describe and extravalue fields of the JSON.
				reply(what, toStatus(post(urlId, failStatus, form)));
			}
		});
	}

	private void reply(int what, Parcelable response) {
		// The what code tells the client which call this answers. The payload is always under
		// "response", even when it is null.
		Message msg = Message.obtain(null, what);
		Bundle data = new Bundle();
		data.putParcelable("response", response);
		msg.setData(data);
		try {
			mClient.send(msg);
		} catch (RemoteException e) {
			// If the client process is gone, the send fails; the exception is printed and the
			// reply is lost.
			e.printStackTrace();
		}
	}

	private static HttpStatusResponse toStatus(JSONObject json) {
		HttpStatusResponse result = new HttpStatusResponse();
		// optInt gives 0 when status is missing or not a number.
		result.status = json.optInt("status");
		result.describe = json.optString("describe", null);
		result.extravalue = json.optString("extravalue", null);
		return result;
	}

	private static UserInfo toUserInfo(JSONObject json) {
		UserInfo info = new UserInfo();
		info.status = json.optInt("status");
		// Keys not read here, such as province, birthday or password, stay null or 0 for the
		// caller to fill.
		info.mUID = json.optString("uid", null);
		info.mUserName = json.optString("username", null);
		info.mNickName = json.optString("nickname", null);
		info.mEmail = json.optString("email", null);
		info.mPhone = json.optString("phone", null);
		info.mIsActiveEmail = json.optInt("isactiveOfemail");
		info.mIsActiveTel = json.optInt("isactiveOfphone");
		info.mGender = json.optString("gender", null);
		info.mCredits = json.optString("credits", null);
		info.mGrouptitle = json.optString("grade", null);
		info.mPermission = json.optString("permissionList", null);
		info.mChildPermission = json.optString("childPermission", null);
		info.mEtonToken = json.optString("eton_token", null);
		info.mRegdate = json.optString("dateline", null);
		info.mUserPhotoAdd = json.optString("avatar", null);
		return info;
	}

	/**
	 * Posts the form (name, value, ...) to the URL string urlId; the reply's JSON, or a reply with
	 * failStatus when the server can't be reached or answers no JSON.
	 */
	private JSONObject post(int urlId, int failStatus, String... form) {
		try {
			StringBuilder body = new StringBuilder();
			// Walks the form as name, value pairs and skips a pair whose value is null. Example:
			// ("uid","7","email",null,"phone","1 2") gives uid=7&phone=1+2.
			for (int i = 0; i < form.length; i += 2) {
				if (form[i + 1] != null) {
					body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=')
							.append(URLEncoder.encode(form[i + 1], "UTF-8"));
				}
			}
			// open adds the stored session cookie when there is one.
			HttpURLConnection conn = open(getString(urlId));
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// A non-200 code throws inside read, and a body that is not a JSON object throws here;
			// both reach the fallback below.
			return new JSONObject(new String(read(conn), "UTF-8"));
		} catch (IOException | JSONException e) {
			Log.w(TAG, "request failed: " + e);
			// The fallback holds only status, so toStatus and toUserInfo read every other field as
			// null or 0.
			return new JSONObject(Collections.singletonMap("status", failStatus));
		}
	}

	/** GETs the URL; its body, or null when it fails. */
	private byte[] fetch(String url) {
		try {
			return read(open(url));
		} catch (IOException e) {
			Log.w(TAG, "download failed: " + e);
			return null;
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 15000 ms each for connect and read. A timeout throws an IOException, which the callers
		// turn into their failure result.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		if (mSessionCookie != null) {
			conn.setRequestProperty("Cookie", mSessionCookie);
		}
		return conn;
	}

	private byte[] read(HttpURLConnection conn) throws IOException {
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		// Each successful response with Set-Cookie replaces the stored cookie, keeping only the
		// part before the first ';'. For example, "sid=ab; Path=/" becomes "sid=ab".
		String cookie = conn.getHeaderField("Set-Cookie");
		if (cookie != null) {
			mSessionCookie = cookie.split(";")[0];
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}
	}

	private static byte[] readFile(String path) {
		try {
			// A null path and an unreadable file both give null.
			return path == null ? null : Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean writeFile(String path, byte[] data) {
		File file = new File(path);
		// Missing folders are created first. The write itself reports failure by returning false.
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
