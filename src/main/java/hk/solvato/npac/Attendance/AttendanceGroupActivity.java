/*
 * Shows the attendance groups loaded from the server and opens a detail screen for the one the
 * user taps. Each onResume calls loadData, which sends device and session parameters through
 * downloadJson, and the reply comes back in onTaskCompleted. That callback reads the reply's
 * "error" object and either goes to LoginActivity, shows an alert, or builds the list through
 * loadContent and loadListView. The tapped group and its index are kept in Globalvar, so the
 * detail screen reads them from there and this list scrolls back to the same row on return.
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

public class AttendanceGroupActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted
{
    private Context mContext = this;
    private String TAG = "AttendanceGroupActivity";

    private ArrayList<AttendanceGroup> mListContent;
    private AttendanceGroupListAdapter mAdatper;
    private ListView mListView;

    private ImageView imageView_notice;


    /**
     * Fields from the last reply's "error" object; createAlert's button reads errorToLogin when it
     * is pressed, so these must be set before createAlert is called.
     */
    String errorCode ;
    String errorMessage;
    Boolean errorToLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Globalvar.DEBUG) Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_group_layout);

        mListView = (ListView)findViewById(R.id.listView_group);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.attendance_group);

    }

    @Override
    protected void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
        // Loading here rather than in onCreate reloads the list each time the user comes back from
        // the detail screen.
        loadData();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }


    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The request runs asynchronously and its result arrives in onTaskCompleted; if building the
     * request throws, the error is only logged and the current list stays as it is.
     */
    public void loadData()
    {
        if(Globalvar.DEBUG) Log.d(TAG,"loadData()");
        try {
            String url = Globalvar.SERVER_GROUP_LIST;
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("device_type","android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("type", "group"));


            if(Globalvar.DEBUG) Log.d(TAG, "url=" + url);
            new downloadJson(mContext, this, url, params).execute();
        } catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Needs mListContent to be set first, or the size call throws; a new adapter is made on each
     * load so the view shows the new list.
     */
    public void loadListView()
    {
        if(Globalvar.DEBUG) Log.d(TAG,"loadListView(): "+ mListContent.size());
        mAdatper = new AttendanceGroupListAdapter(mContext, mListContent);
        mListView.setAdapter(mAdatper);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen group goes to the detail activity through these Globalvar fields, not
                // through Intent extras.
                Globalvar.lastAttendanceGroupIndex = position;
                Globalvar.attendance_group_pkey = mListContent.get(position).group_pkey;
                Globalvar.selectedAttendanceGroup = mListContent.get(position);
                Intent _intent = new Intent();
                _intent.setClass(mContext, AttendanceGroupDetailActivity.class);
                startActivity(_intent);
            }
        });

        // Scrolls back to the last tapped row only while it is still in range; for example, a
        // saved index of 5 with only 3 groups skips the scroll.
        if(Globalvar.lastAttendanceGroupIndex < this.mListContent.size()) mListView.setSelection(Globalvar.lastAttendanceGroupIndex);
    }

    @Override
    public void onTaskCompleted(JSONObject jsonObject, Exception e){
        // On a network failure debug builds show the exception text and other builds a generic
        // message; the list is left unchanged.
        if(e!=null) {
            if(Globalvar.DEBUG) Toast.makeText(this, e.toString(),Toast.LENGTH_LONG).show();
            else Toast.makeText(this, getResources().getString(R.string.network_problem),Toast.LENGTH_LONG).show();
        }else {
            try {
                if(Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
                if(Globalvar.DEBUG) Log.i(TAG, " json return: " + jsonObject);

                //get error code and json check (1. to login or not, 2. error to alert or not 3. success to load data)
                JSONObject errorObject = jsonObject.getJSONObject("error");
                // A missing key throws JSONException, which is caught below with no message to the
                // user.
                errorCode = errorObject.getString("code");
                errorMessage = errorObject.getString("message");
                errorToLogin = errorObject.getBoolean("tologin");
                // With tologin set and an empty message the app goes straight to login, while a
                // message shows an alert whose OK then goes to login. Otherwise the data is loaded
                // first and any message is alerted after it.
                if(errorToLogin) {
                    if (errorMessage.equals("")) toLoginActivity();
                    else createAlert();
                } else {
                    loadContent(jsonObject);

                    if(!errorMessage.equals("")) {
                        createAlert();
                    }
                }
            } catch (JSONException error) {
                error.printStackTrace();
            }
        }
    }

    void toLoginActivity(){
        // Finishing first takes this screen off the back stack, so pressing back on the login
        // screen does not return here.
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("class","");
        startActivity(intent);
    }

    void loadContent(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // If "data" is missing, the throw comes before this line and the old list is kept. A
            // bad item partway through stops the loop before loadListView, so the view keeps its
            // old adapter.
            mListContent = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                AttendanceGroup group = CustomFunction.json_to_attendance_group(jsonArray.getJSONObject(i));
                mListContent.add(group);
            }
            loadListView();
        } catch (JSONException error) {
            error.printStackTrace();
        }
    }

    void createAlert(){
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(mContext);

        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setMessage(errorMessage)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (errorToLogin) toLoginActivity();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }
}
