/*
 * Drives the start-up chain. The splash asks the server for pop-up news and moves on to the pop-up
 * screen, or to MainActivity when the server cannot be reached. MainActivity registers a push id,
 * upgrades the stored settings and opens the menu or login, and a push broadcast posts a
 * notification that leads back through the splash. Each step hands over by starting the next
 * activity, so tests read the next started intent after every step, and database rows are written
 * through DataAdapter before MainActivity starts so start-up sees them.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import hk.solvato.npac.News.NewsDetailsActivity;
import hk.solvato.npac.member.LoginActivity;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ChurchServer;

/**
 * Launch, pop-up news, start-up, push messages and the loading dialog.
 */
public class LaunchTest extends AppTest {

	@Test
	public void splashAsksForPopUpNewsAndOpensIt() {
		start(SplashActivity.class);
		waitFor(() -> server.lastParams("news_list") != null);
		// The recorded news_cat field must hold exactly one value, the pop-up news type.
		assertEquals(Arrays.asList(Globalvar.RES_TYPE_POP_UP_NEWS), server.lastParams("news_list").get("news_cat"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(PopUpNewsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void splashWithoutTheServerSaysTheNetworkIsUnreachableAndGoesOn() throws Exception {
		// Stops the shared server so the splash request fails. The finally block starts a new
		// server on the same port and stores it in the static field, so later tests still have
		// one.
		server.stop();
		try {
			start(SplashActivity.class);
			waitFor(() -> app.getString(R.string.network_problem).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		} finally {
			server = ChurchServer.start(URI.create(Globalvar.SERVER).getPort());
		}
	}

	@Test
	public void popUpNewsShowsTheNewsThenGoesOnToStartUp() {
		// An empty class extra and receive_noti false give the pop-up its plain start-up path.
		// Pressing back must pass the same empty class on to MainActivity and finish the pop-up.
		PopUpNewsActivity popUp = start(PopUpNewsActivity.class, new Intent(app, PopUpNewsActivity.class).putExtra("class", "").putExtra("receive_noti", false));
		WebView page = popUp.findViewById(R.id.webView_news);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(Globalvar.SERVER + "page/news/5"));
		popUp.onBackPressed();
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("", main.getStringExtra("class"));
		assertTrue(popUp.isFinishing());
	}

	@Test
	public void startUpRegistersForPushAndOpensTheMenuWithoutLogin() {
		// Cleared so that start-up has to fill it. The registrar's stored id must match it, and
		// default_json_path must carry it as device_id.
		Globalvar.device_id = "";
		start(MainActivity.class);
		assertFalse(Globalvar.device_id.isEmpty());
		assertEquals(Globalvar.device_id, GCMRegistrar.getRegistrationId(app));
		Intent menu = nextStarted();
		assertEquals(MenuActivtiy.class.getName(), menu.getComponent().getClassName());
		assertTrue(menu.getBooleanExtra("skip", false));
		assertTrue(Globalvar.default_json_path.contains("device_id=" + Globalvar.device_id));
	}

	@Test
	public void startUpWithAutoLoginStoredReadsTheMemberAndOpensLogin() {
		// Stores the member with auto-login switched on, so start-up must copy the account and its
		// login_ini, "token", into Globalvar. The class and source_pkey extras must reach login
		// unchanged.
		DataAdapter db = new DataAdapter(app).createDatabase();
		db.open("write");
		db.updateMember(MEMBER, "", "token", 1);
		db.updateSetting(1);
		db.close();
		start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("class", "news").putExtra("source_pkey", "2"));
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("news", login.getStringExtra("class"));
		assertEquals("2", login.getStringExtra("source_pkey"));
		assertEquals(MEMBER, Globalvar.login_id);
		assertEquals("token", Globalvar.login_ini);
	}

	@Test
	public void startUpWithoutThePushServiceSaysSoAndGoesOn() {
		// Removes the package installed in setUpApp, so start-up finds no push service, shows an
		// alert and still goes on to the menu.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
		start(MainActivity.class);
		assertEquals("Your device doesn't support GCM service.", alertMessage());
		assertEquals(MenuActivtiy.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void startUpUpgradesAnOldSettingsRow() {
		DataAdapter db = new DataAdapter(app).createDatabase();
		db.open("write");
		// Writes version 2 and alarm 1 to every row of tbl_setting, since "1=1" matches all rows.
		// Start-up must raise version to 3 and reset alarm to 0.
		ContentValues old = new ContentValues();
		old.put("version", 2);
		old.put("alarm", 1);
		db.updaterow("tbl_setting", "1=1", old);
		db.close();
		start(MainActivity.class);
		db.open("read");
		Cursor row = db.getrecord("select version, alarm from tbl_setting");
		assertTrue(row.moveToFirst());
		assertEquals(3, row.getInt(0));
		assertEquals(0, row.getInt(1));
		db.close();
	}

	/** A push message posts a notification that opens the splash, which shows the news it names. */
	@Test
	public void pushMessageOpensTheNewsPageOrThePopUpNewsThroughTheSplash() {
		// Each entry holds a news category, a content URL and the activity the splash must open
		// for it: the plain category opens the news detail, and the pop-up category opens the
		// pop-up screen.
		List<String[]> messages = Arrays.asList(new String[] {"1", Globalvar.SERVER + "page/news/1", NewsDetailsActivity.class.getName()},
				new String[] {Globalvar.RES_TYPE_POP_UP_NEWS, Globalvar.SERVER + "page/news/5", PopUpNewsActivity.class.getName()});
		for (String[] message : messages) {
			// The broadcast is addressed to the app's own package with the push receive action;
			// the idle lets the receiver run and post its notification.
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName())
					.putExtra("alert", "新消息").putExtra("news_cat", message[0]).putExtra("content_url", message[1]);
			app.sendBroadcast(push);
			idle();
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = shadowOf(notifications).getNotification(FCMBroadcastReceiver.NOTIFICATION_ID);
			assertEquals("新消息", shadowOf(notification).getContentText());
			// The notification must open the splash with receive_noti set. The splash must then
			// finish and pass that flag on to the screen it opens.
			Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
			assertTrue(opened.getBooleanExtra("receive_noti", false));

			SplashActivity splash = start(SplashActivity.class, opened);
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			assertTrue(splash.isFinishing());
			Intent shown = nextStarted();
			assertEquals(message[2], shown.getComponent().getClassName());
			assertTrue(shown.getBooleanExtra("receive_noti", false));
		}
	}

	@Test
	public void loadingDialogCancelsOnlyOnTheSecondBack() {
		// The first back press only shows the press-again toast and leaves the dialog showing; the
		// second dismisses it. The last check confirms that no other dialog appeared in between.
		LoadingDialog dialog = new LoadingDialog(start(MenuActivtiy.class));
		dialog.show();
		dialog.onBackPressed();
		assertEquals(app.getString(R.string.press_again_to_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}
}
