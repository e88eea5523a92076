package hk.solvato.npac;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import hk.solvato.npac.function.GlobalFunction;

/**
 * Push registration for a screen, and the notifications the app posts.
 */
public class PushNotificationFCM {
	private Activity mActivity;

	public PushNotificationFCM(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Registers when needed and keeps the registration id as the device id. Throws
	 * UnsupportedOperationException on a device without the push service.
	 */
	public void startGCM() {
		GlobalFunction.get_reg_id(mActivity);
		Globalvar.device_id = GCMRegistrar.getRegistrationId(mActivity);
	}

	/**
	 * Posts the notification on the given channel; tapping it sends contentIntent. message is the
	 * broadcast that caused it.
	 */
	public static void sendLocalNotificationByChannel(Context context, int id, int icon, String title, String text, String channel,
			boolean ongoing, PendingIntent contentIntent, Intent message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setOngoing(ongoing)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		manager.notify(id, builder.build());
	}
}
