/*
 * Shows one notice fetched from the server and lets the user answer it. onResume asks for the
 * details of the notice keyed by Globalvar.notice_pkey, and onTaskCompleted uses the task field to
 * pass the JSON reply to loadContent. loadContent fills the title, url, flags and options, then
 * calls loadForm, which loads the notice page and either builds the option checkboxes and guest
 * fields or, when has_response is set, shows the earlier response page instead. The submit button
 * runs checkInput and then submitJSON; that reply goes to loadContentSubmit, whose dialog closes
 * the screen. A reply with tologin true clears the session and opens the login screen, either at
 * once or after an alert.
 */
package hk.solvato.npac.Notices;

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
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.Options;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.function.GlobalFunction;
import hk.solvato.npac.member.LoginActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDetailsActivity extends AppCompatActivity implements View.OnClickListener, downloadJson.OnTaskCompleted {

	private Context						mContext = this;
	private String						TAG	 = "NoticeDetailsActivity";

	private WebView						webView_detail, webView_response;
	private TextView					tv_notice_title;
	private LinearLayout				layout_option, layout_response,ll_info;
	private Button						btn_notice_submit;
	private EditText					ed_notice_remark, editText_lastName, editText_firstName, editText_tel, editText_group;
	private ProgressDialog				progressDialog;
	private ActionBar					mActionBar;

	/**
	 * Filled by loadContent from the first item of a detail reply and read by loadForm; a key
	 * missing from the reply leaves the earlier value in place.
	 */
	private String						title, url, date, response_url;
	/**
	 * mOptionList holds the options of the last detail reply. mOptionID holds the view ids of the
	 * checkboxes now in layout_option, in option order, and is rebuilt by each loadForm.
	 */
	private ArrayList<Options>			mOptionList;
	private ArrayList<Integer>			mOptionID;
	/**
	 * Checkbox ids are the option pkey plus this offset, so a pkey of 5 gets id 205. submitJSON
	 * subtracts it to get the pkey back.
	 */
	private final int					optionID	= 200;

	/**
	 * has_remark 1 shows the remark field, allow_multi 0 makes the options single-choice, and
	 * has_response other than 0 shows the response page instead of the form.
	 */
	private int							has_remark, allow_multi, has_response;
	/**
	 * Set from the "error" object of each reply; the alert buttons read errorToLogin when pressed,
	 * so it must still hold the value of the reply that opened them.
	 */
	String								errorCode, errorMessage;
	Boolean								errorToLogin;

	private int							task		= 0;
	private final int					NOTICE_DETAIL	= 1,NOTICE_SUBMIT = 2;

	/**
	 * Set true when the first resource load opens the progress dialog and not reset in this class,
	 * so that dialog appears at most once for this activity instance.
	 */
	private boolean						loading		= false;
	private DataAdapter					mDbHelper	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Globalvar.DEBUG)
			Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_details_layout);
		// The database is only opened later, by toLoginActivity, to store the auto-login setting.
		mDbHelper = new DataAdapter(this);
		mDbHelper.createDatabase();
		
		webView_detail = (WebView) findViewById(R.id.webView_notice);
		webView_response = (WebView) findViewById(R.id.webView_notice_response);
		tv_notice_title = (TextView) findViewById(R.id.tv_notice_title);
		layout_option = (LinearLayout) findViewById(R.id.layout_option);
		layout_response = (LinearLayout) findViewById(R.id.layout_response);
		btn_notice_submit = (Button) findViewById(R.id.btn_notice_submit);
		ed_notice_remark = (EditText) findViewById(R.id.ed_notice_remark);
		ll_info = (LinearLayout) findViewById(R.id.ll_info);
		editText_lastName = (EditText) findViewById(R.id.editText_lastName);
		editText_firstName = (EditText) findViewById(R.id.editText_firstName);
		editText_tel = (EditText) findViewById(R.id.editText_tel);
		editText_group = (EditText) findViewById(R.id.editText_group);
		ed_notice_remark.clearFocus();
		
		// The web view client and settings are set up here, before onResume can call loadUrl
		// through loadForm.
		iniWebView();
		btn_notice_submit.setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
		
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Runs on every return to the foreground, for example after the login screen. Each detail
		// reply rebuilds the checkboxes through loadForm, so earlier choices are dropped.
		loadData();
	} 

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			
		}
	}

	public void loadData() {
		if (Globalvar.DEBUG)
			Log.d(TAG, "loadData()");
		try {
			// PHPSESSID is sent even when empty; an empty session id is how the rest of this class
			// recognises a guest.
			String url = Globalvar.SERVER_NOTICE_DETAILS;
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
			nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
			nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
			nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
			nameValuePairs.add(new BasicNameValuePair("pkey", Globalvar.notice_pkey));
			if (Globalvar.DEBUG)
				Log.d(TAG, "url=" + url);
			new downloadJson(mContext, (json, e) -> { task = NOTICE_DETAIL; onTaskCompleted(json, e); }, url, nameValuePairs).execute();
			// task records which request a reply belongs to. Each request's callback sets it again
			// just before onTaskCompleted, so a reply is parsed as the kind of its own request.
			task = NOTICE_DETAIL;
		} catch (Exception e) {
			// Only logged, so a failure here leaves the screen without content and shows the user
			// no message.
			Log.e(TAG, TAG + " download error ");
		}
	}
	
	public void submitJSON(){
		if (Globalvar.DEBUG)
			Log.d(TAG, "submitJSON()");
		try {
			String url = Globalvar.SERVER_NOTICE_SUBMIT;
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
			nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
			nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
			nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
			nameValuePairs.add(new BasicNameValuePair("pkey", Globalvar.notice_pkey)); 
			// Each checkbox adds one option_pkey[] and one option_values[] pair, matched by
			// position. For ids 205 and 207 with only the second checked, the list gets
			// option_pkey[]=5, option_values[]=0, option_pkey[]=7, option_values[]=1.
			for (int i = 0; i < mOptionID.size(); i++) { 
				CheckBox checkbox = (CheckBox) findViewById(mOptionID.get(i));
				nameValuePairs.add(new BasicNameValuePair("option_pkey[]", (mOptionID.get(i) - optionID) + ""));
				if (checkbox.isChecked())
					nameValuePairs.add(new BasicNameValuePair("option_values[]", "1"));
				else
					nameValuePairs.add(new BasicNameValuePair("option_values[]", "0"));
			}
			// A remark is sent in every case; it is empty when the notice has no remark field,
			// even if the hidden box holds text.
			if(has_remark == 1){
				nameValuePairs.add(new BasicNameValuePair("remark", ed_notice_remark.getText().toString()));
			}else{
				nameValuePairs.add(new BasicNameValuePair("remark", ""));
			}
			// Guest details are sent only without a session, the same test loadForm uses to show
			// ll_info and checkInput uses to require these fields.
			if(Globalvar.php_session_id.equals("")){
				nameValuePairs.add(new BasicNameValuePair("first_name", editText_firstName.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("last_name", editText_lastName.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("phone", editText_tel.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("group", editText_group.getText().toString()));
			}
			if (Globalvar.DEBUG)
				Log.d(TAG, "url=" + url);
			new downloadJson(mContext, (json, e) -> { task = NOTICE_SUBMIT; onTaskCompleted(json, e); }, url, nameValuePairs).execute();
			task = NOTICE_SUBMIT;
		} catch (Exception e) {
			Log.e(TAG, TAG + " download error ");
		}
		
	}

	public void iniWebView() {
		webView_detail.setWebViewClient(new WebViewClient(){
			public void onLoadResource (WebView view, String url) {
				// onLoadResource fires for every resource of the page; the two checks let only the
				// first one create the dialog.
				if(!loading && progressDialog == null){
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setMessage(getResources().getString(R.string.loading_text));
					progressDialog.show();
					loading = true;
				}
			} 
			
			// Setting progressDialog back to null only helps with dismissal; because loading stays
			// true, later resources do not reopen the dialog.
			public void onPageFinished(WebView view, String url){
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			
			
			// Every branch returns true, so the web view never follows a link by itself. Phone
			// links open the dialer, http and https links open an outside app, mail links become a
			// send intent, and any other scheme is loaded inside this view.
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					return true;
				}else if (url.startsWith("http:") || url.startsWith("https:") ) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}else if(url.startsWith("mailto:")){
					MailTo mt = MailTo.parse(url);
					Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// no app on this device takes email
					}
					view.reload();
					return true;
				}else{
					view.loadUrl(url);
				}
				
				return true;
			} 
		});
		WebSettings settings =  webView_detail.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		// On Lollipop and later, compatibility mode lets an https page load some http content
		// instead of blocking all of it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
		    webView_detail.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}
	
	public static Intent newEmailIntent(String address, String subject, String body, String cc) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    // EXTRA_EMAIL and EXTRA_CC expect String arrays, so each single address is wrapped in one.
	    // The message/rfc822 type narrows the choice to email apps.
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    // Without a cc address the extra is put as null rather than as an array holding null.
	    intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
	    intent.setType("message/rfc822");
	    return intent;
	}

	/**
	 * Needs loadContent to have set url, title, the flags and mOptionList first.
	 */
	public void loadForm() {
		webView_detail.loadUrl(url);
		tv_notice_title.setText(title);

		if (Globalvar.DEBUG)
			Log.i(TAG, "loadForm: " + has_response);
		// has_response 0 means the user has not answered yet, so the form is shown; any other
		// value shows the answer page from response_url.
		if (has_response == 0) {
			webView_response.setVisibility(View.GONE);
			layout_response.setVisibility(View.VISIBLE);
			if (has_remark == 1) {
				ed_notice_remark.setVisibility(View.VISIBLE);
			} else {
				ed_notice_remark.setVisibility(View.GONE);
			}
			// The old ids and views are cleared first, because each onResume reloads the notice;
			// otherwise the boxes and their ids would be added twice.
			mOptionID = new ArrayList<Integer>();
			layout_option.removeAllViews();
			for (int i = 0; i < mOptionList.size(); i++) {
				addCheckBox(mOptionList.get(i).text, mOptionList.get(i).pkey);
			}
			
			// With no session, the name, phone and group fields are shown because submitJSON must
			// then send them.
			if(Globalvar.php_session_id.equals("")){
				ll_info.setVisibility(View.VISIBLE);
			}else{
				ll_info.setVisibility(View.GONE);
			}
		} else {
			if (Globalvar.DEBUG)
				Log.i(TAG, "response_url: " + response_url);
			webView_response.setVisibility(View.VISIBLE);
			layout_response.setVisibility(View.GONE);
			// This client keeps every link inside the response view and leaves out the progress
			// dialog and link routing of the detail view.
			webView_response.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) { 
					view.loadUrl(url);
					return true;
				}
				
				public void onLoadResource (WebView view, String url) { 
				} 
				public void onPageFinished(WebView view, String url){
				}
			});
			webView_response.loadUrl(response_url);
			ll_info.setVisibility(View.GONE);
		}

	}

	/**
	 * The pkey must be a decimal number, since it is turned into the view id that submitJSON and
	 * unCheckOtherOption use to find the box again.
	 */
	public void addCheckBox(String text, String optionPKEY) {

		CheckBox cb = new CheckBox(this);
		cb.setText(text);
		cb.setTextSize(18f);
		cb.setButtonDrawable(R.drawable.notice_checkbox_design);
		cb.setPadding(cb.getPaddingLeft(), 3, cb.getPaddingRight(), 3);
		cb.setId(Integer.valueOf(optionPKEY) + optionID);
		mOptionID.add(Integer.valueOf(optionPKEY) + optionID);
		layout_option.addView(cb);
		
		// With multiple choice off, checking a box unchecks all others, so the boxes act like
		// radio buttons. Unchecking is not blocked, so none may end up checked; checkInput catches
		// that case.
		if(allow_multi == 0){
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						int id = buttonView.getId();
						if (Globalvar.DEBUG)
							Log.i(TAG, "CheckBox is check: " + id);
						unCheckOtherOption(id);
					}
				}
				
			});
		}
	}
	
	/**
	 * Unchecking the other boxes calls their listeners with false, which do nothing, and the
	 * chosen box is already checked, so this does not call itself again.
	 */
	private void unCheckOtherOption(int checkid){
		for (int i = 0; i < mOptionID.size(); i++) {
			CheckBox cb = (CheckBox) findViewById(mOptionID.get(i));
			if(mOptionID.get(i) != checkid)
				cb.setChecked(false);
			else
				cb.setChecked(true);
		}
	}
	
	/**
	 * Returns every problem joined by newlines, or an empty string when the input is valid. A
	 * guest who chose no option and left the phone empty gets the choice message, a newline, then
	 * the phone message. The option check is skipped when the notice has no options.
	 */
	public String checkInput(){
		String errorMsg = "";
		boolean optionChecked = false;
		
		for (int i = 0; i < mOptionID.size(); i++) {
			CheckBox cb = (CheckBox) findViewById(mOptionID.get(i));
			if ( cb.isChecked()) {
				optionChecked = true;
				break;
			}
		}
		if(!optionChecked && mOptionID.size() > 0){
			errorMsg += getResources().getString(R.string.notice_choice_error);
		}

		if(Globalvar.php_session_id.equals("")){
			
			// One name message covers either name field being empty.
			if(editText_lastName.getText().toString().length() == 0 || editText_firstName.getText().toString().length() == 0){
				if(errorMsg.length() > 0)
					errorMsg += "\n";
				errorMsg += getResources().getString(R.string.notice_name_error);
			}
			if(editText_tel.getText().toString().length() == 0){
				if(errorMsg.length() > 0)
					errorMsg += "\n";
				errorMsg += getResources().getString(R.string.notice_tel_error);
			}
			if(editText_group.getText().toString().length() == 0){
				if(errorMsg.length() > 0)
					errorMsg += "\n";
				errorMsg += getResources().getString(R.string.notice_group_error);
			}
			
		}
		
		return errorMsg;
		
	}
	

	@Override
	public void onClick(View v) {
		int id =  v.getId();
		switch (id){
			case R.id.btn_notice_submit:
				String error = checkInput();
				// Nothing is sent until checkInput returns no errors; otherwise the errors are
				// shown in one alert.
				if(error.equals("")){
					submitJSON();
				}
				else{
					GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.notice_reply), error, "OK");
				}
				break;
		}
		
	}
    
    /**
     * Each reply is expected to carry an "error" object with code, message and tologin. A missing
     * key throws JSONException, which is only printed, so nothing changes on screen. task is set
     * back to 0 after each handled reply.
     */
    @Override
	public void onTaskCompleted(JSONObject result, Exception e) {
		if (e == null) {
			if (task == NOTICE_DETAIL) {
				try {
					if (Globalvar.DEBUG)
						Log.i(TAG, "onTaskCompleted");
					if (Globalvar.DEBUG)
						Log.i(TAG, " json return: " + result);
					JSONObject errorObject = result.getJSONObject("error");
					errorCode = errorObject.getString("code");
					errorMessage = errorObject.getString("message");
					errorToLogin = errorObject.getBoolean("tologin");
					// tologin with an empty message goes straight to login; with a message, the
					// alert is shown first and its OK button then goes to login.
					if (errorToLogin) {
						if (errorMessage.equals("")) {
							toLoginActivity();
						} else {
							createAlert();
						}
					} else {
						// The content is built before any message alert, so the notice is still
						// shown under a message that does not require login.
						loadContent(result);
						if(!errorMessage.equals("")){
							createAlert();
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				task = 0;
			}else if (task == NOTICE_SUBMIT) {
				try {
					if (Globalvar.DEBUG)
						Log.i(TAG, "onTaskCompleted");
					if (Globalvar.DEBUG)
						Log.i(TAG, " json return: " + result);
					JSONObject errorObject = result.getJSONObject("error");
					errorCode = errorObject.getString("code");
					errorMessage = errorObject.getString("message");
					errorToLogin = errorObject.getBoolean("tologin");
					if (errorToLogin) {
						if (errorMessage.equals("")) {
							toLoginActivity();
						} else {
							createAlertSubmit();
						}
					} else {
						loadContentSubmit(result);
						if(!errorMessage.equals("")){
							createAlertSubmit();
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				task = 0;
			}
		} else {
			// A failed request shows the raw exception only in debug builds and a general network
			// message otherwise.
			if (Globalvar.DEBUG)
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Clears the session and auto-login, writes auto_login to the database, then opens the login
     * screen. This activity is not finished, so when the user comes back, onResume loads the
     * notice again with the new session.
     */
    void toLoginActivity() {
		Globalvar.auto_login = 0;
		Globalvar.php_session_id = "";
		mDbHelper.open("write");
		mDbHelper.updateSetting(Globalvar.auto_login);
		mDbHelper.close();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("class", "");
		intent.putExtra("isLogin", "true");
		startActivity(intent);
	}

	/**
	 * Reads only the first element of the "data" array. mOptionList is replaced only when the
	 * reply has an "options" key.
	 */
	void loadContent(JSONObject result) {
		try {
			JSONArray array = result.getJSONArray("data");
			JSONObject item = array.getJSONObject(0);
			if (item.has("title"))
				title = item.getString("title");
			
			if (item.has("url"))
				url = item.getString("url");

			if (item.has("post_date"))
				date = item.getString("post_date");
			
			if (item.has("has_remark"))
				has_remark = item.getInt("has_remark");
			
			if (item.has("allow_multi"))
				allow_multi = item.getInt("allow_multi");
			
			//1 for has response
			if(item.has("has_response"))
				has_response = item.getInt("has_response");
			

			if (item.has("options")) {
				mOptionList = new ArrayList<Options>();
				JSONArray array2 = item.getJSONArray("options");
				for (int j = 0; j < array2.length(); j++) {

					JSONObject item2 = array2.getJSONObject(j);
					Options noticeOption = new Options();
					if (item2.has("pkey"))
						noticeOption.pkey = item2.getString("pkey");
					if (item2.has("text"))
						noticeOption.text = item2.getString("text");
					
					mOptionList.add(noticeOption);
				}
			}
			
			if (item.has("response_url"))
				response_url= item.getString("response_url");
			// Called last, so loadForm sees every field from this reply.
			loadForm();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	void createAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(errorMessage).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (errorToLogin) {
					toLoginActivity();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * In a submit reply, "data" is a single object, not an array. A message opens a dialog whose
	 * button closes this screen; without a message, nothing is shown and the screen stays open.
	 */
	void loadContentSubmit(JSONObject result) {
		try {
			JSONObject item = result.getJSONObject("data");
			
			if(item.has("message")){
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(title);
				builder.setMessage(item.getString("message")).setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NoticeDetailsActivity.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as createAlert, used for submit replies.
	 */
	void createAlertSubmit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(errorMessage).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (errorToLogin) {
					toLoginActivity();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


}
