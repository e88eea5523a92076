/*
 * Launches SplashActivity as the launcher would and follows each activity start it records until
 * it reaches MenuActivtiy, printing the visible texts of every screen on the way.
 * PopUpNewsActivity does not move on by itself, so the test presses back there. At the menu it
 * asks the server for the main settings with the same system_id and checks that the news, first
 * resource and notice badges show the server's counts. The server at Globalvar.SERVER must answer.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the launcher does and follows it to the menu, printing each screen it reaches.
 * The README's start command runs this class.
 */
public class AppStartTest extends AppTest {

	@Test
	public void launchFollowsSplashAndStartUpToTheMenuWithTheServersBadges() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
		Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		print(screen);
		// Each pass takes the next recorded start and opens that class with that intent; the loop
		// ends only at the menu, so a screen that never starts another makes waitFor the only way
		// out.
		while (!(screen instanceof MenuActivtiy)) {
			if (screen instanceof PopUpNewsActivity) {
				// Back runs the pop-up's finish, which records the start of MainActivity.
				screen.onBackPressed();
			}
			// peekNext only looks; nextStarted below takes the intent off the record.
			waitFor(() -> peekNext() != null);
			Intent next = nextStarted();
			screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			print(screen);
		}
		TextView news = screen.findViewById(R.id.num_count_news);
		// Posted directly, not through the app, so the expected counts come from a fresh server
		// reply.
		JSONObject setting = post("api/main_setting.php", "system_id=" + Globalvar.system_id).getJSONObject("data");
		// The badge is filled when the app's own reply arrives, so the test waits; optString gives
		// "" for a missing count.
		waitFor(() -> news.getText().toString().equals(setting.optString("num_news")));
		// Read without waiting, once the news badge matches, on the basis that one reply fills all
		// three.
		assertEquals(setting.getString("num_res_1"), ((TextView) screen.findViewById(R.id.num_count_res_1)).getText().toString());
		assertEquals(setting.getString("num_notice"), ((TextView) screen.findViewById(R.id.num_count_notice)).getText().toString());
	}

	private Intent peekNext() {
		return org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity();
	}

	private void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println(screen.getClass().getSimpleName() + ":" + texts);
	}

	private void collect(View view, StringBuilder texts) {
		// An invisible view is skipped with all its children, so hidden text is never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only non-empty texts are added, each as " [text]".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * HttpURLConnection sends a POST once output is enabled; form must already be URL-encoded, for
	 * example "system_id=abc".
	 */
	static JSONObject post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Globalvar.SERVER + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// A status of 400 or above makes getInputStream throw, failing the test instead of parsing
		// an error page.
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
