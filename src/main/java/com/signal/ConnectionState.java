/*
 * The engine receives ordinal(), so reordering the constants changes the numbers sent and the
 * names StartDialer prints.
 */
package com.signal;

/**
 * The dialer states that AuthManager reports to the native library, sent as their number.
 */
public enum ConnectionState {
	EConnectionError, EAuthenticating, ERegistered, EUnregistered;

	public int toInt() {
		return ordinal();
	}
}
