/*
 * Shared base for the app's Robolectric tests. Before each test it starts or reuses a local church
 * server on the port of Globalvar.SERVER, grants storage permissions, installs a package so the
 * push service counts as present, and puts the Globalvar fields back to a logged-out state.
 * Subclasses then drive real activities through start and logIn, and through waitFor, which
 * alternates idling the main looper with short sleeps so that background requests can finish.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import hk.solvato.npac.member.LoginActivity;

import java.net.BindException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ChurchServer;

/**
 * Runs the app under Robolectric against the church server stand-in in stubs/, which is started
 * once on the address of Globalvar.SERVER and reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The account and password logIn types in; tests also compare stored or sent values against
	 * them.
	 */
	static final String MEMBER = "member@npac.org.hk";
	static final String PASSWORD = "secret12";
	/**
	 * Static because JUnit builds a new test instance per test; an instance field would try to
	 * bind the same port again for every test.
	 */
	static ChurchServer server;

	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		// The server is started only once per JVM. If the port is taken, server stays null and
		// nothing is reset.
		if (server == null) {
			try {
				server = ChurchServer.start(URI.create(Globalvar.SERVER).getPort());
			} catch (BindException e) {
				// the README's server command already serves this address
			}
		}
		if (server != null) {
			server.reset();
		}
		app = RuntimeEnvironment.getApplication();
		// Both storage permissions are granted up front, so code that checks them finds them
		// granted without a permission dialog.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Registers an empty package under this name with the shadow package manager. LaunchTest
		// removes it to cover the case where the push service is absent.
		PackageInfo pushService = new PackageInfo();
		pushService.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(pushService);

		// Globalvar fields are static and outlive a test in the same process, so each is reset
		// here. An empty session id is what logIn and the waitFor conditions treat as logged out.
		Globalvar.php_session_id = "";
		Globalvar.auto_login = 0;
		Globalvar.login_id = "";
		Globalvar.login_ini = "";
		Globalvar.system_id = "test-system";
		Globalvar.edit_member_profile = "0";
		Globalvar.lastNewsIndex = Globalvar.lastNoticeIndex = Globalvar.lastResoureceIndex = 0;
		Globalvar.lastAttendanceGroupMemberIndex = Globalvar.lastAttendanceWorshipGroupMemberIndex = 0;
		Globalvar.currentAudioIndex = -1;
		Globalvar.mediaPlayer = null;
	}

	/** Logs the test member in through LoginActivity, once its loading dialogs are gone as a user must wait. */
	protected void logIn() {
		// start has already idled once, but the login screen shows loading dialogs while its
		// requests run, so typing waits until they close.
		LoginActivity login = start(LoginActivity.class);
		waitFor(AppTest::loaded);
		((EditText) login.findViewById(R.id.edAcc)).setText(MEMBER);
		((EditText) login.findViewById(R.id.edPwd)).setText(PASSWORD);
		login.findViewById(R.id.btnLogin).performClick();
		// Login counts as done once the app stores a non-empty session id. Clearing started
		// activities afterwards stops the screen that login opened from being returned by a later
		// nextStarted.
		waitFor(() -> !Globalvar.php_session_id.equals(""));
		shadowOf(app).clearNextStartedActivities();
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app, type));
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup drives the activity through create, start, resume and visible. The idle that
		// follows runs whatever those lifecycle steps posted to the main looper.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	/** Runs the main looper until the condition holds, while requests finish in the background. */
	protected void waitFor(BooleanSupplier condition) {
		// Ten-second deadline. The condition is checked before the deadline, so a condition that
		// becomes true on the last pass still passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * True when no LoadingDialog is showing, including when none was ever shown.
	 */
	static boolean loaded() {
		return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing());
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the list has rows and lays them out. */
	protected ListView rows(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Robolectric does not lay views out by itself, so the list is measured and laid out at
		// 1080 by 4000 pixels. Without this, getChildAt would return null for the rows the tests
		// read.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return list;
	}

	/**
	 * Each call removes one intent from the queue of started activities, and returns null once the
	 * queue is empty.
	 */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for an alert dialog and returns its message. */
	protected String alertMessage() {
		// Polls because the alert may only appear after a server reply. The text is read from the
		// standard message view of the latest dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
