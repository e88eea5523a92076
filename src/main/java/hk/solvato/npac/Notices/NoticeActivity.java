/*
 * Shows a list of notices fetched as JSON from the server, optionally filtered by a category
 * picked from a spinner. On each resume it requests either the category list (when
 * Globalvar.hasNoticeCategory is set) or the notice list directly. Both replies come back through
 * onTaskCompleted, which reads the reply's "error" object and then sends the user to login, shows
 * an alert, or fills the spinner or the list. Picking a category stores its pkey and reloads the
 * notices filtered by it. Tapping a notice stores its position and pkey in Globalvar and opens
 * NoticeDetailsActivity, and that stored position sets the list's selection on the next load.
 */
package hk.solvato.npac.Notices;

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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import hk.solvato.npac.CustomFunction;
import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.News.NewsCategory;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.member.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both download requests report to the single onTaskCompleted below, so task is the only thing
 * telling a category reply from a notice reply.
 */
public class NoticeActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted {
    private Context mContext = this;
    // LOGCAT
    private String TAG = "NoticeActivity";
    /**
     * The kind of reply being parsed. Each request's callback sets it just before onTaskCompleted,
     * so a reply is parsed as the kind of its own request.
     */
    private         int task = 0;
    /**
     * The two values task can take; 0 (its initial value) matches neither, so a reply handled
     * under it would be ignored.
     */
    private final   int CATEGORY = 1;
    private final   int CONTENT_LIST = 2;
    private ArrayList<Notice> mListContent;
    private NoticeListAdapter mAdatper;
    // variables
    String errorCode;
    String errorMessage;
    Boolean errorToLogin;

    // layout
    private ListView mListView;
    private ImageView imageView_notice;
    private Spinner spinner_category;
    private LinearLayout ll_category;

    private DataAdapter mDbHelper = null;
    /**
     * Sent as notice_cat; the empty string is also the pkey of the "show all" entry added first in
     * loadContentCategory.
     */
    private String selectedCategoryPkey = "";
    private ArrayList<NewsCategory> mListCategoryContent;


    protected void onCreate(Bundle savedInstanceState) {

        if (Globalvar.DEBUG) Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_layout);

        // create db
        mDbHelper = new DataAdapter(this);
        // The database must exist before toLoginActivity opens it to save the auto-login setting.
        mDbHelper.createDatabase();


        mListView = (ListView) findViewById(R.id.listView_notice);
        imageView_notice = (ImageView)findViewById(R.id.imageView_notice);
        imageView_notice.setImageResource(R.drawable.button1_on);
        spinner_category = (Spinner)findViewById(R.id.spinner_category);
        ll_category = (LinearLayout)findViewById(R.id.ll_category);

        // The category bar's visibility is fixed here, while onResume checks the same flag to
        // choose which list to request first.
        if( Globalvar.hasNoticeCategory ) {
            ll_category.setVisibility(View.VISIBLE);
        }else{
            ll_category.setVisibility(View.GONE);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    protected void onResume() {

        Log.d(TAG,"onResume");
        super.onResume();

        // Runs on every resume, including the return from the details screen, so the data is
        // re-requested each time. In category mode the notices are requested only after a category
        // is selected in the spinner.
        if(Globalvar.hasNoticeCategory) {
            loadDataCategory();
        }else{
            loadData();
        }


    }

    @Override
    protected void onDestroy() {

        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }

    // action bar - back arrow
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void loadDataCategory() {
        if (Globalvar.DEBUG)
            Log.d(TAG, "loadDataCategory()");
        try {
            //make the url
            String url = Globalvar.SERVER_NOTICE_CAT_LIST;

            //establishing the parameters
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            // Carries the session id; toLoginActivity clears it when the server asks for a new
            // login.
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));

            //establishing the type
            task = CATEGORY;
            if (Globalvar.DEBUG) Log.d(TAG, "url=" + url);

            //downloading a Json
            downloadJson download = new downloadJson(mContext, (json, e) -> { task = CATEGORY; onTaskCompleted(json, e); }, url, params);
            download.execute();

        } catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    public void loadData() {
        if (Globalvar.DEBUG)
            Log.d(TAG,"loadData()");
        try{
            //make the url
            String url = Globalvar.SERVER_NOTICE_LIST;

            //establishing the parameters
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            // Filters the list by the chosen category; an empty value is what the "show all" entry
            // sends.
            params.add(new BasicNameValuePair("notice_cat", selectedCategoryPkey));

            //establishing the type
            task = CONTENT_LIST;
            if(Globalvar.DEBUG)
                Log.d(TAG,"url="+url);

            //downloading a Json
            downloadJson download = new downloadJson(mContext, (json, e) -> { task = CONTENT_LIST; onTaskCompleted(json, e); }, url, params);
            download.execute();
        }catch(Exception e) { Log.e(TAG, TAG + " download error ");}
    }

