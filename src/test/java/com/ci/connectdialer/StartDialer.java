/*
 * Drives the whole start-up under Robolectric: a local provider server, the settings a login would
 * leave, then the service that AppStarter asked Android to start. It polls the engine singleton
 * until it sees registration together with a balance, a refusal, or 20 seconds passing, then
 * prints the state, message and balance and the saved brand and footer.
 */
package com.ci.connectdialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.ConnectionSettings;
import com.ci.connectdialer.core.utilities.PrefsStore;
import com.signal.ConnectionState;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import provider.ProviderServer;

/**
 * The start: runs the dialer core against the provider stand-in with the account given as
 * -Dcks.user, -Dcks.password and -Dcks.opcode, and prints where it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDialer {

	@Test
	public void start() throws Exception {
		// Port 0 here; the port actually used is read back with getPort to build every URL.
		ProviderServer server = new ProviderServer(0, Paths.get("stubs/provider/table.json"));
		String base = "http://localhost:" + server.getPort();
		ShadowLog.stream = System.out;

		// What a login screen would store.
		Application app = RuntimeEnvironment.getApplication();
		PrefsStore.putString(app, ConnectionSettings.AUTH_URL, base + "/auth");
		String user = System.getProperty("cks.user", "");
		// Without -Dcks.user no account is saved, and the isAuthAllowed check below then reports
		// that authentication never starts.
		if (user.length() > 0) {
			PrefsStore.putString(app, ConnectionSettings.USERNAME, user);
			PrefsStore.putString(app, ConnectionSettings.PASSWORD, System.getProperty("cks.password", ""));
			PrefsStore.putInt(app, ConnectionSettings.OPERATOR_CODE,
					Integer.parseInt(System.getProperty("cks.opcode", "0")));
		}
		CksNativeLibrary engine = CksNativeLibrary.getInstance();
		// Set before the service starts, so the engine can hand this URL on as soon as the first
		// registration succeeds.
		engine.balanceUrl = base + "/balance?pin=<pin>";

		// AppStarter's onCreate asked for this start; Robolectric records the request instead of
		// running it, so the service is built here from that intent.
		Intent started = shadowOf(app).getNextStartedService();
		CksTabService service = Robolectric.buildService(CksTabService.class, started).create().get();

		if (!ConnectionSettings.isAuthAllowed(service)) {
			System.out.println("No account saved (give -Dcks.user): authentication does not start.");
		} else {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end
					&& !(engine.state == ConnectionState.ERegistered.toInt() && engine.balance != null)
					&& engine.state != ConnectionState.EUnregistered.toInt()) {
				Thread.sleep(100);
			}
		}
		// -1 is the engine's value before any state has been reported, and it prints as none.
		System.out.println("state: " + (engine.state < 0 ? "none" : ConnectionState.values()[engine.state])
				+ "\nmessage: " + engine.message
				+ "\nbalance: " + engine.balance
				+ "\nbrand: " + PrefsStore.getString(service, "brand", "")
				+ "\nfooter: " + PrefsStore.getString(service, "footer", ""));
		server.stop();
	}
}
