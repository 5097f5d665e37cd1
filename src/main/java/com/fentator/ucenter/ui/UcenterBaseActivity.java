/*
 * Base activity for the ucenter screens. onCreate takes ucenterApis from the application,
 * registers the activity in the application's list (onDestroy removes it), warns when offline and
 * records the screen width. Subclasses get launch helpers that report a missing target instead of
 * throwing, input checks that put errors on an EditText, and one reusable progress dialog with a
 * 30-second timeout. Subclasses must call super.onCreate before using ucenterApis or
 * showProgressDialog, because both depend on fields set there.
 */
package com.fentator.ucenter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentator.ucenter.R;
import com.fentator.ucenter.UCenterApplication;
import com.fentator.ucenter.api.UCenterCalled;
import com.fentator.ucenter.util.ToastManager;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UcenterBaseActivity extends Activity {

	protected UCenterCalled ucenterApis = null;
	protected AlertDialog mProgressDialog = null;
	protected View mDialogView = null;
	protected UCenterApplication appContext = null;
	/**
	 * Read by showProgressDialog to size the dialog to 4/7 of the screen width.
	 */
	protected int mScreenWidth;
	private static final int MSG_TIMEOUT = 1;
	/**
	 * Separate from any subclass handler; it only handles the dialog timeout.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_TIMEOUT) {
				dismissProgressDialog();
				ToastManager.show(appContext, R.string.timeout_prompt);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (UCenterApplication) getApplication();
		ucenterApis = appContext.getUcenterApis();
		Log.d("111","addActivity  this="+this);
		UCenterApplication.getUCenterApplication().addActivity(this);

		if (!appContext.isNetworkConnected()) {
			ToastManager.show(this, R.string.net_not_availabel_promty);
		}
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metric = new DisplayMetrics();
		display.getMetrics(metric);
		mScreenWidth = metric.widthPixels; // 屏幕宽度
	}

	@Override
	protected void onDestroy() {
		// The dialog is closed before the activity is torn down, so it does not outlive its
		// window.
		dismissProgressDialog();
		super.onDestroy();
		Log.d("111","removeActivity  this="+this);
		UCenterApplication.getUCenterApplication().removeActivity(this);
	}

	/**
	 * 跳转到其他activiy界面
	 * 
	 * @param pkg
	 * @param cls
	 */
	public boolean jumpOtherApp(String pkg, String cls, Bundle bundle) {
		// Returns false for an empty package or class, or when no such activity exists; returns
		// true once startActivity returns.
		boolean jumpResult = false;
		if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls)) {
			return jumpResult;
		}
		Intent componentIntent = new Intent();
		if (bundle != null) {
			componentIntent.putExtras(bundle);
		}
		ComponentName cn = new ComponentName(pkg, cls);
		componentIntent.setComponent(cn);
		try {
			startActivity(componentIntent);
			jumpResult = true;
		} catch (ActivityNotFoundException e) {
		}
		return jumpResult;
	}

	/**
	 * 跳转到其他activiy界面
	 * 
	 * @param action
	 */
	public boolean jumpOtherApp(String action, Bundle bundle) {
		boolean jumpResult = false;
		if (TextUtils.isEmpty(action)) {
			return jumpResult;
		}
		Intent componentIntent = new Intent(action);
		// Only the netdisk action gets tab_index 2. The caller's bundle is applied afterwards, so
		// it can override that value.
		if (action.equals("com.fentator.netdisk.EtonNetdisk")) {
			componentIntent.putExtra("tab_index", 2);
		}
		if (bundle != null) {
			componentIntent.putExtras(bundle);
		}
		try {
			startActivity(componentIntent);
			jumpResult = true;
		} catch (ActivityNotFoundException e) {
		}
		return jumpResult;
	}
	
	/**
	 * 跳转到其他相应的activiy界面
	 * 
	 * @param componentName
	 */
	public boolean jumpOtherApp(String componentName,boolean isDefaultCategory,Bundle bundle) {
		boolean jumpResult = false;
		if (TextUtils.isEmpty(componentName)) {
			return jumpResult;
		}
		// Launches the named component as a MAIN entry point in a new task, with either the
		// DEFAULT or the LAUNCHER category.
		Intent componentIntent = new Intent(
				"android.intent.action.MAIN");
		if (isDefaultCategory) {
			componentIntent
					.addCategory("android.intent.category.DEFAULT");
		} else {
			componentIntent
					.addCategory("android.intent.category.LAUNCHER");
		}
		componentIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// The bundle is added later, so a tab_index inside it replaces this 2.
		componentIntent.putExtra("tab_index", 2);
		componentIntent.setComponent(ComponentName
				.unflattenFromString(componentName));
		if (bundle != null) {
			// The caller's own bundle is changed here and keeps the added typeService key after
			// the call.
			if(componentName.equals("com.android.fileexplorer/.activity.FileExplorerTabActivity")){
				bundle.putString("typeService", "netdisk");
			}
			componentIntent.putExtras(bundle);
		}
		try {
			startActivity(componentIntent);
			jumpResult = true;
		} catch (ActivityNotFoundException e) {
		}
		return jumpResult;
	}

	/**
	 * 跳转到指定的activity界面
	 * 
	 * @param cls
	 */
	public void jumpOtherActivity(Class<? extends Activity> cls,
	        boolean isResult, Bundle bundle) {
		Intent componentIntent = new Intent();
		if (bundle != null) {
			componentIntent.putExtras(bundle);
		}
		componentIntent.setClass(this, cls);
		// The number 100 is used both as this extra and as the request code for
		// startActivityForResult.
		componentIntent.putExtra("requestcode", 100);
		try {
			if (isResult) {
				startActivityForResult(componentIntent,
				        100);
			} else {
				startActivity(componentIntent);
			}
		} catch (ActivityNotFoundException e) {
			// Unlike jumpOtherApp, a missing activity produces a toast instead of a return value.
			Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_SHORT)
			        .show();
		}
	}
	
	public void setError(EditText et,int msgId) {
		/* 提示输入信息错误具体信息 */
		String editError = getString(msgId);
		et.requestFocus();
		et.setError(editError);
	}

	/**
	 * 输入框输入用户数据匹配
	 * 
	 * @param e
	 *            输入框
	 * @param matherFormat
	 *            是否判断数据格式是否符合规则
	 * @param format
	 *            数据格式规则
	 * @param msgId1
	 *            输入数据为空提示字符串
	 * @param msgId2
	 *            输入数据不符合规则提示字符串
	 */
	public String getInputData(EditText e,boolean matherFormat,
			String format,int msgId1,int msgId2) {
		// Checks run in this order: empty, contains '+', more than 32 GBK bytes, then the optional
		// regex. The first failure sets its error and returns null; otherwise the trimmed text is
		// returned. For example, 16 Chinese characters make 32 bytes and pass, while 17 make 34
		// and fail.
		String data = e.getEditableText().toString();
		if (data != null) {
			data = data.trim();
		}
		if (TextUtils.isEmpty(data)) {
			setError(e,msgId1);
			return null;
		} else if (data.contains("+")) {
			setError(e,R.string.plus_char);
			return null;
		}
		int bytes = 0;
		try {
			// If GBK is unsupported, bytes stays 0 and the length check always passes.
			bytes = data.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (bytes > 32) {
			setError(e,R.string.max_length);
			return null;
		} else if (matherFormat && !matchFormat(data, format)) {
			setError(e,msgId2);
			return null;
		}
		return data;
	}
	
	public void showView(View v, boolean visibility) {
		v.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * 正则表达式匹配
	 * 
	 * @param data
	 * @param format
	 * @return
	 */
	public boolean matchFormat(String data, String format) {
		// matches() requires the whole string to fit the pattern, not just part of it.
		Pattern p = Pattern.compile(format);
		Matcher m = p.matcher(data);
		return m.matches();
	}

	public void showProgressDialog(int id) {
		showProgressDialog(getString(id));
	}

	/**
	 * 创建进度条
	 */
	public void showProgressDialog(String text) {
		// The dialog is built once per activity; later calls only change its text. Its dismiss
		// listener cancels any pending timeout.
		if (mProgressDialog == null) {
			AlertDialog.Builder builer = new AlertDialog.Builder(this);
			mProgressDialog = builer.create();
			mDialogView = LayoutInflater.from(this).inflate(
					R.layout.progress_dialog_view, null);
			((TextView) mDialogView
					.findViewById(R.id.zip_refresh_progressMsg)).setText(text);
			mProgressDialog.setView(mDialogView, 10, 10, 10, 10);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mHandler.removeMessages(MSG_TIMEOUT);
						}
					});
		} else {
			((TextView) mDialogView
					.findViewById(R.id.zip_refresh_progressMsg)).setText(text);
		}

		// The dialog is not shown while the activity is finishing, and no timeout is armed.
		if (!isFinishing()) {
			mProgressDialog.show();
			// 设置宽度
			WindowManager.LayoutParams lp = mProgressDialog.getWindow()
					.getAttributes();
			// For example, a 1080-pixel-wide screen gives a dialog 617 pixels wide.
			lp.width = mScreenWidth * 4 / 7;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mProgressDialog.getWindow().setAttributes(lp);
			// Every show restarts the 30-second timer; when it fires, the dialog closes and a
			// timeout toast appears.
			listenProgressDialog();
		}
	}

	/**
	 * 取消进度条显示
	 */
	public void dismissProgressDialog() {
		// Does nothing if the dialog was never created or is already hidden.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void listenProgressDialog() {
		// The earlier timeout is removed first, so at most one is pending.
		mHandler.removeMessages(MSG_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT,
				30000L);
	}
}
