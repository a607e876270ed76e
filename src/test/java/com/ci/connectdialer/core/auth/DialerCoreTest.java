/*
 * Robolectric tests of the auth and balance flow, run against the engine singleton and one local
 * provider server shared by the class. Each test starts CksTabService as AppStarter requested,
 * then drives AuthManager directly or through run, which restarts authentication and waits for the
 * engine's connect count to rise. The engine, the static flags and AuthManager's statics outlive a
 * test, so they are reset before each one, and stop clears the username so that no pending retry
 * carries into the next test. Every wait is a poll with a deadline that ends in an assertion.
 */
package com.ci.connectdialer.core.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AppFlags;
import com.ci.connectdialer.core.utilities.AsyncTasks;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.ConnectionSettings;
import com.ci.connectdialer.core.utilities.PrefsStore;
import com.signal.ConnectionState;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import provider.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class DialerCoreTest {

	static ProviderServer server;
	static String base;
	Application app;
	CksNativeLibrary engine;
	ServiceController<CksTabService> service;
	AuthManager auth;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProviderServer(0, Paths.get("stubs/provider/table.json"));
		base = "http://localhost:" + server.getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		// A new engine for each test, so counters and stored values start clean; the service built
		// later takes this instance.
		engine = CksNativeLibrary.reset();
		ConnectionSettings.networkDetected = false;
		ConnectionSettings.specialNetworkCheck = true;
		AppFlags.useCustomAuthIp = AppFlags.useCustomDnsIp = AppFlags.useCustomMccMnc = false;
		AppFlags.clearAuthAddresses = false;
		AuthManager.registered = AuthManager.settingsChanged = false;
		// A listener set by an earlier test would otherwise be told of this test's passes.
		AuthManager.setListener(null);
		put(ConnectionSettings.AUTH_URL, base + "/auth");
	}

	/** Stops the retries a test leaves behind: no account, so nothing is scheduled again. */
	@After
	public void stop() {
		if (service != null) {
			put(ConnectionSettings.USERNAME, "");
			auth.restartAuthentication();
			// Destroyed only after the restart, so the listener is still attached while that pass
			// runs.
			service.destroy();
		}
	}

	void put(String key, String value) {
		PrefsStore.putString(app, key, value);
	}

	void account(String user, String password, int opc) {
		put(ConnectionSettings.USERNAME, user);
		put(ConnectionSettings.PASSWORD, password);
		PrefsStore.putInt(app, ConnectionSettings.OPERATOR_CODE, opc);
	}

	/** Starts the service that AppStarter started, as Android would. */
	void startService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Checks that the queued start is for CksTabService and not some other service.
		assertEquals(CksTabService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(CksTabService.class, started).create();
		// Relies on AuthManager having registered itself as the engine's auth listener when it was
		// built.
		auth = (AuthManager) engine.authListener;
	}

	/** One more pass of the auth sequence, up to the connect. */
	void run() throws Exception {
		// Read before the restart, so a connect that happens quickly is still counted.
		int before = engine.connectCount;
		auth.restartAuthentication();
		await(() -> engine.connectCount > before);
	}

	/**
	 * Polls every 50 ms for up to 10 s, then asserts the condition once more, so a timeout fails
	 * the test instead of passing silently.
	 */
	static void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static byte[] bytes(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	@Test
	public void startRegistersWithTheServersSettings() throws Exception {
		account("5551234", "secret", 7);
		engine.balanceUrl = base + "/balance?pin=<pin>";
		startService();
		// Registration and the balance arrive separately, so both are awaited.
		await(() -> engine.state == ConnectionState.ERegistered.toInt() && engine.balance != null);

		assertEquals("12.50", engine.balance);
		assertEquals("5551234", engine.username);
		// The provider's two auth IPs, 4 bytes each, reach the engine through the cached settings.
		assertEquals(2, engine.cachedAuthIpCount);
		assertArrayEquals(new byte[] { 127, 0, 0, 2, 127, 0, 0, 3 }, engine.cachedAuthIps);
		assertTrue(AuthManager.registered);
		assertEquals("Demo Telecom", PrefsStore.getString(app, "brand", ""));
		assertEquals("Demo Telecom|Calls billed per minute", PrefsStore.getString(app, "footer", ""));
		// After success, the current operator code is kept as the previous one.
		assertEquals(7, PrefsStore.getInt(app, ConnectionSettings.PREVIOUS_OPERATOR_CODE, 0));
		assertArrayEquals(new byte[] { 127, 0, 0, 1 },
				bytes(PrefsStore.getString(app, ConnectionSettings.AUTH_ADDRESSES, "")));

		// Destroyed here and service set to null, so stop does not run its cleanup a second time.
		service.destroy();
		assertNull(engine.authListener);
		service = null;
	}

	@Test
	public void refusedOperatorEndsUnregisteredWithTheServersMessage() throws Exception {
		// The provider refuses operator 99, so the server's message is expected word for word and
		// no brand is saved.
		account("5551234", "secret", 99);
		startService();
		await(() -> engine.state == ConnectionState.EUnregistered.toInt());

		assertEquals("Operator 99 is not served", engine.message);
		assertFalse(AuthManager.registered);
		assertEquals("", PrefsStore.getString(app, "brand", ""));
	}

	@Test
	public void nothingStartsOfflineOrWithoutAccount() throws Exception {
		startService();
		// No account yet, so the pass ends before anything reaches the engine and state keeps its
		// initial -1.
		Thread.sleep(500);
		assertEquals(-1, engine.state);

		account("5551234", "secret", 7);
		// A null active network makes DeviceInfo.isOnline false; the offline state is set
		// synchronously, so no await is needed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		auth.restartAuthentication();
		assertEquals(ConnectionState.EConnectionError.toInt(), engine.state);
		assertEquals("You are offline!", engine.message);
		assertEquals(0, engine.connectCount);
	}

	@Test
	public void emptyPasswordHandsNoCredentials() throws Exception {
		startService();
		// Saved after the start, so only the pass started by run sees this account.
		account("5551234", "", 7);
		run();
		// The pass still reaches the connect, but hands over no credentials.
		assertEquals(0, engine.credentialsCount);
	}

	@Test
	public void timeoutRetriesAfterFourSecondsWithReauthPending() throws Exception {
		startService();
		account("5551234", "secret", 7);
		// Previous and current operator codes are equal, and the test expects
		// AuthManager.registered to be true after the retry.
		PrefsStore.putInt(app, ConnectionSettings.PREVIOUS_OPERATOR_CODE, 7);
		long start = System.currentTimeMillis();
		auth.authenticationTimeOut();
		await(() -> engine.connectCount > 0);

		// The retry after a timeout comes no sooner than four seconds later.
		assertTrue(System.currentTimeMillis() - start >= 4000);
		assertTrue(AuthManager.registered);
	}

	@Test
	public void cachedSettingsReachTheEngine() {
		startService();
		// One Base64 value for every byte field, so each array handed on must decode to the four
		// bytes in expected below.
		String data = "AQIDBA==";
		PrefsStore.putInt(app, ConnectionSettings.AUTH_DOMAIN_COUNT, 1);
		put(ConnectionSettings.AUTH_DOMAINS, data);
		PrefsStore.putInt(app, ConnectionSettings.AUTH_IP_COUNT, 2);
		put(ConnectionSettings.AUTH_IPS, data);
		PrefsStore.putInt(app, ConnectionSettings.PORT_SET_COUNT, 3);
		put(ConnectionSettings.PORT_SETS, data);
		PrefsStore.putInt(app, ConnectionSettings.DNS_IP_COUNT, 4);
		put(ConnectionSettings.DNS_IPS, data);
		PrefsStore.putBoolean(app, ConnectionSettings.USE_PREFIX, true);
		PrefsStore.putInt(app, ConnectionSettings.PREFIX, 5);
		put(ConnectionSettings.REPORT_IPS, data);
		put(ConnectionSettings.CACHED_USERNAME, "5551234");
		put(ConnectionSettings.CACHED_PASSWORD, "secret");
		put(ConnectionSettings.CACHED_SMS_PASSWORD, "sms");
		// Called directly, as the engine would call it before connecting; every key set above
		// should be passed through unchanged.
		auth.UseCachedAuthSettings();

		byte[] expected = { 1, 2, 3, 4 };
		// The counts 1 to 5 are all different, so a swap of any two fields would show.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), Arrays.asList(engine.cachedDomainCount,
				engine.cachedAuthIpCount, engine.cachedPortSetCount, engine.cachedDnsIpCount,
				engine.cachedPrefix));
		for (byte[] handed : new byte[][] { engine.cachedDomains, engine.cachedAuthIps,
				engine.cachedPortSets, engine.cachedDnsIps, engine.cachedReportIps }) {
			assertArrayEquals(expected, handed);
		}
		assertTrue(engine.cachedUsePrefix);
		assertEquals(Arrays.asList("5551234", "secret", "sms"), Arrays.asList(engine.cachedUsername,
				engine.cachedPassword, engine.cachedSmsPassword));
	}

	@Test
	public void engineCallbacksAndAddressListAreStored() {
		startService();
		auth.StoreServerAddress(new byte[0], 0);
		assertFalse(PrefsStore.getBoolean(app, ConnectionSettings.AUTH_DOMAIN_RESOLVED, false));
		auth.StoreServerAddress(new byte[] { 127, 0, 0, 5 }, 1);
		assertEquals(1, PrefsStore.getInt(app, ConnectionSettings.AUTH_ADDRESS_COUNT, 0));
		// trim removes the line break that Base64.DEFAULT appends.
		assertEquals("fwAABQ==", PrefsStore.getString(app, ConnectionSettings.AUTH_ADDRESSES, "").trim());
		assertTrue(PrefsStore.getBoolean(app, ConnectionSettings.AUTH_DOMAIN_RESOLVED, false));
		assertTrue(engine.authDomainResolved);

		// Three IPv4 strings replace the stored address list: count 3 and 12 bytes.
		auth.cacheAuthIpList(Arrays.asList("10.0.0.1", "10.0.0.2", "10.0.0.3"));
		assertEquals(3, PrefsStore.getInt(app, ConnectionSettings.AUTH_ADDRESS_COUNT, 0));
		assertEquals(12, bytes(PrefsStore.getString(app, ConnectionSettings.AUTH_ADDRESSES, "")).length);

		AuthManager.registered = true;
		// New settings mark a change and turn the registered flag off.
		auth.usingNewAuthSettings(2, new byte[8]);
		assertTrue(AuthManager.settingsChanged);
		assertFalse(AuthManager.registered);

		auth.RegistrationCompleted(new byte[0], 0, "310", "260");
		assertEquals("310", AuthManager.mcc);
		assertEquals("260", AuthManager.mnc);
	}

	@Test
	public void parseAuthResponseSavesNothingForABrandWithoutHash() {
		startService();
		// Status 200 with every field present, yet nothing may be saved, so only the form of the
		// brand decides the outcome.
		auth.parseAuthResponse("{\"status\":200,\"data\":{\"brand\":\"Plain\",\"footer\":[],"
				+ "\"vpn\":[],\"updateEpoch\":1}}");
		assertEquals("", PrefsStore.getString(app, "brand", ""));
		assertFalse(AuthManager.registered);
	}

	@Test
	public void customFlagsChangeWhatTheEngineGets() throws Exception {
		startService();
		account("5551234", "secret", 7);
		put("auth_ip_1", "127.0.0.9");
		// clearAuthAddresses acts for one pass only and is switched off by that pass.
		AppFlags.useCustomAuthIp = AppFlags.useCustomMccMnc = AppFlags.clearAuthAddresses = true;
		AppFlags.customMcc = "310";
		AppFlags.customMnc = "260";
		run();
		assertEquals("310", engine.mcc);
		assertEquals("260", engine.mnc);
		// First pass: the addresses are cleared to a count of 0 and the flag is turned off.
		assertEquals(0, engine.authAddressCount);
		assertFalse(AppFlags.clearAuthAddresses);
		run();
		// Second pass: the custom IP saved under auth_ip_1 goes out as its 4 bytes.
		assertEquals(1, engine.authAddressCount);
		assertArrayEquals(new byte[] { 127, 0, 0, 9 }, engine.authAddressData);

		AppFlags.useCustomDnsIp = true;
		put("dns_ip_custom", "127.0.0.8");
		run();
		// With a custom DNS IP, one DNS entry of its own is sent and no auth addresses.
		assertEquals(0, engine.authAddressCount);
		assertEquals(1, engine.dnsCount);
		assertArrayEquals(new byte[] { 127, 0, 0, 8 }, engine.dnsData);
		assertEquals(0, engine.cachedOpCode);

		AppFlags.useCustomDnsIp = false;
		put("auth_ip_1", "");
		// An empty auth_ip_1 with a saved count of 1 is expected to send that count with no bytes.
		PrefsStore.putInt(app, ConnectionSettings.AUTH_ADDRESS_COUNT, 1);
		auth.resumeAuthentication();
		// resumeAuthentication is not followed by run's wait for a connect, so the handed data
		// itself is polled.
		await(() -> engine.authAddressData.length == 0);
		assertEquals(1, engine.authAddressCount);
	}

	@Test
	public void cachedDnsListOnlyOnItsOwnNetwork() throws Exception {
		startService();
		account("5551234", "secret", 7);
		PrefsStore.putInt(app, ConnectionSettings.DNS_SERVER_COUNT, 1);
		put(ConnectionSettings.DNS_SERVERS, "fwAABw==");
		put(ConnectionSettings.DNS_SSID, "elsewhere");
		run();
		// The stored SSID differs from the current one, so the two defaults are sent as 8 bytes in
		// list order.
		assertEquals(2, engine.dnsCount);
		assertArrayEquals(new byte[] { 8, 8, 8, 8, 1, 1, 1, 1 }, engine.dnsData);

		// Matches the SSID this test device reports, so the single cached server is used instead
		// of the defaults.
		put(ConnectionSettings.DNS_SSID, "<unknown ssid>");
		run();
		assertEquals(1, engine.dnsCount);
		assertArrayEquals(new byte[] { 127, 0, 0, 7 }, engine.dnsData);
	}

	@Test
	public void listenerToldEachPassAndOfTheSpecialNetworkOnce() throws Exception {
		int[] calls = new int[2];
		AuthManager.setListener(new AuthManager.AuthListener() {
			public void onAuthUpdated() {
				calls[0]++;
			}

			public void onSpecialNetwork() {
				calls[1]++;
			}
		});
		startService();
		account("5551234", "secret", 7);
		AppFlags.useCustomMccMnc = true;
		// A custom MCC of 424 is the case this test uses for the special network.
		AppFlags.customMcc = "424";
		run();
		run();
		assertEquals(2, calls[0]);
		// Two passes give two updates, but the special network is reported only once.
		assertEquals(1, calls[1]);
	}

	@Test
	public void authIpListKeepsOnlyIpv4Answers() {
		startService();
		// localhost resolves to an IPv4 loopback address here; a bracketed IPv6 host gives an
		// empty list.
		assertEquals(Arrays.asList("127.0.0.1"), AsyncTasks.fetchAuthIpList());
		put(ConnectionSettings.AUTH_URL, "http://[::1]:" + server.getPort() + "/auth");
		assertTrue(AsyncTasks.fetchAuthIpList().isEmpty());
		assertFalse(AuthManager.isIpv4Address("256.1.1.1"));
	}

	@Test
	public void balanceFetchedForTheSavedUsername() throws Exception {
		startService();
		put(ConnectionSettings.USERNAME, "5559876");
		engine.balanceUrl = base + "/balance?pin=<pin>";
		// The engine hands the saved balance URL to the balance listener, which the test expects
		// to fetch the balance for the saved username and save the URL under BALANCE_URL.
		engine.RequestBalanceUrl();
		await(() -> engine.balance != null);
		assertEquals("3.00", engine.balance);
		assertEquals(engine.balanceUrl, PrefsStore.getString(app, ConnectionSettings.BALANCE_URL, ""));
	}

	@Test
	public void balanceIgnoredWithoutPinOrForALongBody() throws Exception {
		startService();
		put(ConnectionSettings.USERNAME, "5550000");
		// A fixed pin in place of <pin> is ignored.
		engine.balanceListener.onBalanceUrlResponse(base + "/balance?pin=5551234");
		Thread.sleep(1500);
		assertNull(engine.balance);
		// The placeholder is present, but the test expects the answer for this account to be
		// rejected as too long.
		engine.balanceListener.onBalanceUrlResponse(base + "/balance?pin=<pin>");
		Thread.sleep(1500);
		assertNull(engine.balance);
	}

	@Test
	public void nonAsciiBalanceUrlAskedForAgainTwiceAtMost() throws Exception {
		startService();
		// A non-ASCII URL is rejected and the engine asked again, twice in all within 4.5 s, and
		// nothing is saved.
		engine.balanceListener.onBalanceUrlResponse("http://b\u00e4lance");
		Thread.sleep(4500);
		assertEquals(2, engine.balanceUrlRequests);
		assertEquals("", PrefsStore.getString(app, ConnectionSettings.BALANCE_URL, ""));
		// A stored URL allows two more; an engine that answers each with the same URL gets no more.
		engine.balanceListener.onBalanceUrlResponse("");
		engine.balanceUrl = "http://b\u00e4lance";
		engine.balanceListener.onBalanceUrlResponse(engine.balanceUrl);
		Thread.sleep(4500);
		assertEquals(4, engine.balanceUrlRequests);
	}
}
