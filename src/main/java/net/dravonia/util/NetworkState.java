/*
 * Reports whether the device has a connected network by asking the connectivity service for its
 * active network. A missing service, or no active network, counts as not available.
 */
package net.dravonia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkState {
	private Context context = null;

	public NetworkState(Context context) {
		this.context = context;
		}

	@SuppressWarnings("deprecation")
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
		}
	}
