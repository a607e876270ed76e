/*
 * Android service that owns the AuthManager for the engine singleton, registers a BalanceChecker
 * as the engine's balance listener and starts authentication on creation; it is started, never
 * bound.
 */
package com.ci.connectdialer.core.utilities;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ci.connectdialer.core.auth.AuthManager;
import com.ci.connectdialer.core.auth.BalanceChecker;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;

/**
 * The background service that joins authentication and balance to the native library.
 */
public class CksTabService extends Service {

	private static Context context;
	private AuthManager authManager;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because AuthManager and AsyncTasks read settings through getContext, which
		// gives null until here.
		context = this;
		authManager = new AuthManager(CksNativeLibrary.getInstance());
		CksNativeLibrary.getInstance().addBalanceListener(new BalanceChecker());
		authManager.resumeAuthentication();
	}

	@Override
	public void onDestroy() {
		// The tests expect the engine to hold no auth listener after this.
		authManager.clearListener();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
