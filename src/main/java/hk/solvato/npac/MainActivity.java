/*
 * Acts as the launch screen: it starts push registration, creates the local database and loads its
 * stored settings, reads the notification extras from the launching intent, then hands off and
 * finishes. When Globalvar.auto_login is 1 it also loads member data and forwards the notification
 * extras to LoginActivity; otherwise it opens MenuActivtiy with "skip" set, without those extras.
 */
package hk.solvato.npac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import hk.solvato.npac.function.GlobalFunction;
import hk.solvato.npac.member.LoginActivity;

public class MainActivity extends AppCompatActivity {
	private String TAG = "MainActivity";
	private Context mContext=this;

	private DataAdapter mDbHelper=null;
	
	private String notification_class = "";
	private String notification_source_pkey = "";
	
	//GCM
	private PushNotificationFCM gcm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		//startGCM
		try {
			// If push setup throws UnsupportedOperationException, the user sees an alert and
			// startup continues without it.
			gcm = new PushNotificationFCM(this);
			gcm.startGCM();
		} catch (UnsupportedOperationException e) {
			GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.app_name), "Your device doesn't support GCM service.", "OK");
		}
		
		if(Globalvar.DEBUG) Log.d(TAG, "GCM reg id: " + Globalvar.device_id);

		//Database Init
		mDbHelper = new DataAdapter(this);
		// The database is created before getDBSetting opens it, and settings are loaded before the
		// auto_login check below reads Globalvar.
		mDbHelper.createDatabase();
		
		//Get Database Setting
		getDBSetting();
		
		//Get Notification Args
		Intent gotIntent = getIntent();
		// getStringExtra returns null when the extra is absent, so these fields can become null
		// despite their "" initial values.
		notification_class = gotIntent.getStringExtra("class");
		notification_source_pkey = gotIntent.getStringExtra("source_pkey");
		if(Globalvar.DEBUG) Log.i(TAG, "notification: " + notification_class);
		if(Globalvar.DEBUG) Log.i(TAG, "notification_source_pkey: " + notification_source_pkey);
		
		//Decide to login or not
		if (Globalvar.auto_login == 1) {
			//Get Database Member
			getMemberData();
			GlobalFunction.get_general_json_var();
			
			//Start Login Activity
			Intent intent= new Intent();
			intent.setClass(mContext, LoginActivity.class);
			intent.putExtra("class", notification_class);
			intent.putExtra("source_pkey", notification_source_pkey);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so Back from the next screen does
			// not return here.
			finish();
		
		} else {
			GlobalFunction.get_general_json_var();
			skipLoginSteps();
		}
	}
	
	private void skipLoginSteps() {
		//go to menu, with skipLogin parameter
		Intent intent = new Intent(this, MenuActivtiy.class);
		intent.putExtra("skip", true);
		startActivity(intent);
		
		finish();
	}
	
	
	@Override
	protected void onResume(){
		Log.d(TAG, "onResume");
		super.onResume();
	}
	@Override
	protected void onDestroy(){
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}
		
	/**
	 * Each helper opens the database in "read" mode, runs one query and closes it again, so calls
	 * must stay in this open-query-close order.
	 */
	public void getDBSetting(){
		mDbHelper.open("read");
		mDbHelper.getSetting();
		mDbHelper.close();
	}
	public void getMemberData(){
		mDbHelper.open("read");
		mDbHelper.getMember();
		mDbHelper.close();
	}
}
