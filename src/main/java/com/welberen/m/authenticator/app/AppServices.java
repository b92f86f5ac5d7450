/*
 * Creates one AccountStore, and one OtpServices built on that same store, when the app starts, and
 * hands them out through static getters. Each getter returns null until onCreate has run.
 */
package com.welberen.m.authenticator.app;

import android.app.Application;
import android.content.Context;

import com.welberen.m.authenticator.AccountStore;
import com.welberen.m.authenticator.OtpServices;

/**
 * The application: holds the context, the account store and the code services.
 */
public class AppServices extends Application {

	private static Context context;
	private static AccountStore accountStore;
	private static OtpServices otpServices;

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is kept here, so holding it statically doesn't pin an activity.
		context = getApplicationContext();
		accountStore = new AccountStore(this);
		otpServices = new OtpServices(this, accountStore);
	}

	public static Context getContext() {
		return context;
	}

	public static AccountStore getAccountStore() {
		return accountStore;
	}

	public static OtpServices getOtpServices() {
		return otpServices;
	}
}
