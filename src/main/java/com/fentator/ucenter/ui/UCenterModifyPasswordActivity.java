/*
 * Runs the password-change screen for the user whose id arrives as the "uid" extra.
 * submitModifyData checks the old password, the new one and the confirmation in that order, then
 * calls ucenterApis.modifyPassword. The reply goes to mHandler, which is set in onCreate and again
 * in onResume because ucenterApis keeps only one handler. A "view password" checkbox switches all
 * three fields between shown and masked text, and the screen closes as soon as the user is no
 * longer logged in.
 */
package com.fentator.ucenter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fentator.ucenter.R;
import com.fentator.ucenter.util.ToastManager;

public class UCenterModifyPasswordActivity extends UcenterBaseActivity implements
		View.OnClickListener {
	private static final String TAG = "ModifyPasswordActivity";

	private LinearLayout titleBackLayout;

	private EditText inputOldPassword = null;

	private EditText inputNewPassword = null;

	private EditText inputConfirmPassword = null;

	private Button submitModify = null;
	
	private Button cancel = null;

	private CheckBox viewPassword = null;
	
	/**
	 * Sent unchanged with the old and new passwords in every modifyPassword call.
	 */
	private String uId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		Intent intent = getIntent();
		uId = intent.getExtras().getString("uid");
		ucenterApis.setHandler(mHandler);
		initViews();
		// Applies the checkbox's first state so the fields open masked or shown to match it.
		updateUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reclaims the shared handler when returning from another screen. The login check then
		// closes this page if the user has been logged out meanwhile.
		ucenterApis.setHandler(mHandler);
		if (!ucenterApis.getLoginState())
			finish();
	}

	private void initViews() {
		titleBackLayout = (LinearLayout) findViewById(R.id.modifyPwd_titil_back);
		inputOldPassword = (EditText) findViewById(R.id.modify_input_old_password);
		inputNewPassword = (EditText) findViewById(R.id.modify_input_new_password);
		inputConfirmPassword = (EditText) findViewById(R.id.modify_input_confirm_password);
		inputOldPassword.setSelectAllOnFocus(true);
		inputNewPassword.setSelectAllOnFocus(true);
		inputConfirmPassword.setSelectAllOnFocus(true);
		viewPassword = (CheckBox) findViewById(R.id.checkbox_view_password);
		viewPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateUI();
				
			}
		});
		submitModify = (Button) findViewById(R.id.submit_modify_password);
		cancel = (Button) findViewById(R.id.cancel_modify_password);
		setClickListener();
	}

	private void setClickListener() {
		titleBackLayout.setOnClickListener(this);
		submitModify.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	
	private void updateUI() {
		// HideReturnsTransformationMethod shows the plain text and PasswordTransformationMethod
		// masks it. All three fields always switch together.
		if (viewPassword.isChecked()) {
			inputOldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			inputNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			inputConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else {
			inputOldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			inputNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			inputConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		Log.i(TAG, "isViewPassword: "+viewPassword.isChecked());
	}
	
	private void submitModifyData() {
		if (! appContext.isNetworkConnected()) {
			ToastManager.show(this, R.string.net_not_availabel_promty);
			return;
		}
		// Each field must hold 6 to 32 characters with no whitespace. The first field that fails
		// stops the submit, so errors appear one at a time.
		String oldPassword = getInputData(inputOldPassword, true,"\\S{6,32}", R.string.hint_input_old_password, R.string.prompt_null_password_error);
		if (TextUtils.isEmpty(oldPassword)) {
			return;
		}
		String newPassword = getInputData(inputNewPassword, true,"\\S{6,32}", R.string.hint_input_new_password, R.string.prompt_null_password_error);
		if (TextUtils.isEmpty(newPassword)) {
			return;
		}
		String confirmPassword = getInputData(inputConfirmPassword, true,"\\S{6,32}", R.string.hint_input_confirm_password, R.string.prompt_null_password_error);
		if (TextUtils.isEmpty(confirmPassword)) {
			return;
		}
		// Only the new password and the confirmation are compared. For example "abc123" against
		// "abc124" puts the mismatch error on the confirm field and sends nothing.
		if (! newPassword.equals(confirmPassword)) {
			setError(inputConfirmPassword, R.string.prompt_confirmPwd_not_match);
			return;
		}
		// The dialog is closed by whichever reply reaches mHandler.
		showProgressDialog(R.string.modifying);
		ucenterApis.modifyPassword(uId, oldPassword, newPassword);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modifyPwd_titil_back:
		case R.id.cancel_modify_password:
			finish();
			break;
		case R.id.submit_modify_password:
			submitModifyData();
			break;
		default:
			break;
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is dismissed for every message. Of the codes handled, only 4007 (success)
			// closes the screen; 4008 (wrong old password) and 4009 (unknown error) leave the
			// fields in place so the user can try again.
			dismissProgressDialog();
			switch (msg.what) {
			case 4009:
				ToastManager.show(UCenterModifyPasswordActivity.this, R.string.modify_failed_unknow_wrong);
				break;
			case 4008:
				ToastManager.show(UCenterModifyPasswordActivity.this, R.string.modify_failed_wrong_oldpwd);
				break;
			case 4007:
				ToastManager.show(UCenterModifyPasswordActivity.this, R.string.modify_success);
				finish();
				break;
			}
		}

	};
}