    public void loadListView() {

        if(Globalvar.DEBUG)
            Log.d(TAG,"loadListView(): "+mListContent.size());

        // A new adapter is built for every reply, replacing whatever the list showed before.
        mAdatper = new NoticeListAdapter(mContext, mListContent);
        mListView.setAdapter(mAdatper);
        // Click the list
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Kept in Globalvar so that the list can be set back to this row when it is loaded
                // again after returning.
                Globalvar.lastNoticeIndex = position;
                Globalvar.notice_pkey = mListContent.get(position).pkey;

                Intent intent = new Intent();
                intent.setClass(mContext,NoticeDetailsActivity.class);
                startActivity(intent);
            }
        });

        // The stored position can be past the end of a reloaded, shorter list; for example, with a
        // stored position of 7 and 5 notices, no selection is set.
        if(Globalvar.lastNoticeIndex < mListContent.size())
            mListView.setSelection(Globalvar.lastNoticeIndex);


    }

    @Override
    public void onTaskCompleted(JSONObject json, Exception error) {
        // On a network error only a toast appears, the full error in debug builds and a generic
        // message otherwise; the current list and spinner stay as they were.
        if(error != null) {
            if(Globalvar.DEBUG)
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();

        }else {

            if (task == CONTENT_LIST) {
                try {
                    if (Globalvar.DEBUG)
                        Log.i(TAG, "onTaskCompleted");

                    if (Globalvar.DEBUG)
                        Log.i(TAG, " json return: " + json);

                    // A reply without "error", "code", "message" or "tologin" throws
                    // JSONException, which is printed and the reply dropped.
                    JSONObject error_object = json.getJSONObject("error");
                    errorCode = error_object.getString("code");
                    errorMessage = error_object.getString("message");
                    errorToLogin = error_object.getBoolean("tologin");

                    // tologin with an empty message goes straight to login; with a message the
                    // alert shows first and its OK button leads to login. Otherwise the data is
                    // shown, and any non-empty message appears as an alert over it.
                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    } else {
                        loadContent(json);
                        if (!errorMessage.equals(""))
                            createAlert();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (task == CATEGORY) {
                try {
                    if (Globalvar.DEBUG)
                        Log.i(TAG, "CATEGORY onTaskCompleted");

                    if (Globalvar.DEBUG)
                        Log.i(TAG, "CATEGORY json return: " + json);

                    JSONObject error_object = json.getJSONObject("error");
                    errorCode = error_object.getString("code");
                    errorMessage = error_object.getString("message");
                    errorToLogin = error_object.getBoolean("tologin");

                    // Same decision as for the notice list, but a normal reply fills the category
                    // spinner instead.
                    if( errorToLogin ) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    }else {
                        loadContentCategory(json);
                        if (!errorMessage.equals(""))
                            createAlert();
                    }

                }catch( JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Turns off auto-login and saves that setting, clears the session id, and finishes this screen
     * so Back from the login screen does not return to it.
     */
    void toLoginActivity() {
        Globalvar.auto_login = 0;
        Globalvar.php_session_id = "";
        mDbHelper.open("write");
        mDbHelper.updateSetting(Globalvar.auto_login);
        mDbHelper.close();

        finish();

        Intent intent = new Intent(this, LoginActivity.class);
        // Extras read by LoginActivity.
        intent.putExtra("isLogin","true");
        intent.putExtra("class","");
        startActivity(intent);
    }

    /**
     * Spinner entries follow mListCategoryContent order, so a spinner position is also an index
     * into that list.
     */
    void loadCategoryListView() {

        List<String> list = new ArrayList<>();
        for (int i=0; i< mListCategoryContent.size(); i++) {
            list.add(mListCategoryContent.get(i).catname);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_style_news_category,list);


        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_category.setAdapter(adapter);
        // The category picked before this reload stays selected.
        for (int i=0; i< mListCategoryContent.size(); i++) {
            if (selectedCategoryPkey.equals(mListCategoryContent.get(i).pkey))
                spinner_category.setSelection(i);
        }
        // The listener is attached after the adapter and selection are set; a Spinner reports its
        // current selection once laid out, which starts the notice load in category mode.
        spinner_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "show all" entry, whose pkey is empty.
                selectedCategoryPkey = mListCategoryContent.get(position).pkey;
                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Rebuilds the category list from the reply's "data" array each time, always with "show all"
     * in front of the server's categories.
     */
    void loadContentCategory(JSONObject json) {
        try {
            JSONArray data = json.getJSONArray("data");

            mListCategoryContent = new ArrayList<>();

            // insert first default category
            NewsCategory dft = new NewsCategory();
            dft.pkey = "";
            dft.catname = getResources().getString(R.string.news_cat_show_all);
            mListCategoryContent.add(dft);

            for (int i = 0; i < data.length(); i++) {
                // CustomFunction turns each JSON entry into a NewsCategory; its pkey is what later
                // goes out as notice_cat.
                NewsCategory news_category = CustomFunction.json_to_news_category(data.getJSONObject(i));
                mListCategoryContent.add(news_category);
            }

            loadCategoryListView();

        }catch( JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces mListContent with the notices from the reply's "data" array, in server order, then
     * rebuilds the list view.
     */
    void loadContent(JSONObject json){

            JSONArray data;
            try {
                data = json.getJSONArray("data");

                mListContent = new ArrayList<Notice>();

                for (int i = 0; i < data.length(); i++) {
                    // CustomFunction converts each entry; its pkey is what a tap stores in
                    // Globalvar.notice_pkey.
                    Notice notice = CustomFunction.json_to_notice(data.getJSONObject(i));
                    mListContent.add(notice);
                }

                loadListView();

            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Shows the server's errorMessage under the app name with a single OK button.
     */
    void createAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(errorMessage)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        // errorToLogin is read when OK is pressed, so it reflects the latest reply
                        // at that moment.
                        if( errorToLogin )
                            toLoginActivity();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();    }
}
