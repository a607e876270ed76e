/*
 * Runs dialer authentication on a background thread and answers the native library's auth
 * callbacks. scheduleAuthentication starts a thread that, after an optional delay, runs
 * runAuthSequence: detectNetwork sets the connectivity type, loadAuthIpList fetches and caches
 * server addresses when none are known, sendAuthRequest may post a JSON request and save the
 * reply, and then applyCredentials and applyAddresses push stored values into native before
 * connectAuthServer. Native callbacks such as authenticationTimeOut and reAuthenticate set
 * reauthPending and reschedule after a 4 s delay. State is shared through PrefsStore and through
 * the static mcc, mnc, settingsChanged and registered fields, which native callbacks also
 * overwrite.
 */
package com.ci.connectdialer.core.auth;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.ci.connectdialer.AppStarter;
import com.ci.connectdialer.core.ckslib.AuthResponseListener;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AddressCodec;
import com.ci.connectdialer.core.utilities.AppFlags;
import com.ci.connectdialer.core.utilities.AsyncTasks;
import com.ci.connectdialer.core.utilities.ConnectionSettings;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DeviceInfo;
import com.ci.connectdialer.core.utilities.PrefsStore;
import com.signal.ConnectionState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the native library's auth listener in the constructor; the AuthListener
 * field is static, so every instance notifies the same listener.
 */
public class AuthManager implements AuthResponseListener {

	private CksNativeLibrary nativeLibrary;
	/**
	 * While true, sendAuthRequest posts even when the operator code is unchanged, and
	 * applyCredentials sends no cached operator code or expiry; it is cleared in applyCredentials
	 * and after a 200 reply.
	 */
	private boolean reauthPending = false;
	/**
	 * Only the latest thread is kept; interrupting it while it sleeps raises InterruptedException,
	 * which run catches, so runAuthSequence is skipped.
	 */
	private Thread authThread = null;
	/**
	 * Loaded from prefs and overwritten by native callbacks; applyAddresses passes it to native as
	 * the auth address count unless a custom IP or flag overrides it.
	 */
	private int serverAddressCount = 0;
	/**
	 * When false under full connectivity, loadAuthIpList fetches a fresh address list.
	 */
	private boolean hasServerAddresses = false;
	/**
	 * Passed to native in setCredentials; set after new settings are saved and cleared when a
	 * custom MCC/MNC is used.
	 */
	public static boolean settingsChanged = false;
	public static boolean registered = false;
	/**
	 * Stays "0" until sendAuthRequest or RegistrationCompleted sets it, and detectNetwork resets
	 * it to "0".
	 */
	public static String mcc = "0";
	public static String mnc = "0";
	/**
	 * Starts at none, so loadAuthIpList and sendAuthRequest do nothing until detectNetwork reports
	 * full connectivity.
	 */
	private ConnectionSettings.ConnectivityType connectivityType = ConnectionSettings.ConnectivityType.Connectivity_None;
	/**
	 * Set by parseAuthResponse and cleared only by retryAuthentication and resumeAuthentication;
	 * while true sendAuthRequest posts nothing.
	 */
	private boolean authInProgress = false;
	/**
	 * Read from prefs in sendAuthRequest and later stored as the previous operator code once new
	 * settings are accepted.
	 */
	private int opCode;
	private static AuthListener listener;

	@Override
	public void onReady() {
	}

	public interface AuthListener {
		void onAuthUpdated();

		void onSpecialNetwork();
	}

	/**
	 * Seeds the address count from prefs so a cached list is not fetched again; a null library
	 * skips registration.
	 */
	public AuthManager(CksNativeLibrary n) {
		nativeLibrary = n;

		if (nativeLibrary != null) {
			nativeLibrary.addAuthResponseListener(this);
		}

		serverAddressCount = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.AUTH_ADDRESS_COUNT, 0);

