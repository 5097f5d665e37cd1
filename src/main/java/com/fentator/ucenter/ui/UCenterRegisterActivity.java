/*
 * Drives a two-mode account sign-up screen, by email-style user name or by mobile number, and
 * talks to the backend through the inherited ucenterApis. onCreate registers mHandler with
 * ucenterApis, builds the views and asks for a captcha image. onClick routes each button:
 * submitRegister validates the fields through isInputAvailable into mRegisterInfo and then sends
 * it. Server replies come back as Message codes on mHandler, and doRequestFinish turns them into
 * toasts, a captcha image or closing the screen. registerType and isEmailType hold the current
 * mode and are switched together by the radio group listener.
 */
package com.fentator.ucenter.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentator.ucenter.R;
import com.fentator.ucenter.aidl.HttpStatusResponse;
import com.fentator.ucenter.api.UCenterRegisterInfo;
import com.fentator.ucenter.util.ToastManager;
import com.fentator.ucenter.util.UCenterUtil;

import java.io.UnsupportedEncodingException;

/**
 * 用户中心注册页面
 */
public class UCenterRegisterActivity extends UcenterBaseActivity implements
		View.OnClickListener {
	public static final String TAG = UCenterRegisterActivity.class
			.getSimpleName();

	/**
	 * Holds the describe text of a successful registration in mode 3; the resend button passes it
	 * to reActiveEmail.
	 */
	private String uid;
	/**
	 * Cached by focusListener when a password field loses focus, and reset to null whenever the
	 * registration mode changes.
	 */
	private String password;
	private String confirmPwd;

	private RadioGroup mRadioGroup;
	private LinearLayout titleBackLayout;
	private EditText inputUserName = null;
	private EditText inputPassword = null;
	private EditText inputConfirmPwd = null;
	private EditText inputValidCode = null;

	private EditText inputPhone = null;
	private EditText inputPhoneValidCode = null;
	private EditText inputPhoneNickName = null;
	private EditText inputPwdByPhone = null;
	private EditText inputConfirmPwdByPhone = null;

	private ImageView validCode = null;
	private TextView regetValidcode = null;
	private TextView getPhoneValidcode = null;
	private TextView declareEmail = null;
	private TextView declarePhone = null;
	private Button submitButtonEmail = null;
	private Button submitButtonPhone = null;

	/**
	 * Only one of these two containers is visible at a time; updateUI picks it from isEmailType.
	 */
	private ViewGroup layoutByEmail = null;
	private ViewGroup layoutByPhone = null;

	private AlertDialog enableEmailDialog = null;
	private View dialogView = null;
	private TextView dialogMsg = null;
	private TextView resendEmail = null;

	/**
	 * Replaced only when isInputAvailable passes every check, so after a failed check it still
	 * holds the last complete form.
	 */
	private UCenterRegisterInfo mRegisterInfo = null;
	private TelephonyManager mPhoneManager = null;
	private ProgressBar mProgress = null;

	/** 3: register by email, 4: register by phone */
	private int registerType = 3;
	/**
	 * Kept in step with registerType: true pairs with 3, false with 4.
	 */
	private boolean isEmailType = true;
	/**
	 * Lets the first focus event after creation pass without any check, so the field focused at
	 * start-up is not validated.
	 */
	private boolean isResume = true;
	/**
	 * Once a focus check fails, later focus changes return early, so only the first failing field
	 * is marked.
	 */
	private boolean hasError = false;

	/**
	 * On losing focus, checks the field by view id through getInputData, caches password values,
	 * and flags a mismatch between the two password entries.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (isResume) {
				isResume = false;
			} else {
				if (hasFocus || hasError) {
					return;
				}

				switch (v.getId()) {
				case R.id.register_input_username:
					break;
				case R.id.register_input_password:
					password = getInputData(inputPassword, true,
							"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+",
							R.string.prompt_null_password,
							R.string.prompt_null_password_error);
					if (password == null) {
						hasError = true;
					}
					break;
				case R.id.register_input_confirm_password:
					confirmPwd = getInputData(inputConfirmPwd, false,
							"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+",
							R.string.prompt_null_confirm_password,
							-1);
					// The comparison runs only when both values are cached, so leaving the confirm
					// field before the password field has been checked reports no mismatch.
					if (password != null && confirmPwd != null
							&& !password.equals(confirmPwd)) {
						setError(inputConfirmPwd,
								R.string.prompt_confirmPwd_not_match);
						hasError = true;
					}
					break;
				case R.id.register_input_phone:
					String phoneNum = getInputData(inputPhone, true,
							"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+",
							R.string.prompt_null_phone,
							R.string.prompt_wrong_phone);
					if (phoneNum == null) {
						hasError = true;
					}
					break;
				case R.id.input_phone_nickname:
					break;
				case R.id.input_phone_password:
					password = getInputData(inputPwdByPhone, true,
							"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+",
							R.string.prompt_null_password,
							R.string.prompt_null_password_error);
					if (password == null) {
						hasError = true;
					}
					break;
				case R.id.input_phone_comfirmpwd:
					confirmPwd = getInputData(inputConfirmPwdByPhone, true,
							"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+",
							R.string.prompt_null_email,
							R.string.prompt_wrong_email);
					if (password != null && confirmPwd != null
							&& !password.equals(confirmPwd)) {
						setError(inputConfirmPwd,
								R.string.prompt_confirmPwd_not_match);
						hasError = true;
					}
					break;
				}
			}
		}
	};

	/**
	 * Created with the default constructor during activity construction, so it is bound to the
	 * main looper and doRequestFinish can update views directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "UcenterBaseActivity handleMessage msg:" + msg.what);
			doRequestFinish(msg);
			super.handleMessage(msg);
		}
	};

	/**
	 * Every reply first clears the progress dialog and the captcha spinner, whatever its code.
	 */
	private void doRequestFinish(Message msg) {
		dismissProgressDialog();
		if (mProgress.getVisibility() == View.VISIBLE) {
			mProgress.setVisibility(View.GONE);
		}

		Bitmap retsult = null;
		switch (msg.what) {
		case 1: // validation code image received
			retsult = (Bitmap) msg.obj;
			// In phone mode a null bitmap skips the toast and still sets the image view visible
			// with no image.
			if (retsult == null && isEmailType) {
				ToastManager.show(this,
						R.string.prompt_getValidcode_failed);
				break;
			}
			validCode.setVisibility(View.VISIBLE);
			validCode.setImageBitmap(retsult);
			break;
		case 1001: // register succeeded
			// Only email-mode registration keeps the returned describe text as uid; both modes
			// then toast success and close the activity.
			if (registerType == 3) {
				uid = ((HttpStatusResponse) msg.obj).describe;
				Log.i(TAG, "register  result  uid:" + uid);
			}
			ToastManager.show(this, R.string.prompt_register_success);
			finish();
			break;
		// Codes 1002 to 1006 only show a failure toast and leave the form as it is, so the user
		// can edit it and submit again.
		case 1002:
			ToastManager.show(this, R.string.prompt_username_exsit_failed);
			break;
		case 1003:
			ToastManager.show(this, R.string.prompt_email_exsit_failed);
			break;
		case 1004:
			ToastManager.show(this, R.string.prompt_phone_exsit_failed);
			break;
		case 1005:
			ToastManager.show(this, R.string.prompt_register_unknow_error);
			break;
		case 1006:
			ToastManager.show(this, R.string.prompt_validcode_error);
			break;
		case 1009:
			ToastManager.show(this, R.string.accout_email_sended);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Both submit buttons share one path; submitRegister reads registerType to decide which
		// form to validate.
		switch (v.getId()) {
		case R.id.register_commit_Btn_email:
		case R.id.register_commit_Btn_phone:
			submitRegister();
			break;
		case R.id.reget_validcode:
			requestValidcode("");
			break;
		case R.id.get_phone_validcode:
			// The number must match the 11-digit mobile pattern: 13x, 15x other than 154, or 18x,
			// followed by 8 digits, e.g. 13812345678 passes and 15412345678 fails.
			String phoneNumber = getInputData(inputPhone, true,
					"^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$",
					R.string.prompt_null_phone, R.string.prompt_wrong_phone);
			if (!TextUtils.isEmpty(phoneNumber)) {
				requestValidcode(phoneNumber);
			}
			break;
		case R.id.email_send_again:
			showProgressDialog(R.string.requesting);
			Log.i(TAG, "request send  Email again, uid:" + uid);
			// Reuses uid from the 1001 reply and the email held in mRegisterInfo; the progress
			// dialog is cleared when the 1009 reply arrives.
			ucenterApis.reActiveEmail(uid, mRegisterInfo.mEmail);
			break;
		case R.id.register_titil_back:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mPhoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The handler must be registered before requestValidcode runs below, otherwise the captcha
		// reply could not reach this activity.
		ucenterApis.setHandler(mHandler);
		initViews();
		updateUI();
		if (!appContext.isNetworkConnected()) {
			ToastManager
					.show(this, R.string.net_not_availabel_promty);
		} else {
			requestValidcode("");
		}
	}

	/** 更新页面数据 */
	private void updateUI() {
		// Called at start-up and after every mode change in the radio group listener.
		if (isEmailType) {
			layoutByEmail.setVisibility(View.VISIBLE);
			layoutByPhone.setVisibility(View.GONE);
		} else {
			layoutByPhone.setVisibility(View.VISIBLE);
			layoutByEmail.setVisibility(View.GONE);
		}
	}

	/**
	 * 请求验证码
	 */
	private void requestValidcode(String phoneNumber) {
		// A captcha image request (type 1) swaps the image for the spinner; doRequestFinish swaps
		// them back when the reply arrives.
		if (!appContext.isNetworkConnected()) {
			ToastManager.show(this, R.string.net_not_availabel_promty);
		} else {
			int type = getValidCodeType();
			if (type == 1) {
				validCode.setVisibility(View.GONE);
				mProgress.setVisibility(View.VISIBLE);
			}
			ucenterApis.getValidCode(type, phoneNumber);
			// The "code sent" toast appears only for a phone number, since the empty string is
			// passed for the image captcha.
			if (!TextUtils.isEmpty(phoneNumber)) {
				ToastManager.show(this, R.string.prompt_validcode_sended);
			}
		}
	}

	/**
	 * 获取验证码类型（email: 1, phone: 2）
	 */
	private int getValidCodeType() {
		// Maps registration mode to captcha type: mode 3 gives 1 (image), any other mode gives 2
		// (phone).
		return (registerType == 3) ? 1 : 2;
	}

	/**
	 * 提交注册信息
	 */
	private void submitRegister() {
		// Sends nothing unless the network is up, every field passes isInputAvailable, and the
		// nickname in the freshly built mRegisterInfo passes UCenterUtil.checkNickNameIsValid.
		if (!appContext.isNetworkConnected()) {
			ToastManager.show(this, R.string.net_not_availabel_promty);
		} else {
			if (isInputAvailable(registerType)) {
				if(UCenterUtil.checkNickNameIsValid(this, mRegisterInfo.mNickName)){
					showProgressDialog(R.string.prompt_submitting);
					ucenterApis.requestRegister(mRegisterInfo);
				}
			}
		}
	}

	/**
	 * Both declaration labels show the same HTML string; LinkMovementMethod makes the links in it
	 * tappable.
	 */
	private void initDeclareText() {
		String str = getString(R.string.declare_agreement_privacy);
		declareEmail = (TextView) findViewById(R.id.declare_email);
		declarePhone = (TextView) findViewById(R.id.declare_phone);
		declareEmail.setText(Html.fromHtml(str));
		declarePhone.setText(Html.fromHtml(str));
		declareEmail.setMovementMethod(LinkMovementMethod.getInstance());
		declarePhone.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/** 初始化控件 */
	private void initViews() {
		initDeclareText();
		mRadioGroup = (RadioGroup) findViewById(R.id.register_type_radioGroup);
		// Checked before the listener is attached, so the start-up selection does not fire
		// onCheckedChanged and the default registerType of 3 stays in force.
		mRadioGroup.check(R.id.radio_register_email);
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Dropping cached passwords keeps focusListener from comparing values
						// typed in the other mode's form.
						password = null;
						confirmPwd = null;
						if (checkedId == R.id.radio_register_email) {
							isEmailType = true;
							registerType = 3;
						} else {
							registerType = 4;
							isEmailType = false;
						}
						updateUI();
					}
				});

		submitButtonEmail = (Button) findViewById(R.id.register_commit_Btn_email);
		submitButtonPhone = (Button) findViewById(R.id.register_commit_Btn_phone);
		regetValidcode = (TextView) findViewById(R.id.reget_validcode);
		validCode = (ImageView) findViewById(R.id.validcode);

		layoutByEmail = (RelativeLayout) findViewById(R.id.register_by_email);
		layoutByPhone = (LinearLayout) findViewById(R.id.register_by_phone);
        titleBackLayout = (LinearLayout) findViewById(R.id.register_titil_back);
		inputUserName = (EditText) findViewById(R.id.register_input_username);
		inputPassword = (EditText) findViewById(R.id.register_input_password);
		inputConfirmPwd = (EditText) findViewById(R.id.register_input_confirm_password);
		inputValidCode = (EditText) findViewById(R.id.register_input_validcode);

		inputPhone = (EditText) findViewById(R.id.register_input_phone);
		inputConfirmPwdByPhone = (EditText) findViewById(R.id.input_phone_comfirmpwd);
		inputPhoneValidCode = (EditText) findViewById(R.id.input_phone_validcode);
		inputPwdByPhone = (EditText) findViewById(R.id.input_phone_password);

		getPhoneValidcode = (TextView) findViewById(R.id.get_phone_validcode);
		inputPhoneNickName = (EditText) findViewById(R.id.input_phone_nickname);

		mProgress = (ProgressBar) findViewById(R.id.progress_validcode);
		mProgress.setVisibility(View.GONE);

		// setFlags replaces all paint flags, so underline and anti-aliasing are the only ones left
		// on this label.
		regetValidcode.getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		// Inflated with no parent; only its resend label is wired here, through setClickListener.
		dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_find_password, null);

		dialogMsg = (TextView) dialogView.findViewById(R.id.email_sended);
		resendEmail = (TextView) dialogView.findViewById(R.id.email_send_again);

		setClickListener();
		setSelectAllText();
	}

	private void setSelectAllText() {
		// Selecting all text on focus lets the user retype a rejected value without clearing it
		// first.
		inputUserName.setSelectAllOnFocus(true);
		inputPassword.setSelectAllOnFocus(true);
		inputConfirmPwd.setSelectAllOnFocus(true);
		inputValidCode.setSelectAllOnFocus(true);

		inputPhone.setSelectAllOnFocus(true);
		inputPhoneValidCode.setSelectAllOnFocus(true);
		inputPhoneNickName.setSelectAllOnFocus(true);
		inputPwdByPhone.setSelectAllOnFocus(true);
		inputConfirmPwdByPhone.setSelectAllOnFocus(true);
	}

	/**
	 * Trims the name and rejects it when empty, when it holds a space, '@' or '+', when it looks
	 * like a mobile number, or when it is longer than 32 bytes in GBK; it returns null after
	 * setting an error on the field.
	 */
	private String getUserName() {
		String userName = inputUserName.getText().toString();
		if (userName != null) {
			userName = userName.trim();
		}
		if (TextUtils.isEmpty(userName)) {
			setError(inputUserName, R.string.prompt_null_username);
			return null;
		} else if (userName.contains(" ") || userName.contains("@")
				|| userName.contains("+")) {
			setError(inputUserName, R.string.prompt_illegal_username);
			return null;
		}else if(matchFormat(userName, "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$")){
			// a user name must not look like a phone number
			setError(inputUserName, R.string.prompt_illegal_username);
			return null;
		}else {
			// Length is measured in GBK bytes, where each Chinese character counts as two, so 16
			// Chinese characters (32 bytes) pass and 17 (34 bytes) fail; if GBK is unsupported,
			// len stays 0 and the check passes.
			int len = 0;
			try {
				len = userName.getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (len > 32) {
				setError(inputUserName, R.string.max_length);
				return null;
			}
		}
		return userName;
	}

	/**
	 * 判断用户输入的注册信息是否合法
	 */
	private boolean isInputAvailable(int flag) {
		// flag 3 validates the email form and any other value the phone form, in field order; the
		// first failure returns false, and getInputData is taken to have marked the field when its
		// result is empty.
		String input = null;
		if (flag == 3) {
			UCenterRegisterInfo registerInfoByEmial = new UCenterRegisterInfo();
			input = getUserName();
			if (TextUtils.isEmpty(input)) {
				return false;
			}
			registerInfoByEmial.mUserName = input.trim();
            // The pattern allows 6 to 32 non-whitespace characters, e.g. "abc12" fails and
            // "abc123" passes.
            input = getInputData(inputPassword, true, "\\S{6,32}", R.string.prompt_null_password, R.string.prompt_null_password_error);
			if (TextUtils.isEmpty(input)) {
				return false;
			}
			registerInfoByEmial.mPassWord = input.trim();
            input = getInputData(inputConfirmPwd, true, "\\S{6,32}", R.string.prompt_null_password, R.string.prompt_null_password_error);
			if (TextUtils.isEmpty(input)) {
				return false;
			}
			// Both entries are trimmed before comparing, so they must be equal apart from leading
			// and trailing spaces.
			if (!registerInfoByEmial.mPassWord.equals(input.trim())) {
				setError(inputConfirmPwd, R.string.prompt_confirmPwd_not_match);
				return false;
			}
			// The captcha code is only checked for emptiness, with no pattern and no wrong-format
			// message (-1).
			input = getInputData(inputValidCode, false, null, R.string.prompt_null_validcode, -1);
			if (TextUtils.isEmpty(input)) {
				return false;
			}
			registerInfoByEmial.mValidCode = input.trim();
			// The mode string and device fields are filled only after every check passes, so a
			// half-checked form never reaches mRegisterInfo.
			registerInfoByEmial.mRegisterType = "3";
			registerInfoByEmial.mIMEI = mPhoneManager.getDeviceId();
			registerInfoByEmial.mModel = Build.MODEL;
			registerInfoByEmial.mEmail = "";
			registerInfoByEmial.mFactory = "";
			registerInfoByEmial.mTelNum = "";
			mRegisterInfo = registerInfoByEmial;
		} else {
			UCenterRegisterInfo registerInfoByPhone = new UCenterRegisterInfo();
			// The phone form uses the same 11-digit mobile pattern as the get-code button, so a
			// number that can get a code also passes here.
			input = getInputData(inputPhone, true, "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$", R.string.prompt_null_phone, R.string.prompt_wrong_phone);
			if (TextUtils.isEmpty(input)) {
				return false;
			}
			registerInfoByPhone.mTelNum = input;
			input = getInputData(inputPhoneValidCode, false, null, R.string.prompt_null_validcode, -1);
			if (TextUtils.isEmpty(input)) {
				return false;
			}
			registerInfoByPhone.mValidCode = input.trim();
			// The nickname is taken untrimmed and not checked here; submitRegister checks it
			// afterwards.
			registerInfoByPhone.mNickName = inputPhoneNickName.getEditableText().toString();
			input = getInputData(inputPwdByPhone, true, "\\S{6,32}", R.string.prompt_null_password, R.string.prompt_null_password_error);
			if (TextUtils.isEmpty(input)) {
				return false;
			}
			registerInfoByPhone.mPassWord = input.trim();
			input = getInputData(inputConfirmPwdByPhone, true, "\\S{6,32}", R.string.prompt_null_password, R.string.prompt_null_password_error);
			if (TextUtils.isEmpty(input)) {
				return false;
			}
			if (!registerInfoByPhone.mPassWord.equals(input.trim())) {
				setError(inputConfirmPwdByPhone, R.string.prompt_confirmPwd_not_match);
				return false;
			}
			registerInfoByPhone.mRegisterType = "4";
			registerInfoByPhone.mIMEI = mPhoneManager.getDeviceId();
			registerInfoByPhone.mModel = Build.MODEL;
			// The phone form leaves the email and factory fields unset, while the email form sets
			// them to empty strings.
			mRegisterInfo = registerInfoByPhone;
		}
		return true;
	}

	/**
	 * Every clickable view goes to this activity's onClick, which tells them apart by view id.
	 */
	private void setClickListener() {
		regetValidcode.setOnClickListener(this);
		submitButtonEmail.setOnClickListener(this);
		submitButtonPhone.setOnClickListener(this);
		getPhoneValidcode.setOnClickListener(this);
		resendEmail.setOnClickListener(this);
		titleBackLayout.setOnClickListener(this);
	}
}
