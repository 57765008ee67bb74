package com.brivolio.at.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class AlertDialogUtil {
	private static ProgressDialog progressDialog;

	/** Shows message with an OK button that closes it. */
	public static void alertMessage(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Shows the one progress dialog with message; cancelProgressDialog closes it. */
	public static void createProgressDialog(Context context, String message) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public static void cancelProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
