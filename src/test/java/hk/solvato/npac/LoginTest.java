/*
 * Covers the login screen's paths: local input checks, the server's messages for wrong and
 * forgotten passwords, storing the member and the auto-login setting, forwarding to the item a
 * notification named, auto-login with a stored login_ini, the banner download and guest entry.
 * open starts the screen with the extras MainActivity passes and fills in both fields. signIn
 * clicks login, and opened waits for the screen to finish before reading which activity it
 * started.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;

import hk.solvato.npac.member.LoginActivity;
import hk.solvato.npac.member.MemberProfileActivity;

public class LoginTest extends AppTest {

	/** Opens login as MainActivity does; waits, as a user must, for its loading dialogs to go. */
	private LoginActivity open(String cls, String pkey, String account, String password) {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("class", cls).putExtra("source_pkey", pkey));
		waitFor(AppTest::loaded);
		((EditText) login.findViewById(R.id.edAcc)).setText(account);
		((EditText) login.findViewById(R.id.edPwd)).setText(password);
		return login;
	}

	/** Logs the member in on a screen opened with these extras; returns the screen it opens. */
	private String signIn(String cls, String pkey, boolean autoLogin) {
		LoginActivity login = open(cls, pkey, MEMBER, PASSWORD);
		((CheckBox) login.findViewById(R.id.checkBoxAutoLogin)).setChecked(autoLogin);
		login.findViewById(R.id.btnLogin).performClick();
		return opened(login);
	}

	private String opened(LoginActivity login) {
		waitFor(login::isFinishing);
		return nextStarted().getComponent().getClassName();
	}

	/**
	 * Returns the first column of the first row as a string, closing the cursor and the database
	 * before it returns.
	 */
	static String dbValue(Context app, String sql) {
		DataAdapter db = new DataAdapter(app).open("read");
		Cursor c = db.getrecord(sql);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		db.close();
		return value;
	}

	@Test
	public void wrongInputIsNamedBeforeAnythingIsSent() {
		// "abc" and "123" fail both the account and the password checks, so both messages appear
		// joined together. The forget button checks the account only, and neither click sends a
		// login request.
		LoginActivity login = open(null, null, "abc", "123");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(app.getString(R.string.login_acc_error) + app.getString(R.string.login_pwd_error), alertMessage());
		login.findViewById(R.id.btnForgetPwd).performClick();
		assertEquals(app.getString(R.string.login_acc_error), alertMessage());
		assertNull(server.lastParams("member_login"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		open(null, null, MEMBER, "wrong-pwd").findViewById(R.id.btnLogin).performClick();
		String shown = alertMessage();
		// Repeats the same request directly, so the expected message comes from the server itself.
		// The null nextStarted confirms that no screen was opened.
		assertEquals(AppStartTest.post("api/member_login.php", "login_id=" + MEMBER + "&login_pwd=wrong-pwd").getJSONObject("data").getString("msg"), shown);
		assertNull(nextStarted());
	}

	@Test
	public void rightPasswordStoresTheMemberAndAutoLoginAndOpensTheMenu() {
		assertEquals(MenuActivtiy.class.getName(), signIn(null, null, true));
		assertEquals(MEMBER, dbValue(app, "select email from tbl_member"));
		// The stored login_ini must equal the one the app kept in Globalvar after login.
		assertEquals(Globalvar.login_ini, dbValue(app, "select login_ini from tbl_member"));
		assertEquals("1", dbValue(app, "select auto_login from tbl_setting"));
	}

	@Test
	public void loginTappedWhileTheSettingsLoadStillLogsIn() {
		LoginActivity login;
		synchronized (server) { // the server's lock holds its replies back until the tap
			login = start(LoginActivity.class);
			((EditText) login.findViewById(R.id.edAcc)).setText(MEMBER);
			((EditText) login.findViewById(R.id.edPwd)).setText(PASSWORD);
			login.findViewById(R.id.btnLogin).performClick();
		}
		// Once the block ends, the settings replies and the login reply all arrive, and login must
		// still finish and open the menu.
		assertEquals(MenuActivtiy.class.getName(), opened(login));
	}

	@Test
	public void loginFromANotificationOpensItsItem() {
		// Each case gives the class extra, the source key and the activity login must open. The
		// key must land in the matching Globalvar field, checked after all three logins.
		String[][] cases = {{"news", "2", "News.NewsDetailsActivity"}, {"notice", "1", "Notices.NoticeDetailsActivity"},
				{"attend", "1", "Attendance.AttendanceWorshipDetailActivity"}};
		for (String[] c : cases) {
			assertEquals("hk.solvato.npac." + c[2], signIn(c[0], c[1], false));
		}
		assertEquals("2", Globalvar.news_pkey);
		assertEquals("1", Globalvar.notice_pkey);
		assertEquals("1", Globalvar.attendance_worship_pkey);
	}

	@Test
	public void autoLoginSwitchedOnInTheProfileSendsTheStoredLoginIniEvenAfterAnotherPhoneLogsIn() throws Exception {
		// Logs in without auto-login and keeps the resulting login_ini. The test then switches
		// auto-login on in the profile and saves.
		signIn(null, null, false);
		String ini = Globalvar.login_ini;
		Globalvar.edit_member_profile = "1";
		MemberProfileActivity profile = start(MemberProfileActivity.class);
		waitFor(AppTest::loaded);
		((CheckBox) profile.findViewById(R.id.checkBox_member_autologin_yes)).setChecked(true);
		profile.findViewById(R.id.btn_member_save).performClick();
		alertMessage();
		// Logs in again directly with auto-login allowed, as another phone would. Clearing the
		// session then makes a new login screen use the stored data: it must send the login_ini
		// saved earlier and no password.
		AppStartTest.post("api/member_login.php", "login_id=" + MEMBER + "&login_pwd=" + PASSWORD + "&is_allow_auto_login=1");
		Globalvar.php_session_id = "";
		LoginActivity login = start(LoginActivity.class);
		assertEquals(MenuActivtiy.class.getName(), opened(login));
		assertEquals(ini, server.lastParams("member_login").get("login_ini").get(0));
		assertNull(server.lastParams("member_login").get("login_pwd"));
	}

	@Test
	public void theServersBannerIsDownloadedAndShown() {
		File banner = new File(Globalvar.AppImages.APP_IMAGE_FULLPATH, "app_banner.png");
		// Deleted first, so the wait proves a fresh download. The shown bitmap must then be 640
		// pixels wide.
		banner.delete();
		ImageView view = start(LoginActivity.class).findViewById(R.id.appBannerImageView);
		waitFor(() -> banner.length() > 0);
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		assertEquals(640, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void forgottenPasswordShowsTheServersAnswer() throws Exception {
		open(null, null, MEMBER, "").findViewById(R.id.btnForgetPwd).performClick();
		String shown = alertMessage();
		assertEquals(AppStartTest.post("api/member_forget_pwd.php", "rlogin_id=" + MEMBER).getJSONObject("data").getString("msg"), shown);
	}

	@Test
	public void skipLoginOpensTheMenuAsAGuest() {
		// Skipping login needs no input; the menu must open with the skip flag set.
		open(null, null, "", "").findViewById(R.id.skip_login_steps).performClick();
		Intent menu = nextStarted();
		assertEquals(MenuActivtiy.class.getName(), menu.getComponent().getClassName());
		assertTrue(menu.getBooleanExtra("skip", false));
	}
}
