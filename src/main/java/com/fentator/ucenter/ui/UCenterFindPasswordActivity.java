/*
 * Drives a password recovery screen with an email tab and a phone tab. Taps on tabs and buttons go
 * through onClick, which validates input and calls request methods on the inherited ucenterApis
 * after showing a progress dialog. Replies come back as message codes to mHandler, which clears
 * that dialog and then shows a toast, opens the email dialog, moves through the phone steps or
 * finishes. isFindByEmail is the mode flag read by the UI, validation, submission and reply code,
 * and inputData keeps the last validated address for later steps. In phone mode the flow runs
 * address, then SMS code, then new password.
 */
package com.fentator.ucenter.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fentator.ucenter.R;
import com.fentator.ucenter.util.ToastManager;
import com.fentator.ucenter.util.Util;

public class UCenterFindPasswordActivity extends UcenterBaseActivity implements
		View.OnClickListener {
	private static final String TAG = "UCenterFindPasswordActivity";
	// Fields
	private TextView tabEmail, tabPhone, promptText, dialogMsg, resendEmail,
			resendPhoneValid, phoneValidcodeText;
	private LinearLayout mainView, phoneValidView, titleBackLayout;
	private ScrollView resetView;
	private EditText destAddress, inputPhoneValid, inputnewPassword,
			inputconfirmPassword;
	private String inputData, newPassword, confirmPassword;
	private AlertDialog emailLoginDialog;
	private View dialogView;
	private Button submitBtn, backBtn, nextStepBtn, saveBtn;
	/**
	 * Mode flag that starts in email mode and is changed only by the two tab clicks.
	 */
	private boolean isFindByEmail = true;
	/**
	 * Receives results once onCreate registers it with ucenterApis. Every message first dismisses
	 * the progress dialog, then its what code picks the reaction, and unknown codes do nothing
	 * more.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissProgressDialog();
			switch (msg.what) {
			// 重置密码请求发送成功
			case 4010:
				Log.i(TAG, "find password success");
				// The same success code serves both modes: email mode shows the sent-email dialog,
				// while phone mode advances to the SMS code panel.
				if (isFindByEmail) {
					showEmailEntryDialog();
					ToastManager.show(UCenterFindPasswordActivity.this,
							R.string.email_sended);
				} else {
					changeView(1);
				}
				break;
			case 4011:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.email_not_register);
				break;
			case 4012:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.not_active_email);
				break;
			case 4013:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.phone_not_register);
				break;
			case 4014:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.not_active_phone);
				break;
			case 4015:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.unknown_error);
				break;
			// 通过手机重置密码成功
			case 4021:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.reset_success);
				// A completed reset closes the screen.
				finish();
				break;
			case 4022:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.unknown_error);
				break;
			// 手机号验证成功
			case 4018:
				changeView(1);
				break;
			case 4017:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.phone_not_register);
				break;
			// 短信验证码验证成功
			case 4020:
				changeView(2);
				break;
			case 4019:
				ToastManager.show(UCenterFindPasswordActivity.this,
						R.string.prompt_validcode_error);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password);
		// The handler is registered before any request so that replies from ucenterApis reach this
		// screen.
		ucenterApis.setHandler(mHandler);
		initViews();
		// Paints the default email tab before the address view is shown.
		updataUI();
		showView(mainView, true);
	}

	// 初始化控件
	private void initViews() {
		tabEmail = (TextView) findViewById(R.id.tab_email);
		tabPhone = (TextView) findViewById(R.id.tab_phone);
		promptText = (TextView) findViewById(R.id.prompt_find_password);
		phoneValidcodeText = (TextView) findViewById(R.id.prompt_phone_validcode);
		destAddress = (EditText) findViewById(R.id.input_find_password);
		inputPhoneValid = (EditText) findViewById(R.id.input_find_password_phonevalidcode);
		inputnewPassword = (EditText) findViewById(R.id.input_find_reset_password);
		inputconfirmPassword = (EditText) findViewById(R.id.input_find_reset_confirm_password);
		// Select-all on focus lets a retry overwrite the old text in one go.
		destAddress.setSelectAllOnFocus(true);
		inputPhoneValid.setSelectAllOnFocus(true);
		inputnewPassword.setSelectAllOnFocus(true);
		inputconfirmPassword.setSelectAllOnFocus(true);
		submitBtn = (Button) findViewById(R.id.submit_find_password);
		backBtn = (Button) findViewById(R.id.back_find_password);
		nextStepBtn = (Button) findViewById(R.id.find_reset_next_step);
		saveBtn = (Button) findViewById(R.id.find_reset_password_save);
		// The dialog layout is inflated once here and reused each time showEmailEntryDialog builds
		// or reopens the dialog.
		dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_find_password, null);
		dialogMsg = (TextView) dialogView.findViewById(R.id.email_sended);
		resendEmail = (TextView) dialogView.findViewById(R.id.email_send_again);
		// Unlike the two lines above, this view is looked up in the activity layout, not in the
		// dialog.
		resendPhoneValid = (TextView) findViewById(R.id.resend_phone_validcode);
		mainView = (LinearLayout) findViewById(R.id.find_input_address_layout);
		phoneValidView = (LinearLayout) findViewById(R.id.find_input_phone_validcode_layout);
		titleBackLayout = (LinearLayout) findViewById(R.id.findPwd_titil_back);
		resetView = (ScrollView) findViewById(R.id.reset_password_input_layout);
		setClickListener();
	}

	private void updataUI() {
		// Clearing the error and text on each call means that switching tabs drops whatever was
		// typed for the other mode.
		destAddress.setError(null);
		destAddress.setText("");
		if (isFindByEmail) {
			tabEmail.setBackgroundResource(R.drawable.tab_select);
			tabPhone.setBackgroundResource(R.drawable.tab_normal);
			tabEmail.setTextColor(getResources().getColor(R.color.white));
			tabPhone.setTextColor(getResources().getColor(R.color.black));
			promptText.setText(R.string.prompt_reset_password_by_email);
			destAddress.setHint(R.string.hint_email);
			destAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else {
			tabEmail.setBackgroundResource(R.drawable.tab_normal);
			tabPhone.setBackgroundResource(R.drawable.tab_select);
			tabEmail.setTextColor(getResources().getColor(R.color.black));
			tabPhone.setTextColor(getResources().getColor(R.color.white));
			promptText.setText(R.string.prompt_reset_password_by_phone);
			destAddress.setHint(R.string.hint_find_by_phone);
			destAddress.setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}

	/**
	 * Shows one phone-mode panel: 0 is address entry, 1 is the SMS code, 2 is the new password,
	 * and any other value falls back to address entry. In email mode the call does nothing. All
	 * three panels are hidden first so exactly one stays visible.
	 */
	private void changeView(int viewId) {
		if (!isFindByEmail) {
			showView(mainView, false);
			showView(phoneValidView, false);
			showView(resetView, false);
			switch (viewId) {
			case 0:
				showView(mainView, true);
				break;
			case 1:
				// The prompt includes the validated phone number from inputData.
				phoneValidcodeText.setText(getString(
						R.string.prompt_reset_password_phone, inputData));
				showView(phoneValidView, true);
				break;
			case 2:
				showView(resetView, true);
				break;
			default:
				showView(mainView, true);
				break;
			}
		}
	}

	// 重置密码成功AlertDialog
	private void showEmailEntryDialog() {
		// The dialog is built on the first success and kept. Later calls only refresh the message
		// and show the dialog if it is hidden, so repeated successes never stack dialogs.
		if (emailLoginDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.reset_password);
			builder.setView(dialogView);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.login_email,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Uses the inputData captured at submit time to build the mailbox link
							// that is opened in a browser.
							String url = Util.getEmailUrl(inputData);
							Util.openExplorer(UCenterFindPasswordActivity.this,
									url);
						}
					});
			emailLoginDialog = builder.create();
		}
		dialogMsg.setText(getString(R.string.prompt_reset_password_dialog,
				inputData));
		if (!emailLoginDialog.isShowing()) {
			emailLoginDialog.show();
		}
	}

	// 给控件设置监听
	private void setClickListener() {
		tabEmail.setOnClickListener(this);
		tabPhone.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		resendEmail.setOnClickListener(this);
		nextStepBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		resendPhoneValid.setOnClickListener(this);
		titleBackLayout.setOnClickListener(this);
	}

	// 根据是否通过email找回获取FindType,emial是6000,phone是6001
	private int getFindType() {
		return isFindByEmail ? 6000 : 6001;
	}

	private String getRegex() {
		return isFindByEmail ? "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
				: "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
	}

	/**
	 * isInputAvailable 判断输入是否有效
	 * 
	 * @return boolean
	 */
	private boolean isInputAvailable() {
		boolean result = false;
		String input = destAddress.getEditableText().toString();

		// Blank or whitespace-only input gets the mode's empty-field error. Otherwise the raw text
		// is checked against getRegex through matchFormat, and only on a match is the trimmed text
		// stored in inputData.
		if (TextUtils.isEmpty(input.trim())) {
			setError(destAddress, isFindByEmail ? R.string.prompt_null_email
					: R.string.prompt_null_phone);
		} else {
			if (!matchFormat(input, getRegex())) {
				setError(destAddress, isFindByEmail ? R.string.prompt_wrong_email
						: R.string.prompt_wrong_phone);
			} else {
				inputData = input.trim();
				result = true;
			}
		}
		return result;
	}

	// 提交数据
	private void submitData() {
		// Nothing is sent when validation fails, since the error is already on the field. Email
		// mode requests the reset directly with the find type, while phone mode first asks the
		// server to verify the number, which replies with 4018 or 4017.
		if (isInputAvailable()) {
			if (isFindByEmail) {
				ucenterApis.findPassword(getFindType(), inputData);
				showProgressDialog(R.string.prompt_submitting);
			} else {
				showProgressDialog(R.string.prompt_submitting);
				ucenterApis.verifyPhone(inputData);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 点击找回密码成功对话框的重发邮件，重发邮件
		case R.id.email_send_again:
			// Reuses the current field text, so the resend goes to whatever destAddress now holds.
			// The toast appears whether or not a request was made.
			submitData();
			ToastManager
					.show(this, R.string.prompt_sended_success);
			break;
		// 标题返回
		case R.id.findPwd_titil_back:
			finish();
			break;
		// 点击tab
		case R.id.tab_email:
			// The flag must be set before updataUI, which reads it to choose the hint, prompt and
			// tab styles.
			isFindByEmail = true;
			destAddress.setError(null);
			updataUI();
			break;
		case R.id.tab_phone:
			isFindByEmail = false;
			destAddress.setError(null);
			updataUI();
			break;
		case R.id.submit_find_password:
			submitData();
			break;
		case R.id.back_find_password:
			finish();
			break;
		case R.id.resend_phone_validcode:
			ToastManager.show(this, "测试短信验证码：1234");
			break;
		case R.id.find_reset_next_step:
			// An empty code is rejected locally. Otherwise the server checks it and replies 4020
			// to open the password panel or 4019 for a wrong code.
			String phonevalidcode = inputPhoneValid.getText().toString();
			if (TextUtils.isEmpty(phonevalidcode)) {
				inputPhoneValid.setError(getString(R.string.prompt_null_validcode));
			} else {
				showProgressDialog(R.string.checking);
				ucenterApis.verifyPhoneValidateCode(phonevalidcode);
			}
			break;
		case R.id.find_reset_password_save:
			// Both fields must be 6 to 32 non-whitespace characters, and a null result from
			// getInputData stops the chain. Only when the two values are equal is the confirmed
			// one sent, and a 4021 reply then closes the screen.
			newPassword = getInputData(inputnewPassword, true, "\\S{6,32}", R.string.hint_input_new_password, R.string.prompt_null_password_error) ;
			if(newPassword != null) {
				confirmPassword = getInputData(inputconfirmPassword, true, "\\S{6,32}", R.string.prompt_null_confirm_password, R.string.prompt_confirmPwd_not_match) ;
				if(confirmPassword != null){
					if(newPassword.equals(confirmPassword)){
						showProgressDialog(R.string.prompt_submitting);
						ucenterApis.findPasswordByPhone(confirmPassword);
					}else {
						inputconfirmPassword.setError(getString(R.string.prompt_confirmPwd_not_match));
					}
				}
			}
			break;
		default:
			break;
		}
	}

}
