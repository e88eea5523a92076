/*
 * Receiver for the reminder alarm. It reads the alarm column of tbl_setting; only when that value
 * is 1 does it post the attendance reminder, whose tap opens AttendanceActivity, and ask
 * GlobalFunction.update_next_alarm to set the next alarm.
 */
package hk.solvato.npac;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import hk.solvato.npac.Attendance.AttendanceActivity;
import hk.solvato.npac.function.GlobalFunction;

/**
 * Fires at the reminder time: while the stored reminder is on, reminds to take attendance and
 * sets the next reminder.
 */
public class OnAlarmReceiver extends BroadcastReceiver {
	/**
	 * A fixed id, so each new reminder replaces the previous one still showing instead of
	 * stacking.
	 */
	public final static int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		DataAdapter db = new DataAdapter(context).createDatabase().open("read");
		Cursor setting = db.getrecord("select alarm from tbl_setting");
		// An empty table makes moveToNext false, which counts as off; any value other than 1 is
		// off too.
		boolean on = setting.moveToNext() && GlobalFunction.GetColumnInt(setting, "alarm") == 1;
		// Closed before posting, so the database handle is not held while the notification is
		// built.
		db.close();
		// When off, no next alarm is set here either, so the reminders stop after this one.
		if (!on) return;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent on each reminder.
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, AttendanceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		PushNotificationFCM.sendLocalNotificationByChannel(context, NOTIFICATION_ID, R.mipmap.ic_launcher, context.getString(R.string.app_name),
				context.getString(R.string.attendance_reminder), "reminder", false, pi, intent);
		GlobalFunction.update_next_alarm(context);
	}
}
