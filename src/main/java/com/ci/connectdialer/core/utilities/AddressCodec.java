/*
 * Turns dotted IPv4 strings into one byte array, 4 bytes per address in input order, through
 * DeviceInfo.ipToInt and toByteArray; the two defaults give 8 bytes.
 */
package com.ci.connectdialer.core.utilities;

import com.ci.connectdialer.AppStarter;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes IPv4 addresses for the native library: 4 big-endian bytes each.
 */
public class AddressCodec {

	public static byte[] encode(String[] ips) {
		List<Integer> values = new ArrayList<Integer>();
		for (String ip : ips) {
			values.add(DeviceInfo.ipToInt(ip));
		}
		return DeviceInfo.toByteArray(values);
	}

	public static byte[] encodeDefaultDnsServers() {
		return encode(AppStarter.defaultDnsServers);
	}
}
