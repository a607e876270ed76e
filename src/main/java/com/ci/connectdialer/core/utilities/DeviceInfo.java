/*
 * Reads device and network facts from Android system services, fetching each one afresh on every
 * call with nothing cached, and packs IPv4 strings into big-endian ints and bytes for
 * AddressCodec.
 */
package com.ci.connectdialer.core.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * What the device tells about itself and its network.
 */
public class DeviceInfo {

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, and a network that exists but is not connected also counts
		// as offline.
		return info != null && info.isConnected();
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The first 3 digits of the network operator, "0" when there is none. */
	public static String getMcc(Context context) {
		String operator = telephony(context).getNetworkOperator();
		// The operator string is the MCC followed by the MNC, so 310260 gives 310; anything
		// shorter than 3 characters gives 0.
		return operator.length() >= 3 ? operator.substring(0, 3) : "0";
	}

	/** The digits after the first 3 of the network operator, "0" when there are none. */
	public static String getMnc(Context context) {
		String operator = telephony(context).getNetworkOperator();
		// Strictly more than 3 characters: exactly 3 means there is no MNC, so the result is 0,
		// although getMcc accepts that string.
		return operator.length() > 3 ? operator.substring(3) : "0";
	}

	/** {width, height} in pixels. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	public static String getDeviceName(Context context) {
		return Build.MODEL;
	}

	/** The network operator's name. */
	public static String getNetworkOperator(Context context) {
		return telephony(context).getNetworkOperatorName();
	}

	public static String getSsid(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		// Android gives a quoted name, or a placeholder when the SSID is unknown; it is passed on
		// unchanged, so a stored DNS_SSID must be in the same form to match.
		return info == null || info.getSSID() == null ? "" : info.getSSID();
	}

	/** "a.b.c.d" as a big-endian int. */
	public static int ipToInt(String ip) {
		String[] parts = ip.split("\\.");
		int value = 0;
		for (String part : parts) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	/** 4 big-endian bytes for each value. */
	public static byte[] toByteArray(List<Integer> values) {
		// An empty list gives an empty array.
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.size());
		for (int value : values) {
			buffer.putInt(value);
		}
		return buffer.array();
	}
}
