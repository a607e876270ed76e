/*
 * Gets a balance URL from the native library, fetches the balance over HTTP and hands it back to
 * native formatted to two decimals. onBalanceUrlResponse either stores the URL and starts
 * BalanceFetchThread, or starts a timer whose BalanceRequestTask asks native for the URL again.
 * The timers and requestCount are guarded by the instance lock.
 */
package com.ci.connectdialer.core.auth;

import android.util.Log;

import com.ci.connectdialer.core.ckslib.BalanceListener;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.ConnectionSettings;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.PrefsStore;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BalanceChecker implements BalanceListener
{
	/**
	 * Non-null while re-requests are running; onBalanceUrlResponse checks it so a second timer is
	 * never started.
	 */
	private Timer balanceTimer;	
	private Timer fallbackTimer;	
	/**
	 * Counts re-requests across timers; at 2, no new timer starts until a stored URL resets it.
	 */
	private int requestCount = 0;
	
	/**
	 * Keeps the request counter, so replies to the re-requests start no new ones. Only a stored
	 * URL resets it.
	 */
	public synchronized void cancelTimers() {

		if (balanceTimer != null) {
			balanceTimer.cancel();
			balanceTimer.purge();
			balanceTimer = null;
		}

		if (fallbackTimer != null) {
			fallbackTimer.cancel();
			fallbackTimer.purge();
			fallbackTimer = null;
		}

	}
	
	@Override
	public void onBalanceURLRequestTimeout()
	{
	}
	
	@Override
	public synchronized void onBalanceUrlResponse(String res)
	{
		// Only an all-ASCII reply, empty included, is stored and fetched. Otherwise the URL is
		// re-requested every 2 s, at most twice; a reply to a re-request leaves the timer running.
		if (res.matches("\\A\\p{ASCII}*\\z"))
		{
			this.cancelTimers();
			requestCount = 0;
			PrefsStore.putString(CksTabService.getContext(), ConnectionSettings.BALANCE_URL, res);
			Thread thread = new BalanceFetchThread();
			thread.start();
		} else if (balanceTimer == null && requestCount < 2)
		{
			balanceTimer = new Timer();
			balanceTimer.scheduleAtFixedRate(new BalanceRequestTask(), 0, 2000); // 2 sec
		}
	}
	
	private class BalanceRequestTask extends TimerTask
	{
		public void run() 
		{
			CksNativeLibrary.getInstance().RequestBalanceUrl();

			synchronized (BalanceChecker.this) {
				requestCount++;

				// With a 2000 ms period, the first run at 0 s counts 1 and the run at 2 s counts 2
				// and cancels, so each timer sends two requests.
				if (requestCount >= 2 && balanceTimer != null) {
					cancelTimers();
				}
			}
		}	
	}
	
	/**
	 * Fetches only when the stored URL contains "<pin>" and a username exists; the username
	 * replaces "<pin>", and a reply under 20 characters is parsed.
	 */
	private class BalanceFetchThread extends Thread 
	{
		public void run() 
		{
			String url = PrefsStore.getString(CksTabService.getContext(),
					ConnectionSettings.BALANCE_URL,
					ConnectionSettings.DEFAULT_BALANCE_URL);

			String phoneNumber = PrefsStore.getString(CksTabService.getContext(),
					ConnectionSettings.USERNAME, "");
			
			if ((url != null && url.contains("<pin>") && 
					!phoneNumber.equals("")))
			{
				url = url.replace("<pin>", phoneNumber);
				
				try {

					String responseBody = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());

					if (responseBody != null && responseBody.length() < 20) {

						// Takes the first number in the reply, so "Bal: 12.5" gives "12.50"; with
						// no number, parsing the whole body throws and is logged.
						Pattern pattern = Pattern
								.compile("[-+]?\\d*\\.?\\d+([eE][-+]?\\d+)?");
						String numberText = responseBody;
						Matcher matcher = pattern.matcher(numberText);
						if (matcher.find()) {
							numberText = matcher.group();
						}
						double value = Double.parseDouble(numberText);
						DecimalFormat twoDForm = new DecimalFormat("0.00");
						String balance = twoDForm.format(value);

						CksNativeLibrary.getInstance().receivedBalance(balance);
					}
				} catch (Exception e) {
					Log.e("", e.getMessage());
				}
			}
		}
	}
}
