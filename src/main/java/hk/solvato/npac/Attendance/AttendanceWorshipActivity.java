/*
 * Shows the list of worships fetched from the server and opens the detail screen for the one
 * tapped. Every onResume sends a POST with the device and session fields, and this activity is
 * passed as the listener, so the reply arrives in onTaskCompleted. That method reads the reply's
 * error object into shared fields. Depending on tologin and whether the message is empty, it sends
 * the user to login, shows an alert, or builds the list through loadContent and loadListView. A
 * tap stores the chosen worship and its index in Globalvar, and the next load uses that index to
 * scroll back to the same row.
 */
package hk.solvato.npac.Attendance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import hk.solvato.npac.CustomFunction;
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

public class AttendanceWorshipActivity extends AppCompatActivity implements
        downloadJson.OnTaskCompleted {

    private ListView mListView;
    private ArrayList<AttendanceWorship> mListContent;
    private String TAG = "AttendanceWorshipActivity";
    private Context mContext=this;
    /**
     * Replaced by a new adapter on every successful load, not refreshed in place.
     */
    private AttendanceWorshipListAdapter mAdatper;
    private ImageView imageView_notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Globalvar.DEBUG)
            Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.worship_layout);

        mListView = (ListView) findViewById(R.id.listView_worship);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected, where android.R.id.home
        // simply finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.attendance_worship);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Loading in onResume rather than onCreate refetches the list every time the user comes
        // back, for example from the detail screen, so each return costs one request.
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
        }

        return super.onOptionsItemSelected(item);
    }

    public void  loadData(){
        if(Globalvar.DEBUG) Log.d(TAG, "loadData");
        downloadJson downloadJson = null;
        try {
            String requestURL = Globalvar.SERVER_WORSHIP_LIST;
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("device_type", "android"));
            // The session and device values come from Globalvar, so they must be set before this
            // screen opens for the server to see the current session.
            postParameters.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            postParameters.add(new BasicNameValuePair("versions", Globalvar.versions));
            postParameters.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));

            if (Globalvar.DEBUG)
                Log.d(TAG, "url="+requestURL);

            // Passing this activity as the OnTaskCompleted listener routes the reply, or its
            // exception, into onTaskCompleted.
            downloadJson = new downloadJson(mContext, this, requestURL, postParameters);
            downloadJson.execute();

        } catch (Exception e) {
            // A failure to start the request is only logged: no message is shown and the list
            // keeps its previous contents.
            Log.e(TAG, TAG + " download error ");
        }
    }

    public void loadListView(){
        if (Globalvar.DEBUG) Log.d(TAG, "loadListView(): " + mListContent.size());

        mAdatper = new AttendanceWorshipListAdapter(mContext, mListContent);

        mListView.setAdapter(mAdatper);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The detail screen is started only after all three globals are written; the
                // stored index is also what loadListView scrolls back to on the next load.
                Globalvar.lastAttendanceWorshipIndex=position;
                Globalvar.attendance_worship_pkey=mListContent.get(position).pkey;
                Globalvar.selectedAttendanceWorship=mListContent.get(position);

                Intent intent = new Intent();
                intent.setClass(mContext, AttendanceWorshipDetailActivity.class);
                startActivity(intent);

            }
        });

        // The bounds check keeps an index from a longer earlier list from being used; with 5
        // worships, a stored index of 3 scrolls to the fourth row, while 7 is ignored.
        if(Globalvar.lastAttendanceWorshipIndex<mListContent.size()) mListView.setSelection(Globalvar.lastAttendanceWorshipIndex);

    }

    /**
     * Process data after downloading data
     * output is json
     */
    @Override
    public void onTaskCompleted(JSONObject jsonObject, Exception e) {

        // On a transport error the method returns before any JSON is read; debug builds show the
        // exception text and release builds show the generic network message.
        if(e!=null) {
            if(Globalvar.DEBUG) Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            else Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            if (Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
            if (Globalvar.DEBUG) Log.i(TAG, " json return: " + jsonObject);

            // If the error object or any of its three keys is missing, a JSONException jumps to
            // the catch below, which only prints the trace, so the screen shows nothing new.
            JSONObject errorObject = jsonObject.getJSONObject("error");
            errorCode = errorObject.getString("code");
            errorMessage = errorObject.getString("message");
            errorToLogin = errorObject.getBoolean("tologin");

            // With tologin, an empty message sends the user straight to login, while a non-empty
            // message is shown first and login follows when OK is tapped. Without tologin, the
            // list is loaded, and a non-empty message is shown as a warning on top of it.
            if(errorToLogin){
                if(errorMessage.equals("")){
                    toLoginActivity();
                }
                else{
                    createAlert();
                }
            }
            else{
                loadContent(jsonObject);
                if(!errorMessage.equals("")) {
                    createAlert();
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * These fields are written by onTaskCompleted and read later by createAlert and its OK
     * handler, so each new reply overwrites what a dialog still open will act on.
     */
    String errorCode;
    String errorMessage;
    Boolean errorToLogin;

    void toLoginActivity() {
        // finish() only marks the activity to close, so the startActivity below still runs and
        // this screen is not left on the back stack.
        finish();
        Intent intent = new Intent(AttendanceWorshipActivity.this, LoginActivity.class);
        intent.putExtra("class", "");
        startActivity(intent);
    }

    void loadContent(JSONObject jsonObject){
        JSONArray jsonArray;
        try {
            jsonArray = jsonObject.getJSONArray("data");
            // A fresh list is built each time; if an element fails to parse, loadListView is
            // skipped and the old adapter keeps showing the previous list.
            mListContent = new ArrayList<>();

            for (int j = 0; j < jsonArray.length(); j++) {

                JSONObject obj = jsonArray.getJSONObject(j);
                // CustomFunction.json_to_attendance_worship does the field-by-field conversion of
                // each array element.
                AttendanceWorship attendanceWorship = CustomFunction.json_to_attendance_worship(obj);
                mListContent.add(attendanceWorship);

            }
            loadListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void createAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder
                .setMessage(errorMessage)
                .setNeutralButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();

                        // errorToLogin is read when OK is tapped, not when the dialog was built,
                        // so it reflects the latest reply at that moment.
                        if(errorToLogin){
                            toLoginActivity();
                        }
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
