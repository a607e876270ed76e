package com.ci.connectdialer.core.utilities;

import com.ci.connectdialer.AppStarter;

import java.nio.ByteBuffer;

/**
 * Encodes IPv4 addresses for the native library: 4 big-endian bytes each.
 */
public class AddressCodec {

	public static byte[] encode(String[] ips) {
		ByteBuffer buffer = ByteBuffer.allocate(4 * ips.length);
		for (String ip : ips) {
			buffer.putInt(DeviceInfo.ipToInt(ip));
		}
		return buffer.array();
	}

	public static byte[] encodeDefaultDnsServers() {
		return encode(AppStarter.defaultDnsServers);
	}
}
