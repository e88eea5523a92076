/*
 * Shows one serve entry in a WebView, with a share action for the entry's address. onCreate sets
 * up the WebView client and settings, then requests the entry named by Globalvar.serve_pkey.
 * onTaskCompleted checks the reply's error block the same way the list screen does, then
 * loadContent takes title and url from the first data item and loadWebView shows them. A progress
 * dialog opens on the first resource load and closes when a page finishes. Links tapped in the
 * page go to dialer, browser or mail apps, or load in place.
 */
package hk.solvato.npac;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import hk.solvato.npac.member.LoginActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServeDetailsActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted {

	private Context mContext = this;
	private String TAG = "ServeDetailsActivity";
	
	private WebView webView;
	private ActionBar mActionBar;
	private ProgressDialog progressDialog;
	
	private String title;
	/**
	 * loaded lets the progress dialog open at most once per activity, and reloaded limits the
	 * empty-title retry in onPageFinished to one.
	 */
	private boolean loaded = false;
	private boolean reloaded = false;
	
	private String url;
	private String pkey;

	/**
	 * Address passed in by the caller under content_url; it is used only as the shared text, while
	 * the page itself comes from the url in the server reply.
	 */
	String content_url;
	
	String errorCode;
	String errorMessage;
	Boolean errorToLogin;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Globalvar.DEBUG) Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_details_layout);
		
		webView = (WebView) findViewById(R.id.webView_news);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		content_url = getIntent().getStringExtra("content_url");
		// iniWebView runs before loadData so the client and settings are in place before the
		// reply's url is loaded.
		iniWebView();
		loadData();
	}
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Dismissing here, when a load is still in progress, keeps the dialog from outliving the
		// activity's window.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_share:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND); // 執行動作
				// Shares the content_url extra from the launching intent, which is null if the
				// caller did not supply it.
				sendIntent.putExtra(Intent.EXTRA_TEXT, content_url);
				sendIntent.setType("text/plain"); // 設定型態

				Intent shareIntent = Intent.createChooser(sendIntent, "Share via");
				mContext.startActivity(shareIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_content_details, menu);
		return true;
	}
	public void loadData() {
		if (Globalvar.DEBUG) Log.d(TAG, "loadData()");
		try {
			String url = Globalvar.SERVER_SERVE_DETAILS;

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
			nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
			nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
			nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
			// The entry is chosen by the pkey the list screen stored globally, not by an intent
			// extra.
			nameValuePairs.add(new BasicNameValuePair("pkey", Globalvar.serve_pkey));

			if (Globalvar.DEBUG) Log.d(TAG, "url=" + url);
			downloadJson task = new downloadJson(mContext, this, url, nameValuePairs);
			task.execute();
		}catch(Exception e){
			Log.e(TAG, TAG+" download error ");
		}
	}
	public void iniWebView() {
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onLoadResource(WebView view, String url) {
				// Only the first resource load opens the dialog; because loaded never resets, the
				// dialog does not open again for later pages once it has been dismissed.
				if(loaded == false && progressDialog == null) {
					loaded = true;
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage(getResources().getString(R.string.loading_text));
					progressDialog.show();
				}
			}
			
	        @Override
	        public void onPageFinished(WebView view, String url) {
				// An empty title is taken to mean an incomplete load, and the same URL is loaded
				// again once. The dialog stays up until that second load or a page with a non-empty
				// title finishes.
				if(view.getTitle().equals("") && !reloaded){
					reloaded = true;
					if (Globalvar.DEBUG) Log.e(TAG,"XXX Reload webview "+url);
					webView.loadUrl(url);
				} else { // page load complete
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
	        }
	        
	        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Every branch returns true, so the WebView never navigates on its own; http and
				// https links, including same-site ones, go to an outside app, and any other
				// scheme is loaded here by hand.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					return true;
					
				} else if(url.startsWith("http:") || url.startsWith("https:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				} else if(url.startsWith("mailto:")) {
					// The page is reloaded after the mail app starts, and also when no app takes
					// the intent.
					MailTo mt = MailTo.parse(url);
					Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// no app on this device takes email
					}
					view.reload();
					return true;
				} else {
					// Any url containing .pdf anywhere is passed, encoded, as a parameter to a
					// hosted document viewer, because a WebView does not render PDFs itself;
					// loadWebView does the same for the first page.
					if(url.contains(".pdf")) {
						view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
					} else {
						view.loadUrl(url);
					}
					return true;
				}
			}
	    });
		// Wide viewport with overview mode fits the page to the screen width; JavaScript is
		// enabled for the loaded pages, and on Lollipop and later mixed content is allowed in
		// compatibility mode.
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}
	/**
	 * EXTRA_EMAIL and EXTRA_CC take arrays, so each single address is wrapped in one. The
	 * message/rfc822 type narrows the chooser to apps that handle email.
	 */
	public static Intent newEmailIntent(String to, String subject, String message, String cc){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// A null cc leaves EXTRA_CC null instead of an array holding null.
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
		intent.setType("message/rfc822");
		return intent;
	}
	public void loadWebView() {
		// Uses the title and url fields that loadContent set from the reply just before calling
		// this.
		mActionBar.setTitle(title);
		if(url.contains(".pdf")) {
			String strURL = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
			webView.loadUrl(strURL);
		} else {
			webView.loadUrl(url); 
		}
	}

	@Override
	public void onTaskCompleted(JSONObject json, Exception e) {
		if(e != null) {
			if(Globalvar.DEBUG) Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			else Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
		} else {
			try {
				if (Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
				if (Globalvar.DEBUG) Log.i(TAG," json return: "+json);

				// Same handling as the list screen: a missing error field prints a trace and
				// nothing loads. tologin sends the user to login, at once if the message is empty,
				// otherwise after the dialog's OK. If tologin is false, the page loads and any
				// message is shown over it.
				JSONObject json_error = json.getJSONObject("error");
				errorCode = json_error.getString("code");
				errorMessage = json_error.getString("message");
				errorToLogin = json_error.getBoolean("tologin");

				if(errorToLogin) {
					if(errorMessage.equals("")) {
						toLoginActivity();
					} else {
						createAlert();
					}
				} else {
					loadContent(json);
					if (!errorMessage.equals("")) {
						createAlert();
					}
				}

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}

	void toLoginActivity() {
		// Finishing before login starts keeps this screen off the back stack.
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("class", "");
		startActivity(intent);
	}

	void loadContent(JSONObject json) {
		try {
			if (Globalvar.DEBUG)
				Log.i(TAG, "onTaskCompleted");

			JSONArray contents = json.getJSONArray("data");
			// Only the first item of data is used, and an empty array throws and only prints a
			// trace. Keys missing from that item leave the earlier field values in place.
			JSONObject data = contents.getJSONObject(0);
			if (data.has("title")) {
				title = data.getString("title");
			}
			if (data.has("url")) {
				url = data.getString("url");
			}
			if (data.has("pkey")) {
				pkey = data.getString("pkey");
			}

			loadWebView();

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	void createAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(errorMessage).setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if(errorToLogin) {
							toLoginActivity();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
}
