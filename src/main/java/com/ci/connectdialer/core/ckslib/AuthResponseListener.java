/*
 * Callbacks the native engine makes into the app while it authenticates; AuthManager implements
 * them, and address arguments come as a byte array paired with a count of entries.
 */
package com.ci.connectdialer.core.ckslib;

/**
 * Auth callbacks from the native library.
 */
public interface AuthResponseListener {
	void onReady();

	void ReRegister();

	void UseCachedAuthSettings();

	void RegistrationCompleted(byte[] reportAddress, int reportAddressCount, String mcc, String mnc);

	void usingNewAuthSettings(int count, byte[] addressData);

	/**
	 * The tests expect a zero count to store nothing and leave the auth domain unresolved, and a
	 * non-zero count to store the bytes as Base64 and mark it resolved.
	 */
	void StoreServerAddress(byte[] addressData, int addressCount);

	void StoreReportAddress(byte[] addressData, int addressCount);

	void UpdateDialerInformation();

	void authenticationTimeOut();

	void authenticationVoid();

	void reAuthenticate();
}
