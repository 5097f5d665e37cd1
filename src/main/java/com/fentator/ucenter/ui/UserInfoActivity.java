/*
 * Shows and edits the signed-in user's profile (nickname, gender, avatar, email and phone),
 * working through the shared ucenterApis object whose replies arrive as numbered messages on
 * mHandler. onCreate reads the "userinfo" extra and either binds the service or asks for fresh
 * data; each reply then fills the form through setValues and checkAccountActive. Avatar changes
 * pass through camera or gallery, then the crop screen, and the crop result is saved to
 * newImgPath. Saving builds a UserModifyInfo from the form and sends it, and the outcome reaches
 * the caller as result 104.
 */
package com.fentator.ucenter.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentator.ucenter.R;
import com.fentator.ucenter.aidl.ExternalConstParam;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.api.UserModifyInfo;
import com.fentator.ucenter.util.ToastManager;
import com.fentator.ucenter.util.UCenterUtil;
import com.fentator.ucenter.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class UserInfoActivity extends UcenterBaseActivity implements
		View.OnClickListener {
	private static final String TAG = "UserInfoActivity";
	private static final int TAKEPHOTO_REQUEST_CODE = 10;
	private static final int SELECTPIC_REQUEST_CODE = 11;
	private static final int CUTPIC_REQUEST_CODE = 12;
	private static final int OUTPUT_X = 80;
	private static final int OUTPUT_Y = 80;

	private Bitmap headerImg = null;
	/**
	 * Static, so the path chosen before the camera starts is still readable when its result
	 * arrives. It is cleared only when takePhoto runs again, and kept in the saved state for when
	 * the process was killed meanwhile.
	 */
	private static String newTakePhotoPath;
	/**
	 * Fixed file that the cropped avatar is written to; getModifyInfo sends this path instead of
	 * the old one once mIsNeedModifyPic is set.
	 */
	private String newImgPath = "/sdcard/ucenter/cache/image"
			+ File.separator + "headimg_new.jpg";

	private ImageView header = null;
	private ImageButton takePhotoBtn = null;
	private ImageButton seletcPicBtn = null;
	private EditText nickName = null;
	private EditText email = null;
	private EditText phone = null;
	private TextView emailActivePrompt = null;
	private TextView phoneActivePrompt = null;
	private RadioGroup genderChoose = null;
	private RadioButton genderSecret = null;
	private RadioButton genderBoy = null;
	private RadioButton genderGirl = null;
	/**
	 * Gender code sent on save: "0", "1" or "2", kept in step with the radio group by its
	 * listener.
	 */
	private String gender;
	private Button savaBtn = null;

	private UserInfo mUserInfo;

	/**
	 * Set only after a crop returns a bitmap, and never cleared afterwards.
	 */
	private boolean mIsNeedModifyPic = false;
	/**
	 * Becomes true after a successful save or a successful account activation, and is reported to
	 * the caller by setResultInfo.
	 */
	private boolean isModifySuccess;

	private LinearLayout titleBackLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any camera path saved before the process was killed is restored first, so a pending
		// camera result can still find its file.
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			newTakePhotoPath = savedInstanceState.getString("newTakePhotoPath");
		}
		setContentView(R.layout.user_info);
		ucenterApis.setHandler(mHandler);
		initViews();
		// Requires a non-null "userinfo" parcelable in the launching intent.
		mUserInfo = getIntent().getExtras().getParcelable(
				"userinfo");
		gender = mUserInfo.mGender;

		// When the service is not bound, only binding starts here; the load itself is the same
		// branch mHandler runs for message 5.
		if (!ucenterApis.isBinded()) {
			ucenterApis.bindService();
		} else {
			if (appContext.isNetworkConnected()) {
				requestUserDataFromNetwork(mUserInfo.mUID);
			} else {
				setValues();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ucenterApis.setHandler(mHandler);
		// The handler is registered again on each resume, and the screen closes as soon as the
		// login state reads false.
		if (!ucenterApis.getLoginState()) {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("newTakePhotoPath", newTakePhotoPath);
	}

	private void initViews() {
		titleBackLayout = (LinearLayout) findViewById(R.id.userinfo_titil_back);
		header = (ImageView) findViewById(R.id.user_header);
		takePhotoBtn = (ImageButton) findViewById(R.id.takePhotoBtn);
		seletcPicBtn = (ImageButton) findViewById(R.id.selectImageBtn);
		nickName = (EditText) findViewById(R.id.reset_nickname);
		email = (EditText) findViewById(R.id.reset_email);
		phone = (EditText) findViewById(R.id.reset_phone_number);
		// Both fields start locked; checkAccountActive unlocks each one whose account is not
		// activated yet.
		email.setEnabled(false);
		phone.setEnabled(false);
		nickName.setSelectAllOnFocus(true);
		emailActivePrompt = (TextView) findViewById(R.id.email_account_prompt);
		phoneActivePrompt = (TextView) findViewById(R.id.phone_account_prompt);
		savaBtn = (Button) findViewById(R.id.save_reset_userinfo);
		savaBtn.setEnabled(false);
		genderSecret = (RadioButton) findViewById(R.id.gender_secret);
		genderBoy = (RadioButton) findViewById(R.id.gender_boy);
		genderGirl = (RadioButton) findViewById(R.id.gender_girl);
		genderChoose = (RadioGroup) findViewById(R.id.reset_gender);

		genderChoose
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.gender_secret:
							gender = "0";
							break;
						case R.id.gender_boy:
							gender = "1";
							break;
						case R.id.gender_girl:
							gender = "2";
							break;
						}
					}
				});

		titleBackLayout.setOnClickListener(this);
		takePhotoBtn.setOnClickListener(this);
		seletcPicBtn.setOnClickListener(this);
		savaBtn.setOnClickListener(this);
	}

	private void requestUserDataFromNetwork(String uid) {
		showProgressDialog(R.string.geting_data);
		ucenterApis.getUserInfo(uid);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message closes the progress dialog, including messages that were not a reply
			// to a request shown with one.
			dismissProgressDialog();
			Log.i(TAG, "UserInfoActivity   handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			// Same choice as onCreate: fetch from the server when online, otherwise fill the form
			// from the intent's UserInfo.
			case 5:
				if (appContext.isNetworkConnected()) {
					requestUserDataFromNetwork(mUserInfo.mUID);
				} else {
					setValues();
				}
				break;

			// msg.obj holds the fresh UserInfo. Saving is enabled only on this path, so after an
			// offline fill or a 4002 reply the save button stays disabled.
			case 4001:
				savaBtn.setEnabled(true);// 在 获取到用户信息之后才有效
				mUserInfo = (UserInfo) msg.obj;
				gender = mUserInfo.mGender;
				setValues();
				break;

			case 4002:
				setValues();
				break;

			// Save accepted: the result is set with isModifySuccess true before the screen closes.
			case 4003:
				ToastManager.show(UserInfoActivity.this, R.string.save_success);
				isModifySuccess = true;
				setResultInfo();
				finish();
				break;

			case 4004:
				ToastManager.show(UserInfoActivity.this,
						R.string.save_failed_email_exist);
				break;

			case 4005:
				ToastManager.show(UserInfoActivity.this,
						R.string.save_failed_phone_exist);
				break;

			case 4006:
				ToastManager.show(UserInfoActivity.this,
						R.string.save_failed_unknown_error);
				break;

			// Builds a thumbnail from the user's photo address with size argument 120, separate
			// from the 80 by 80 crop output.
			case 5001:
				Util.setBitmap(header,
						Util.createThumbnail(mUserInfo.mUserPhotoAdd, 120));
				break;

			case 5002:
				ToastManager.show(UserInfoActivity.this,
						R.string.net_exception_download_avatar);
				break;

			case 5003:
				ToastManager.show(UserInfoActivity.this,
						R.string.not_morespace_download);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1111 with activeSuccess true comes back from activation; the form is
		// reloaded and the request-code switch below is skipped.
		if (resultCode == 1111) {
			boolean hasActiveSuccess = data.getBooleanExtra("activeSuccess",
					false);
			if (hasActiveSuccess) {
				isModifySuccess = true;
				requestUserDataFromNetwork(mUserInfo.mUID);
				return;
			}
		}

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKEPHOTO_REQUEST_CODE:
				// The camera wrote to the file chosen in takePhoto, so its image is found by path
				// rather than in data.
				File imgFile = new File(newTakePhotoPath);
				if (null != imgFile && imgFile.exists()) {
					startPicCut(Uri.fromFile(imgFile), OUTPUT_X, OUTPUT_Y);
				}

				break;

			case SELECTPIC_REQUEST_CODE:

				// The gallery returns the chosen image's URI; a null URI makes startPicCut do
				// nothing.
				startPicCut(data.getData(), OUTPUT_X, OUTPUT_Y);
				break;

			case CUTPIC_REQUEST_CODE:
				if (data != null) {
					// With return-data set, the crop screen puts the bitmap itself in the "data"
					// extra.
					Bitmap bitmap = data.getExtras().get("data") != null ? (Bitmap) data
							.getExtras().get("data") : null;
					if (bitmap != null) {
						mIsNeedModifyPic = true;

						headerImg = bitmap;
						Util.setBitmap(header, headerImg);
						Util.saveBitmap(headerImg, newImgPath);
						
					}

					// The camera's full-size temp file is deleted after cropping; for a gallery
					// pick the path may still point to an earlier camera file that is already
					// gone.
					if (newTakePhotoPath != null) {
						File tempFile = new File(newTakePhotoPath);
						if (tempFile.exists()) {
							tempFile.delete();
						}
					}
				}
				break;

			}
		}
	}

	private void setValues() {
		// genderChoose.check below also fires the change listener, so the gender field follows
		// mUserInfo.mGender again.
		Util.setValue(nickName, mUserInfo.mNickName);
		Util.setValue(email, mUserInfo.mEmail);
		Util.setValue(phone, mUserInfo.mPhone);
		// Copies the activation flags into static fields of Util, where other code can read them.
		Util.ACTIVE_EMIAL_STATE = mUserInfo.mIsActiveEmail;
		Util.ACTIVE_PHONE_STATE = mUserInfo.mIsActiveTel;
		genderChoose.check(getCheckRadioButton(mUserInfo.mGender));
		checkAccountActive();
	}

	/**
	 * Maps "0" to secret and "1" to boy; any other value, null included, selects girl.
	 */
	private int getCheckRadioButton(String gender) {
		return "0".equals(gender) ? genderSecret.getId() : ("1".equals(gender) ? genderBoy
				.getId() : genderGirl.getId());
	}

	private void checkAccountActive() {
		Resources r = getResources();
		// An activated account gets the checked prompt with no click action and a locked field;
		// otherwise the prompt is clickable (opening activation through onClick) and the field can
		// be edited.
		if (mUserInfo.mIsActiveEmail == ExternalConstParam.IS_ACTIVESTATE) {
			emailActivePrompt.setText(R.string.account_checked);
			emailActivePrompt.setBackgroundColor(r
					.getColor(R.color.account_checked));
			emailActivePrompt.setOnClickListener(null);
			email.setEnabled(false);
			email.setSelectAllOnFocus(false);
		} else {
			emailActivePrompt.setText(R.string.account_unchecked);
			emailActivePrompt.setBackgroundColor(r
					.getColor(R.color.account_unchecked));
			emailActivePrompt.setOnClickListener(this);
			email.setEnabled(true);
			email.setSelectAllOnFocus(true);
		}

		if (mUserInfo.mIsActiveTel == ExternalConstParam.IS_ACTIVESTATE) {
			phoneActivePrompt.setText(R.string.account_checked);
			phoneActivePrompt.setBackgroundColor(r
					.getColor(R.color.account_checked));
			phoneActivePrompt.setOnClickListener(null);
			phone.setEnabled(false);
			phone.setSelectAllOnFocus(false);
		} else {
			phoneActivePrompt.setText(R.string.account_unchecked);
			phoneActivePrompt.setBackgroundColor(r
					.getColor(R.color.account_unchecked));
			phoneActivePrompt.setOnClickListener(this);
			phone.setEnabled(true);
			phone.setSelectAllOnFocus(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back while a request is in progress closes the dialog and the screen without setting a
		// result; otherwise the result is set first.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			finish();
		} else {
			setResultInfo();
			super.onBackPressed();
		}
	}

	private void setResultInfo() {
		Intent intent = new Intent();
		intent.putExtra("isModifySuccess", isModifySuccess);
		// Caller receives code 104 with the isModifySuccess flag.
		setResult(104, intent);
	}

	/**
	 * 图片裁切
	 * 
	 */
	public void startPicCut(Uri uri, int outputX, int outputY) {
		// 裁剪图片意图
		if (uri != null) {
			// Crop requests use an 80 by 80 output at a 1:1 ratio and go to CUTPIC_REQUEST_CODE;
			// if no app handles the crop action, a toast is shown instead.
			Intent intentImgCut = new Intent("com.android.camera.action.CROP");
			intentImgCut.setDataAndType(uri, "image/*");
			intentImgCut.putExtra("crop", true);
			// set crop rate is 1:1
			intentImgCut.putExtra("aspectX", 1);
			intentImgCut.putExtra("aspectY", 1);
			// and crop out of size
			intentImgCut.putExtra("outputX", outputX);
			intentImgCut.putExtra("outputY", outputY);
			intentImgCut.putExtra("return-data", true);

			try {
				startActivityForResult(intentImgCut, CUTPIC_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				ToastManager.show(this, R.string.no_relativy_app);
			}
		}
	}

	private void choicePicture() {
		// The same storage checks as takePhoto run first, although a gallery pick writes nothing
		// before the crop result.
		if (!Util.isSdcardAvailable()) {
			ToastManager.show(this, R.string.sdcard_not_available);
			return;
		} else if (!Util.isSdcardHasMoreSpace()) {
			ToastManager.show(this, R.string.sdcard_not_morespace);
			return;
		}
		Intent intentChoicePicture = new Intent(Intent.ACTION_PICK, null);
		intentChoicePicture.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		try {
			startActivityForResult(intentChoicePicture, SELECTPIC_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			ToastManager.show(this, R.string.no_relativy_app);
		}

	}

	/**
	 * 拍照
	 * 
	 */
	private void takePhoto() {
		if (!Util.isSdcardAvailable()) {
			ToastManager.show(UserInfoActivity.this,
					R.string.sdcard_not_available);
			return;
		} else if (!Util.isSdcardHasMoreSpace()) {
			ToastManager.show(this, R.string.sdcard_not_morespace);
			return;
		}
		// 创建文件目录
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/ucenter/cache/image");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// 根据当前时间为拍照命名
		String takePhotoName = System.currentTimeMillis() + ".jpg";
		File file = new File(dir, takePhotoName);
		newTakePhotoPath = null;
		newTakePhotoPath = file.getPath();

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 动作：图像捕获
		// The camera writes its full image to this file and returns no bitmap, which is why the
		// path is kept in the static field.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

		try {
			startActivityForResult(intent, TAKEPHOTO_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			ToastManager.show(UserInfoActivity.this, R.string.no_camera);
		}
	}

	@Override
	public void onClick(View v) {
		// Going back works offline; every other action below needs a network connection.
		if (v.getId() == R.id.userinfo_titil_back) {
			setResultInfo();
			finish();
			return;
		}

		if (!appContext.isNetworkConnected()) {
			ToastManager.show(this, R.string.net_not_availabel_promty);
			return;
		}
		switch (v.getId()) {
		case R.id.takePhotoBtn:
			takePhoto();
			break;
		case R.id.selectImageBtn:
			choicePicture();
			break;
		// Only clickable while the email is not activated. A valid, non-empty address opens the
		// activation screen.
		case R.id.email_account_prompt:
			String emailAddress = getInputData(
					email,
					true,
					"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+",
					R.string.prompt_null_email,
					R.string.prompt_wrong_email);
			if (!TextUtils.isEmpty(emailAddress)) {
				activeAccount(emailAddress);
			}
			break;
		case R.id.phone_account_prompt:
			String phoneNumber = getInputData(
					phone,
					true,
					"^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$",
					R.string.prompt_null_phone,
					R.string.prompt_wrong_phone);
			// activeAccount itself skips null or empty input, so an invalid phone number opens
			// nothing.
			activeAccount(phoneNumber);
			break;
		case R.id.save_reset_userinfo:
			UserModifyInfo info = getModifyInfo();
			// Nothing is sent when any field fails its check or the nickname check fails.
			if (info != null
					&& UCenterUtil.checkNickNameIsValid(this,
							info.mNickName)) {
				showProgressDialog(R.string.prompt_submitting);
				ucenterApis.saveUserInfo(info);
			}
			break;
		}
	}

	/**
	 * Opens the activation screen with the uid and the address; its reply comes back to
	 * onActivityResult as result code 1111.
	 */
	private void activeAccount(String account) {
		if (!TextUtils.isEmpty(account)) {
			Bundle bundle = new Bundle();
			bundle.putString("uid", mUserInfo.mUID);
			bundle.putString("address", account);
			jumpOtherActivity(ActiveAccountlActivity.class, true, bundle);
		}
	}

/**
 * Type 0 checks the email field, any other value the phone field. Returns "" when the field is
 * empty, null after showing an error, and the trimmed text otherwise. A "+" is refused before the
 * pattern runs, so an email with a plus fails here even though the email pattern accepts it.
 */
private String getModifyEmailOrPhone(int type, int warningId) {
	String format = null;
	if (type == 0) {
	format = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
	} else {
	format = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
	}
	EditText edit = null;
	if (type == 0) {
	edit = email;
	} else {
	edit = phone;
	}
	String data =
	edit.getText().toString();
	if (TextUtils.isEmpty(data)) {
	return "";
	}
	data = data.trim();
	if (data.contains("+")) {
	setError(edit,
	R.string.plus_char);
	return null;
	}


	// Length is counted in GBK bytes: 16 Chinese characters give 32 bytes and pass, 17 give 34 and
	// fail. If GBK is unsupported the length stays 0 and this check passes.
	int dataLength = 0;
	try {
	dataLength = data.getBytes("GBK").length;
	} catch (UnsupportedEncodingException e) {
	e.printStackTrace();
	}

	if (dataLength > 32) {
	setError(edit, R.string.max_length);
	return null;
	}

	// The phone pattern takes 11 digits starting with 13, 15 or 18, excluding a 4 after 15:
	// 13812345678 matches, 15412345678 does not.
	if (!matchFormat(data,
	format)) {
	edit.setError(getString(warningId));
	return
	null;
	}
	return data;
	}



	/**
	 * Builds the save request, or returns null once any field has put an error on screen.
	 * Activated email and phone are sent unchanged without checks; otherwise the typed value is
	 * checked and may be empty.
	 */
	private UserModifyInfo getModifyInfo() {
		UserModifyInfo info = new UserModifyInfo();
		info.mUID = mUserInfo.mUID;
		if (mIsNeedModifyPic) {
			info.mUserPhotoAdd = newImgPath;
		} else {
			Log.d(TAG, "mUserInfo.mUserPhotoAdd=" + mUserInfo.mUserPhotoAdd);
			info.mUserPhotoAdd = mUserInfo.mUserPhotoAdd;
		}
		info.mAddress = "";
		info.mBirthday = "";
		info.mConstellation = "";
		info.mGender = gender;
if (mUserInfo.mIsActiveEmail == ExternalConstParam.IS_ACTIVESTATE) {
// no need to check format
info.mModifyEmail
= mUserInfo.mEmail;
} else {
String newEmail = getModifyEmailOrPhone(0, R.string.prompt_wrong_email);
if (newEmail == null) {
return null;
}
info.mModifyEmail =
newEmail;
}
if (mUserInfo.mIsActiveTel == ExternalConstParam.IS_ACTIVESTATE) {
// no need to check format
info.mModifyPhone
= mUserInfo.mPhone;
} else {
String newPhone = getModifyEmailOrPhone(1, R.string.prompt_wrong_phone);
if (newPhone == null) {
return null;
}
info.mModifyPhone =
newPhone;
}

			
        info.mNickName = nickName.getText().toString();
        // A "+" in the nickname is refused in the same way as in email and phone.
        if (info.mNickName != null && info.mNickName.contains("+")) {
        	setError(nickName, R.string.plus_char);
			return null;
		}
		// Province, address, birthday and constellation are always sent empty, and the validate
		// code is always the fixed value "1234".
		info.mProvince = "";
		info.mPhoneValidateCode = "1234";
		return info;
	}
}
