package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.Spinner;

import hk.solvato.npac.Attendance.AttendanceActivity;
import hk.solvato.npac.Attendance.AttendanceAlarmSettingActivity;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class ReminderTest extends AppTest {

	@Test
	public void saveStoresReminderAndSchedulesItTodayAtThatTime() {
		AttendanceAlarmSettingActivity screen = save(true, 7, 30, 2);
		assertTrue(screen.isFinishing());
		assertEquals(List.of("1", "07:30", "3"), setting());
		assertEquals(at(0, 7, 30), nextAlarm());
	}

	@Test
	public void bootSchedulesStoredReminderAgain() {
		save(true, 18, 5, 0);
		alarms().getNextScheduledAlarm();
		boot();
		assertEquals(at(0, 18, 5), nextAlarm());
	}

	@Test
	public void firedReminderNotifiesAndSchedulesNextOneWeekdayDaysLater() {
		save(true, 7, 30, 1);
		app.sendBroadcast(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());
		idle();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.attendance_reminder), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AttendanceActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(at(3, 7, 30), nextAlarm());
	}

	@Test
	public void reminderOffStoresZeroAndSchedulesNothingEvenAtBoot() {
		save(false, 9, 0, 4);
		assertEquals("0", setting().get(0));
		assertNull(alarms().getNextScheduledAlarm());
		boot();
		assertNull(alarms().getNextScheduledAlarm());
	}

	private AttendanceAlarmSettingActivity save(boolean on, int hour, int minute, int dayPosition) {
		AttendanceAlarmSettingActivity screen = start(AttendanceAlarmSettingActivity.class);
		((CheckBox) screen.findViewById(R.id.checkBoxReminder)).setChecked(on);
		screen.findViewById(R.id.btnTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) screen.findViewById(R.id.btnDay)).setSelection(dayPosition);
		idle();
		screen.findViewById(R.id.btnSave).performClick();
		idle();
		return screen;
	}

	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idle();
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
		return when.getTimeInMillis() / 1000;
	}
}
