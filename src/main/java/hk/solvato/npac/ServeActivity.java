/*
 * Shows a list of serve entries fetched from the server and opens a detail screen for the tapped
 * entry. On each resume it posts the device fields and session id through downloadJson, which
 * reports back to onTaskCompleted. That method reads the reply's error block, then sends the user
 * to login, builds the list through loadContent and loadListView, or shows the server message in a
 * dialog. The tapped row's pkey is left in Globalvar.serve_pkey for ServeDetailsActivity to read.
 */
package hk.solvato.npac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

public class ServeActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted {

	private Context mContext = this;
	private String TAG = "ChurchServeActivity";
	
	private ListView mListView;
	/**
	 * Built fresh by loadContent from the reply's data array and null until the first good reply;
	 * loadListView reads its size, so it must not run before loadContent fills it.
	 */
	private ArrayList<Church> mListContent;
	private ChurchListAdapter mAdatper;
	
	/**
	 * Set from the reply's error block on each response; createAlert and its OK handler read
	 * errorMessage and errorToLogin after onTaskCompleted has set them.
	 */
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
		
		setContentView(R.layout.serve_layout);
		
		mListView = (ListView) findViewById(R.id.listView_church);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
		// Runs on every resume, not only in onCreate, so the list is fetched again each time the
		// user comes back, for example from the detail screen or from login.
		loadData();
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void loadData() {
		if (Globalvar.DEBUG) Log.d(TAG, "loadData()");
		try {
			String url = Globalvar.SERVER_SERVE;
			
	        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();        
	        nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
	        nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
	        nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
			nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
	        
			if (Globalvar.DEBUG) Log.d(TAG, "url=" + url);
        	// The activity passes itself as the listener, so the reply or the failure comes back
        	// through onTaskCompleted.
        	downloadJson task = new downloadJson(mContext, this, url, nameValuePairs);
			task.execute();
		}catch(Exception e){
			Log.e(TAG, TAG+" download error ");
		}
	}
	public void loadListView() {
		if (Globalvar.DEBUG) Log.d(TAG, "loadListView(): "+mListContent.size());
		// Each reply gets a new adapter in place of the old one; the old one is not updated.
		mAdatper = new ChurchListAdapter(mContext, mListContent);
		
		mListView.setAdapter(mAdatper);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Both branches run the same steps: store the row's pkey globally, then open
				// ServeDetailsActivity with the row's url as content_url.
				if(Globalvar.hasAttendFunction) {
					Globalvar.serve_pkey = mListContent.get(position).pkey;
					Intent intent = new Intent();
					intent.putExtra("content_url", mListContent.get(position).url);
					intent.setClass(mContext, ServeDetailsActivity.class);
					startActivity(intent);
				} else {
					Globalvar.serve_pkey = mListContent.get(position).pkey;
					Intent intent = new Intent();
					intent.putExtra("content_url", mListContent.get(position).url);
					intent.setClass(mContext, ServeDetailsActivity.class);
					startActivity(intent);
				}
			
			}
		});
		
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

				// A reply with no error object, or one missing code, message or tologin, throws
				// JSONException here and only prints a stack trace, so the list is left unchanged.
				JSONObject json_error = json.getJSONObject("error");
				errorCode = json_error.getString("code");
				errorMessage = json_error.getString("message");
				errorToLogin = json_error.getBoolean("tologin");

				// tologin true with an empty message goes straight to login; with a message, the
				// dialog shows first and its OK button goes to login. Otherwise the data loads and
				// any non-empty message is still shown over the list.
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
		// Finishing before login starts keeps this screen off the back stack, so Back from login
		// does not return here.
		finish();
		Intent intent = new Intent(ServeActivity.this, LoginActivity.class);
		intent.putExtra("class", "");
		startActivity(intent);
	}

	void loadContent(JSONObject json) {
		try {
			if (Globalvar.DEBUG)
				Log.i(TAG, "onTaskCompleted");


			JSONArray contents = json.getJSONArray("data");
			mListContent = new ArrayList<Church>();
			for (int i = 0; i < contents.length(); i++) {
				Church record = CustomFunction.json_to_church(contents.getJSONObject(i));
				mListContent.add(record);
			}

			loadListView();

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
