/*
 * onCreate reads "uid" and "address" from the intent and picks the email or phone flow. It points
 * the shared client's answers at mHandler and sets up the first step. Clicks call ucenterApis and
 * show a progress dialog. mHandler receives the outcome as server status codes in msg.what and
 * turns each into a toast, or into a result and finish on phone success. Email is one request;
 * phone is two steps: request an SMS code, then submit it.
 */
package com.fentator.ucenter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentator.ucenter.R;
import com.fentator.ucenter.util.ToastManager;

/**
 * 账号验证界面: verifies the email address (a mail with a link) or the phone number (an SMS code)
 * that the profile screen passes in "address" for the user "uid". A verified phone answers result
 * code 1111 with "activeSuccess" true.
 */
public class ActiveAccountlActivity extends UcenterBaseActivity implements
		View.OnClickListener {

	private String uid;
	private String address;
	/**
	 * True when the address contains '@'; fixed for the life of the screen.
	 */
	private boolean isEmail;

	private LinearLayout titleBackLayout, addressLayout, activeCodeLayout;
	private TextView promptText, phoneValidcodeText, resendActiveCode;
	private EditText inputActiveCode;
	private Button submitBtn, nextStepBtn, finishBtn, preStepBtn;

	/**
	 * Built while the activity is constructed, so it handles messages on the main thread, where
	 * toasts and finish must run.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every answer closes the progress dialog first, even a code with no case below.
			dismissProgressDialog();
			switch (msg.what) {
			// 验证邮件已发送
			case 1009:
				ToastManager.show(ActiveAccountlActivity.this, R.string.accout_email_sended);
				break;
			case 1010:
				ToastManager.show(ActiveAccountlActivity.this, R.string.activeFailed_emailExist);
				break;
			case 1011:
			// 1011 and 4026 are both shown as a plain failure.
			case 4026:
				ToastManager.show(ActiveAccountlActivity.this, R.string.active_failed);
				break;
			// 手机验证成功
			case 4023:
				ToastManager.show(ActiveAccountlActivity.this, R.string.tel_active_success);
				Intent intent = new Intent();
				intent.putExtra("activeSuccess", true);
				// Result code 1111 with "activeSuccess" true tells the caller the phone is now
				// verified.
				setResult(1111, intent);
				finish();
				break;
			case 4024:
				ToastManager.show(ActiveAccountlActivity.this, R.string.activeFailed_validCodeError);
				break;
			case 4025:
				ToastManager.show(ActiveAccountlActivity.this, R.string.activeFailed_telExist);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.active_account);
		Bundle extras = getIntent().getExtras();
		uid = extras.getString("uid");
		address = extras.getString("address");
		isEmail = address.contains("@");
		// Set before any request, so the answers reach this screen.
		ucenterApis.setHandler(mHandler);
		initViews();
		promptText.setText(getString(isEmail ? R.string.prompt_enable_email_text
				: R.string.prompt_enable_phone_text, address));
		// Email shows only the submit button and phone only the next-step button; both start on
		// the address step.
		showView(submitBtn, isEmail);
		showView(nextStepBtn, !isEmail);
		showCodeStep(false);
	}

	private void initViews() {
		titleBackLayout = (LinearLayout) findViewById(R.id.active_titil_back);
		addressLayout = (LinearLayout) findViewById(R.id.active_address_layout);
		activeCodeLayout = (LinearLayout) findViewById(R.id.active_inputphone_activecode_layout);
		promptText = (TextView) findViewById(R.id.prompt_enable_text);
		phoneValidcodeText = (TextView) findViewById(R.id.prompt_phone_validcode);
		resendActiveCode = (TextView) findViewById(R.id.resend_phone_activecode);
		inputActiveCode = (EditText) findViewById(R.id.input_mms_activecode);
		submitBtn = (Button) findViewById(R.id.submit_active);
		nextStepBtn = (Button) findViewById(R.id.submit_active_nextstep);
		finishBtn = (Button) findViewById(R.id.active_finish);
		preStepBtn = (Button) findViewById(R.id.submit_active_prestep);
		titleBackLayout.setOnClickListener(this);
		resendActiveCode.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		nextStepBtn.setOnClickListener(this);
		finishBtn.setOnClickListener(this);
		preStepBtn.setOnClickListener(this);
	}

	/** Shows the SMS code step of a phone, or the address step. */
	private void showCodeStep(boolean codeStep) {
		showView(addressLayout, !codeStep);
		showView(activeCodeLayout, codeStep);
		if (codeStep) {
			phoneValidcodeText.setText(getString(R.string.prompt_enable_phone_text2, address));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.active_titil_back:
			finish();
			break;
		case R.id.submit_active:
			showProgressDialog(R.string.requesting);
			ucenterApis.reActiveEmail(uid, address);
			break;
		case R.id.submit_active_nextstep:
		case R.id.resend_phone_activecode:
			// Next step and resend both ask for a new SMS code. The toast shows at once because
			// that request gets no reply.
			ucenterApis.getTelValidCodeForActive(address);
			ToastManager.show(this, R.string.ems_sended);
			showCodeStep(true);
			break;
		case R.id.submit_active_prestep:
			// Back to the address step; the typed code stays in its field.
			showCodeStep(false);
			break;
		case R.id.active_finish:
			String code = inputActiveCode.getText().toString().trim();
			// A code that is blank after trimming is refused on the screen, and nothing is sent.
			if (TextUtils.isEmpty(code)) {
				setError(inputActiveCode, R.string.prompt_null_activecode);
			} else {
				showProgressDialog(R.string.activeing);
				// The progress dialog stays until mHandler receives an answer.
				ucenterApis.activePhone(uid, address, code);
			}
			break;
		}
	}
}
