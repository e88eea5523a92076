/*
 * Exercises the main menu screen: the system id created on first start, the badge counts from
 * main_setting, navigation from the tiles and the options menu, and logout. skipped starts the
 * menu with the "skip" extra and no login, the state in which only login is offered; the other
 * menu tests log in first. Before each navigation check, Robolectric's record of started
 * activities is cleared so that nextStarted returns the intent caused by the click under test.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.solvato.npac.Attendance.AttendanceActivity;
import hk.solvato.npac.News.NewsActivity;
import hk.solvato.npac.Notices.NoticeActivity;
import hk.solvato.npac.Resource.ResourceActivity;
import hk.solvato.npac.Sermons.SermonsActivity;
import hk.solvato.npac.member.LoginActivity;
import hk.solvato.npac.member.MemberProfileActivity;

public class MenuTest extends AppTest {

	private MenuActivtiy skipped() {
		return start(MenuActivtiy.class, new Intent(app, MenuActivtiy.class).putExtra("skip", true));
	}

	/** The action bar's options menu (the shadow's stays null: onCreateOptionsMenu skips super). */
	private Menu options(MenuActivtiy menu) {
		// Invalidating and then idling lets the menu be rebuilt for the current login state before
		// its item visibility is read.
		menu.invalidateOptionsMenu();
		idle();
		return ((Toolbar) menu.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private String text(MenuActivtiy menu, int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartKeepsANewSystemIdAndShowsItsBadges() throws Exception {
		MenuActivtiy menu = skipped();
		SharedPreferences prefs = app.getSharedPreferences("NPAC", Context.MODE_PRIVATE);
		String id = prefs.getString("system_id", "");
		// The new id must be kept in the "NPAC" preferences, together with firstUse set to true.
		assertTrue(prefs.getBoolean("firstUse", false));
		assertEquals(20, id.length());
		assertEquals(id, Globalvar.system_id);
		waitFor(() -> server.lastParams("main_setting") != null);
		assertEquals(id, server.lastParams("main_setting").get("system_id").get(0));
		// Asking the server directly with the same id gives the counts the badges should show.
		JSONObject setting = AppStartTest.post("api/main_setting.php", "system_id=" + id).getJSONObject("data");
		// The badges fill in only after the app's request returns, so the first one is awaited
		// before the rest are read.
		waitFor(() -> text(menu, R.id.num_count_news).equals(setting.optString("num_news")));
		assertEquals(setting.getString("num_notice"), text(menu, R.id.num_count_notice));
		assertEquals(setting.getString("num_res_1"), text(menu, R.id.num_count_res_1));
		assertEquals(setting.getString("num_res_3"), text(menu, R.id.num_count_res_3));
		// a second start reuses the stored id
		Globalvar.system_id = "";
		// The global was cleared just before, so the id it gets back can only come from
		// preferences.
		skipped();
		assertEquals(id, Globalvar.system_id);
		assertEquals(id, prefs.getString("system_id", ""));
	}

	@Test
	public void eachTileOpensItsScreen() {
		MenuActivtiy menu = skipped();
		int[] tiles = {R.id.btn_news, R.id.btn_church, R.id.btn_serve, R.id.btn_grow, R.id.btn_calendar,
				R.id.btn_res_1, R.id.btn_res_2, R.id.btn_res_3, R.id.btn_info};
		Class<?> res = ResourceActivity.class;
		Class<?>[] screens = {NewsActivity.class, ChurchInfoActivity.class, ServeActivity.class, SermonsActivity.class,
				CalendarActivity.class, res, res, res, res};
		// Tiles map by index to screens and to the res_type extra. The four resource tiles all
		// open ResourceActivity and are told apart by "1" to "4"; the others carry no res_type, so
		// getStringExtra yields null.
		String[] resTypes = {null, null, null, null, null, "1", "2", "3", "4"};
		// Clearing here makes the first nextStarted return the news tile's intent rather than the
		// menu's own start.
		shadowOf(app).clearNextStartedActivities();
		for (int i = 0; i < tiles.length; i++) {
			menu.findViewById(tiles[i]).performClick();
			Intent next = nextStarted();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(resTypes[i], next.getStringExtra("res_type"));
		}
	}

	@Test
	public void skippedMenuOffersOnlyLogin() {
		MenuActivtiy menu = skipped();
		Menu options = options(menu);
		assertTrue(options.findItem(R.id.action_login).isVisible());
		// Logout, member and attendance entries must stay hidden without a session.
		for (int id : new int[] {R.id.action_logout, R.id.action_member, R.id.action_attendance}) {
			assertFalse(options.findItem(id).isVisible());
		}
		shadowOf(app).clearNextStartedActivities();
		shadowOf(menu).clickMenuItem(R.id.action_login);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void loggedInMenuOpensTheMemberScreens() {
		logIn();
		MenuActivtiy menu = start(MenuActivtiy.class);
		Menu options = options(menu);
		assertFalse(options.findItem(R.id.action_login).isVisible());
		assertTrue(options.findItem(R.id.action_logout).isVisible());
		shadowOf(app).clearNextStartedActivities();
		int[] items = {R.id.action_notice, R.id.action_member, R.id.action_attendance};
		Class<?>[] screens = {NoticeActivity.class, MemberProfileActivity.class, AttendanceActivity.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(menu).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void logoutAsksFirstAndYesEndsTheSession() {
		logIn();
		// Turning auto login on in tbl_setting and in Globalvar first lets the end of the test
		// show that logout turns it back off.
		DataAdapter db = new DataAdapter(app).open("write");
		db.updateSetting(1);
		db.close();
		Globalvar.auto_login = 1;
		MenuActivtiy menu = start(MenuActivtiy.class);
		String session = Globalvar.php_session_id;
		shadowOf(app).clearNextStartedActivities();
		shadowOf(menu).clickMenuItem(R.id.action_logout);
		assertEquals(app.getString(R.string.logout_msg), alertMessage());
		// On the negative answer nothing starts and the session id is unchanged.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(nextStarted());
		assertEquals(session, Globalvar.php_session_id);
		shadowOf(menu).clickMenuItem(R.id.action_logout);
		alertMessage();
		// The positive answer clears the session id to "", starts login, finishes the menu and
		// writes 0 to auto_login in the setting row with pkey 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("", Globalvar.php_session_id);
		assertTrue(menu.isFinishing());
		// The same adapter is reopened, this time for reading, after logout.
		db.open("read");
		Cursor setting = db.getrecord("SELECT auto_login FROM tbl_setting WHERE pkey=1");
		assertTrue(setting.moveToFirst());
		assertEquals(0, setting.getInt(0));
		db.close();
	}
}
