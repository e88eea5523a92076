/*
 * Drives the member profile screen under Robolectric against the test server and checks what it
 * shows, what it posts to member_update_profile and what it keeps locally. Every test except the
 * last logs in first. open then sets Globalvar.edit_member_profile before starting the screen: "0"
 * yields categories as plain "group - sub" lines, and "1" yields group headings followed by
 * checkboxes. groups turns the category layout into strings so both modes compare as lists, and
 * box reaches a checkbox by its child index in that same layout.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hk.solvato.npac.member.LoginActivity;
import hk.solvato.npac.member.MemberProfileActivity;

public class MemberProfileTest extends AppTest {

	/** Logs in and opens the profile as the menu does. */
	private MemberProfileActivity open(String editable) {
		logIn();
		Globalvar.edit_member_profile = editable;
		MemberProfileActivity profile = start(MemberProfileActivity.class);
		// Waiting for category lines means the profile reply has been applied, so later reads see
		// server data rather than empty fields.
		waitFor(() -> groups(profile).size() > 0);
		return profile;
	}

	/** The category lines under the heading; a checkbox's line starts with [x] or [ ]. */
	private List<String> groups(MemberProfileActivity profile) {
		LinearLayout layout = profile.findViewById(R.id.layout_group);
		List<String> lines = new ArrayList<>();
		// The index starts at 1 to skip the heading, so child i becomes list entry i - 1.
		for (int i = 1; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// CheckBox is a TextView, so the cast covers both kinds, but only checkboxes get a
			// prefix: "[x] " when checked, "[ ] " when not, and nothing for headings and read-only
			// lines.
			lines.add((v instanceof CheckBox ? ((CheckBox) v).isChecked() ? "[x] " : "[ ] " : "") + ((TextView) v).getText());
		}
		return lines;
	}

	private String text(MemberProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	private CheckBox box(MemberProfileActivity profile, int line) {
		// line counts the heading as child 0, so box(profile, 6) is groups entry 5.
		return (CheckBox) ((LinearLayout) profile.findViewById(R.id.layout_group)).getChildAt(line);
	}

	@Test
	public void showsTheServersProfileWithCategoriesAsTextAndSavesThemUnchanged() {
		MemberProfileActivity profile = open("0");
		assertEquals(MEMBER, text(profile, R.id.tv_member_acc));
		assertEquals("Chan Tai Man", text(profile, R.id.tv_member_name));
		assertEquals(app.getString(R.string.reg_sex_male), text(profile, R.id.tv_member_gender));
		assertEquals("91234567", text(profile, R.id.ed_member_tel));
		assertTrue(((CheckBox) profile.findViewById(R.id.checkBox_member_notification_yes)).isChecked());
		assertTrue(((CheckBox) profile.findViewById(R.id.checkBox_member_autologin_no)).isChecked());
		assertEquals(List.of("團契 - 青年團契", "事工 - 詩班"), groups(profile));
		profile.findViewById(R.id.btn_member_save).performClick();
		waitFor(() -> server.lastParams("member_update_profile") != null);
		// In read-only mode saving still sends the categories the server supplied, 1 and 4, in
		// their original order.
		assertEquals(List.of("1", "4"), server.lastParams("member_update_profile").get("member_cat[]"));
	}

	@Test
	public void editedPhoneCategoriesAndAutoLoginAreSaved() {
		MemberProfileActivity profile = open("1");
		assertEquals(List.of("團契", "[x] 青年團契", "[ ] 職青團契", "[ ] 長者團契", "事工", "[x] 詩班", "[ ] 主日學"), groups(profile));
		((EditText) profile.findViewById(R.id.ed_member_tel)).setText("98765432");
		// With the list asserted above, child 6 is "[x] 詩班" and child 7 is "[ ] 主日學"; swapping
		// them changes the sent categories from 1, 4 to 1, 5.
		box(profile, 6).setChecked(false);
		box(profile, 7).setChecked(true);
		((CheckBox) profile.findViewById(R.id.checkBox_member_autologin_yes)).setChecked(true);
		profile.findViewById(R.id.btn_member_save).performClick();
		// The alert shows that the save finished, so the request and the local tables can be read
		// afterwards.
		alertMessage();
		assertEquals(List.of("98765432"), server.lastParams("member_update_profile").get("phone"));
		assertEquals(List.of("1", "5"), server.lastParams("member_update_profile").get("member_cat[]"));
		assertEquals("1", LoginTest.dbValue(app, "select auto_login from tbl_setting"));
		// The stored password stays the login one because the password fields were left empty.
		assertEquals(PASSWORD, LoginTest.dbValue(app, "select password from tbl_member"));
	}

	@Test
	public void aResumeWhileTheProfileLoadsStillBuildsTheCategories() {
		logIn();
		Globalvar.edit_member_profile = "1";
		ActivityController<MemberProfileActivity> screen;
		synchronized (server) { // the server's lock holds its replies back until the resume
			// Pausing and resuming while the replies are held back checks that the categories
			// still appear when the replies arrive after the resume.
			screen = Robolectric.buildActivity(MemberProfileActivity.class).setup().pause().resume();
		}
		waitFor(() -> groups(screen.get()).size() > 0);
	}

	@Test
	public void wrongEditsAreNamedAndNotSent() {
		MemberProfileActivity profile = open("1");
		((EditText) profile.findViewById(R.id.ed_member_pwd)).setText("abc");
		profile.findViewById(R.id.btn_member_save).performClick();
		// A three-letter password with an empty confirmation fails both checks, and the two
		// messages are joined with no separator.
		assertEquals(app.getString(R.string.reg_pwd_error) + app.getString(R.string.reg_pwd_confirm_error), alertMessage());
		((EditText) profile.findViewById(R.id.ed_member_pwd)).setText("abcdefg");
		((EditText) profile.findViewById(R.id.ed_member_pwd_confirm)).setText("abcdefg");
		// Children 2 and 6 are the two checked categories, 青年團契 and 詩班, so with valid passwords
		// the missing-category error is the only one left.
		box(profile, 2).setChecked(false);
		box(profile, 6).setChecked(false);
		profile.findViewById(R.id.btn_member_save).performClick();
		assertEquals(app.getString(R.string.reg_cat_error), alertMessage());
		assertNull(server.lastParams("member_update_profile"));
	}

	@Test
	public void withoutASessionTheProfileOpensLogin() {
		// There is no logIn here, so the screen starts without a session.
		MemberProfileActivity profile = start(MemberProfileActivity.class);
		waitFor(profile::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
