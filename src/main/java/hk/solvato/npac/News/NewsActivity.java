/*
 * Shows a server-supplied news list, optionally filtered by a category chosen in a spinner, and
 * opens an item's details when it is tapped. Each onResume either requests the category list (when
 * Globalvar.hasNewsCategory is set) or requests the news list directly. A category reply fills the
 * spinner, and the spinner's selection then requests the news list for that category's pkey. Both
 * replies come back through onTaskCompleted, which reads the reply's "error" object to choose
 * between sending the user to login, showing an alert, or parsing "data". The fields task,
 * selectedCategoryPkey, errorMessage and errorToLogin carry state between these calls, and
 * Globalvar.lastNewsIndex restores the scroll position after returning from details.
 */
package hk.solvato.npac.News;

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
import hk.solvato.npac.Notices.Notice;
import hk.solvato.npac.Notices.NoticeListAdapter;
import hk.solvato.npac.PushNotificationFCM;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.function.GlobalFunction;
import hk.solvato.npac.member.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the download callback so that replies can be routed to onTaskCompleted.
 */
public class NewsActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted  {
    private Context mContext = this;
	private String TAG = "NewActivity";
    private ListView mListView;
    private NoticeListAdapter mAdatper;
    /**
     * Rebuilt by loadContent on every news reply; its positions match the list view's rows, which
     * the click listener relies on.
     */
    private ArrayList<Notice> mListContent;
    private ImageView imageView_notice;

    /**
     * Index 0 is always the local "show all" entry with an empty pkey; the server's categories
     * follow in reply order.
     */
    private ArrayList<NewsCategory> mListCategoryContent;
    /**
     * The kind of reply being parsed. Each request's callback sets it just before onTaskCompleted,
     * so a reply is parsed as the kind of its own request.
     */
    private int task = 0;
    /**
     * The two values stored in task, each naming which parser onTaskCompleted runs.
     */
    private final int CATEGORY = 1;
    private final int CONTENT_LIST = 2;
    /**
     * Sent as news_cat by loadData; it stays empty until a spinner entry other than "show all" is
     * chosen.
     */
    private String selectedCategoryPkey = "";

    // web service
    String errorCode;
    /**
     * Hold the most recent reply's error fields; createAlert reads them when its button is
     * pressed, not when the dialog is built.
     */
    String errorMessage;
    Boolean errorToLogin;

    /**
     * Opened for writing only inside toLoginActivity and closed again straight after.
     */
    private DataAdapter mDbHelper = null;
    private Spinner spinner_category;
    private LinearLayout ll_category;

