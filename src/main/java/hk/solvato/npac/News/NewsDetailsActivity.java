/*
 * Shows one news page, choosing its source in loadData. A non-empty content_url extra is loaded
 * straight into the web view; otherwise the page named by Globalvar.news_pkey is requested from
 * the news details endpoint, and the inherited ServeDetailsActivity code handles the reply.
 */
package hk.solvato.npac.News;

import android.webkit.WebView;

import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;
import hk.solvato.npac.ServeDetailsActivity;
import hk.solvato.npac.downloadJson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows a news page: the content_url extra where given, else the page of Globalvar.news_pkey as
 * the server names it. Sharing works as in ServeDetailsActivity.
 */
public class NewsDetailsActivity extends ServeDetailsActivity {

	@Override
	public void loadData() {
		// getStringExtra returns null when the extra is absent; both null and "" fall through to
		// the server request.
		String content_url = getIntent().getStringExtra("content_url");
		if (content_url != null && !content_url.equals("")) {
			((WebView) findViewById(R.id.webView_news)).loadUrl(content_url);
			// Returning here skips the request, so Globalvar.news_pkey is not read on this path.
			return;
		}
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
		nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
		nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
		nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
		// Unlike the church requests, news requests also carry system_id.
		nameValuePairs.add(new BasicNameValuePair("system_id", Globalvar.system_id));
		nameValuePairs.add(new BasicNameValuePair("pkey", Globalvar.news_pkey));
		new downloadJson(this, this, Globalvar.SERVER_NEWS_DETAILS, nameValuePairs).execute();
	}
}
