/*
 * Shows the first pop-up news item and, when closed, moves on to MainActivity. loadData asks the
 * news list endpoint for the pop-up category, and loadContent loads the first item's content_url
 * and shows its title. Both back and finish() go through the overridden finish, which starts
 * MainActivity with every extra of the intent that opened this screen.
 */
package hk.solvato.npac;

import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the latest pop-up news. Closing it goes on to MainActivity with the extras the splash gave.
 */
public class PopUpNewsActivity extends ServeDetailsActivity {

	@Override
	public void loadData() {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
		nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
		nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
		nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
		nameValuePairs.add(new BasicNameValuePair("system_id", Globalvar.system_id));
		// The pop-up category makes the news list endpoint return pop-up items.
		nameValuePairs.add(new BasicNameValuePair("news_cat", Globalvar.RES_TYPE_POP_UP_NEWS));
		new downloadJson(this, this, Globalvar.SERVER_NEWS_LIST, nameValuePairs).execute();
	}

	/**
	 * The reply is the pop-up news list; the first one is shown.
	 */
	@Override
	void loadContent(JSONObject json) {
		try {
			// Only the first item is used; an empty or missing data array throws a JSONException,
			// which is logged, leaving the page blank and the title unchanged.
			JSONObject news = json.getJSONArray("data").getJSONObject(0);
			// Kept in the inherited content_url field as well as loaded below.
			content_url = news.getString("content_url");
			getSupportActionBar().setTitle(news.getString("title"));
			((WebView) findViewById(R.id.webView_news)).loadUrl(content_url);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Routed through finish so that backing out also opens MainActivity.
		finish();
	}

	@Override
	public void finish() {
		Intent intent = new Intent(this, MainActivity.class);
		// Copies all extras the splash gave, so MainActivity receives them unchanged.
		intent.putExtras(getIntent());
		startActivity(intent);
		// MainActivity is started before this screen ends, so no gap opens between the two.
		super.finish();
	}
}
