/*
 * Fetches the church information list each time the screen comes to the front and shows each row
 * by its title. Tapping a row puts its key in Globalvar.church_info_pkey and opens
 * ChurchInfoDetailsActivity with the row's url. downloadJson hands the reply to onTaskCompleted.
 * There the "error" object chooses the path: a login demand with no message goes straight to
 * LoginActivity; otherwise the data is loaded unless login is demanded, and any message is shown
 * in an alert. errorMessage and errorToLogin carry that reply's state to the alert's OK button.
 */
package hk.solvato.npac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import hk.solvato.npac.member.LoginActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the church information pages, as ServeActivity lists serve items. A tapped row opens
 * ChurchInfoDetailsActivity for its key.
 */
public class ChurchInfoActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted {

	/**
	 * Kept as a field so the anonymous listeners below can reach the activity, where their own
	 * this would be the listener.
	 */
	private Context mContext = this;
	private ListView mListView;
	private ArrayList<Church> mListContent;

	String errorMessage;
	/**
	 * Set from each reply; the alert's OK button reads it later to decide whether to go on to
	 * login.
	 */
	Boolean errorToLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serve_layout);
		mListView = (ListView) findViewById(R.id.listView_church);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate reloads the list whenever the screen returns, for
		// example after login or after the details screen closes.
		loadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void loadData() {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
		nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
		nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
		nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
		// The second argument makes this activity the listener, so the reply or failure arrives in
		// onTaskCompleted.
		new downloadJson(mContext, this, Globalvar.SERVER_CHURCH_INFO, nameValuePairs).execute();
	}

	public void loadListView() {
		mListView.setAdapter(new ChurchListAdapter(mContext, mListContent));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The key is passed through Globalvar, not the intent; ChurchInfoDetailsActivity
				// sends it as pkey in its own request.
				Globalvar.church_info_pkey = mListContent.get(position).pkey;
				Intent intent = new Intent(mContext, ChurchInfoDetailsActivity.class);
				intent.putExtra("content_url", mListContent.get(position).url);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onTaskCompleted(JSONObject json, Exception e) {
		// On a network failure only a toast is shown, and any list shown before stays as it was.
		if (e != null) {
			Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// If "error", "message" or "tologin" is missing, a JSONException is thrown, which the
			// catch below only logs, so nothing changes on screen.
			JSONObject json_error = json.getJSONObject("error");
			errorMessage = json_error.getString("message");
			errorToLogin = json_error.getBoolean("tologin");
			// Example: {"message":"","tologin":true} goes to login without any alert. With a
			// message and tologin true, the data is skipped and the alert's OK leads to login
			// instead.
			if (errorToLogin && errorMessage.equals("")) {
				toLoginActivity();
				return;
			}
			if (!errorToLogin) {
				loadContent(json.getJSONArray("data"));
			}
			// A message with tologin false shows the alert over the freshly loaded list.
			if (!errorMessage.equals("")) {
				createAlert();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	void toLoginActivity() {
		// Finishing first takes this screen off the back stack, so backing out of login does not
		// return here.
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("class", "");
		startActivity(intent);
	}

	void loadContent(JSONArray contents) throws JSONException {
		// Each reply builds a new list that replaces the old one; an empty data array leaves an
		// empty list view.
		mListContent = new ArrayList<Church>();
		for (int i = 0; i < contents.length(); i++) {
			mListContent.add(CustomFunction.json_to_church(contents.getJSONObject(i)));
		}
		// A new adapter and click listener are set on every load, so taps always index the current
		// mListContent.
		loadListView();
	}

	void createAlert() {
		new AlertDialog.Builder(mContext)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(errorMessage)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Uses the errorToLogin of the reply that raised this alert.
						if (errorToLogin) {
							toLoginActivity();
						}
					}
				})
				.show();
	}
}
