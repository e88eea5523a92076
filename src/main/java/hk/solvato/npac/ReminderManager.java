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

	/**
	 * Moves when forward to the next day that falls on weekday (Calendar.DAY_OF_WEEK) and is
	 * still ahead at when's time of day, then sets the reminder for it.
	 */
	public void setReminder(Calendar when, int weekday) {
		when.add(Calendar.DAY_OF_YEAR, (weekday - when.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		if (!when.after(Calendar.getInstance())) when.add(Calendar.DAY_OF_YEAR, 7);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(mContext, OnAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
	}
}
