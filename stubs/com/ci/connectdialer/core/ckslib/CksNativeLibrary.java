package com.ci.connectdialer.core.ckslib;

import android.util.Log;

/**
 * Stand-in for the native dialer engine, which can't be had here. It keeps and logs what the app
 * hands it, so that a run or a test can read it, and answers connectAuthServer and
 * RequestBalanceUrl through the registered listeners as the engine's callbacks would. It places
 * no calls and opens no connection.
 */
public class CksNativeLibrary {

	private static final String TAG = "CksNativeLibrary";
	private static CksNativeLibrary instance = new CksNativeLibrary();

	public AuthResponseListener authListener;
	public BalanceListener balanceListener;
	/** Handed to the balance listener on registration and on RequestBalanceUrl; none, nothing. */
	public String balanceUrl;

	public int state = -1;
	public String message;
	public int credentialsCount;
	public String mcc, mnc, username, password;
	public int opCode, cachedOpCode, connectivity;
	public long expireTime;
	public boolean customMccMnc;
	public int platinumOpcode = -1;
	public int authAddressCount = -1, dnsCount;
	public byte[] authAddressData, dnsData;
	public int cachedDomainCount, cachedAuthIpCount, cachedPortSetCount, cachedDnsIpCount, cachedPrefix;
	public byte[] cachedDomains, cachedAuthIps, cachedPortSets, cachedDnsIps, cachedReportIps;
	public boolean cachedUsePrefix, authDomainResolved;
	public String cachedUsername, cachedPassword, cachedSmsPassword;
	public int connectCount, balanceUrlRequests;
	public String balance;

	public static CksNativeLibrary getInstance() {
		return instance;
	}

	/** Puts a new engine in place of the old one, as a new run of the process would have. */
	public static CksNativeLibrary reset() {
		instance = new CksNativeLibrary();
		return instance;
	}

	public void addAuthResponseListener(AuthResponseListener listener) {
		authListener = listener;
	}

	public void addBalanceListener(BalanceListener listener) {
		balanceListener = listener;
	}

	public String GetAuthProtocolVersion() {
		return "1.0";
	}

	public int GetVpnProtocolVersion() {
		return 1;
	}

	public void UpdateDialerState(int state, String message) {
		Log.d(TAG, "UpdateDialerState " + state + " " + message);
		this.state = state;
		this.message = message;
	}

	public void setCredentials(int appId, String os, String osVersion, String model,
			String hostname, String mcc, String mnc, int opCode, String username,
			String password, String smsPassword, int cachedOpCode, long expireTime, int width,
			int height, String operatorName, int connectivity, boolean settingsChanged,
			int releaseDate, boolean customMccMnc, boolean last) {
		Log.d(TAG, "setCredentials " + username + " on " + hostname + ", mcc " + mcc + ", mnc "
				+ mnc + ", opc " + opCode + ", cached opc " + cachedOpCode);
		credentialsCount++;
		this.mcc = mcc;
		this.mnc = mnc;
		this.opCode = opCode;
		this.username = username;
		this.password = password;
		this.cachedOpCode = cachedOpCode;
		this.expireTime = expireTime;
		this.connectivity = connectivity;
		this.customMccMnc = customMccMnc;
	}

	public void setPlatinumOpcode(int opCode) {
		Log.d(TAG, "setPlatinumOpcode " + opCode);
		platinumOpcode = opCode;
	}

	public void SetAddresses(int authAddressCount, byte[] authAddressData, int dnsCount,
			byte[] dnsData) {
		Log.d(TAG, "SetAddresses auth " + authAddressCount + ", dns " + dnsCount);
		this.authAddressCount = authAddressCount;
		this.authAddressData = authAddressData;
		this.dnsCount = dnsCount;
		this.dnsData = dnsData;
	}

	public void setCachedAttributes(int domainCount, byte[] domains, int authIpCount,
			byte[] authIps, int portSetCount, byte[] portSets, int dnsIpCount, byte[] dnsIps,
			boolean usePrefix, int prefix, byte[] reportIps, String username, String password,
			String smsPassword) {
		Log.d(TAG, "setCachedAttributes domains " + domainCount + ", auth ips " + authIpCount
				+ ", port sets " + portSetCount + ", dns ips " + dnsIpCount);
		cachedDomainCount = domainCount;
		cachedDomains = domains;
		cachedAuthIpCount = authIpCount;
		cachedAuthIps = authIps;
		cachedPortSetCount = portSetCount;
		cachedPortSets = portSets;
		cachedDnsIpCount = dnsIpCount;
		cachedDnsIps = dnsIps;
		cachedUsePrefix = usePrefix;
		cachedPrefix = prefix;
		cachedReportIps = reportIps;
		cachedUsername = username;
		cachedPassword = password;
		cachedSmsPassword = smsPassword;
	}

	public void SetAuthDomainResolved(boolean resolved) {
		Log.d(TAG, "SetAuthDomainResolved " + resolved);
		authDomainResolved = resolved;
	}

	/**
	 * Takes the cached settings from the auth listener. With a username and at least one cached
	 * auth IP it registers and hands on the balance URL; otherwise the attempt times out.
	 */
	public void connectAuthServer() {
		Log.d(TAG, "connectAuthServer");
		connectCount++;
		AuthResponseListener listener = authListener;
		if (listener == null) {
			return;
		}
		listener.UseCachedAuthSettings();
		if (username != null && username.length() > 0 && cachedAuthIpCount > 0) {
			listener.UpdateDialerInformation();
			answerBalanceUrl();
		} else {
			listener.authenticationTimeOut();
		}
	}

	public void RequestBalanceUrl() {
		Log.d(TAG, "RequestBalanceUrl");
		balanceUrlRequests++;
		answerBalanceUrl();
	}

	private void answerBalanceUrl() {
		BalanceListener listener = balanceListener;
		if (balanceUrl != null && listener != null) {
			listener.onBalanceUrlResponse(balanceUrl);
		}
	}

	public void receivedBalance(String balance) {
		Log.d(TAG, "receivedBalance " + balance);
		this.balance = balance;
	}
}
