/*
 * Receives Google Cloud Messaging broadcasts and sorts them by message type. Send errors and
 * deleted-message notices are only logged. Ordinary messages produce a local notification whose
 * tap opens SplashActivity, carrying the push extras plus a receive_noti flag. The broadcast
 * result is set to RESULT_OK in every case.
 */
package hk.solvato.npac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class FCMBroadcastReceiver extends WakefulBroadcastReceiver {
	/**
	 * Used as the notification id for every message this receiver posts.
	 */
	public final static int NOTIFICATION_ID = 0;


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("OnReceive", "onReceive");
		// The "alert" extra becomes the notification body; it is null when the push carries no
		// such key.
		String text = intent.getStringExtra("alert");

		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// With empty extras, nothing is logged or posted and only the result code is set.
		if (!extras.isEmpty()) {

			// has effect of unparcelling Bundle
			if ("send_error".equals(messageType)) {
				Log.i(getClass() + " GCM ERROR", extras.toString());
			} else if ("deleted_messages".equals(messageType)) {
				Log.i(getClass() + " GCM DELETE", extras.toString());
			} else if ("gcm".equals(messageType)) {
				Log.i(getClass() + " GCM MESSAGE", extras.toString());
				// ACTION_MAIN with CATEGORY_LAUNCHER makes the launch look like a normal start
				// from the launcher, with the push data added as extras.
				Intent launchIntent = new Intent(context, SplashActivity.class);
				launchIntent.setAction(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				launchIntent.putExtras(extras);
				launchIntent.putExtra("receive_noti", true);
				// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching
				// PendingIntent, so the notification carries this message's extras rather than a
				// previous one's.
				PushNotificationFCM.sendLocalNotificationByChannel(context, NOTIFICATION_ID, R.mipmap.ic_launcher, context.getResources().getString(R.string.app_name), text, "notify.example", false,  PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT), intent);

			}

		}
		setResultCode(Activity.RESULT_OK);

	}

}
