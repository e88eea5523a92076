/*
 * Checks the news list and the news details page against the test server. Each test first fetches
 * its expected data straight from the API through data or AppStartTest.post. It then starts the
 * screens and compares their rows, spinner entries, badges and loaded URLs with that data. Tests
 * that need the list screen to stop and come back drive its lifecycle through an
 * ActivityController.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hk.solvato.npac.News.NewsActivity;
import hk.solvato.npac.News.NewsDetailsActivity;
import hk.solvato.npac.Notices.Notice;

public class NewsTest extends AppTest {

	private String shownUrl(NewsDetailsActivity page) {
		// The URL comes from the WebView shadow's record of its last load, so it is null until the
		// page starts loading.
		return shadowOf((WebView) page.findViewById(R.id.webView_news)).getLastLoadedUrl();
	}

	private int badge(ListView list, int row) {
		Drawable bg = list.getChildAt(row).findViewById(R.id.tv_list_number).getBackground();
		// Returns the drawable resource the row badge was made from, which is compared with
		// icon_read or icon_unread.
		return shadowOf(bg).getCreatedFromResId();
	}

	/** The server's data, fetched before the app asks so that lastParams keeps the app's request. */
	private JSONArray data(String endpoint, String form) throws Exception {
		return AppStartTest.post("api/" + endpoint + ".php", form).getJSONArray("data");
	}

	@Test
	public void categorySpinnerFiltersTheList() throws Exception {
		// Spinner position 0 is the show-all entry, so category index 1 of the server list appears
		// at position 2.
		JSONObject cat = data("news_cat_list", "").getJSONObject(1);
		JSONArray all = data("news_list", "news_cat=");
		JSONArray expected = data("news_list", "news_cat=" + cat.getString("pkey"));
		NewsActivity news = start(NewsActivity.class);
		ListView list = rows(news, R.id.listView_notice);
		Spinner categories = news.findViewById(R.id.spinner_category);
		assertEquals(app.getString(R.string.news_cat_show_all), categories.getItemAtPosition(0));
		assertEquals(cat.getString("catname"), categories.getItemAtPosition(2));
		assertEquals(all.length(), list.getCount());
		// With show-all selected, the app sends an empty news_cat.
		assertEquals("", server.lastParams("news_list").get("news_cat").get(0));
		categories.setSelection(2);
		// Selecting position 2 triggers a new request; the wait ends when the list has as many
		// rows as the filtered server data.
		waitFor(() -> list.getCount() == expected.length());
		assertEquals(cat.getString("pkey"), server.lastParams("news_list").get("news_cat").get(0));
		for (int i = 0; i < expected.length(); i++) {
			assertEquals(expected.getJSONObject(i).getString("title"), ((Notice) list.getItemAtPosition(i)).title);
		}
	}

	@Test
	public void pickedCategoryStaysWhenTheListComesBack() throws Exception {
		JSONArray expected = data("news_list", "news_cat=" + data("news_cat_list", "").getJSONObject(1).getString("pkey"));
		ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class).setup();
		ListView list = rows(controller.get(), R.id.listView_notice);
		Spinner categories = controller.get().findViewById(R.id.spinner_category);
		categories.setSelection(2);
		waitFor(() -> list.getCount() == expected.length());
		// Going through stop and restart must neither reset the spinner nor reload the unfiltered
		// list.
		controller.pause().stop().restart().start().resume();
		waitFor(AppTest::loaded);
		assertEquals(2, categories.getSelectedItemPosition());
		assertEquals(expected.length(), list.getCount());
	}

	@Test
	public void readingARowOpensItsSharablePageAndMarksItRead() throws Exception {
		// Row 1's URL is taken from the list as fetched with this device's system id, which
		// matches what the app requests.
		String url = data("news_list", "news_cat=&system_id=" + Globalvar.system_id).getJSONObject(1).getString("content_url");
		ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class).setup();
		ListView list = rows(controller.get(), R.id.listView_notice);
		assertEquals(R.drawable.icon_unread, badge(list, 1));
		// Position 1 and id 1 both point at the second row.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = nextStarted();
		assertEquals(NewsDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(url, next.getStringExtra("content_url"));
		// The list is paused and stopped so it can be restarted later, as when returning from the
		// page.
		controller.pause().stop();
		NewsDetailsActivity page = start(NewsDetailsActivity.class, next);
		assertEquals(url, shownUrl(page));
		shadowOf(page).clickMenuItem(R.id.action_share);
		// The share action starts a chooser whose wrapped intent carries the page URL as its text.
		assertEquals(url, nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		// the page as the WebView fetches it
		try (InputStream in = new URL(url).openStream()) {
			in.readAllBytes();
		}
		controller.restart().start().resume();
		// After the page fetch, the restarted list shows row 1 as read while row 0 stays unread.
		waitFor(() -> badge(rows(controller.get(), R.id.listView_notice), 1) == R.drawable.icon_read);
		assertEquals(R.drawable.icon_unread, badge(list, 0));
	}

	@Test
	public void pageOpenedByKeyLoadsWhatTheServerNames() throws Exception {
		JSONObject details = data("news_details", "pkey=3&system_id=" + Globalvar.system_id).getJSONObject(0);
		// No intent extras are given, so the page is chosen by Globalvar.news_pkey.
		Globalvar.news_pkey = "3";
		NewsDetailsActivity page = start(NewsDetailsActivity.class);
		waitFor(() -> shownUrl(page) != null);
		assertEquals(details.getString("url"), shownUrl(page));
		assertEquals(details.getString("title"), page.getSupportActionBar().getTitle());
		assertEquals("3", server.lastParams("news_details").get("pkey").get(0));
	}

	@Test
	public void unknownNewsShowsTheServersMessage() throws Exception {
		// For pkey 999 the server answers with an error object, and the page must show its message
		// as an alert.
		String message = AppStartTest.post("api/news_details.php", "pkey=999").getJSONObject("error").getString("message");
		Globalvar.news_pkey = "999";
		start(NewsDetailsActivity.class);
		assertEquals(message, alertMessage());
	}
}
