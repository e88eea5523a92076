/*
 * Exercises the attendance screens: the menu, and the worship and group detail screens, each
 * reached by logging in and tapping the first row of a list, followed by marking and cancelling
 * attendance, adding a new friend and searching. Results are checked two ways: against what the
 * server recorded, through param, which reads the first value of a form field from an endpoint's
 * last request, and against answers fetched straight from the server with AppStartTest.post. Both
 * detail screens use the list id R.id.listView_worship, so the cell, rows and addFriendAndSearch
 * helpers serve either screen.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hk.solvato.npac.Attendance.AttendanceActivity;
import hk.solvato.npac.Attendance.AttendanceAlarmSettingActivity;
import hk.solvato.npac.Attendance.AttendanceGroupDetailMemberListAdapter;
import hk.solvato.npac.Attendance.AttendanceGroupMember;
import hk.solvato.npac.Attendance.AttendanceGroupActivity;
import hk.solvato.npac.Attendance.AttendanceGroupDetailActivity;
import hk.solvato.npac.Attendance.AttendanceWorshipActivity;
import hk.solvato.npac.Attendance.AttendanceWorshipDetailActivity;
import hk.solvato.npac.Attendance.AttendanceWorshipDetailMemberListAdapter;
import hk.solvato.npac.Attendance.AttendanceWorshipGroupMember;
import hk.solvato.npac.member.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AttendanceTest extends AppTest {

	@Test
	public void menuOpensWorshipGroupAndAlarmScreens() {
		logIn();
		AttendanceActivity menu = start(AttendanceActivity.class);
		menu.findViewById(R.id.btn_worship).performClick();
		// nextStarted consumes one intent per call, so each of the three checks sees only the
		// activity its own click started.
		assertEquals(AttendanceWorshipActivity.class.getName(), nextStarted().getComponent().getClassName());
		menu.findViewById(R.id.btn_group).performClick();
		assertEquals(AttendanceGroupActivity.class.getName(), nextStarted().getComponent().getClassName());
		shadowOf(menu).clickMenuItem(R.id.action_alarm);
		assertEquals(AttendanceAlarmSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void menuSendsGuestToLoginAndHidesGroupButtonForMemberWithoutGroup() {
		AttendanceActivity guest = start(AttendanceActivity.class);
		// With no session, the menu finishes itself and starts login. Waiting on isFinishing lets
		// that check complete first.
		waitFor(guest::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Logs in by hand with a second account, because logIn always uses MEMBER. The group
		// button must end up hidden for this account.
		LoginActivity login = start(LoginActivity.class);
		waitFor(AppTest::loaded);
		((EditText) login.findViewById(R.id.edAcc)).setText("ng@npac.org.hk");
		((EditText) login.findViewById(R.id.edPwd)).setText("pass7777");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> !Globalvar.php_session_id.equals(""));
		AttendanceActivity menu = start(AttendanceActivity.class);
		// The button hides only after the server replies, so the test waits for it rather than
		// asserting at once.
		waitFor(() -> menu.findViewById(R.id.btn_group).getVisibility() == View.GONE);
	}

	@Test
	public void worshipTapOpensDetailWithDatesGroupsAndMembers() throws Exception {
		AttendanceWorshipDetailActivity detail = worshipDetail();
		assertEquals("1", Globalvar.attendance_worship_pkey);
		assertEquals("主日崇拜", Globalvar.selectedAttendanceWorship.name);
		// Fetches the same worship's dates directly from the server so the spinner is compared
		// with live data. The spinner shows only the first ten characters of each start_date.
		JSONArray dates = serviceDates();
		Spinner date = detail.findViewById(R.id.spinner_date), group = detail.findViewById(R.id.spinner_child);
		assertEquals(dates.length(), date.getCount());
		assertEquals(dates.getJSONObject(0).getString("start_date").substring(0, 10), date.getItemAtPosition(0));
		assertEquals("喜樂小組", group.getItemAtPosition(0));
		assertEquals("Tai Man Chan", text(cell(detail, 0, R.id.tv_list_title)));
	}

	@Test
	public void worshipMarkOnChosenDateReachesServerAndCancelRemovesIt() throws Exception {
		AttendanceWorshipDetailActivity detail = worshipDetail();
		// Chooses the third service date. The screen must then reload members with that service's
		// worship_pkey, which the following wait sees in the member request.
		String service = serviceDates().getJSONObject(2).getString("worship_pkey");
		((Spinner) detail.findViewById(R.id.spinner_date)).setSelection(2);
		waitFor(() -> service.equals(param("group_member_info", "worship_pkey")));
		markThenCancelSecondRow(detail);
		// The second row belongs to the member with key 2, so marking it must send that key
		// together with the chosen service.
		assertEquals("2", param("worship_add_attendance", "pkey"));
		assertEquals(service, param("worship_add_attendance", "worship_pkey"));
	}

	@Test
	public void worshipNewFriendNeedsAllFieldsThenJoinsListAndSearchFindsIt() {
		AttendanceWorshipDetailActivity detail = worshipDetail();
		// Each form leaves exactly one of last name, first name or email empty. Each must raise
		// the insertdata alert and send nothing, which the null lastParams check afterwards
		// confirms.
		for (String[] form : new String[][] {{"", "Ann", "a@x.hk"}, {"Yu", "", "a@x.hk"}, {"Yu", "Ann", ""}}) {
			addFriend(detail, form);
			assertEquals(app.getString(R.string.insertdata), alertMessage());
		}
		assertNull(server.lastParams("group_detail_add_frd"));
		addFriendAndSearch(detail);
	}

	@Test
	public void worshipReloadWithoutDatesEmptiesTheDateSpinner() {
		logIn();
		// Sets the worship key directly instead of tapping a row, because this test needs the
		// controller to drive pause, stop and restart.
		Globalvar.attendance_worship_pkey = "1";
		ActivityController<AttendanceWorshipDetailActivity> screen = Robolectric.buildActivity(AttendanceWorshipDetailActivity.class).setup();
		rows(screen.get(), R.id.listView_worship);
		waitFor(AppTest::loaded);
		// After stopping, the key is changed so that the reload on restart asks for a worship with
		// no dates. The spinner must then become empty instead of keeping the old dates.
		screen.pause().stop();
		Globalvar.attendance_worship_pkey = "9"; // the server has no dates for it
		screen.restart().start().resume();
		waitFor(() -> ((Spinner) screen.get().findViewById(R.id.spinner_date)).getCount() == 0);
	}

	@Test
	public void recycledMemberRowActsOnlyForItsOwnMember() {
		Globalvar.attendAr = new ArrayList<>(List.of("1"));
		List<Integer> taps = new ArrayList<>();
		ArrayList<AttendanceWorshipGroupMember> worship = new ArrayList<>();
		ArrayList<AttendanceGroupMember> group = new ArrayList<>();
		// Three members: the first two have attendance recorded and the third's worship value is
		// null. Every group member carries "1".
		for (Integer had : new Integer[] {1, 1, null}) {
			AttendanceWorshipGroupMember w = new AttendanceWorshipGroupMember();
			AttendanceGroupMember g = new AttendanceGroupMember();
			w.member_pkey = g.member_pkey = "" + (worship.size() + 1);
			w.attendace = had;
			g.attendace = "1";
			worship.add(w);
			group.add(g);
		}
		// Anonymous subclasses record any position that reaches callBack or callBackCancel, so the
		// test can see whether clicks on a recycled row call back.
		BaseAdapter[] adapters = {new AttendanceWorshipDetailMemberListAdapter(app, worship) {
			public void callBack(int position) { taps.add(position); }
			public void callBackCancel(int position) { taps.add(position); }
		}, new AttendanceGroupDetailMemberListAdapter(app, group) {
			public void callBack(int position) { taps.add(position); }
			public void callBackCancel(int position) { taps.add(position); }
		}};
		for (BaseAdapter adapter : adapters) {
			// Row 0 is built fresh and then passed in as the convertView for rows 1 and 2. The
			// assertion expects these clicks to produce no callback at all.
			View row = adapter.getView(0, null, null); // a marked member's cancel button
			for (int i = 1; i < 3; i++) {
				adapter.getView(i, row, null).findViewById(R.id.txt_1).performClick();
			}
			assertEquals(List.of(), taps);
		}
		// Builds the third member's row from scratch and again by recycling row 0. Both must show
		// the same txt_1 label, so nothing from the marked row carries over.
		View fresh = adapters[0].getView(2, null, null), reused = adapters[0].getView(2, adapters[0].getView(0, null, null), null);
		assertEquals(text(fresh.findViewById(R.id.txt_1)), text(reused.findViewById(R.id.txt_1)));
	}

	@Test
	public void groupTapOpensDetailWithTodayNowAndMembers() {
		// The time is read before and after the screen opens, and the button must show one of the
		// two. This tolerates a minute boundary passing while the screen loads.
		String before = new SimpleDateFormat("HH:mm").format(new Date());
		AttendanceGroupDetailActivity detail = groupDetail();
		String after = new SimpleDateFormat("HH:mm").format(new Date());
		assertEquals("1", Globalvar.attendance_group_pkey);
		assertEquals("喜樂小組", Globalvar.selectedAttendanceGroup.group_name);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(detail.findViewById(R.id.btnDate)));
		assertTrue(List.of(before, after).contains(text(detail.findViewById(R.id.btnTime))));
		assertEquals("Tai Man Chan", text(cell(detail, 0, R.id.tv_list_title)));
	}

	@Test
	public void groupMarkSendsDateAndPickedTimeAndCancelRemovesIt() {
		AttendanceGroupDetailActivity detail = groupDetail();
		detail.findViewById(R.id.btnTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets 00:20 and confirms. The attendance sent later must carry the date button's text
		// followed by " 00:20:00".
		picker.updateTime(0, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("00:20", text(detail.findViewById(R.id.btnTime)));
		markThenCancelSecondRow(detail);
		assertEquals("2", param("group_add_attendance", "pkey"));
		assertEquals("1", param("group_add_attendance", "group_pkey"));
		assertEquals(text(detail.findViewById(R.id.btnDate)) + " 00:20:00", param("group_add_attendance", "date"));
	}

	@Test
	public void groupPickedDateReloadsMembersForThatDate() {
		AttendanceGroupDetailActivity detail = groupDetail();
		detail.findViewById(R.id.btnDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months count from zero, so the picked month must be shifted by one when the
		// screen formats the request date and its own button text.
		picker.updateDate(2026, Calendar.MARCH, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "2026-03-05".equals(param("group_member_info", "date")));
		assertEquals("2026-03-05", text(detail.findViewById(R.id.btnDate)));
	}

	@Test
	public void groupNewFriendJoinsTheGroupAndSearchFindsIt() {
		addFriendAndSearch(groupDetail());
		// Only the first value of the array-style member_cat[] field is checked.
		assertEquals("1", param("group_detail_add_frd", "member_cat[]"));
	}

	private AttendanceWorshipDetailActivity worshipDetail() {
		return tapFirst(AttendanceWorshipActivity.class, R.id.listView_worship, AttendanceWorshipDetailActivity.class);
	}

	private AttendanceGroupDetailActivity groupDetail() {
		return tapFirst(AttendanceGroupActivity.class, R.id.listView_group, AttendanceGroupDetailActivity.class);
	}

	/**
	 * Shared path to a detail screen. It logs in, opens the list screen, clicks row 0, checks that
	 * the started intent targets the expected class, and starts that class with the same intent so
	 * its extras arrive. It returns only after the member rows are present and the loading dialogs
	 * are closed.
	 */
	private <T extends Activity> T tapFirst(Class<? extends Activity> list, int listId, Class<T> type) {
		logIn();
		ListView rows = rows(start(list), listId);
		// performItemClick needs the row's child view, which exists only because rows laid the
		// list out.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent next = nextStarted();
		assertEquals(type.getName(), next.getComponent().getClassName());
		T screen = start(type, next);
		rows(screen, R.id.listView_worship);
		waitFor(AppTest::loaded);
		return screen;
	}

	/**
	 * Marking row 1 must show the marked label in txt_2 and turn txt_1 into a cancel button.
	 * Cancelling must hide txt_2 and restore the not-marked label. The waits for loading dialogs
	 * keep the second click from landing while the first request is still running.
	 */
	private void markThenCancelSecondRow(Activity detail) {
		waitFor(AppTest::loaded);
		cell(detail, 1, R.id.txt_1).performClick();
		waitFor(() -> cell(detail, 1, R.id.txt_2).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.attendance_marked), text(cell(detail, 1, R.id.txt_2)));
		assertEquals(app.getString(R.string.cancel), text(cell(detail, 1, R.id.txt_1)));
		waitFor(AppTest::loaded);
		cell(detail, 1, R.id.txt_1).performClick();
		waitFor(() -> cell(detail, 1, R.id.txt_2).getVisibility() == View.GONE);
		assertEquals(app.getString(R.string.attendance_no), text(cell(detail, 1, R.id.txt_1)));
		assertEquals("1", param("cancel_attendance", "attendance_pkey"));
	}

	private void addFriendAndSearch(Activity detail) {
		// Counts rows before the add. Afterwards the list must grow by exactly one and show the
		// success alert.
		int before = rows(detail, R.id.listView_worship).getCount();
		addFriend(detail, new String[] {"Yu", "Ann", "ann@x.hk"});
		waitFor(() -> rows(detail, R.id.listView_worship).getCount() == before + 1);
		assertEquals(app.getString(R.string.success), text(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)));
		assertEquals("ann@x.hk", param("group_detail_add_frd", "email"));
		waitFor(AppTest::loaded);
		EditText box = detail.findViewById(R.id.editText);
		box.setText("ann@x");
		// Search is triggered by the enter key in the box. The partial text must narrow the list
		// to the single new friend, shown as first name then last name.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> rows(detail, R.id.listView_worship).getCount() == 1);
		assertEquals("Ann Yu", text(cell(detail, 0, R.id.tv_list_title)));
		assertEquals("ann@x", param("group_member_info", "search"));
	}

	private void addFriend(Activity screen, String[] form) {
		screen.findViewById(R.id.new_frd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.last_name)).setText(form[0]);
		((EditText) dialog.findViewById(R.id.first_name)).setText(form[1]);
		((EditText) dialog.findViewById(R.id.email)).setText(form[2]);
		dialog.findViewById(R.id.confirm).performClick();
	}

	private View cell(Activity screen, int row, int id) {
		// Calls rows each time so the list is laid out again, and the row's child views reflect
		// the latest data.
		return rows(screen, R.id.listView_worship).getChildAt(row).findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private String param(String endpoint, String name) {
		var form = server.lastParams(endpoint);
		// Returns null when the endpoint has not been called yet; otherwise returns the field's
		// first value.
		return form == null ? null : form.get(name).get(0);
	}

	private JSONArray serviceDates() throws Exception {
		// Sends the app's current session id, so the direct request is made as the logged-in
		// member.
		return AppStartTest.post("api/worship_detail.php", "pkey=1&PHPSESSID=" + Globalvar.php_session_id).getJSONArray("data");
	}
}
