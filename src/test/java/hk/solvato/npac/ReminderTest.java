/*
 * Checks the attendance reminder. The settings screen stores the on flag, the time and the weekday
 * in tbl_setting and sets an alarm for the next such weekday; a boot broadcast sets the alarm
 * again from the table; firing it posts a notification that opens attendance and sets the alarm
 * one week on. save drives the screen's checkbox, time picker, weekday spinner and save button. at
 * and dayIn compute the expected time and spinner position from the current clock, and nextAlarm
 * takes the alarm the shadow AlarmManager reports next.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import hk.solvato.npac.Attendance.AttendanceActivity;
import hk.solvato.npac.Attendance.AttendanceAlarmSettingActivity;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

public class ReminderTest extends AppTest {

	@Test
	public void saveStoresReminderAndSchedulesItOnTheNextChosenWeekday() {
		// The reminder is set for 00:20 on the weekday two days ahead.
		AttendanceAlarmSettingActivity screen = save(true, 0, 20, dayIn(2));
		assertEquals(R.drawable.attendance_save_btn, shadowOf(((ImageButton) screen.findViewById(R.id.btnSave)).getDrawable()).getCreatedFromResId());
		assertTrue(screen.isFinishing());
		// The stored weekday is the spinner position plus 1, which matches Calendar's DAY_OF_WEEK
		// numbering with Sunday as 1.
		assertEquals(List.of("1", "00:20", String.valueOf(dayIn(2) + 1)), setting());
		assertEquals(at(2, 0, 20), nextAlarm());
	}

	@Test
	public void bootSchedulesStoredReminderOnItsWeekdayAgain() {
		save(true, 18, 5, dayIn(5));
		// Taking the alarm set by save removes it from the shadow's list, so the alarm read after
		// boot must have been set by the boot handling.
		alarms().getNextScheduledAlarm();
		boot();
		assertEquals(at(5, 18, 5), nextAlarm());
	}

	@Test
	public void reminderAtAPassedTimeFallsAWeekLaterAndFiringRemindsAndSetsTheNextWeek() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
		// Saving for the current minute on today's weekday is expected to schedule the alarm 7
		// days ahead rather than today.
		save(true, hour, minute, dayIn(0));
		ScheduledAlarm set = alarms().getNextScheduledAlarm();
		// The trigger is divided by 1000 because at works in whole seconds.
		assertEquals(at(7, hour, minute), set.getTriggerAtMs() / 1000);
		fire(set);
		Notification shown = notifications().get(0);
		assertEquals(app.getString(R.string.attendance_reminder), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AttendanceActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// After firing, the next alarm is again one week from today.
		assertEquals(at(7, hour, minute), nextAlarm());
	}

	@Test
	public void reminderSwitchedOffStoresZeroAndNeverRemindsEvenFromAnAlarmSetBefore() {
		save(true, 9, 0, dayIn(1));
		// Switching off afterwards leaves the earlier alarm in the shadow, and the next lines fire
		// it.
		save(false, 9, 0, dayIn(1));
		assertEquals("0", setting().get(0));
		fire(alarms().getNextScheduledAlarm());
		assertTrue(notifications().isEmpty());
		// Firing while switched off must not schedule a further alarm either.
		assertNull(alarms().getNextScheduledAlarm());
		boot();
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void reminderOnWithoutAStoredTimeSetsNoAlarmAtBootOrWhenItFires() {
		DataAdapter db = new DataAdapter(app).createDatabase().open("write");
		ContentValues on = new ContentValues();
		on.put("alarm", 1);
		// "1=1" matches every row, so the reminder is switched on without any time or weekday
		// having been saved.
		db.updaterow("tbl_setting", "1=1", on);
		db.close();
		boot();
		// Broadcasts straight to OnAlarmReceiver, as a fired alarm would.
		app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
		idle();
		assertNull(alarms().getNextScheduledAlarm());
	}

	private AttendanceAlarmSettingActivity save(boolean on, int hour, int minute, int dayPosition) {
		AttendanceAlarmSettingActivity screen = start(AttendanceAlarmSettingActivity.class);
		((CheckBox) screen.findViewById(R.id.checkBoxReminder)).setChecked(on);
		screen.findViewById(R.id.btnTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set directly on the dialog, and the positive button then hands it to the
		// screen.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) screen.findViewById(R.id.btnDay)).setSelection(dayPosition);
		// Idling before saving lets the spinner's selection reach the screen.
		idle();
		screen.findViewById(R.id.btnSave).performClick();
		idle();
		return screen;
	}

	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idle();
	}

	private void fire(ScheduledAlarm alarm) {
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The spinner position of the weekday that falls days after today. */
	private int dayIn(int days) {
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives positions 0
		// to 6 starting from Sunday. On a Friday (6), dayIn(2) is (5 + 2) % 7 = 0, which is
		// Sunday.
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + days) % 7;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The next alarm's time in seconds since the epoch. */
	private long nextAlarm() {
		return alarms().getNextScheduledAlarm().getTriggerAtMs() / 1000;
	}

	/** alarm, alarm_datetime and weekday of tbl_setting. */
	private List<String> setting() {
		DataAdapter db = new DataAdapter(app).createDatabase().open("read");
		Cursor row = db.getrecord("select alarm, alarm_datetime, weekday from tbl_setting");
		// Only the first row is read.
		row.moveToFirst();
		List<String> values = List.of(row.getString(0), row.getString(1), row.getString(2));
		db.close();
		return values;
	}

	/** Seconds since the epoch of today plus days, at hour:minute:00. */
	private long at(int days, int hour, int minute) {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_YEAR, days);
		when.set(Calendar.HOUR_OF_DAY, hour);
		when.set(Calendar.MINUTE, minute);
		when.set(Calendar.SECOND, 0);
		// Milliseconds are left from the current time, but the division by 1000 drops them, so the
		// result compares with nextAlarm.
		return when.getTimeInMillis() / 1000;
	}
}
