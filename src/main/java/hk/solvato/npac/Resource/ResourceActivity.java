/*
 * Shows a list of resource entries fetched from the server for one resource type, and opens a
 * detail screen for the entry the user taps. The type arrives as the res_type intent extra and
 * decides the icon, the title and which list endpoint is called. Each onResume starts a
 * downloadJson request. Its reply comes back through onTaskCompleted, which reads the reply's
 * error object into fields shared with createAlert and toLoginActivity, and otherwise rebuilds the
 * list through loadContent and loadListView. Tapping an entry stores its index and pkey in
 * Globalvar, and the detail screen reads that pkey to fetch the entry.
 */
package hk.solvato.npac.Resource;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import hk.solvato.npac.CustomFunction;
import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.Notices.Notice;
import hk.solvato.npac.Notices.NoticeListAdapter;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.member.LoginActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted {

    private Context mContext = this;
    private String TAG = "NewActivity";
    /**
     * Identifies which request the next onTaskCompleted reply answers. loadData sets it to
     * CONTENT_LIST before each download, and that is the only case onTaskCompleted handles.
     */
    private int task = 0;
    private final int CONTENT_LIST = 2;

    private ListView mListView;
    private ArrayList<Notice> mListContent;
    private NoticeListAdapter mAdatper;
    private Spinner spinner_category;
    private ImageView imageView_notice;
    private LinearLayout ll_category;
    // database
    private DataAdapter mDbHelper = null;

    // res_type
    private String res_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Globalvar.DEBUG)Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_layout);

        // load extra
        res_type = getIntent().getExtras().getString("res_type");

        // load database
        mDbHelper = new DataAdapter(this);
        // The database must be ready before toLoginActivity opens it to store the cleared
        // auto-login setting.
        mDbHelper.createDatabase();

        mListView = (ListView)findViewById(R.id.listView_notice);
        imageView_notice = (ImageView)findViewById(R.id.imageView_notice);
        spinner_category = (Spinner)findViewById(R.id.spinner_category);
        // The category row is shown only when Globalvar.hasResoureceCategory is set; otherwise
        // GONE removes it and frees its space.
        ll_category = (LinearLayout) findViewById(R.id.ll_category);

        // hide category
        if(Globalvar.hasResoureceCategory)
            ll_category.setVisibility(View.VISIBLE);
        else
            ll_category.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(Globalvar.DEBUG)Log.d(TAG, "GCM reg id: " + Globalvar.device_id);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Loading on every resume, not only in onCreate, refreshes the list each time the user
        // comes back from the detail screen or from login.
        loadData();
        setActivityTitle();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Picks the icon and title from res_type. A value matching none of the four known types leaves
     * both unchanged.
     */
    public void setActivityTitle(){
        if(res_type.equals(Globalvar.res_type_1)) {
            imageView_notice.setImageResource(R.drawable.button3_on);
            setTitle(getString(R.string.menu_passage));
        }else if(res_type.equals(Globalvar.res_type_2)) {
            imageView_notice.setImageResource(R.drawable.bible_on);
            setTitle(getString(R.string.menu_check_bible));
        }else if(res_type.equals(Globalvar.res_type_3)) {
            imageView_notice.setImageResource(R.drawable.icon_grow_on);
            setTitle(getString(R.string.menu_passage_2));
        }else if(res_type.equals(Globalvar.res_type_more)) {
            imageView_notice.setImageResource(R.drawable.icon_info_on);
            setTitle(getString(R.string.menu_more));
        }
    }

    /**
     * Sends device, version and session identifiers from Globalvar to the list endpoint. The
     * request goes through downloadJson, which reports back to onTaskCompleted because this
     * activity is passed as its listener.
     */
    public void loadData() {
        if(Globalvar.DEBUG)Log.d(TAG, "loadData()");
        try {
            String url = Globalvar.SERVER_RESOURCE_LIST;

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("system_id", Globalvar.system_id));

            // The "more" type picks the "more" endpoint and leaves out the res_type parameter.
            if(!res_type.equals(Globalvar.res_type_more)){
                params.add(new BasicNameValuePair("res_type", res_type));
            }else{
                url = Globalvar.SERVER_MORE_LIST;
            }
            if(Globalvar.DEBUG)    Log.e(TAG, "url=" + url);

            // This must be set before execute so the reply is routed to the CONTENT_LIST case.
            task = CONTENT_LIST;
            new downloadJson(mContext, this, url, params).execute();
        }catch(Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Expects mListContent to have been filled by loadContent. Each call builds a new adapter over
     * that list.
     */
    public void loadListView(){
        if(Globalvar.DEBUG)Log.d(TAG, "loadListView(): " + mListContent.size());
        mAdatper = new NoticeListAdapter(mContext, mListContent);
        mListView.setAdapter(mAdatper);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index lets the list restore its position on return, and the pkey is what the
                // detail screen sends to the server.
                Globalvar.lastResoureceIndex = position;
                Globalvar.resource_pkey = mListContent.get(position).pkey;
                Intent intent = new Intent();
                intent.putExtra("content_url", mListContent.get(position).url);
                intent.setClass(mContext, ResourceDetailsActivity.class);
                intent.putExtra("res_type", res_type);
                startActivity(intent);
            }
        });
        // Restores the last tapped position only if it still lies inside the new list. For
        // example, index 7 with 5 entries leaves the list at the top.
        if(Globalvar.lastResoureceIndex < mListContent.size())
            mListView.setSelection(Globalvar.lastResoureceIndex);
    }

    @Override
    public void onTaskCompleted(JSONObject json, Exception e) {
        if(e != null) {
            // On a network failure, debug builds show the exception text and other builds a
            // generic network message; the list is left as it is.
            if(Globalvar.DEBUG)Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            else Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
        }else {
            switch (task) {
                case CONTENT_LIST:
                    try {
                        if(Globalvar.DEBUG)Log.i(TAG, "onTaskCompleted");
                        if(Globalvar.DEBUG)Log.i(TAG, " json return: " + json);

                        // Every reply must carry an error object with code, message and tologin.
                        // If any of these is missing, the JSONException is caught below and
                        // nothing is shown.
                        JSONObject jsonObject = json.getJSONObject("error");
                        errorCode = jsonObject.getString("code");
                        errorMessage = jsonObject.getString("message");
                        errorToLogin = jsonObject.getBoolean("tologin");

                        // If tologin is set and there is a message, the alert is shown first and
                        // login opens when OK is tapped. If tologin is set with no message, login
                        // opens at once. Otherwise the content loads and any non-empty message is
                        // shown over it.
                        if (errorToLogin){
                            if(!errorMessage.equals("")) {
                                createAlert();
                            }else {
                                toLoginActivity();
                            }
                        }else {
                            loadContent(json);

                            if (!errorMessage.equals("")) {
                                createAlert();
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * These are filled from the last reply in onTaskCompleted and read by createAlert and its
     * button handler, so they must be set before createAlert is called.
     */
    Boolean errorToLogin;
    String errorMessage, errorCode;

    /**
     * Clears the session in Globalvar and stores auto_login 0 in the database so the next start
     * does not log in automatically. It then closes this screen and opens LoginActivity.
     */
    void toLoginActivity(){
        // clear session
        Globalvar.auto_login=0;
        Globalvar.php_session_id="";
        mDbHelper.open("write");
        mDbHelper.updateSetting(Globalvar.auto_login);
        mDbHelper.close();
        // logout
        finish();
        Intent login = new Intent(this, LoginActivity.class);
        login.putExtra("class", "");
        login.putExtra("isLogin", "true");
        startActivity(login);
    }
    /**
     * Replaces mListContent with a fresh list converted entry by entry, so an empty data array
     * yields an empty list. If the data key is missing, the error is printed and the old list
     * stays.
     */
    void loadContent(JSONObject json){
        try {
            JSONArray jsonArray = json.getJSONArray("data");
            mListContent= new ArrayList<Notice>();
            for(int i= 0; i<jsonArray.length(); i++) {
                Notice notice = CustomFunction.json_to_notice(jsonArray.getJSONObject(i));
                mListContent.add(notice);
            }

            loadListView();

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    void createAlert(){
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(mContext);
        alert_builder.setTitle(getResources().getString(R.string.app_name));

        alert_builder.setMessage(errorMessage).setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // This is checked when the button is tapped, so a tologin reply sends the
                        // user to login only after the message is dismissed.
                        if(errorToLogin){
                            toLoginActivity();
                        }
                    }
                });

        AlertDialog alert = alert_builder.create();
        alert.show();
    }

}
