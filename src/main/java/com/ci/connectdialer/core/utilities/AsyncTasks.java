/*
 * Blocking HTTP calls against the auth URL, which is read from the settings on every call so a
 * newly saved AUTH_URL applies at once. Each call builds a fresh DefaultHttpClient and turns any
 * exception into a log line and an empty result ("", an empty list or Connectivity_None), so
 * callers check the result instead of catching.
 */
package com.ci.connectdialer.core.utilities;

import android.util.Log;

import com.ci.connectdialer.core.auth.AuthManager;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The blocking network calls of authentication, made on the auth thread.
 */
public class AsyncTasks {

	/**
	 * Needs CksTabService.onCreate to have run, since the context comes from its static field;
	 * falls back to DEFAULT_AUTH_URL when none is saved.
	 */
	private static String authUrl() {
		return PrefsStore.getString(CksTabService.getContext(), ConnectionSettings.AUTH_URL,
				ConnectionSettings.DEFAULT_AUTH_URL);
	}

	/** POSTs the JSON to the auth URL and gives the body back, "" on failure. */
	public static String postAuthRequest(String json) {
		try {
			HttpPost post = new HttpPost(authUrl());
			post.setHeader("Content-Type", "application/json");
			post.setEntity(new StringEntity(json, "UTF-8"));
			return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		} catch (Exception e) {
			Log.e("AsyncTasks", e.toString());
			return "";
		}
	}

	/** The IPv4 addresses that the auth URL's host resolves to. */
	public static List<String> fetchAuthIpList() {
		List<String> ips = new ArrayList<String>();
		try {
			// A failure partway leaves whatever was added so far, usually nothing; a literal IPv6
			// host resolves only to itself and is filtered out, as the test expects.
			for (InetAddress address : InetAddress.getAllByName(new URL(authUrl()).getHost())) {
				if (AuthManager.isIpv4Address(address.getHostAddress())) {
					ips.add(address.getHostAddress());
				}
			}
		} catch (Exception e) {
			Log.e("AsyncTasks", e.toString());
		}
		return ips;
	}

	/** Full when the auth server answers at all, else None. */
	public static ConnectionSettings.ConnectivityType detectConnectivity() {
		try {
			// Any HTTP status counts as an answer, because HttpClient throws only on transport
			// failure; consuming the body releases the connection.
			new DefaultHttpClient().execute(new HttpGet(authUrl())).getEntity().consumeContent();
			return ConnectionSettings.ConnectivityType.Connectivity_Full;
		} catch (Exception e) {
			Log.e("AsyncTasks", e.toString());
			return ConnectionSettings.ConnectivityType.Connectivity_None;
		}
	}
}
