package hk.solvato.npac;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Sets the attendance reminder alarm; a new time replaces the one set before.
 */
public class ReminderManager {
	private Context mContext;

	public ReminderManager(Context context) {
		mContext = context;
	}

	public void setReminder(Calendar when) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, OnAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
	}
}
