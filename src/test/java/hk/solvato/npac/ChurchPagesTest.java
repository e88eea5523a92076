/*
 * Checks the church info, serve and calendar screens against the server's own answers. Each test
 * first fetches the expected JSON with AppStartTest.post, then opens the screen and waits until
 * its list has rows or its WebView has loaded a URL. It then compares titles, URLs and the keys
 * sent. Tapping a list row must store that row's pkey in Globalvar and start a details screen,
 * which the test then starts with the same intent.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChurchPagesTest extends AppTest {

	/**
	 * Also called with ChurchInfoDetailsActivity and CalendarActivity, which compiles only if
	 * those screens are ServeDetailsActivity subclasses; all three use the webView_news view.
	 */
	private String shownUrl(ServeDetailsActivity page) {
		return shadowOf((WebView) page.findViewById(R.id.webView_news)).getLastLoadedUrl();
	}

	private String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tv_list_title)).getText().toString();
	}

	private JSONArray data(String endpoint, String form) throws Exception {
		return AppStartTest.post("api/" + endpoint + ".php", form).getJSONArray("data");
	}

	@Test
	public void churchInfoListsThePagesAndOpensTheTappedOne() throws Exception {
		JSONArray pages = data("church_info", "");
		// Fetches the second page's details directly, so the test knows the URL and title the app
		// should show after row 1 is tapped.
		JSONObject second = data("church_info_details", "pkey=" + pages.getJSONObject(1).getString("pkey")).getJSONObject(0);
		ListView list = rows(start(ChurchInfoActivity.class), R.id.listView_church);
		assertEquals(pages.length(), list.getCount());
		for (int i = 0; i < pages.length(); i++) {
			assertEquals(pages.getJSONObject(i).getString("title"), title(list, i));
		}
		// Position and id 1 select the second row, matching the page fetched above.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(second.getString("pkey"), Globalvar.church_info_pkey);
		Intent next = nextStarted();
		assertEquals(ChurchInfoDetailsActivity.class.getName(), next.getComponent().getClassName());
		ChurchInfoDetailsActivity page = start(ChurchInfoDetailsActivity.class, next);
		waitFor(() -> shownUrl(page) != null);
		assertEquals(second.getString("url"), shownUrl(page));
		assertEquals(second.getString("title"), page.getSupportActionBar().getTitle());
		assertEquals(second.getString("pkey"), server.lastParams("church_info_details").get("pkey").get(0));
	}

	@Test
	public void serveListOpensTheTappedItemWhichSharesItsAddress() throws Exception {
		JSONObject item = data("serve", "").getJSONObject(1);
		JSONObject details = data("serve_details", "pkey=" + item.getString("pkey")).getJSONObject(0);
		ListView list = rows(start(ServeActivity.class), R.id.listView_church);
		assertEquals(item.getString("title"), title(list, 1));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(item.getString("pkey"), Globalvar.serve_pkey);
		Intent next = nextStarted();
		assertEquals(ServeDetailsActivity.class.getName(), next.getComponent().getClassName());
		ServeDetailsActivity page = start(ServeDetailsActivity.class, next);
		waitFor(() -> shownUrl(page) != null);
		assertEquals(details.getString("url"), shownUrl(page));
		assertEquals(item.getString("pkey"), server.lastParams("serve_details").get("pkey").get(0));
		shadowOf(page).clickMenuItem(R.id.action_share);
		// The share item starts a chooser. The actual send intent sits inside EXTRA_INTENT, and
		// its text must be the item's content_url.
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(item.getString("content_url"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void serveItemPageWithoutATitleLoadsOnceMoreThenClosesTheLoadingDialog() {
		ServeDetailsActivity page = start(ServeDetailsActivity.class);
		waitFor(() -> shownUrl(page) != null);
		WebViewClient client = shadowOf((WebView) page.findViewById(R.id.webView_news)).getWebViewClient();
		// A WebView whose title is empty is fed to the screen's own client: one resource load,
		// then two page-finished calls. After them the latest dialog, the loading one, must be
		// hidden.
		WebView untitled = new WebView(page) {
			@Override
			public String getTitle() {
				return "";
			}
		};
		client.onLoadResource(untitled, shownUrl(page));
		client.onPageFinished(untitled, shownUrl(page));
		client.onPageFinished(untitled, shownUrl(page));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void calendarLoadsThePageTheServerNames() throws Exception {
		JSONObject calendar = data("calendar", "").getJSONObject(0);
		CalendarActivity page = start(CalendarActivity.class);
		waitFor(() -> shownUrl(page) != null);
		assertEquals(calendar.getString("url"), shownUrl(page));
		assertEquals(calendar.getString("title"), page.getSupportActionBar().getTitle());
		// it has no address of its own to share
		page.invalidateOptionsMenu();
		idle();
		assertNull(((Toolbar) page.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_share));
	}
}
