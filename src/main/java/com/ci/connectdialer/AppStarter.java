/*
 * Starts CksTabService as soon as the process's Application is created, so authentication runs
 * without any screen open; defaultDnsServers is shared static state that AddressCodec reads.
 */
package com.ci.connectdialer;

import android.app.Application;
import android.content.Intent;

import com.ci.connectdialer.core.utilities.CksTabService;

/**
 * The application: starts the dialer service.
 */
public class AppStarter extends Application {

	/** Used while no DNS list is cached for the current network. */
	public static String[] defaultDnsServers = { "8.8.8.8", "1.1.1.1" };

	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this, CksTabService.class));
	}
}
