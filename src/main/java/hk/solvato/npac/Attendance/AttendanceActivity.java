/*
 * Shows an attendance menu with two buttons that open the worship and group attendance screens,
 * plus an action-bar item that opens the alarm setting screen. On every resume it rebinds the
 * buttons and sends device and session fields to the group-list URL through downloadJson, which
 * calls onTaskCompleted with the parsed reply. The reply's "error" object picks the path: tologin
 * true sends the user to LoginActivity, at once when the message is empty or after an alert
 * otherwise. With tologin false, the "data" array decides whether the group button shows, and a
 * non-empty message still raises an alert.
 */
package hk.solvato.npac.Attendance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.member.LoginActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted{

    private Context mContext = this;
    private String TAG = "AttendanceActivity";

    Button worshipBtn;
    Button groupBtn;

    //for json return use
    String errorCode;
    String errorMessage;
    /**
     * Set from each reply and read again inside the alert's OK handler, so the dialog acts on the
     * most recent reply rather than the one that opened it.
     */
    Boolean errorToLogin;

    @Override
    protected void onCreate(Bundle bundle) {
        if (Globalvar.DEBUG) {
            Log.i(TAG, "onCreate");
        }
        super.onCreate(bundle);
        setContentView(R.layout.attendance_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();


        // Views are looked up and listeners attached on every resume, and loadData below runs each
        // time too, so the group list is fetched again whenever the screen returns to the front.
        worshipBtn = (Button)findViewById(R.id.btn_worship);
        groupBtn = (Button)findViewById(R.id.btn_group);

        worshipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(mContext, AttendanceWorshipActivity.class);
                startActivity(i);
            }
        });

        groupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(mContext, AttendanceGroupActivity.class);
                startActivity(i);
            }
        });

        // The request is asynchronous, so the group button keeps its layout visibility until
        // loadContent runs with the reply.
        loadData();


    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up simply finishes this activity instead of navigating to a declared parent.
            finish();
            return true;
        }
        else if (id == R.id.action_alarm) {
            Intent i = new Intent();
            i.setClass(mContext, AttendanceAlarmSettingActivity.class);
            startActivity(i);

            return true;
        }



        return super.onOptionsItemSelected(item);
    }
    public void loadData() {
        if (Globalvar.DEBUG) { Log.d(TAG, "loadData()"); }

        // The try only covers building and starting the task; network and parse failures arrive
        // later through onTaskCompleted with a non-null exception.
        try {
            String url = Globalvar.SERVER_GROUP_LIST;


            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("type", "group"));
            if (Globalvar.DEBUG) { Log.d(TAG, "url=" + url); }
            new downloadJson(mContext, this, url, params).execute();


        }
        catch (Exception e){
            Log.e(TAG, TAG + " download error ");
        }
    }
    @Override
    public void onTaskCompleted(JSONObject json, Exception e) {
        // A failure from downloadJson carries either the caught exception's text or "JSON return
        // null"; json is null here, so the method must return before reading it.
        if (e != null) {
            if (Globalvar.DEBUG) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            }
            return;
        }
        try {
            if (Globalvar.DEBUG) { Log.i(TAG, "onTaskCompleted"); }
            if (Globalvar.DEBUG) { Log.i(TAG, " json return: " + json); }

            // Any of these four reads throws JSONException when a key is missing or has the wrong
            // type; the catch below then leaves the screen unchanged with no message.
            JSONObject errObj = json.getJSONObject("error");
            errorCode = errObj.getString("code");
            errorMessage = errObj.getString("message");
            errorToLogin = errObj.getBoolean("tologin");

            // Example: tologin true with an empty message opens login straight away; tologin true
            // with any message shows the alert first, and its OK button opens login.
            if(errorToLogin)
            {
                if (errorMessage.equals("")) {
                    toLoginActivity();
                }
                else
                {
                    createAlert();
                }
            }
            else {

                // Content is applied before the alert so the screen behind the dialog already
                // reflects the reply.
                loadContent(json);
                if (!errorMessage.equals(""))
                    createAlert();
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    void toLoginActivity (){
        // Finishing before starting login removes this screen from the back stack, so Back from
        // login does not return here.
        finish();
        Intent intent_login = new Intent(this, LoginActivity.class);
        intent_login.putExtra("class", "");
        startActivity(intent_login);
    }
    void loadContent(JSONObject json)
    {
        try {
            // Only the array length is used: an empty array sets GONE, which also frees the
            // button's space, and one or more entries sets VISIBLE. A missing "data" key leaves
            // visibility as it was.
            JSONArray data = json.getJSONArray("data");
            if(data.length()>0) {
                groupBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                groupBtn.setVisibility(View.GONE);
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    void  createAlert()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        // set dialog message
        alertDialogBuilder
            .setMessage(errorMessage)
            .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // After closing, only a reply that asked for login moves on; other messages
                    // just dismiss.
                    dialog.cancel();
                    if(errorToLogin)
                    {
                        toLoginActivity();
                    }
                }
            });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

}
