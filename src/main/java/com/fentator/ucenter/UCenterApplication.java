/*
 * Holds the process-wide application object in a static field so any code can reach it, and hands
 * out the shared UCenterCalled client bound to this application's context. It also keeps the list
 * of open activities and checks the active network. The static reference is set only in onCreate,
 * so getUCenterApplication returns null until the platform has created the application.
 */
package com.fentator.ucenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fentator.ucenter.api.UCenterCalled;

import java.util.LinkedList;
import java.util.List;

/**
 * The app: gives the screens the client of the user-center service and keeps the open screens.
 */
public class UCenterApplication extends Application {
	private static UCenterApplication mApplication;
	private final List<Activity> mActivityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
	}

	public static UCenterApplication getUCenterApplication() {
		return mApplication;
	}

	/** The UCenterCalled singleton, bound with the application as its context. */
	public UCenterCalled getUcenterApis() {
		UCenterCalled apis = UCenterCalled.getUCenterCalledInstance();
		// Rebinds on every call, so after each get the singleton holds this application's context.
		apis.setCurrentUIContent(this);
		return apis;
	}

	public void addActivity(Activity activity) {
		mActivityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
