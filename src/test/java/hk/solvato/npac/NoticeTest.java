/*
 * Tests the notice list and the notice reply form against the test server, as a guest and as a
 * logged-in member. open sets Globalvar.notice_pkey and starts the details screen, and form waits
 * until the option checkboxes exist, which marks the notice as loaded. The submit tests check the
 * joined error messages and the parallel option_pkey[] and option_values[] arrays sent to
 * notice_submit. They also check that a replied notice reopens showing its reply and is marked
 * read in the list.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hk.solvato.npac.Notices.NoticeActivity;
import hk.solvato.npac.Notices.NoticeDetailsActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class NoticeTest extends AppTest {

	// opens a notice's details the way its list row does
	private NoticeDetailsActivity open(String pkey) {
		// Because it is set before start, the screen takes the notice from this global and not
		// from an intent.
		Globalvar.notice_pkey = pkey;
		return form(start(NoticeDetailsActivity.class));
	}

	private NoticeDetailsActivity form(NoticeDetailsActivity detail) {
		waitFor(() -> options(detail).getChildCount() > 0);
		return detail;
	}

	private static LinearLayout options(NoticeDetailsActivity detail) {
		return detail.findViewById(R.id.layout_option);
	}

	private static CheckBox option(NoticeDetailsActivity detail, int i) {
		return (CheckBox) options(detail).getChildAt(i);
	}

	private static int shown(NoticeDetailsActivity detail, int id) {
		return detail.findViewById(id).getVisibility();
	}

	@Test
	public void categoryFiltersTheNoticeList() {
		NoticeActivity screen = start(NoticeActivity.class);
		ListView list = rows(screen, R.id.listView_notice);
		((Spinner) screen.findViewById(R.id.spinner_category)).setSelection(2);
		// Category position 2 leaves two notices and sends notice_cat "2".
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("2", server.lastParams("notice_list").get("notice_cat").get(0));
	}

	@Test
	public void pickedCategoryStaysWhenTheListComesBack() {
		ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
		ListView list = rows(controller.get(), R.id.listView_notice);
		((Spinner) controller.get().findViewById(R.id.spinner_category)).setSelection(2);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The same filter must survive a stop and restart of the list screen.
		controller.pause().stop().restart().start().resume();
		waitFor(AppTest::loaded);
		assertEquals("2", server.lastParams("notice_list").get("notice_cat").get(0));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void rowOpensTheGuestReplyFormOfThatNotice() throws Exception {
		ListView list = rows(start(NoticeActivity.class), R.id.listView_notice);
		// Row 2 is the third row; the lines that follow treat it as the notice with pkey 3.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent next = nextStarted();
		assertEquals(NoticeDetailsActivity.class.getName(), next.getComponent().getClassName());
		NoticeDetailsActivity detail = form(start(NoticeDetailsActivity.class, next));
		JSONObject notice = AppStartTest.post("api/notice_details.php", "pkey=3").getJSONArray("data").getJSONObject(0);
		assertEquals(notice.getString("title"), ((TextView) detail.findViewById(R.id.tv_notice_title)).getText().toString());
		// With no login, both the remark field and the guest info block are shown.
		assertEquals(View.VISIBLE, shown(detail, R.id.ed_notice_remark));
		assertEquals(View.VISIBLE, shown(detail, R.id.ll_info));
	}

	@Test
	public void memberFormHidesGuestFieldsAndTheRemarkOfANoticeWithoutOne() {
		logIn();
		NoticeDetailsActivity detail = open("1");
		// Notice 1 has no remark field, and a member needs no guest info, so both are GONE.
		assertEquals(View.GONE, shown(detail, R.id.ed_notice_remark));
		assertEquals(View.GONE, shown(detail, R.id.ll_info));
	}

	@Test
	public void singleChoiceUnchecksTheOtherOptionsWhileMultipleChoiceKeepsThem() {
		for (String pkey : new String[] {"1", "2"}) {
			NoticeDetailsActivity detail = open(pkey);
			option(detail, 0).performClick();
			option(detail, 1).performClick();
			// Notice 1 is single choice, so clicking option 1 unchecks option 0; notice 2 is
			// multiple choice, so option 0 stays checked. pkey.equals("2") gives the expected
			// state in each case.
			assertEquals(pkey.equals("2"), option(detail, 0).isChecked());
			assertTrue(option(detail, 1).isChecked());
		}
	}

	@Test
	public void guestReplyNamesEveryMissingAnswerAndSendsNothing() {
		NoticeDetailsActivity detail = open("1");
		detail.findViewById(R.id.btn_notice_submit).performClick();
		String phoneAndGroup = app.getString(R.string.notice_tel_error) + "\n" + app.getString(R.string.notice_group_error);
		// An empty guest reply names the choice, name, phone and group errors, one per line, in
		// that order.
		assertEquals(app.getString(R.string.notice_choice_error) + "\n" + app.getString(R.string.notice_name_error) + "\n" + phoneAndGroup, alertMessage());
		option(detail, 0).performClick();
		((EditText) detail.findViewById(R.id.editText_lastName)).setText("Chan");
		((EditText) detail.findViewById(R.id.editText_firstName)).setText("Siu Ming");
		detail.findViewById(R.id.btn_notice_submit).performClick();
		// Once an option and both names are given, only the phone and group errors remain.
		assertEquals(phoneAndGroup, alertMessage());
		assertNull(server.lastParams("notice_submit"));
	}

	@Test
	public void memberReplyReachesTheServerAndTheNoticeThenShowsTheReply() {
		logIn();
		NoticeDetailsActivity detail = open("3");
		option(detail, 0).performClick();
		((EditText) detail.findViewById(R.id.ed_notice_remark)).setText("素食");
		detail.findViewById(R.id.btn_notice_submit).performClick();
		assertEquals("已收到你的回覆", alertMessage());
		// Both options of notice 3 are sent, 7 and 8, with value 1 for the checked one and 0 for
		// the other, in the same order.
		assertEquals(List.of("7", "8"), server.lastParams("notice_submit").get("option_pkey[]"));
		assertEquals(List.of("1", "0"), server.lastParams("notice_submit").get("option_values[]"));
		assertEquals(List.of("素食"), server.lastParams("notice_submit").get("remark"));
		// Pressing the reply dialog's neutral button closes the form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(detail.isFinishing());
		// Globalvar.notice_pkey is still "3" from open, so this reopens the notice just replied
		// to.
		NoticeDetailsActivity again = start(NoticeDetailsActivity.class);
		waitFor(() -> shown(again, R.id.webView_notice_response) == View.VISIBLE);
		assertEquals(View.GONE, shown(again, R.id.layout_response));
		ListView list = rows(start(NoticeActivity.class), R.id.listView_notice);
		View badge = list.getChildAt(2).findViewById(R.id.tv_list_number);
		// The replied notice's row now carries the read badge.
		assertEquals(R.drawable.icon_read, shadowOf(badge.getBackground()).getCreatedFromResId());
	}
}