		if (serverAddressCount > 0) {
			hasServerAddresses = true;
		} else {
			hasServerAddresses = false;
		}
	}

	public static AuthListener getListener() {
		return listener;
	}

	/**
	 * Cancels any earlier thread first, so at most one run is pending; offline puts native into
	 * the error state, and a disallowed auth returns without a message.
	 */
	private void scheduleAuthentication(final int delayMs) {

		if (nativeLibrary == null) {
			return;
		}

		cancelAuthThread();

		if (!DeviceInfo.isOnline(CksTabService.getContext())) {
			int connectionError = ConnectionState.EConnectionError.toInt();
			nativeLibrary.UpdateDialerState(connectionError,
					"You are offline!");
			return;
		}

		if (!ConnectionSettings.isAuthAllowed(CksTabService.getContext())) {
			return;
		}
		authThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					if (delayMs > 0) {
						Thread.sleep(delayMs);
					}

					runAuthSequence();
				} catch (Exception e) {
					Log.e("", e.toString());
				}
			}

		});

		authThread.start();
	}

	public static void setListener(AuthListener listener) {
		AuthManager.listener = listener;
	}

	public static boolean isIpv4Address(String ip) {
		Pattern IPV4_PATTERN = Pattern
				.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

		Matcher matcher = IPV4_PATTERN.matcher(ip);

		return matcher.matches();
	}

	/**
	 * Always returns true; mcc and mnc come from custom flags or the device, and the request
	 * itself is posted only under the conditions below.
	 */
	private boolean sendAuthRequest() {
		opCode = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.OPERATOR_CODE, 0);
		int prev_opCode = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.PREVIOUS_OPERATOR_CODE, 0);

		if (AppFlags.useCustomMccMnc) {
			mcc = AppFlags.customMcc;
			mnc = AppFlags.customMnc;
			AuthManager.settingsChanged = false;
		} else {
			mcc = DeviceInfo.getMcc(CksTabService.getContext());
			mnc = DeviceInfo.getMnc(CksTabService.getContext());
		}
		// specialNetworkCheck is cleared before notifying, so the listener hears about this MCC
		// once until something sets the flag again.
		if (mcc.equalsIgnoreCase("424") && ConnectionSettings.specialNetworkCheck) {
			ConnectionSettings.specialNetworkCheck = false;
			if (listener != null)
				listener.onSpecialNetwork();
		}

		Log.d("Authentication", "final mcc mnc: " + mcc + ", " + mnc);

		// Example: opCode 5 and previous code 5 with no pending reauth skips the request; after
		// retryAuthentication the same codes send it. Custom auth or DNS IPs always skip it.
		if ((reauthPending || (opCode != prev_opCode))
				&& !authInProgress
				&& connectivityType == ConnectionSettings.ConnectivityType.Connectivity_Full
				&& !AppFlags.useCustomAuthIp && !AppFlags.useCustomDnsIp) {
			// Cleared before posting; only a 200 reply in parseAuthResponse sets it back to true.
			AuthManager.registered = false;

			int state = ConnectionState.EAuthenticating.toInt();
			nativeLibrary.UpdateDialerState(state, "");

			String protocolVersion = nativeLibrary.GetAuthProtocolVersion();
			int vpnVersion = nativeLibrary.GetVpnProtocolVersion();
			int os = 2;

			JSONObject json = new JSONObject();

			try {
				json.put("opc", opCode);
				json.put("popc", 0);
				json.put("apv", protocolVersion);
				json.put("vpv", vpnVersion);
				json.put("mcc", mcc);
				json.put("mnc", mnc);
				json.put("os", os);
			} catch (JSONException e1) {
				Log.e("Authentication", e1.toString());
			}

			// An empty reply is ignored by parseAuthResponse, leaving saved settings unchanged.
			String response = AsyncTasks.postAuthRequest(json.toString());
			parseAuthResponse(response);

		}

		// Notified on every call, whether or not a request was posted.
		if (listener != null)
			listener.onAuthUpdated();

		return true;
	}

	/**
	 * Sends the cached operator code and expiry only on a normal run with cached auth domains;
	 * otherwise both are 0. Returns before touching native when the username or password is empty.
	 */
	private void applyCredentials() {
		long expireTime = 0;
		int cachedOpCode = 0;
		int authDomainCount = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.AUTH_DOMAIN_COUNT, 0);

		if (reauthPending == false && authDomainCount > 0) {

			cachedOpCode = PrefsStore.getInt(CksTabService.getContext(), ConnectionSettings.PREVIOUS_OPERATOR_CODE,
					0);

			expireTime = PrefsStore.getLong(CksTabService.getContext(),
					ConnectionSettings.EXPIRE_TIME, 0L);
		}

		// Cleared here, so the next run without a retry again uses cached values.
		reauthPending = false;

		String username = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.USERNAME, "");
		String password = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.PASSWORD, "");
		String smsPassword = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.SMS_PASSWORD, "");

		if (username == null || username.length() == 0 || password == null) {
			return;
		} else if (password.length() == 0) {
			return;
		}

		int[] sizes = DeviceInfo.getScreenSize(CksTabService.getContext());

		int releaseDate = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.RELEASE_DATE, 0);

		// Custom DNS forces the cached operator code to 0 regardless of prefs.
		if (AppFlags.useCustomDnsIp) {
			cachedOpCode = 0;
		}
		String hostname = DeviceInfo.getDeviceName(CksTabService.getContext()) + "-"
				+ CksTabService.getContext().getPackageName();

		// Two operator codes go to native: this.opCode is the current code read in
		// sendAuthRequest, and cachedOpCode is the cached previous one. connectivityType is
		// sent by ordinal, so reordering ConnectivityType changes the number native receives.
		nativeLibrary.setCredentials(1001, "2",
				Build.VERSION.RELEASE, Build.MODEL, hostname, AuthManager.mcc,
				AuthManager.mnc, this.opCode, username, password, smsPassword,
				cachedOpCode, expireTime, sizes[0], sizes[1],
				DeviceInfo.getNetworkOperator(CksTabService.getContext()),
				connectivityType.ordinal(),
				AuthManager.settingsChanged, releaseDate, AppFlags.useCustomMccMnc, false);

		// Runs after setCredentials, so the proxy setting overrides whatever operator value native
		// derived from the credentials.
		if (ConnectionSettings.proxyEnabled) {
			nativeLibrary.setPlatinumOpcode(0);
		}
	}

	/**
	 * Builds the auth and DNS address blobs for native. A custom auth IP sends one encoded address
	 * with count 1; an empty custom IP keeps the stored count but sends no data. Custom DNS sends
	 * count 0 for auth addresses.
	 */
	private void applyAddresses() {

		int authAddrCount = this.serverAddressCount;
		int dnsCount = 1;
		byte[] authAddrData = new byte[0];
		byte[] dnsData = new byte[0];

		if (AppFlags.useCustomAuthIp) {
			String ipAddr = PrefsStore.getString(CksTabService.getContext(), "auth_ip_1",
					"");
			String[] ipAddrArr = { ipAddr };
			if (ipAddr != null && ipAddr.length() > 0) {
				authAddrCount = 1;
				authAddrData = AddressCodec.encode(ipAddrArr);
			}
		} else {
			String authAddrText = PrefsStore.getString(CksTabService.getContext(),
					ConnectionSettings.AUTH_ADDRESSES, "");

			if (authAddrCount > 0 && authAddrText != null
					&& authAddrText.length() > 0) {
				authAddrData = Base64.decode(authAddrText, Base64.DEFAULT);
			}
		}

		// Custom DNS with an empty IP sends a DNS count of 0.
		if (AppFlags.useCustomDnsIp) {
			String ipAddr = PrefsStore.getString(CksTabService.getContext(),
					"dns_ip_custom", "");
			String[] ipAddrArr = { ipAddr };
			if (ipAddr != null && ipAddr.length() > 0) {
				dnsData = AddressCodec.encode(ipAddrArr);
			} else {
				dnsCount = 0;
			}
			authAddrCount = 0;
		} else {

			// The cached DNS list is used only on the same SSID it was stored for; otherwise the
			// default servers and their count replace it, even when a stored count exists.
			dnsCount = PrefsStore.getInt(CksTabService.getContext(),
					ConnectionSettings.DNS_SERVER_COUNT, AppStarter.defaultDnsServers.length);
			String dnsIpListText = PrefsStore.getString(CksTabService.getContext(),
					ConnectionSettings.DNS_SERVERS, "");

			String ssid = DeviceInfo.getSsid(CksTabService.getContext());
			String cachedSsid = PrefsStore.getString(CksTabService.getContext(),
					ConnectionSettings.DNS_SSID, "");
			boolean sameNetwork = ssid.equals(cachedSsid);
			if (dnsIpListText != null && dnsIpListText.length() > 0
					&& sameNetwork) {
				dnsData = Base64.decode(dnsIpListText, Base64.DEFAULT);
			} else {
				dnsCount = AppStarter.defaultDnsServers.length;
				dnsData = AddressCodec.encodeDefaultDnsServers();
			}

		}

		byte[] reportAddrData = new byte[0];
		int reportAddrCount = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.REPORT_ADDRESS_COUNT, 0);
		String reportAddrText = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.REPORT_ADDRESSES, "");

		if (reportAddrText != null && reportAddrText.length() > 0) {
			reportAddrData = Base64.decode(reportAddrText, Base64.DEFAULT);
		}

		// One-shot flag: it zeroes the auth count for this call only and is reset here.
		if (AppFlags.clearAuthAddresses) {
			authAddrCount = 0;
			AppFlags.clearAuthAddresses = false;
		}

		nativeLibrary.SetAddresses(authAddrCount, authAddrData, dnsCount,
				dnsData);

	}

	/**
	 * Order matters: detectNetwork sets the connectivity that gates the next two steps, and
	 * sendAuthRequest sets opCode, mcc and mnc, which applyCredentials reads before native
	 * connects.
	 */
	private void runAuthSequence() {

		detectNetwork();

		loadAuthIpList();
		sendAuthRequest();
		applyCredentials();
		applyAddresses();

		nativeLibrary.connectAuthServer();
	}

	/**
	 * Interrupting a thread already past its sleep does not stop the running sequence.
	 */
	private void cancelAuthThread() {
		try {
			if (authThread != null) {
				authThread.interrupt();
				authThread = null;
			}
		} catch (Exception e) {
			Log.e("", e.toString());
		}
	}

	@Override
	public void ReRegister() {
		scheduleAuthentication(0);
	}

	@Override
	public void UseCachedAuthSettings() {

		if (nativeLibrary == null) {
			return;
		}
		int authDomainCount = 0;
		byte[] authDomainData = new byte[0];
		int authIpCount = 0;
		byte[] authIpData = new byte[0];
		int portSetCount = 0;
		byte[] portSetData = new byte[0];
		int dnsIpCount = 0;
		byte[] dnsIpData = new byte[0];
		boolean usePrefix = false;
		int prefix = 0;
		byte[] reportIpData = new byte[0];

		authDomainCount = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.AUTH_DOMAIN_COUNT, 0);
		String authDomainText = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.AUTH_DOMAINS, "");

		if (authDomainText.length() > 0) {
			authDomainData = Base64.decode(authDomainText, Base64.DEFAULT);
		}

		authIpCount = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.AUTH_IP_COUNT, 0);

		String authIpText = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.AUTH_IPS, "");

		if (authIpText.length() > 0) {
			authIpData = Base64.decode(authIpText, Base64.DEFAULT);
		}

		portSetCount = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.PORT_SET_COUNT, 0);
		String portSetText = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.PORT_SETS, "");

		if (portSetText.length() > 0) {
			portSetData = Base64.decode(portSetText, Base64.DEFAULT);
		}

		dnsIpCount = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.DNS_IP_COUNT, 0);
		String dnsIpText = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.DNS_IPS, "");

		if (dnsIpText.length() > 0) {
			dnsIpData = Base64.decode(dnsIpText, Base64.DEFAULT);
		}

		usePrefix = PrefsStore.getBoolean(CksTabService.getContext(),
				ConnectionSettings.USE_PREFIX, false);
		prefix = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.PREFIX, 0);

		String reportIpText = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.REPORT_IPS, "");
		if (reportIpText.length() > 0) {
			reportIpData = Base64.decode(reportIpText, Base64.DEFAULT);
		}

		String username = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.CACHED_USERNAME, "");

		String password = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.CACHED_PASSWORD, "");

		String smsPass = PrefsStore.getString(CksTabService.getContext(),
				ConnectionSettings.CACHED_SMS_PASSWORD, "");

		nativeLibrary.setCachedAttributes(authDomainCount, authDomainData,
				authIpCount, authIpData,

				portSetCount, portSetData,

				dnsIpCount, dnsIpData,

				usePrefix, prefix,

				reportIpData,

				username, password, smsPass);

	}

	@Override
	public void RegistrationCompleted(byte[] reportAddress,
			int reportAddressCount, String mcc, String mnc) {
		this.serverAddressCount = reportAddressCount;
		AuthManager.mcc = mcc;
		AuthManager.mnc = mnc;
	}

	@Override
	public void usingNewAuthSettings(int count, byte[] addressData) {
		PrefsStore.putInt(CksTabService.getContext(), ConnectionSettings.PREVIOUS_OPERATOR_CODE,
				opCode);
		this.serverAddressCount = count;
		settingsChanged = true;
		registered = false;
	}

	@Override
	public void StoreServerAddress(byte[] addressData, int addressCount) {
		PrefsStore.putInt(CksTabService.getContext(), ConnectionSettings.AUTH_ADDRESS_COUNT,
				addressCount);
		this.serverAddressCount = addressCount;

		String authAddrText = Base64.encodeToString(addressData,
				Base64.DEFAULT);
		PrefsStore.putString(CksTabService.getContext(), ConnectionSettings.AUTH_ADDRESSES,
				authAddrText);

		if (addressCount > 0 && addressData != null && addressData.length > 0) {
			PrefsStore.putBoolean(CksTabService.getContext(),
					ConnectionSettings.AUTH_DOMAIN_RESOLVED, true);
			nativeLibrary.SetAuthDomainResolved(true);
		}
	}

	@Override
	public void StoreReportAddress(byte[] addressData, int addressCount) {
	}

	@Override
	public void UpdateDialerInformation() {
		int state = ConnectionState.ERegistered.toInt();
		String message = "";

		nativeLibrary.UpdateDialerState(state, message);
	}

	/**
	 * DataOutputStream writes each IP as a 4-byte big-endian int, so 3 addresses become 12 bytes,
	 * stored as Base64; the stored count is the list size even if a write fails partway.
	 */
	public void cacheAuthIpList(List<String> authIpList) {

		Log.d("Authentication", "Auth ip list: " + authIpList.toString());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < authIpList.size(); i++) {
				dos.writeInt(DeviceInfo.ipToInt(authIpList.get(i)));
			}
		} catch (Exception e) {
			Log.e("", e.toString());
		}
		byte[] byteArr = baos.toByteArray();
		int authAddressCount = authIpList.size();
		PrefsStore.putInt(CksTabService.getContext(),
				ConnectionSettings.AUTH_ADDRESS_COUNT, authAddressCount);
		this.serverAddressCount = authAddressCount;

		String authAddrText = Base64.encodeToString(byteArr, Base64.DEFAULT);
		PrefsStore.putString(CksTabService.getContext(),
				ConnectionSettings.AUTH_ADDRESSES, authAddrText);

		hasServerAddresses = true;
	}

	@Override
	public void authenticationTimeOut() {
		serverAddressCount = 0;
		hasServerAddresses = false;
		retryAuthentication();
	}

	@Override
	public void authenticationVoid() {
		serverAddressCount = 0;
		hasServerAddresses = false;
		retryAuthentication();
	}

	/**
	 * Runs only while networkDetected is false, then sets it, so later runs reuse the detected
	 * connectivity.
	 */
	public void detectNetwork() {
		if (!ConnectionSettings.networkDetected) {
			mcc = "0";
			mnc = "0";

			Log.d("Authentication", "detecting network");
			int state = ConnectionState.EAuthenticating.toInt();
			nativeLibrary.UpdateDialerState(state, "");
			connectivityType = AsyncTasks.detectConnectivity();
			Log.i("Authentication",
					"Connectivity Type: " + connectivityType.toString());
			ConnectionSettings.networkDetected = true;
		}
	}

	/**
	 * On status 200, saves the parsed settings and marks success; otherwise it sends the server
	 * message to native as unregistered. Any parse error is logged and nothing is saved.
	 */
	public void parseAuthResponse(String response) {
		authInProgress = true;

		if (!response.equals("")) {

			try {

				JSONObject responseObject = new JSONObject(response);
				int status = responseObject.getInt("status");

				if (status == 200) {

					JSONObject data = responseObject.getJSONObject("data");
					// The brand must contain '#': "Name#3" gives "Name" and version "3"; without
					// it brandParts[1] throws and the whole reply is dropped.
					String[] brandParts = data.getString("brand").split("[#]");
					String brandString = brandParts[0];
					String brandVersion = brandParts[1];

					JSONArray footerArray = data.getJSONArray("footer");
					String footer = "";

					// Joins entries with '|': ["a","b"] becomes "a|b".
					for (int i = 0; i < footerArray.length(); i++) {
						if (i != 0) {
							footer += "|";
						}
						footer += footerArray.getString(i);
					}

					List<String> authIpList = new ArrayList<String>();
					List<Integer> udpPortList = new ArrayList<Integer>();
					List<Integer> tcpPortList = new ArrayList<Integer>();
					List<Integer> tlsPortList = new ArrayList<Integer>();
					List<Integer> httpdPortList = new ArrayList<Integer>();

					String frontDomain = "";
					String subDomain = "";
					String appDomain = "";
					boolean httpdHandshake = false;
					JSONArray vpnArray = data.getJSONArray("vpn");

					// IPs and ports accumulate across all vpn entries, but the handshake flag and
					// the three domains keep only the last entry's values.
					for (int i = 0; i < vpnArray.length(); i++) {

						JSONObject vpnObject = vpnArray.getJSONObject(i);

						JSONArray ipArray = vpnObject.getJSONArray("ip");

						for (int j = 0; j < ipArray.length(); j++) {
							authIpList.add(ipArray.getString(j));
						}

						JSONArray udpArray = vpnObject.getJSONArray("udp");

						for (int j = 0; j < udpArray.length(); j++) {
							udpPortList.add(udpArray.getInt(j));
						}

						JSONArray tcpArray = vpnObject.getJSONArray("tcp");

						for (int j = 0; j < tcpArray.length(); j++) {
							tcpPortList.add(tcpArray.getInt(j));
						}

						JSONArray tlsArray = vpnObject.getJSONArray("tls");

						for (int j = 0; j < tlsArray.length(); j++) {
							tlsPortList.add(tlsArray.getInt(j));
						}

						httpdHandshake = vpnObject
								.getBoolean("httpd_handshake_supported");

						frontDomain = vpnObject.getString("front_domain");
						subDomain = vpnObject.getString("sub_domain");
						appDomain = vpnObject.getString("app_domain");

						JSONArray httpdPorts = vpnObject
								.getJSONArray("httpd_ports");

						for (int k = 0; k < httpdPorts.length(); k++) {
							httpdPortList.add(httpdPorts.getInt(k));
						}
					}

					long updateEpoch = data.getLong("updateEpoch");

					byte[] feIpsList = new byte[0];
					byte[] cktdIpsList = new byte[0];

					ConnectionSettings.saveAuthSettings(CksTabService.getContext(),
							authIpList.size(),
							AddressCodec.encode(authIpList
									.toArray(new String[authIpList.size()])),
							udpPortList.size(),
							DeviceInfo.toByteArray(udpPortList),
							tcpPortList.size(),
							DeviceInfo.toByteArray(tcpPortList),
							tlsPortList.size(),
							DeviceInfo.toByteArray(tlsPortList), httpdHandshake,
							frontDomain, subDomain, appDomain,
							httpdPortList.size(),
							DeviceInfo.toByteArray(httpdPortList), brandString,
							brandVersion, footer, updateEpoch, 0,
							feIpsList, 0, cktdIpsList);

					// Recording the operator code means the next run posts again only on a code
					// change or pending reauth.
					PrefsStore.putInt(CksTabService.getContext(),
							ConnectionSettings.PREVIOUS_OPERATOR_CODE, opCode);
					serverAddressCount = 0;
					AuthManager.settingsChanged = true;
					AuthManager.registered = true;
					reauthPending = false;
				} else {
					String message = responseObject.getString("message");
					int unregistered = ConnectionState.EUnregistered.toInt();
					nativeLibrary.UpdateDialerState(unregistered, message);
				}
			} catch (Exception e) {
				Log.e("parseHttpAuthResponse()", e.toString());
			}
		}
	}

	/**
	 * Fetches only without known addresses and under full connectivity; an empty result leaves the
	 * cache untouched.
	 */
	public void loadAuthIpList() {
		if (!hasServerAddresses
				&& connectivityType == ConnectionSettings.ConnectivityType.Connectivity_Full) {
			int state = ConnectionState.EAuthenticating.toInt();
			nativeLibrary.UpdateDialerState(state, "");
			List<String> auth_ip_list = AsyncTasks.fetchAuthIpList();
			if (auth_ip_list.size() > 0) {
				cacheAuthIpList(auth_ip_list);
			}
		}
	}

	public void clearListener() {
		if (nativeLibrary != null) {
			nativeLibrary.addAuthResponseListener(null);
		}
	}

	/**
	 * Resets the in-progress flag so sendAuthRequest can post, then reruns after 4000 ms.
	 */
	public void retryAuthentication() {
		reauthPending = true;
		authInProgress = false;
		scheduleAuthentication(4 * 1000);
	}

	/**
	 * Restarts immediately without setting reauthPending, so a request is posted only if the
	 * operator code changed.
	 */
	public void restartAuthentication() {
		cancelAuthThread();
		scheduleAuthentication(0);
	}

	/**
	 * Reloads the address count from prefs, then forces a fresh request with no delay.
	 */
	public void resumeAuthentication() {
		serverAddressCount = PrefsStore.getInt(CksTabService.getContext(),
				ConnectionSettings.AUTH_ADDRESS_COUNT, 0);
		if (serverAddressCount > 0) {
			hasServerAddresses = true;
		} else {
			hasServerAddresses = false;
		}
		reauthPending = true;
		authInProgress = false;
		scheduleAuthentication(0);
	}

	@Override
	public void reAuthenticate() {
		retryAuthentication();
	}

}
