/*
 * Runs the member sign-in screen: it checks the typed account and password, posts login or
 * password-reset requests through downloadJson, and handles each JSON reply in onTaskCompleted.
 * The `task` field tells that handler which reply it is reading, and each request's callback sets
 * `task` before delegating. When Globalvar.auto_login is 1, onCreate logs in at once with the
 * stored login_ini token. Otherwise the screen requests the main settings, whose banner time and
 * link may lead to a background download of the banner image. A successful login stores session
 * values in Globalvar and the local database, then opens the menu or the screen named by the
 * launching notification.
 */
package hk.solvato.npac.member;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.solvato.npac.Attendance.AttendanceWorshipDetailActivity;
import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.ImageLoader;
import hk.solvato.npac.MenuActivtiy;
import hk.solvato.npac.News.NewsDetailsActivity;
import hk.solvato.npac.Notices.NoticeDetailsActivity;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.function.GlobalFunction;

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

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, downloadJson.OnTaskCompleted{
	private Context mContext=this;
	private String TAG = "LoginActivity";

	private Button btnLogin, btnReg, btnForgetPwd;
	private TextView skipLoginStepTv;
	private CheckBox checkBoxAutoLogin;
	private EditText edAcc, edPwd;
	String errorMessage;
	String errorCode;
	Boolean errorToLogin;


	/**
	 * Holds which request's reply onTaskCompleted handles: 0 for none, or LOGIN, FROGET_PWD or
	 * SETTING. It is reset to 0 after LOGIN and FROGET_PWD replies are handled.
	 */
	private int task = 0;
	//会员登陆
	private final int LOGIN = 1;
	private final int FROGET_PWD = 2;
	private final int SETTING = 3;


	private DataAdapter mDbHelper = null;

	private ImageView appBannerImageView;
	ImageLoader il;
	private String mbannerImgLink;
	/**
	 * Filled from the launching intent's extras and read after a successful login to choose the
	 * next screen.
	 */
	private String notification_class = "";
	private String notification_source_pkey = "";

	protected void onCreate(Bundle savedInstanceState) {
		if(Globalvar.DEBUG)Log.i(TAG,"onCreate");
		super.onCreate(savedInstanceState);


		setContentView(R.layout.login_layout);

		// initiate database
		mDbHelper = new DataAdapter(this);
		// The database must be created here, before saveMembertoDB or the banner methods open it.
		mDbHelper.createDatabase();

		btnReg = (Button)findViewById(R.id.btnReg);
		btnLogin = (Button)findViewById(R.id.btnLogin);
		btnForgetPwd = (Button)findViewById(R.id.btnForgetPwd);
		skipLoginStepTv = (TextView)findViewById(R.id.skip_login_steps);

		checkBoxAutoLogin = (CheckBox)findViewById(R.id.checkBoxAutoLogin);
		edAcc = (EditText)findViewById(R.id.edAcc);
		edPwd = (EditText)findViewById(R.id.edPwd);


		btnReg.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnForgetPwd.setOnClickListener(this);
		skipLoginStepTv.setOnClickListener(this);

		appBannerImageView = (ImageView) findViewById(R.id.appBannerImageView);

		il=new ImageLoader(this);
		setAppBanner();

		// check if it is launch from notification
		if(getIntent().getExtras() == null) {
			notification_class = "";
			notification_source_pkey = "";
		}else {
			Intent receivedIntent = getIntent();
			// When extras exist but these keys are missing, both fields become null;
			// loadContentLogin checks notification_class for null before comparing it.
			notification_class = receivedIntent.getStringExtra("class");
			notification_source_pkey = receivedIntent.getStringExtra("source_pkey");
		}

		edAcc.clearFocus();
		edPwd.clearFocus();

		//開啓自動登入
		if(Globalvar.auto_login==1) {
			// Only the account is filled in; edPwd stays empty, so submitJSON sends the stored
			// token and loadContentLogin keeps the saved password.
			edAcc.setText(Globalvar.login_id);
			submitJSON();//直接以auto_login方式登入，並直接登入
		}else{
			loadData();
		}
	}

	// onResume is called whenever this activity pops to the top. i.e after logout;
	protected void onResume() {
	    //Assured, we are always with the latest data
		Log.d(TAG,"onResume");
		super.onResume();

		// Refreshes the main settings and banner each time the screen returns to the front, unless
		// an auto-login is in progress.
		if(Globalvar.auto_login==0) {
			loadData();
		}
	}

	protected void onDestroy() {
		Log.d(TAG,"onDestroy");

		super.onDestroy();

	}



	public String checkInput(int type){
		String error="";

		String acc=edAcc.getText().toString();

		if( !acc.contains("@") || !acc.contains(".") || (acc.length() < 8)){
			error += getResources().getString(R.string.login_acc_error);
		}

		String pwd=edPwd.getText().toString();
		if (type == LOGIN) {
			if (pwd.length() < 6) {
				error += getResources().getString(R.string.login_pwd_error);
			}
		}

		return error;
	}

	public void submitJSON(){
		String url="";

		try {
			url=Globalvar.SERVER_MEMBER_LOGIN;
			ArrayList<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("login_id", edAcc.getText().toString()));
			// An auto-login sends the saved login_ini token in place of a password.
			if(Globalvar.auto_login==1 ) {
				params.add(new BasicNameValuePair("login_ini", Globalvar.login_ini));
			}else{
				params.add(new BasicNameValuePair("login_pwd", edPwd.getText().toString()));
			}
			// Asks the server to keep auto-login on when the box is ticked or when this request is
			// itself an auto-login.
			if((checkBoxAutoLogin.isChecked()==true) || (Globalvar.auto_login==1) ){
				params.add(new BasicNameValuePair("is_allow_auto_login", "1"));
			}else{
				params.add(new BasicNameValuePair("is_allow_auto_login", "0"));
			}
			params.add(new BasicNameValuePair("device_type", "android"));
			params.add(new BasicNameValuePair("versions", Globalvar.versions));
			params.add(new BasicNameValuePair("device_id", Globalvar.device_id));

			if(Globalvar.DEBUG) Log.e(TAG, "url=" + url);

			// The callback sets `task` again just before handling the reply. This keeps the
			// handler on the login branch even if another request has since changed `task`.
			new downloadJson(mContext, (json, e) -> { task = LOGIN; onTaskCompleted(json, e); }, url, params).execute();

			task = LOGIN;
		} catch (Exception e) {
			Log.e(TAG, TAG+" download error ");
		}

	}

	public void submitForgetPwdJSON(){
		String url="";

		try {
			url=Globalvar.SERVER_MEMBER_FORGET_PWD;
			ArrayList<NameValuePair> params = new ArrayList<>();
			// Only the account is sent, under rlogin_id; the server's data.msg is then shown in a
			// dialog.
			params.add(new BasicNameValuePair("rlogin_id", edAcc.getText().toString()));
			params.add(new BasicNameValuePair("device_type", "android"));
			params.add(new BasicNameValuePair("versions", Globalvar.versions));
			params.add(new BasicNameValuePair("device_id", Globalvar.device_id));

			if(Globalvar.DEBUG) Log.d(TAG, "url=" + url);

			new downloadJson(mContext, (json, e) -> { task = FROGET_PWD; onTaskCompleted(json, e); }, url, params).execute();
			task = FROGET_PWD;

		} catch (Exception e) {
			Log.e(TAG, TAG+" download error ");
		}

	}

	/**
	 * Writes the current Globalvar member values and the auto-login flag. It must run after
	 * loadContentLogin has copied the server values into Globalvar.
	 */
	public void saveMembertoDB(){

		mDbHelper.open("write");
		mDbHelper.updateMember(Globalvar.login_id, Globalvar.password, Globalvar.login_ini,Globalvar.receive_notification);
		mDbHelper.updateSetting(Globalvar.auto_login);
		mDbHelper.close();
	}

	@Override
	public void onClick(View v) {
		String message;

		switch (v.getId()) {
			case R.id.btnReg:
				//登記
				Intent intent=new Intent();
				intent.setClass(mContext, RegActivity.class);
				startActivity(intent);

				break;
			case R.id.btnLogin:
				message=checkInput(LOGIN);
				if(message.equals("")){
					submitJSON();
				}else{
					GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.login_title),
							message,
							"OK");
				}

				break;
			case R.id.btnForgetPwd:
				message = checkInput(FROGET_PWD);
				if(message.equals("")){
					submitForgetPwdJSON();
				}else{
					GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.login_title),
							message,
							"OK");
				}

				break;
			// Opens the menu with the "skip" extra and without finishing this screen, so Back
			// returns to the login form.
			case R.id.skip_login_steps: // not login, just quick guide to use app

				skipLoginSteps();
				break;
			default:
				break;
		}

	}

	private void skipLoginSteps() {
		Intent i = new Intent(LoginActivity.this, MenuActivtiy.class);
		i.putExtra("skip", true);
		startActivity(i);
	}

	// onTaskCompleted is invoked when the API call has finished
	@Override
	public void onTaskCompleted(JSONObject result, Exception e) {

		// On a network failure, a non-debug build also clears auto_login for a login request. The
		// next onResume then loads the settings instead of expecting an auto-login.
		if(e!=null) {
			//除錯模式，顯示錯誤訊息
			if(Globalvar.DEBUG) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						LoginActivity.this,
						getResources().getString(R.string.network_problem),
						Toast.LENGTH_LONG).show();

				if(task==LOGIN) {
					Globalvar.auto_login=0;
				}
			}
			return;
		}

		// Login replies carry error.code, error.message and error.tologin. When tologin is true,
		// auto-login is cleared and the message, if any, is shown. When it is false, an empty
		// message means the data is read as a login result, and a non-empty message clears
		// auto-login and shows the alert.
		if(task==LOGIN){
			try {
				if(Globalvar.DEBUG)Log.i(TAG," json return: "+result);
				JSONObject errorObject = result.getJSONObject("error");
				errorCode = errorObject.getString("code");
				errorMessage = errorObject.getString("message");
				errorToLogin = errorObject.getBoolean("tologin");

				if(errorToLogin) {
					Globalvar.auto_login=0;
					if (errorMessage.equals("")) {
						toLoginActivity();
					} else {
						createAlert();
					}
				}else{
					if (errorMessage.equals("")) {
						loadContentLogin(result);
					} else {
						Globalvar.auto_login=0;
						createAlert();
					}

				}

			} catch (JSONException ex) {
				// A reply that is not in the expected shape also turns auto-login off.
				Globalvar.auto_login=0;
				ex.printStackTrace();
			}
			task=0;
		}else if(task==FROGET_PWD){
			try {
				JSONObject data = result.getJSONObject("data");
				GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.forget_pwd),data.getString("msg"), "OK");

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			task=0;

		}else if(task==SETTING){
			try {

				if(Globalvar.DEBUG)Log.i(TAG,"onTaskCompleted");

				if(Globalvar.DEBUG)Log.i(TAG," json return: "+result);
				JSONObject errorObject = result.getJSONObject("error");
				errorCode = errorObject.getString("code");
				errorMessage = errorObject.getString("message");
				errorToLogin = errorObject.getBoolean("tologin");

				if(errorToLogin) {
					if (errorMessage.equals("")) {
						toLoginActivity();
					} else {
						createAlert();
					}
				}else{
					loadContent(result);

					if (!errorMessage.equals("")) {
						createAlert();
					}
				}
				task=0;

			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}


	}


	void loadContentLogin(JSONObject result) {
		try {
			JSONObject data= result.getJSONObject("data");
			// if login succeeded, move to next screen
			String resultMsg=data.getString("result");
			// The session values come from the server. The password is replaced only when the
			// field is non-empty, which keeps the saved one during an auto-login.
			if (resultMsg.equals("success")) {
				Globalvar.login_ini=data.getString("login_ini");
				Globalvar.auto_login=data.getInt("auto_login");
				Globalvar.receive_notification=data.getInt("receive_notification");
				Globalvar.login_id=edAcc.getText().toString();
				if(edPwd.length()>0) Globalvar.password=edPwd.getText().toString();
				Globalvar.php_session_id=data.getString("PHPSESSID");
				//讀取系統系統設定
				GlobalFunction.get_general_json_var();

				saveMembertoDB();

				Intent intent=new Intent();
				// A "news", "notice" or "attend" class opens that detail screen, with the
				// notification's source_pkey stored in Globalvar. Any other value, including "" or
				// null, opens the menu.
				if(notification_class!=null && notification_class.equals("news")){
					Globalvar.news_pkey=notification_source_pkey;
					intent.setClass(mContext, NewsDetailsActivity.class);
					Globalvar.lastNewsIndex = 0;

				}else if(notification_class!=null && notification_class.equals("notice")){
					Globalvar.lastNoticeIndex = 0;
					Globalvar.notice_pkey=notification_source_pkey;
					intent.setClass(mContext, NoticeDetailsActivity.class);
				}else if(notification_class!=null && notification_class.equals("attend")){
					Globalvar.attendance_worship_pkey = notification_source_pkey;
					intent.setClass(mContext, AttendanceWorshipDetailActivity.class);
				}else {
					intent.setClass(mContext, MenuActivtiy.class);
				}
				startActivity(intent);
				// Removes the login screen from the back stack once the next screen has started.
				finish();

			} else {
				GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.login_title),data.getString("msg"), "OK");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Shows errorMessage from the last parsed reply. When OK is pressed, errorToLogin is read
	 * again to decide whether to call toLoginActivity.
	 */
	void createAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(errorMessage)
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						if(errorToLogin){
							toLoginActivity();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}


	//************************
	//Global Var Setting
	//************************
	public void loadData(){
		if(Globalvar.DEBUG)Log.d(TAG,"loadData()");
		try {
			String url=Globalvar.SERVER_MAIN_SETTING;

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_type", "android"));
			params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
			params.add(new BasicNameValuePair("versions", Globalvar.versions));
			params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));

			// The callback also sets SETTING before delegating, so the reply is handled as
			// settings whatever `task` holds by then.
			task=SETTING;

			if(Globalvar.DEBUG)Log.d(TAG, "url=" + url);
			downloadJson downloadJson=new downloadJson(mContext,(json, e) -> { task = SETTING; onTaskCompleted(json, e); },url,params);
			downloadJson.execute();

		} catch (Exception e) {
			Log.e(TAG, TAG+" download error ");
		}

	}
	void loadContent(JSONObject result) {

		try {
			JSONObject data = result.getJSONObject("data");

			// load new banner info
			if (data.has ("banner_update_time") && data.has("banner_img")) {
				if (!data.getString("banner_img").equals("") && data.getString("banner_img") != null) {
					checkAppBannerLastModification(data.getString("banner_update_time"), data.getString("banner_img"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Downloads the banner when no time is stored, when the stored time differs from `time`, or
	 * when the times match but app_banner.png is missing. For example, a stored time equal to the
	 * server's, with the file present, leads to no download.
	 */
	private void checkAppBannerLastModification(String time, String imagePath) {

		mDbHelper.open("read");
		String bannerUpdateTime = mDbHelper.getBannerUpdateTime();
		mDbHelper.close();

		if (bannerUpdateTime != null) {
			if(bannerUpdateTime.equals(time)){
				if(Globalvar.DEBUG)Log.d(TAG, "checkAppBannerLastModification do nothing");
				// no new banner, check if file is removed
				File file = new File(Globalvar.AppImages.APP_IMAGE_FULLPATH, "app_banner.png");
				if(!file.exists()){
					updateAppBannerSetting(time, imagePath);
				}

			} else {
				updateAppBannerSetting(time, imagePath);
			}

		} else {
			updateAppBannerSetting(time, imagePath);
		}

	}


	/**
	 * The new time is stored before the download starts. The missing-file check in
	 * checkAppBannerLastModification still triggers a download when the file was never written.
	 */
	private void updateAppBannerSetting(String updateTime, String imageLink){

		if(Globalvar.DEBUG)Log.d(TAG, "updateAppBannerSetting: "+updateTime+"\nlink: "+imageLink);

		mDbHelper.open("write");
		mDbHelper.updateAppBannerUpdateTime(updateTime);
		mDbHelper.close();

		downloadAppBanner(imageLink);

	}


	//Download banner image
	private void downloadAppBanner(String imagePath) {
		if(Globalvar.DEBUG)Log.d(TAG, "downloadAppBanner: "+imagePath);

		// The link is kept in a field so that onRequestPermissionsResult can start the download
		// after the asynchronous permission request.
		mbannerImgLink = imagePath;

		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if(Globalvar.DEBUG)Log.d(TAG, "checkSelfPermission: "+imagePath);

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				if(Globalvar.DEBUG)Log.d(TAG, "shouldShowRequestPermissionRationale: "+imagePath);
			}else {
				if(Globalvar.DEBUG)Log.d(TAG, "requestPermissions: "+imagePath);
				// Request code 23 is the value that onRequestPermissionsResult matches.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						23);
			}
		} else {
			if(Globalvar.DEBUG)Log.d(TAG, "else checkSelfPermission: "+imagePath);
			doDownload(mbannerImgLink, "app_banner.png");
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 23:

				if(Globalvar.DEBUG) Log.d(TAG, " onRequestPermissionsResult: ");

				doDownload(mbannerImgLink, "app_banner.png");
				break;
		}
	}

	/**
	 * Shows the saved banner file if it exists, or a grey placeholder drawable if it does not.
	 */
	private void setAppBanner(){
		File file = new File(Globalvar.AppImages.APP_IMAGE_FULLPATH, "app_banner.png");
		if (file.exists()) {
			appBannerImageView.setImageBitmap(il.GetImageFromSD(mContext,"app_banner.png"));
		}else{
			if(Globalvar.DEBUG)Log.d(TAG, "app banner not exists");
			appBannerImageView.setImageDrawable(getResources().getDrawable(R.drawable.banner_grey));
		}

	}

	protected void doDownload(final String link, final String fileName) {

		// The network and file I/O run on a separate thread, off the UI thread.
		new Thread() {
			public void run() {

				File file = new File(Globalvar.AppImages.APP_IMAGE_FULLPATH);
				// have the object build the directory structure, if needed.
				if (!file.exists()) {
					if(Globalvar.DEBUG)Log.d(TAG, "need to create directory");
					file.mkdirs();
					if (!file.exists()) {
						if(Globalvar.DEBUG)Log.d(TAG, "cannot create????");
					}
				}
				try {

					URL url = new URL(link);
					if(Globalvar.DEBUG)Log.i(TAG, "File name is "+fileName);
					if(Globalvar.DEBUG)Log.i(TAG, "File URL is "+url);

					/* Open a connection to that URL. */
					URLConnection ucon = url.openConnection();
					ucon.connect();
					ucon.getContentLength();

					InputStream is = new BufferedInputStream(url.openStream());
					OutputStream os = new FileOutputStream(file+"/"+fileName);



					byte data[] = new byte[1024];
					int current = 0;

					// Copies up to 1024 bytes at a time until read returns -1 at the end of the
					// stream.
					while ((current = is.read(data)) != -1) {
						os.write(data, 0, current);
					}
						os.flush();
					os.close();
					is.close();

					// setAppBanner touches a view, so it is posted back to the UI thread after the
					// file is written.
					runOnUiThread(new Runnable() {
						public void run() {
							setAppBanner();
						}
					});


				} catch (Exception e) {
					e.printStackTrace();	
					if(Globalvar.DEBUG) Log.i(TAG, "ERROR IS"+e);
				}
			}
		}.start();
	}
	
	void toLoginActivity(){
		
	}

}
