package hk.solvato.npac;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers the device with the push service and keeps its registration id.
 */
public final class GCMRegistrar {
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
	private static final String PREFS = "gcm";
	private static final String REG_ID = "reg_id";

	/**
	 * Throws UnsupportedOperationException when the device has no push service.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PUSH_SERVICE_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + PUSH_SERVICE_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest declares the app's C2D_MESSAGE permission.
	 */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + Manifest.permission.C2D_MESSAGE);
		}
	}

	/**
	 * "" until the device is registered.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	public static void register(Context context, String senderId) {
		String regId = GoogleCloudMessaging.getInstance(context).register(senderId);
		prefs(context).edit().putString(REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
