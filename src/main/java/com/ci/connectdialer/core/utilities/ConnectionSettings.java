/*
 * Preference keys under which authentication and balance state is kept in PrefsStore, plus
 * process-wide flags and the writer of the auth server's answer. Byte arrays are never stored raw:
 * putBytes turns them into Base64 text, and each list has a separate count key that the caller
 * fills, so count and bytes must be written together. Some keys in saveAuthSettings are plain
 * literals, not constants; StartDialer and the tests read brand and footer by those same literals.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.util.Base64;

/**
 * The setting keys and defaults of authentication and balance, and the saving of the auth
 * server's answer.
 */
public class ConnectionSettings {

	public static final String AUTH_URL = "auth_url";
	/**
	 * Used only while no AUTH_URL is saved; the tests and StartDialer save one that points at
	 * their local server.
	 */
	public static final String DEFAULT_AUTH_URL = "http://localhost:8080/auth";
	public static final String BALANCE_URL = "balance_url";
	/**
	 * The tests expect <pin> to be filled from the saved username; a URL without it gets no
	 * balance.
	 */
	public static final String DEFAULT_BALANCE_URL = "http://localhost:8080/balance?pin=<pin>";

	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String SMS_PASSWORD = "sms_password";
	public static final String CACHED_USERNAME = "cached_username";
	public static final String CACHED_PASSWORD = "cached_password";
	public static final String CACHED_SMS_PASSWORD = "cached_sms_password";
	public static final String OPERATOR_CODE = "operator_code";
	public static final String PREVIOUS_OPERATOR_CODE = "previous_operator_code";
	public static final String EXPIRE_TIME = "expire_time";
	public static final String RELEASE_DATE = "release_date";

	/**
	 * AUTH_ADDRESSES holds 4 bytes per address: the test that caches three IPv4 strings finds a
	 * count of 3 and 12 bytes.
	 */
	public static final String AUTH_ADDRESS_COUNT = "auth_address_count";
	public static final String AUTH_ADDRESSES = "auth_addresses";
	public static final String AUTH_DOMAIN_COUNT = "auth_domain_count";
	public static final String AUTH_DOMAINS = "auth_domains";
	public static final String AUTH_DOMAIN_RESOLVED = "auth_domain_resolved";
	public static final String AUTH_IP_COUNT = "auth_ip_count";
	public static final String AUTH_IPS = "auth_ips";
	public static final String PORT_SET_COUNT = "port_set_count";
	public static final String PORT_SETS = "port_sets";
	public static final String DNS_IP_COUNT = "dns_ip_count";
	public static final String DNS_IPS = "dns_ips";
	public static final String DNS_SERVER_COUNT = "dns_server_count";
	public static final String DNS_SERVERS = "dns_servers";
	/**
	 * SSID of the network the cached DNS_SERVERS belong to; the test expects them to be used only
	 * while the current SSID matches it, and the defaults otherwise.
	 */
	public static final String DNS_SSID = "dns_ssid";
	public static final String REPORT_ADDRESS_COUNT = "report_address_count";
	public static final String REPORT_ADDRESSES = "report_addresses";
	public static final String REPORT_IPS = "report_ips";
	public static final String USE_PREFIX = "use_prefix";
	public static final String PREFIX = "prefix";

	/**
	 * Static and process-wide, so they survive from one test to the next and are reset in
	 * DialerCoreTest.reset.
	 */
	public static boolean specialNetworkCheck = true;
	public static boolean proxyEnabled = false;
	public static boolean networkDetected = false;

	public enum ConnectivityType {
		Connectivity_None, Connectivity_Full
	}

	/** Authentication may run once an account is saved. */
	public static boolean isAuthAllowed(Context context) {
		// Only the username is checked, so an account with an empty password still passes; a
		// username that was never saved reads as the empty default and is refused.
		return PrefsStore.getString(context, USERNAME, "").length() > 0;
	}

	private static void putBytes(Context context, String key, byte[] data) {
		// Base64.DEFAULT ends the text with a line break, which is why the test trims the stored
		// value before comparing it.
		PrefsStore.putString(context, key, Base64.encodeToString(data, Base64.DEFAULT));
	}

	/** Stores the auth server's answer; byte arrays are kept as Base64. */
	public static void saveAuthSettings(Context context, int authIpCount, byte[] authIps,
			int udpPortCount, byte[] udpPorts, int tcpPortCount, byte[] tcpPorts,
			int tlsPortCount, byte[] tlsPorts, boolean httpdHandshake, String frontDomain,
			String subDomain, String appDomain, int httpdPortCount, byte[] httpdPorts,
			String brand, String brandVersion, String footer, long updateEpoch, int feIpCount,
			byte[] feIps, int cktdIpCount, byte[] cktdIps) {
		// Each put is its own apply, so a reader between two puts can see part of the new answer
		// next to the old one.
		PrefsStore.putInt(context, AUTH_IP_COUNT, authIpCount);
		putBytes(context, AUTH_IPS, authIps);
		PrefsStore.putInt(context, "udp_port_count", udpPortCount);
		putBytes(context, "udp_ports", udpPorts);
		PrefsStore.putInt(context, "tcp_port_count", tcpPortCount);
		putBytes(context, "tcp_ports", tcpPorts);
		PrefsStore.putInt(context, "tls_port_count", tlsPortCount);
		putBytes(context, "tls_ports", tlsPorts);
		PrefsStore.putBoolean(context, "httpd_handshake", httpdHandshake);
		PrefsStore.putString(context, "front_domain", frontDomain);
		PrefsStore.putString(context, "sub_domain", subDomain);
		PrefsStore.putString(context, "app_domain", appDomain);
		PrefsStore.putInt(context, "httpd_port_count", httpdPortCount);
		putBytes(context, "httpd_ports", httpdPorts);
		PrefsStore.putString(context, "brand", brand);
		PrefsStore.putString(context, "brand_version", brandVersion);
		PrefsStore.putString(context, "footer", footer);
		PrefsStore.putLong(context, "update_epoch", updateEpoch);
		PrefsStore.putInt(context, "fe_ip_count", feIpCount);
		putBytes(context, "fe_ips", feIps);
		PrefsStore.putInt(context, "cktd_ip_count", cktdIpCount);
		putBytes(context, "cktd_ips", cktdIps);
	}
}
