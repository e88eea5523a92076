/*
 * Robolectric test that starts every activity the manifest declares and checks each gets a window.
 * It fails on a missing class, a class that is not an Activity, or any exception while a screen
 * starts.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Every activity of the manifest opens: none lacks a resource or a view its code looks up.
 */
public class AllScreensTest extends AppTest {

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// At least 26 activities must be declared; a smaller count fails at once.
		assertFalse(activities.length < 26);
		for (ActivityInfo info : activities) {
			// Class.forName fails for a declared name with no class, and asSubclass throws
			// ClassCastException for a class that is not an Activity.
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			// Every screen gets res_type "1", so screens that read that extra find a value.
			Intent intent = new Intent(app, type).putExtra("res_type", Globalvar.res_type_1);
			// setup drives the screen through create, start, resume and visible.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			idle();
			assertNotNull(info.name, screen.get().getWindow().getDecorView());
			// Each screen is torn down before the next one is started.
			screen.pause().stop().destroy();
		}
	}
}
