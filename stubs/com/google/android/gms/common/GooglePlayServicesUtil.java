// Stand-in for Google Play services' availability check and error dialog: Play services can't be
// had here (see README). Play services counts as there when its package is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
	private static final String PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is missing (error " + errorCode + ").")
				.setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + PACKAGE)), requestCode);
					}
				})
				.create();
	}
}