    private PushNotificationFCM gcm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if(Globalvar.DEBUG)
        	Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_layout);
    	
        // The database is prepared here, before any later call to toLoginActivity can open it.
        mDbHelper = new DataAdapter(this);
		mDbHelper.createDatabase();
    	
    	mListView = (ListView) findViewById(R.id.listView_notice);
        imageView_notice = (ImageView) findViewById(R.id.imageView_notice);
        imageView_notice.setImageResource(R.drawable.button2_on);
        spinner_category = (Spinner) findViewById(R.id.spinner_category);
        ll_category = (LinearLayout) findViewById(R.id.ll_category);

        // The same flag decides in onResume which request runs, so the category row is shown only
        // when categories will be loaded.
        if(Globalvar.hasNewsCategory){
            ll_category.setVisibility(View.VISIBLE);
        }
        else{
            ll_category.setVisibility(View.GONE);
        }

        // If push registration throws UnsupportedOperationException, only an alert is shown and
        // the activity carries on loading news.
        try {
            // GCM
            gcm = new PushNotificationFCM(this);
            gcm.startGCM();
        } catch (UnsupportedOperationException e) {
            GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.app_name), "Your device doesn't support GCM service.", "OK");
        }
        if(Globalvar.DEBUG)
            Log.d(TAG, "GCM reg id: " + Globalvar.device_id);
        // The Up arrow enabled here is handled in onOptionsItemSelected, which simply finishes
        // this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
		Log.d(TAG, "onResume");
        super.onResume();
        // Runs on every resume, including the return from NewsDetailsActivity, so the list is
        // fetched again each time; on the category path the rebuilt spinner's selection triggers
        // loadData.
        if(Globalvar.hasNewsCategory){
            loadDataCategory();
        }
        else{
            loadData();
        }

    }

    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		    // Respond to the action bar's Up/Home button
		    case android.R.id.home:
		        finish();
		        return true;
		}

    	return super.onOptionsItemSelected(item);
	}

	/**
	 * Requests the news list, filtered by selectedCategoryPkey; the reply is handled by
	 * onTaskCompleted as CONTENT_LIST.
	 */
	public void loadData() {
        if(Globalvar.DEBUG)
            Log.d(TAG, "loadData()");

        try {
            String url = Globalvar.SERVER_NEWS_LIST;
            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("device_type", "android"));
            pairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            pairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            pairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            // Carries the chosen category; an empty string is sent when no category or "show all"
            // is selected.
            pairs.add(new BasicNameValuePair("news_cat", selectedCategoryPkey));
            pairs.add(new BasicNameValuePair("system_id", Globalvar.system_id));

            if(Globalvar.DEBUG)
                Log.d(TAG, "url=" + url);
            task = CONTENT_LIST;
            new downloadJson(mContext, (json, e) -> { task = CONTENT_LIST; onTaskCompleted(json, e); }, url, pairs).execute();
        } catch (Exception e) {
            // Failures while building or starting the request are only logged; the list keeps
            // whatever it showed before.
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Requests the category list with the device and session fields only; the reply is handled as
     * CATEGORY.
     */
    public void loadDataCategory() {
        if(Globalvar.DEBUG)
            Log.d(TAG, "loadDataCategory()");

        try {
            String url = Globalvar.SERVER_NEWS_CAT_LIST;
            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("device_type", "android"));
            pairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            pairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            pairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));

            if(Globalvar.DEBUG)
                Log.d(TAG, "url=" + url);
            task = CATEGORY;
            new downloadJson(mContext, (json, e) -> { task = CATEGORY; onTaskCompleted(json, e); }, url, pairs).execute();
        } catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Replaces the adapter on every reload, then scrolls back to the row last opened. Example:
     * lastNewsIndex 12 with a 10-item reply fails the size check, so the list stays at the top.
     */
    public void loadListView() {
    	if(Globalvar.DEBUG)
    		Log.d(TAG, "loadListView(): " + mListContent.size());
        mAdatper = new NoticeListAdapter(mContext, mListContent);
        mListView.setAdapter(mAdatper);
        mListView.setOnItemClickListener(new ListItemClickListener());
        if(Globalvar.lastNewsIndex < mListContent.size()){
            mListView.setSelection(Globalvar.lastNewsIndex);
        }
    }

    /**
     * Builds the spinner labels from mListCategoryContent in order, so spinner position i is
     * category i.
     */
    void loadCategoryListView() {
        List<String> categoryListString = new ArrayList<String>();
        for(int i=0; i<mListCategoryContent.size(); i++){
            categoryListString.add(mListCategoryContent.get(i).catname);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_style_news_category, categoryListString);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_category.setAdapter(dataAdapter);
        // The category picked before this reload stays selected.
        for(int i=0; i<mListCategoryContent.size(); i++){
            if(selectedCategoryPkey.equals(mListCategoryContent.get(i).pkey)){
                spinner_category.setSelection(i);
            }
        }
        // Positions here index mListCategoryContent directly, because the spinner labels were
        // built from it in the same order. Position 0 is the "show all" entry with an empty pkey.
        // When the spinner first lays out with a new adapter, Android selects the position set
        // above (0 unless a category was picked) and calls this listener, which starts the
        // content load.
        spinner_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with "show all" plus three server categories, position 2 picks the
                // second server category; position 0 sends an empty news_cat.
                selectedCategoryPkey = mListCategoryContent.get(position).pkey;
                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    @Override
    public void onTaskCompleted(JSONObject result, Exception e) {
        if (e != null) {
            if (Globalvar.DEBUG)
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
        } else {
            if (task == CONTENT_LIST) {
                try {
                    if(Globalvar.DEBUG)
                        Log.i(TAG, "onTaskCompleted");
                    if(Globalvar.DEBUG)
                        Log.i(TAG, " json return: "+result);
                    JSONObject responseError;
                    // A missing "error" object, or a missing code, message or tologin key, throws
                    // JSONException, which is only printed, so nothing is loaded or shown.
                    responseError = result.getJSONObject("error");
                    errorCode = responseError.getString("code");
                    errorMessage = responseError.getString("message");
                    errorToLogin = responseError.getBoolean("tologin");

                    // tologin with an empty message goes straight to login; tologin with a message
                    // shows the alert, whose OK button then goes to login; otherwise the data is
                    // loaded and any non-empty message is shown over it.
                    if (errorToLogin) {
                        if (errorMessage.equals("")) {
                            toLoginActivity();
                        } else {
                            createAlert();
                        }
                    } else {
                        // Content is loaded before the alert, so a non-blocking message appears on
                        // top of the refreshed list.
                        loadContent(result);
                        if (!errorMessage.equals("")) {
                            createAlert();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            else if (task == CATEGORY) {
                try {
                    if(Globalvar.DEBUG)
                        Log.i(TAG, "CATEGORY onTaskCompleted");
                    if(Globalvar.DEBUG)
                        Log.i(TAG, "CATEGORY json return: "+result);
                    JSONObject responseError;
                    responseError = result.getJSONObject("error");
                    errorCode = responseError.getString("code");
                    errorMessage = responseError.getString("message");
                    errorToLogin = responseError.getBoolean("tologin");

                    // Same decision rules as the news branch, but a successful reply fills the
                    // category spinner instead of the list.
                    if (errorToLogin) {
                        if (errorMessage.equals("")) {
                            toLoginActivity();
                        } else {
                            createAlert();
                        }
                    } else {
                        loadContentCategory(result);
                        if (!errorMessage.equals("")) {
                            createAlert();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the auto-login flag and the session id, saves auto_login 0 to the database, then
     * finishes this activity before starting the login screen.
     */
    void toLoginActivity(){
        Globalvar.auto_login = 0;
        Globalvar.php_session_id = "";
        mDbHelper.open("write");
        mDbHelper.updateSetting(Globalvar.auto_login);
        mDbHelper.close();
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        // Tells the login screen it was opened to log in, with an empty "class" extra.
        intent.putExtra("isLogin", "true");
        intent.putExtra("class", "");
        startActivity(intent);
    }

    /**
     * Saves the tapped position for scroll restoring and the item's pkey in Globalvar, then opens
     * the details screen with the item's url.
     */
    class ListItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Globalvar.lastNewsIndex = position;
            Globalvar.news_pkey = mListContent.get(position).pkey;
            Intent i = new Intent();
            i.putExtra("content_url", mListContent.get(position).url);
            i.setClass(mContext, NewsDetailsActivity.class);
            startActivity(i);
        }
    }

    /**
     * Replaces the whole news list with the parsed "data" array; if any item fails to parse,
     * loadListView is skipped and the view keeps its previous adapter.
     */
    void loadContent(JSONObject result) {
        try {
            JSONArray noticeJSONArray = result.getJSONArray("data");
            mListContent = new ArrayList<Notice>();

            for (int i = 0; i < noticeJSONArray.length(); i++) {
                Notice curNotice = CustomFunction.json_to_notice(noticeJSONArray.getJSONObject(i));
                mListContent.add(curNotice);
            }
            loadListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Puts the local "show all" entry first, then one entry per server category. Example: a reply
     * with three categories gives a four-entry spinner.
     */
    void loadContentCategory(JSONObject result) {
        try {
            JSONArray categoryJSONArray = result.getJSONArray("data");
            mListCategoryContent = new ArrayList<NewsCategory>();

            NewsCategory blankCategory = new NewsCategory();
            blankCategory.pkey = "";
            // The label comes from the news_cat_show_all string resource, so it follows the device
            // language.
            blankCategory.catname = getResources().getString(R.string.news_cat_show_all);
            mListCategoryContent.add(blankCategory);

            for (int i = 0; i < categoryJSONArray.length(); i++) {
                NewsCategory curNewsCategory = CustomFunction.json_to_news_category(categoryJSONArray.getJSONObject(i));
                mListCategoryContent.add(curNewsCategory);
            }
            loadCategoryListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows errorMessage under the app name with a single OK button; after cancelling the dialog,
     * that button goes to login when errorToLogin is set.
     */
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
        AlertDialog box = builder.create();
        box.show();
    }

}
