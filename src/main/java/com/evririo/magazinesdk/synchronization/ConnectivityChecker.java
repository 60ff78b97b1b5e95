/*
 * Reports whether the device has a connected active network. It uses the ConnectivityManager that
 * it looks up once, from the application context, at construction.
 */
package com.evririo.magazinesdk.synchronization;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {
	private Context appContext;
	final ConnectivityManager connectivityManager;

	public static ConnectivityChecker create(Context context) {
		return new ConnectivityChecker(context);
	}

	public ConnectivityChecker(Context context) {
		this.appContext = context.getApplicationContext();
		this.connectivityManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public final boolean isNetworkAvailable() {
		final NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, so the result is false.
		return (networkInfo != null && networkInfo.isConnected());
	}
}
