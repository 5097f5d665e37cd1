/*
 * Runs the user-center login screen: it checks the account and password, sends the login through
 * the shared ucenterApis, and returns the outcome to the caller as an activity result. ucenterApis
 * reports back to mHandler, so every entry point sets mHandler on it before a reply can arrive.
 * Both a direct login (message 3001) and a login returned by UCenterThirdPartLoginActivity end in
 * doLoginFinish, which sets the result, broadcasts the login and finishes. The account drop-down
 * reads saved accounts from DBHelper and fills the fields from the chosen one. mAccountType,
 * isRemenberPwd and the two edit fields are shared by the radio group, the drop-down rows and
 * requestLogin.
 */
package com.fentator.ucenter.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fentator.ucenter.R;
import com.fentator.ucenter.api.UserInfo;
import com.fentator.ucenter.db.DBHelper;
import com.fentator.ucenter.util.AccoutInfo;
import com.fentator.ucenter.util.ToastManager;
import com.fentator.ucenter.util.UCenterUtil;

import java.util.ArrayList;
import java.util.List;

public class UCenterLoginActivity extends UcenterBaseActivity implements
		View.OnClickListener {
	private static final String TAG = "UCenterLoginActivity";

	private LinearLayout mDownArrowLayout = null;

	private LinearLayout mTitleBackLayout = null;

	private TextView mForgetPassword = null;

	private RadioGroup mTypeChoose = null;

	private RadioButton mTypeUserName = null;

	private RadioButton mTypeEmail = null;

	private RadioButton mTypePhone = null;

	private TextView mLoginByQQ = null;

	private TextView mLoginByBaidu = null;

	private TextView mLoginBySina = null;

	private Button mLoginButton = null;

	private Button mRegisterButton = null;

	private EditText mAccountEdit = null;

	private EditText mPasswordEdit = null;

	private CheckBox mCheckBox = null;

	private boolean isRemenberPwd = true;

	/**
	 * Account type code: 5000 is username, 5001 is email and 5002 is phone, matching the
	 * radio-group listener and getAccountType. It starts at 5001, the email type.
	 */
	private int mAccountType = 5001;

	/**
	 * Taken from the "requestcode" extra and defaulting to 0; nothing in this class reads it
	 * afterwards.
	 */
	private int requestCode;
	private String userNameText;
	private String passwordText;
	/**
	 * Caller-supplied "app_request_type", passed on unchanged in the broadcast sent after a
	 * successful direct login.
	 */
	private String loginAppType = null;

	/**
	 * Set either from a 3001 reply or from a third-party login result; doLoginFinish reads its
	 * name, UID and mIsThird.
	 */
	private UserInfo mUserInfo = null;
	// 百度登录token是否还有效(true 有效, false 失效)
	private boolean mBaiduTokenStatus = true;
	/**
	 * Set only when a login comes back in onActivityResult, and copied into the result intent as
	 * "isThirdPartLogin".
	 */
	private boolean isThirdPartLogin = false;

	private DBHelper mDBHelper;
	/**
	 * The same list object is handed to DropListAdapter, so removing a row through the adapter
	 * also removes it here.
	 */
	private List<AccoutInfo> mAcountList = new ArrayList<AccoutInfo>();

	private PopupWindow mPopupWindow;
	private ListView mAcountListView;
	private View mPopupView;
	private DropListAdapter mPopupAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mDBHelper = DBHelper.getInstance(this);
		Intent intent = getIntent();
		requestCode = intent.getIntExtra("requestcode", 0);
		loginAppType = intent.getStringExtra("app_request_type");
		mBaiduTokenStatus = intent.getBooleanExtra("baidu_token_status", true);
		// ucenterApis keeps one handler at a time and other screens replace it with their own, so
		// this screen claims it before it can start a login.
		ucenterApis.setHandler(mHandler);
		if (!ucenterApis.isBinded()) {
			ucenterApis.bindService();
		}
		initViews();
		updataUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the user returns after logging in on another screen, this closes the login page
		// with RESULT_OK. No user data is attached in that case.
		if (ucenterApis.getLoginState()) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-registers after another activity such as the password-change screen has put its own
		// handler on ucenterApis.
		ucenterApis.setHandler(mHandler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results under request code 100 are handled; a successful one carries the logged-in
		// UserInfo under "data".
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				mUserInfo = data.getParcelableExtra("data");
				isThirdPartLogin = true;
				// A login returned this way never asks for the password to be saved.
				isRemenberPwd = false;
				doLoginFinish();
			}
		}
	}

	private void doLoginFinish() {
		// Only accounts marked mIsThird == 1 are written through insertAndupdateThirdInfo before
		// the result is built.
		if (mUserInfo.mIsThird == 1)
			mDBHelper.insertAndupdateThirdInfo(mUserInfo);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable("userInfo", mUserInfo);
		intent.putExtra("isThirdPartLogin", isThirdPartLogin);
		intent.putExtra("result", bundle);
		intent.putExtra("userName", mUserInfo.mUserName);
		setResult(RESULT_OK, intent);
		// The result is set before finish() so the caller receives it. The same name and UID also
		// go out in the LOGIN_SUCCESS broadcast.
		sendLoginNotification(mUserInfo.mUserName, mUserInfo.mUID);
		finish();
	}

	private void sendLoginNotification(String userName, String uid) {
		Intent intent = new Intent(
				"com.fentator.ucenter.LOGIN_SUCCESS");
		intent.putExtra("userName", userName);
		intent.putExtra("uId", uid);
		sendBroadcast(intent);
	}

	private void updataUI() {

		// Keeps the checkbox in step with isRemenberPwd after a drop-down row has changed the
		// flag.
		mCheckBox.setChecked(isRemenberPwd);

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		mLoginButton = (Button) findViewById(R.id.loginBtn);
		mRegisterButton = (Button) findViewById(R.id.registerBtn);
		mLoginByQQ = (TextView) findViewById(R.id.login_by_qq);
		mLoginByBaidu = (TextView) findViewById(R.id.login_by_baidu);
		mLoginBySina = (TextView) findViewById(R.id.login_by_sina);
		mForgetPassword = (TextView) findViewById(R.id.forget_password);
		mAccountEdit = (EditText) findViewById(R.id.input_username);
		mPasswordEdit = (EditText) findViewById(R.id.input_password);
		mAccountEdit.setSelectAllOnFocus(true);
		mPasswordEdit.setSelectAllOnFocus(true);
		mCheckBox = (CheckBox) findViewById(R.id.checkbox_remenberPwd);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the flag changes here; it is read when requestLogin sends the login.
				isRemenberPwd = isChecked;

			}
		});
		mDownArrowLayout = (LinearLayout) findViewById(R.id.username_history);
		mTitleBackLayout = (LinearLayout) findViewById(R.id.login_titil_back);
		mTypeEmail = (RadioButton) findViewById(R.id.radio_email);
		mTypeUserName = (RadioButton) findViewById(R.id.radio_username);
		mTypePhone = (RadioButton) findViewById(R.id.radio_phone);
		mTypeChoose = (RadioGroup) findViewById(R.id.login_type_radioGroup);
		mTypeChoose
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps the checked radio to a type code. Any id other than username or
						// phone, including -1 when the group is cleared, falls back to 5001
						// (email). Old field errors are removed because they belonged to the
						// previous type.
						mAccountType = checkedId == R.id.radio_username ? 5000
								: checkedId == R.id.radio_phone ? 5002 : 5001;
						mAccountEdit.setError(null);
						mPasswordEdit.setError(null);
					}
				});
		setClickListener();
	}

	/**
	 * 根据参数值获取相应的选中Id
	 */
	private int getCheckedRadioButtonId(int type) {
		// Puts the hint for the given type on the account field and returns the id of the matching
		// radio button. For example, 5002 sets the phone hint and returns mTypePhone's id, and any
		// value other than 5001 or 5002 is treated as username.
		int returnType = 0;
		if (type == 5001) {
			mAccountEdit.setHint(R.string.login_type_email);
			returnType = mTypeEmail.getId();
		} else if (type == 5002) {
			mAccountEdit.setHint(R.string.login_type_phone);
			returnType = mTypePhone.getId();
		} else {
			mAccountEdit.setHint(R.string.login_type_username);
			returnType = mTypeUserName.getId();
		}

		return returnType;
	}

	/**
	 * 注册点击监听
	 */
	private void setClickListener() {
		mLoginButton.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);
		mForgetPassword.setOnClickListener(this);
		mLoginByQQ.setOnClickListener(this);
		mLoginByBaidu.setOnClickListener(this);
		mLoginBySina.setOnClickListener(this);
		mDownArrowLayout.setOnClickListener(this);
		mTitleBackLayout.setOnClickListener(this);
	}

	private String getInputAccount() {
		String returnAccount = null;
		// Each type shows its own empty-field prompt. Only the phone type also checks the text
		// against a pattern and has a separate wrong-format prompt. For any type code other than
		// these three the method returns null, which requestLogin treats as no input.
		if (mAccountType == 5000) {
			returnAccount = getInputData(mAccountEdit, false, null,
					R.string.prompt_null_username, -1);
		} else if (mAccountType == 5001) {
			returnAccount = getInputData(mAccountEdit, false, null,
					R.string.prompt_null_email, -1);
		} else if (mAccountType == 5002) {
			returnAccount = getInputData(mAccountEdit, true,
					"^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$",
					R.string.prompt_null_phone, R.string.prompt_wrong_phone);
		}
		return returnAccount;
	}

	private void requestLogin() {
		// Without a network it shows a message and sends nothing, and the fields are not checked.
		if (!appContext.isNetworkConnected()) {
			ToastManager.show(this, R.string.net_not_availabel_promty);
			return;
		}
		userNameText = getInputAccount();
		// An empty result stops the login; the account field already shows the failure.
		if (TextUtils.isEmpty(userNameText)) {
			return;
		}
		// The password must be 6 to 32 characters with no whitespace. For example "abc12" (5
		// characters) and "abc 123" (contains a space) are both refused.
		passwordText = getInputData(mPasswordEdit, true, "\\S{6,32}",
				R.string.prompt_null_password,
				R.string.prompt_null_password_error);
		if (TextUtils.isEmpty(passwordText)) {
			return;
		}
		mPasswordEdit.clearFocus();
		// Sets the handler again just before sending, because the reply is delivered to whichever
		// handler ucenterApis holds.
		ucenterApis.setHandler(mHandler);
		Log.i(TAG, "isRemenberPwd:" + isRemenberPwd + "  loginName:"
				+ userNameText);
		// The dialog stays up until mHandler gets any reply message, since handleMessage dismisses
		// it before checking the code.
		showProgressDialog(R.string.logining);
		ucenterApis.userLoginRequest("EC",
				userNameText, passwordText, 5001, isRemenberPwd);
	}

	@Override
	public void onClick(View v) {
		// A new bundle is made on every click but only the third-party cases fill it. The "type"
		// values are 2 for QQ, 3 for Sina and 1 for Baidu.
		Bundle data = new Bundle();
		switch (v.getId()) {
		case R.id.login_titil_back:
			finish();
			break;
		case R.id.username_history: {
			// Clears the account error so it does not overlap the drop-down.
			mAccountEdit.setError(null, null);
			showPopWindow();
			break;
		}
		case R.id.forget_password:

			jumpOtherActivity(UCenterFindPasswordActivity.class, false, null);
			break;
		case R.id.loginBtn:
			requestLogin();
			break;
		case R.id.registerBtn:
			jumpOtherActivity(UCenterRegisterActivity.class, false, null);
			break;
		case R.id.login_by_qq:
			data.putInt("type", 2);
			// The true flag marks the third-party screen as the one whose result comes back to
			// onActivityResult.
			jumpOtherActivity(UCenterThirdPartLoginActivity.class, true, data);
			break;
		case R.id.login_by_sina:
			data.putInt("type", 3);
			jumpOtherActivity(UCenterThirdPartLoginActivity.class, true, data);
			break;
		case R.id.login_by_baidu:
			data.putInt("type", 1);
			jumpOtherActivity(UCenterThirdPartLoginActivity.class, true, data);
			break;
		}
	}

	private void showPopWindow() {
		// The saved accounts are read again on every open, so rows added or deleted since the last
		// open are reflected.
		mAcountList = mDBHelper.queryUCenterAllLoginInfo();
		if (mAcountList == null || mAcountList.size() == 0) {
			ToastManager.show(this, R.string.no_history);
			return;
		}
		// The window is built once and afterwards only given fresh data. It uses the account
		// field's width when it is first built.
		if (mPopupWindow == null) {
			initPopWindow();
		} else {
			mPopupAdapter.setData(mAcountList);
			mPopupAdapter.notifyDataSetChanged();
		}
		mPopupWindow.showAsDropDown(mAccountEdit, -5, 0);
	}

	private void initPopWindow() {
		mPopupView = View.inflate(this, R.layout.login_popupwindow, null);
		mAcountListView = (ListView) mPopupView.findViewById(R.id.popup_list);
		mPopupAdapter = new DropListAdapter(this, mAcountList);
		mAcountListView.setAdapter(mPopupAdapter);
		// Width +10 combined with the -5 x offset in showPopWindow makes the list overhang the
		// account field by 5 pixels on each side.
		mPopupWindow = new PopupWindow(mPopupView, mAccountEdit.getWidth() + 10, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent (0) background together with setFocusable(true) lets the window close when
		// the user touches outside it or presses back.
		ColorDrawable cd = new ColorDrawable(0);
		mPopupWindow.setBackgroundDrawable(cd);
		mPopupWindow.setFocusable(true);
	}

	/**
	 * Lists the saved accounts in the drop-down. Tapping a name fills the login fields; tapping
	 * the delete icon removes the account after the user confirms.
	 */
	private class DropListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<AccoutInfo> dataList;

		public DropListAdapter(Context c, List<AccoutInfo> list) {
			inflater = LayoutInflater.from(c);
			dataList = list;
		}

		public void setData(List<AccoutInfo> list) {
			this.dataList = list;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is inflated fresh, and its click handlers capture that row's AccoutInfo.
			convertView = inflater.inflate(
					R.layout.login_popupwindow_list_item, null);
			final AccoutInfo item = dataList.get(position);
			TextView userName = (TextView) convertView
					.findViewById(R.id.popup_item_username);
			userName.setText(item.mLoginName);
			userName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mAccountEdit.setText(item.mLoginName);
					// The saved password is filled in only when the account was stored with
					// mIsRememberPW == 1; otherwise the field is cleared. updataUI then sets the
					// checkbox to match.
					isRemenberPwd = item.mIsRememberPW == 1;
					if (isRemenberPwd)
						mPasswordEdit.setText(item.mPassword);
					else
						mPasswordEdit.setText("");
					// Converts the saved type text into a type code, but the radio group is not
					// changed, so the selected radio button can differ from mAccountType.
					mAccountType = getAccountType(item.mAccoutType);
					mPopupWindow.dismiss();
					updataUI();
				}
			});
			ImageView deleteImg = (ImageView) convertView
					.findViewById(R.id.popup_item_delete);
			deleteImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(UCenterLoginActivity.this);
					builder.setTitle(R.string.delete_account);
					builder.setMessage(R.string.delete_account_msg);
					builder.setCancelable(false);
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the database entry and the in-memory row together, so the
							// list stays correct without being read from the database again.
							mDBHelper.deleteLoginInfo(item.mLoginName);
							dataList.remove(item);
							mPopupAdapter.notifyDataSetChanged();
						}
					});
					builder.create().show();
				}
			});
			return convertView;
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every reply closes the progress dialog, including message codes not listed below.
			super.handleMessage(msg);
			Log.i(TAG, "login finish;");
			dismissProgressDialog();
			switch (msg.what) {
			case 3001:
				Log.i(TAG, "login success");
				mUserInfo = (UserInfo) msg.obj;
				// A 3001 reply with a null obj only closes the dialog and the screen stays open.
				if (mUserInfo != null) {
					UCenterUtil.sendBroadcastUserLogin(UCenterLoginActivity.this, loginAppType);
					doLoginFinish();
				}
				break;
			case 3002:
				ToastManager.show(UCenterLoginActivity.this, R.string.login_fail);
				break;
			case 3012:
				ToastManager.show(UCenterLoginActivity.this, R.string.email_not_active);
				break;
			case 3013:
				ToastManager.show(UCenterLoginActivity.this, R.string.phone_not_active);
				break;
			}
		}
	};

	/**
	 * An empty type keeps the current mAccountType. Otherwise "username" gives 5000, "email" gives
	 * 5001 and any other text gives 5002.
	 */
	private int getAccountType(String accountType) {
		if (TextUtils.isEmpty(accountType))
			return mAccountType;
		return accountType.equals("username") ? 5000
				: accountType.equals("email") ? 5001
						: 5002;
	}
}
