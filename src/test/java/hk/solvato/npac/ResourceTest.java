/*
 * Robolectric tests of the resource tiles and their details screen, mostly checking the app
 * against answers fetched from the same server the app calls. tile builds the intent that picks a
 * tile by its res_type extra. open starts that tile's list, taps a row and starts whatever
 * activity the tap launched. loaded waits until the details web view has loaded a URL and returns
 * it. url and badge give the expected detail URL and the row-0 badge drawable that the tests
 * compare against.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import hk.solvato.npac.Resource.ResourceActivity;
import hk.solvato.npac.Resource.ResourceDetailsActivity;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ResourceTest extends AppTest {

	private Intent tile(String type) {
		return new Intent(app, ResourceActivity.class).putExtra("res_type", type);
	}

	// taps a row of the tile's list and opens the details screen it starts
	private ResourceDetailsActivity open(String type, int row) {
		ListView list = rows(start(ResourceActivity.class, tile(type)), R.id.listView_notice);
		list.performItemClick(list.getChildAt(row), row, row);
		return start(ResourceDetailsActivity.class, nextStarted());
	}

	private String loaded(ResourceDetailsActivity detail) {
		WebView web = detail.findViewById(R.id.webView_news);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Asks the detail endpoint directly for the item whose pkey is in Globalvar.resource_pkey, the
	 * pkey the app's details request is checked to send, and returns the url of the first data
	 * entry; the tests call it only after open has tapped a row.
	 */
	private static String url(String endpoint) throws Exception {
		return AppStartTest.post("api/" + endpoint + ".php", "pkey=" + Globalvar.resource_pkey).getJSONArray("data").getJSONObject(0).getString("url");
	}

	private static int badge(ListView list) {
		// Builds row 0 afresh from the adapter, with no view to recycle, so the result follows the
		// adapter's current data rather than the rows already laid out; returns the resource the
		// number view's background was made from.
		return shadowOf(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_list_number).getBackground()).getCreatedFromResId();
	}

	@Test
	public void eachTileListsItsTypeUnderItsTitle() throws Exception {
		int[] titles = {R.string.menu_passage, R.string.menu_check_bible, R.string.menu_passage_2, R.string.menu_more};
		for (int i = 0; i < titles.length; i++) {
			// Tile i+1 should bear titles[i]; type 4 is read from more_list with no res_type sent,
			// and the other types from resource_list with their own type.
			String type = "" + (i + 1);
			ResourceActivity screen = start(ResourceActivity.class, tile(type));
			ListView list = rows(screen, R.id.listView_notice);
			assertEquals(app.getString(titles[i]), screen.getTitle().toString());
			String endpoint = type.equals("4") ? "more_list" : "resource_list";
			assertEquals(type.equals("4") ? null : List.of(type), server.lastParams(endpoint).get("res_type"));
			JSONArray expected = AppStartTest.post("api/" + endpoint + ".php", "res_type=" + type).getJSONArray("data");
			assertEquals(expected.length(), list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(expected.getJSONObject(0).getString("title"), ((TextView) row.findViewById(R.id.tv_list_title)).getText().toString());
			// Tile 2's rows hide the number badge; the other tiles show it.
			assertEquals(type.equals("2") ? View.GONE : View.VISIBLE, row.findViewById(R.id.tv_list_number).getVisibility());
		}
	}

	@Test
	public void rowOpensThePageTheServerNames() throws Exception {
		// Each pair is a tile type and the detail endpoint its rows are expected to call.
		for (String[] c : new String[][] {{"1", "resource_detail"}, {"4", "more_detail"}}) {
			ResourceDetailsActivity detail = open(c[0], 1);
			// Waiting for the page first gives the details request time to be made before its
			// parameters are read.
			String loaded = loaded(detail);
			assertEquals(Globalvar.resource_pkey, server.lastParams(c[1]).get("pkey").get(0));
			assertEquals(url(c[1]), loaded);
		}
	}

	@Test
	public void pdfLoadsThroughTheViewerAndShareOffersTheListsContentUrl() throws Exception {
		ResourceDetailsActivity detail = open("3", 0);
		// A type 3 row is a PDF: the page shown is the Google Docs viewer with the file URL,
		// encoded, as its url parameter.
		assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url("resource_detail")), loaded(detail));
		String contentUrl = detail.getIntent().getStringExtra("content_url");
		shadowOf(detail).clickMenuItem(R.id.action_share);
		// The share action starts a chooser; the send intent it wraps should carry the content_url
		// that the list put into the details intent.
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(contentUrl, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void openedResourceShowsAsReadOnReturn() {
		// Built through a controller so the list screen can be paused and stopped while the
		// details screen is open, then restarted and resumed as when the user comes back to it.
		ActivityController<ResourceActivity> screen = Robolectric.buildActivity(ResourceActivity.class, tile("1")).setup();
		ListView list = rows(screen.get(), R.id.listView_notice);
		assertEquals(R.drawable.icon_unread, badge(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		screen.pause().stop();
		loaded(start(ResourceDetailsActivity.class, nextStarted()));
		screen.restart().resume();
		// Awaited rather than asserted at once, so the list has time to refresh after the resume.
		waitFor(() -> badge(list) == R.drawable.icon_read);
	}
}
