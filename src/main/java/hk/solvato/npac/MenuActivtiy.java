/*
 * Shows the main menu: nine tiles open the app's sections, and the action bar offers login,
 * logout, member, attendance and notice screens. onCreate gives each install a persistent system
 * id in shared preferences and can forward a notification straight to a news item. Each onResume
 * sends device and session parameters through a downloadJson task, and the reply comes back in
 * onTaskCompleted. That callback reads the server's error object and then either sends the user to
 * login, shows an alert, or fills the badge counts, the member-profile flag and the banner through
 * loadContent. doDownload saves a banner file on a background thread.
 */
package hk.solvato.npac;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import hk.solvato.npac.Attendance.AttendanceActivity;
import hk.solvato.npac.News.NewsActivity;
import hk.solvato.npac.News.NewsDetailsActivity;
import hk.solvato.npac.Notices.NoticeActivity;
import hk.solvato.npac.Resource.ResourceActivity;
import hk.solvato.npac.Sermons.SermonsActivity;
import hk.solvato.npac.member.LoginActivity;
import hk.solvato.npac.member.MemberProfileActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivtiy extends AppCompatActivity implements View.OnClickListener, downloadJson.OnTaskCompleted {
    /**
     * Holds the activity itself so that anonymous dialog listeners, where `this` is the listener,
     * still have a Context to build intents and dialogs.
     */
    private Context mContext = this;
    private String TAG = "MenuActivtiy";

	/**
	 * Local database wrapper. onCreate creates it and calls createDatabase before any use; every
	 * later read or write wraps an open("read"/"write") and close() pair around a single call.
	 */
	private DataAdapter mDbHelper = null;

	private RelativeLayout btn_news;
    private RelativeLayout btn_church;
    private RelativeLayout btn_serve;
    private RelativeLayout btn_grow;
    private RelativeLayout btn_calendar;
    private RelativeLayout btn_res_1;
    private RelativeLayout btn_res_2;
    private RelativeLayout btn_res_3;
    private RelativeLayout btn_info;

    /**
     * Badge counters filled by loadContent from the server reply. A counter whose key is missing
     * is set to GONE, and nothing here makes it visible again.
     */
    private TextView num_count_news;
    private TextView num_count_res_1;
    private TextView num_count_res_3;
    private TextView num_count_notice;
    private TextView text_member;

	private ImageView appBannerImageView;
    
    /**
     * The last server error is kept in fields because createAlert's OK handler reads errorToLogin
     * after onTaskCompleted has already returned.
     */
    String errorCode;
    String errorMessage;
    Boolean errorToLogin;
    
    ImageLoader il;

    //Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Private preferences file "NPAC" holding the firstUse flag and the generated system_id.
	 */
	private SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Globalvar.DEBUG) Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_layout_5);

        //Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        settings = this.getSharedPreferences("NPAC", Context.MODE_PRIVATE);
        // With a default of false, a fresh install that has no key takes the first-use branch
        // below.
        Boolean firstUse = settings.getBoolean("firstUse", false);

        // True only when the activity was started from a notification that carries this extra.
        Boolean receiveNoti = getIntent().getBooleanExtra("receive_noti", false);

        // On first launch an id is generated (called with 20), stored together with firstUse=true,
        // and copied to Globalvar. Later launches reuse the stored id, so system_id is set before
        // loadData sends it.
        if (!firstUse) {

            SharedPreferences.Editor editor = settings.edit();

            String system_id = CustomFunction.generate_device_system_id(20);
            editor.putString("system_id", system_id);
            editor.putBoolean("firstUse", true);
            Globalvar.system_id = system_id;

            // commit() writes synchronously, so the id is saved before any request goes out.
            editor.commit();
        } else
            Globalvar.system_id = settings.getString("system_id", "");

        // When opened from a notification, NewsDetailsActivity starts on top with the
        // notification's content_url and the flag. The menu stays underneath, so going back
        // returns to it.
        if (receiveNoti) {
            String content_url = getIntent().getStringExtra("content_url");

            Intent it = new Intent(this, NewsDetailsActivity.class);
            it.putExtra("content_url", content_url);
            it.putExtra("receive_noti", receiveNoti);
            startActivity(it);
        }

        // On Android 6.0 and above both storage permissions are requested with request code 1.
        // onRequestPermissionsResult acts only on code 23, so this result triggers nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ActivityCompat.requestPermissions(MenuActivtiy.this, PERMISSIONS, 1);

        il = new ImageLoader(this);
        
        // createDatabase must run before any open() call in this class, including the logout
        // handler.
        mDbHelper = new DataAdapter(this);
		mDbHelper.createDatabase();
        
		btn_news = (RelativeLayout)findViewById(R.id.btn_news);
		btn_church = (RelativeLayout)findViewById(R.id.btn_church);
		btn_serve = (RelativeLayout)findViewById(R.id.btn_serve);
		btn_grow = (RelativeLayout)findViewById(R.id.btn_grow);
		btn_calendar = (RelativeLayout)findViewById(R.id.btn_calendar);
		btn_res_1 = (RelativeLayout)findViewById(R.id.btn_res_1);
		btn_res_2 = (RelativeLayout)findViewById(R.id.btn_res_2);
		btn_res_3 = (RelativeLayout)findViewById(R.id.btn_res_3);
		btn_info = (RelativeLayout)findViewById(R.id.btn_info);
		
		num_count_news = (TextView)findViewById(R.id.num_count_news);
		num_count_res_1 = (TextView)findViewById(R.id.num_count_res_1);
		num_count_res_3 = (TextView)findViewById(R.id.num_count_res_3);
        num_count_notice = (TextView)findViewById(R.id.num_count_notice);  
        text_member = (TextView)findViewById(R.id.text_member);  

		appBannerImageView = (ImageView)this.findViewById(R.id.appBannerImageView);
		// Grey placeholder that stays until loadContent replaces it with the server's banner
		// image.
		appBannerImageView.setImageDrawable(getResources().getDrawable(R.drawable.banner_grey));
		
		// All nine tiles share this activity as their listener, and onClick tells them apart by
		// view id.
		btn_news.setOnClickListener(this);
		btn_church.setOnClickListener(this);
		btn_serve.setOnClickListener(this);
		btn_grow.setOnClickListener(this);
		btn_calendar.setOnClickListener(this);
		btn_res_1.setOnClickListener(this);
		btn_res_2.setOnClickListener(this);
		btn_res_3.setOnClickListener(this);
		btn_info.setOnClickListener(this);
    }
    
	protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
        setAppBanner();
		// Runs on every return to the menu, so the badge counts and banner are fetched again each
		// time the user comes back from a section.
		loadData();
	}

  	protected void onDestroy() {
  		Log.d(TAG, "onDestroy");
  		super.onDestroy();

  	}
  	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The "skip" extra (false when absent) marks a session entered without logging in. In that
	    // case only Login is shown; otherwise Logout, Member and Attendance are shown and Login is
	    // hidden. Items not touched here keep the visibility set in the menu resource.
	    Bundle extras = getIntent().getExtras();
		Boolean skip = false;
		if (extras != null) {
		    skip = extras.getBoolean("skip");
		}
		getMenuInflater().inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.action_login).setVisible(skip);
		menu.findItem(R.id.action_logout).setVisible(!skip);
		menu.findItem(R.id.action_member).setVisible(!skip);
		menu.findItem(R.id.action_attendance).setVisible(!skip);
        return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

		// Logout asks for confirmation first and returns true at once. The work happens only if
		// the user taps Yes.
		if (id == R.id.action_logout) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    	builder.setTitle(R.string.logout);
	    	builder.setMessage(R.string.logout_msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					// Opens LoginActivity, clears the auto-login flag and the session id in
					// memory, and stores auto_login 0 through updateSetting. It then finishes the
					// menu so Back cannot return to a logged-out menu.
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						Globalvar.auto_login = 0;
	        			Globalvar.php_session_id = "";
	        			mDbHelper.open("write");
	        			mDbHelper.updateSetting(Globalvar.auto_login);
	        			mDbHelper.close();
	        			finish();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					    dialog.cancel();
					}
				});
	    	AlertDialog alert = builder.create();
	    	alert.show();
			
            return true;
		}
		else if (id == R.id.action_login) {
			directToLoginActivity();
		}
		else if (id == R.id.action_notice) {
			startActivity(new Intent(mContext, NoticeActivity.class));
		}
		else if (id == R.id.action_member) {
			startActivity(new Intent(mContext, MemberProfileActivity.class));
		}
		else if (id == R.id.action_attendance) {
			startActivity(new Intent(mContext, AttendanceActivity.class));
		}
        // The remaining branches start their screen and then fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
	
    
    /**
     * Builds the form parameters (device type, device id, versions, session id, system id) and
     * starts a downloadJson task against SERVER_MAIN_SETTING. The reply arrives later in
     * onTaskCompleted, and an exception while starting is only logged.
     */
    public void loadData()
    {
    	if (Globalvar.DEBUG) Log.d(TAG, "loadData()");
		try{
			String url=Globalvar.SERVER_MAIN_SETTING;
	        
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
			nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
			nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
			nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            nameValuePairs.add(new BasicNameValuePair("system_id", Globalvar.system_id));
			
	        if (Globalvar.DEBUG) Log.d(TAG, "url=" + url);
			new downloadJson(mContext, this, url, nameValuePairs).execute();		
		}catch (Exception e){
			Log.e(TAG, TAG + " download error ");	
		}    	
    }

	@Override
	public void onClick(View view) {
		Intent intent;
        Bundle bundle;
				
		switch (view.getId())
		{
			case R.id.btn_news:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("最新消息", bundle);

				// Resets the shared news index to 0 before the news list opens.
				Globalvar.lastNewsIndex = 0;
				intent = new Intent();
				intent.setClass(mContext, NewsActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_church:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("認識北宣", bundle);

				intent = new Intent();
				intent.setClass(mContext, ChurchInfoActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_serve:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("事奉動員", bundle);

				intent = new Intent();
				intent.setClass(mContext, ServeActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_grow:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("講道重溫", bundle);

				// Sets the shared sermons type to 1 before the sermons screen opens.
				Globalvar.lastSermonsType = 1;
				intent = new Intent();
				intent.setClass(mContext, SermonsActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_calendar:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("教會行事曆", bundle);

				intent = new Intent();
				intent.setClass(mContext, CalendarActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_res_1:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("牧者心聲", bundle);

				intent = new Intent();
				intent.setClass(mContext, ResourceActivity.class);
				intent.putExtra("res_type", Globalvar.res_type_1);
				startActivity(intent);
				break;
			case R.id.btn_res_2:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("中央查經資料", bundle);

				intent = new Intent();
				intent.setClass(mContext, ResourceActivity.class);
				intent.putExtra("res_type", Globalvar.res_type_2);
				startActivity(intent);
				break;
			case R.id.btn_res_3:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("禱告生活", bundle);

				intent = new Intent();
				intent.setClass(mContext, ResourceActivity.class);
				intent.putExtra("res_type", Globalvar.res_type_3);
				startActivity(intent);				
				break;
			case R.id.btn_info:
                bundle = new Bundle();
                bundle.putString("device", "android");
                mFirebaseAnalytics.logEvent("更多資訊", bundle);

				intent = new Intent();
				intent.setClass(mContext, ResourceActivity.class);
				intent.putExtra("res_type", Globalvar.res_type_more);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onTaskCompleted(JSONObject json, Exception error) {
        if(error!=null){
            if (Globalvar.DEBUG)
            	Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
            else
            	Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
        }
        else{
        	try {
        		if (Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
        		if (Globalvar.DEBUG) Log.i(TAG, " json return: " + json);
				JSONObject json_error = json.getJSONObject("error");
				errorCode = json_error.getString("code");
				errorMessage = json_error.getString("message");
				errorToLogin = json_error.getBoolean("tologin");
				
        		// Decision table: tologin with an empty message goes straight to login. tologin
        		// with a message shows an alert, and its OK button then goes to login. Without
        		// tologin the content is loaded, and a non-empty message is also shown as an
        		// alert.
        		if(errorToLogin){
            		if(errorMessage.equals(""))
        				toLoginActivity();
            		else
            			createAlert();
        		}
        		else{
        			loadContent(json);
        			if(!errorMessage.equals(""))
        				createAlert();
    			}
			} catch (JSONException e) {
		        e.printStackTrace();
		        if (Globalvar.DEBUG) Log.i(TAG, "ERROR IS" + e);
			}	
        }		
	}
	
	/**
	 * Finishes the menu before starting LoginActivity so Back cannot return to it, unlike
	 * directToLoginActivity, which keeps the menu on the stack. Both pass an empty "class" extra.
	 */
	void toLoginActivity(){
		finish();
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("class", "");
		startActivity(intent);
	}

	void directToLoginActivity(){
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("class", "");
		startActivity(intent);
	}
	
	/**
	 * Reads the "data" object. Each badge key that is present sets its counter's text, and each
	 * missing key hides the counter. allow_edit_member_profile falls back to "0" when absent. A
	 * JSONException, for example when "data" is missing, stops the remaining steps, while the
	 * steps already done stay applied.
	 */
	void loadContent(JSONObject json){
		try {
			JSONObject json_data = json.getJSONObject("data");
			if(json_data.has("num_notice"))
	   			num_count_notice.setText(json_data.getString("num_notice"));
			else
				num_count_notice.setVisibility(View.GONE);
			if(json_data.has("num_news"))
	            num_count_news.setText(json_data.getString("num_news")); 
			else
				num_count_news.setVisibility(View.GONE);
			if(json_data.has("num_res_1"))
	            num_count_res_1.setText(json_data.getString("num_res_1")); 
			else
				num_count_res_1.setVisibility(View.GONE);
			if(json_data.has("num_res_3"))
	            num_count_res_3.setText(json_data.getString("num_res_3")); 
			else
				num_count_res_3.setVisibility(View.GONE);

			if(json_data.has("allow_edit_member_profile"))
				Globalvar.edit_member_profile = json_data.getString("allow_edit_member_profile");
			else
				Globalvar.edit_member_profile = "0";

			// The banner is replaced only when banner_img is present and not empty. Glide first
			// shows a thumbnail at 0.5 of full size and then the full image in the same view.
			if (json_data.has("banner_img") && !json_data.getString("banner_img").equals("") &&json_data.getString("banner_img") != null) {
				Glide.with(this).load(json_data.getString("banner_img")).thumbnail(0.5f).into(appBannerImageView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
	        if (Globalvar.DEBUG) Log.i(TAG, "ERROR IS" + e);
		} 		
	}
	
	/**
	 * Shows errorMessage with a single OK button. After the dialog is dismissed, a true
	 * errorToLogin also finishes the menu and opens login.
	 */
	void createAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(errorMessage)
			.setNeutralButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			        if(errorToLogin)
			        	toLoginActivity();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();	
	}

	private void setAppBanner (){
	}

	private String mbannerImgLink;
	String bannerImg = "";
	/**
	 * Read and write external storage, requested together in onCreate on Android 6.0 and above.
	 */
	private String PERMISSIONS[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

	private void checkAppBannerLastModification (String bannerLastModification, String updateUrl){
		mDbHelper.open("read");
		String updateDate = mDbHelper.getBannerUpdateTime();
		mDbHelper.close();

		if (updateDate == null) {
			updateAppBannerSetting(bannerLastModification, updateUrl);
		}else {
			if (updateDate.equals(bannerLastModification)) {
				if (Globalvar.DEBUG) Log.d(TAG, "checkAppBannerLastModification do nothing");
				File file = new File(Globalvar.AppImages.APP_IMAGE_FULLPATH, "app_banner.png");
				if (!file.exists()){
					updateAppBannerSetting(bannerLastModification, updateUrl);
				}
			}else{
				updateAppBannerSetting(bannerLastModification, updateUrl);
			}
		}
	}
	private void updateAppBannerSetting (String bannerLastModification, String updateUrl){
		if (Globalvar.DEBUG) Log.d(TAG, "updateAppBannerSetting: "+bannerLastModification+"\nlink: "+updateUrl);
		mDbHelper.open("write");
		mDbHelper.updateAppBannerUpdateTime(bannerLastModification);
		mDbHelper.close();

		downloadAppBanner( updateUrl);
	}
	private void downloadAppBanner (String url){
		if (Globalvar.DEBUG) Log.d(TAG, "downloadAppBanner: "+url);
		mbannerImgLink = url;

// check permission
		if (ContextCompat.checkSelfPermission(MenuActivtiy.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (Globalvar.DEBUG) Log.d(TAG, "checkSelfPermission: "+url);

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(MenuActivtiy.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				if (Globalvar.DEBUG) Log.d(TAG, "shouldShowRequestPermissionRationale: "+url);

			} else {

				// No explanation needed, we can request the permission.
				if (Globalvar.DEBUG) Log.d(TAG, "requestPermissions: "+url);

				ActivityCompat.requestPermissions(MenuActivtiy.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						23);

			}
		} else {
			if (Globalvar.DEBUG) Log.d(TAG, "else checkSelfPermission: "+url);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				doDownload(mbannerImgLink, "app_banner.png");
				setAppBanner();
			} else {
				doDownload(mbannerImgLink, "app_banner.png");
				setAppBanner();
			}

		}

	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		// Only request code 23 is handled. It downloads the link saved in mbannerImgLink to
		// app_banner.png, and both version branches do the same thing.
		switch (requestCode) {
			case 23 : {
				if (Globalvar.DEBUG) Log.d(TAG, " onRequestPermissionsResult: ");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					doDownload(mbannerImgLink, "app_banner.png");
					setAppBanner();
				} else {
					doDownload(mbannerImgLink, "app_banner.png");
					setAppBanner();
				}
			}
		}
	}

	/**
	 * On a new thread, makes sure the image directory exists, copies the URL's body into that
	 * directory under the given name (replacing any older file), and then posts setAppBanner to
	 * the UI thread. Any exception, for example when the directory cannot be created and the file
	 * cannot be opened, is only logged.
	 */
	protected void doDownload(final String urlLink, final String name) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// directory to save the downloaded file in
				File file = new File(Globalvar.AppImages.APP_IMAGE_FULLPATH);
				if (!file.exists()) {
					if (Globalvar.DEBUG) Log.d(TAG, "need to create directory");
					file.mkdirs();
					if (!file.exists())
						if (Globalvar.DEBUG) Log.d(TAG, "cannot create????");
				}
				try {
					URL url = new URL(urlLink);
					if (Globalvar.DEBUG) Log.i(TAG, "File name is " + name);
					if (Globalvar.DEBUG) Log.i(TAG, "File URL is " + url);
					URLConnection conexion = url.openConnection();
					conexion.connect();
					int lenghtOfFile = conexion.getContentLength();
					//downlod the file
					InputStream input = new BufferedInputStream(url.openStream());
					OutputStream output = new FileOutputStream(file + "/" + name);
					byte data[] = new byte[1024];
					int count = 0;

					// read returns -1 at the end of the stream. Only count bytes are written
					// because the last chunk can be short: a 2500-byte file arrives as 1024, 1024
					// and 452.
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);

					}
					output.flush();
					//close streams
					output.close();
					input.close();
					// setAppBanner runs on the UI thread because this code is still on the
					// download thread, and Android views may only be changed from the UI thread.
					MenuActivtiy.this.runOnUiThread(new Runnable() {
						public void run() {
							setAppBanner();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					if (Globalvar.DEBUG) Log.i(TAG, "ERROR IS" + e);
				}
			}
		};
		thread.start();
	}
    
}
