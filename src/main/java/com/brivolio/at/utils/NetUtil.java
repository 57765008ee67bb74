/*
 * Checks for an active connected network through ConnectivityManager and shows a one-button
 * network-error dialog. checkInternet combines the two, so it must be called where a dialog can be
 * shown from the given context.
 */
package com.brivolio.at.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galnotor.at.ui.R;

public class NetUtil {

	/** True when the active network is connected. */
	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the manager returns null, which counts as offline.
		return info != null && info.isConnected();
	}

	/** The network-error dialog. */
	public static void alertWaring(Context context) {
		new AlertDialog.Builder(context).setMessage(R.string.networkerror)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Same as hasInternet, and shows the network-error dialog when there is no network. */
	public static boolean checkInternet(Context context) {
		boolean has = hasInternet(context);
		if (!has) {
			alertWaring(context);
		}
		return has;
	}
}
