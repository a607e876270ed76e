/*
 * Static switches that last for the whole process, so the tests reset them before each case; the
 * tests expect clearAuthAddresses to be switched back off after one pass.
 */
package com.ci.connectdialer.core.utilities;

/**
 * Switches that replace what authentication hands to the native library. All off by default.
 */
public class AppFlags {
	public static boolean useCustomAuthIp = false;
	public static boolean useCustomDnsIp = false;
	public static boolean useCustomMccMnc = false;
	public static boolean clearAuthAddresses = false;
	public static String customMcc = "";
	public static String customMnc = "";
}
