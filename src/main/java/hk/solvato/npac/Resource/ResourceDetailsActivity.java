/*
 * Shows one resource entry inside a video-capable WebView and lets the user share its link. On
 * each resume it requests the entry named by Globalvar.resource_pkey from the detail endpoint that
 * res_type selects. onTaskCompleted checks the reply's error object, then loadContent takes the
 * first data item, and once a page address is known loadWebView loads it, sending PDF addresses
 * through an online viewer. InsideWebViewClient keeps ordinary links inside the view and hands
 * phone, mail and youtube-containing links to other apps, while the chrome client switches the
 * window into and out of landscape fullscreen for video.
 */
package hk.solvato.npac.Resource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;
import hk.solvato.npac.VideoEnabledWebChromeClient;
import hk.solvato.npac.VideoEnabledWebView;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.member.LoginActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDetailsActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted {

    private Context mContext = this;
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;

    private ActionBar mActionBar;
    private String TAG = "MoreDetailsActivity";
    /**
     * Set true the first time a resource starts loading and never cleared, so the progress dialog
     * is created at most once while this activity lives.
     */
    private boolean loading = false;
    /**
     * Non-null only while the dialog is up; onPageFinished dismisses it and sets this back to
     * null.
     */
    private ProgressDialog progressDialog;

    // res_type
    private String res_type;

    // database
    private DataAdapter mDbHelper = null;

    // share property
    String content_url;
    /**
     * url holds the page address from the last reply that named one; loadWebView loads it.
     */
    private String title, url, date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Globalvar.DEBUG)Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_details_layout);

        // load extra
        res_type = getIntent().getExtras().getString("res_type");

        // load database
        mDbHelper = new DataAdapter(this);
        mDbHelper.createDatabase();

        // The entry URL from the list screen is used only as the text of the share intent. The
        // page actually shown comes from the server reply.
        content_url = getIntent().getStringExtra("content_url");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This must run after setContentView because it looks up the WebView and the video layouts
        // in that layout.
        initVideoWebView();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Runs on every resume, so returning from the dialer, the mail app or the browser fetches
        // the entry again and reloads the page.
        loadData();
        setActivityTitle();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    // title bar setting
    public void setActivityTitle(){
        // Uses the same type-to-title mapping as the list screen but without the icon. An unknown
        // type leaves the title unchanged.
        if(res_type.equals(Globalvar.res_type_1)) {
            setTitle(getString(R.string.menu_passage));
        }else if(res_type.equals(Globalvar.res_type_2)) {
            setTitle(getString(R.string.menu_check_bible));
        }else if(res_type.equals(Globalvar.res_type_3)) {
            setTitle(getString(R.string.menu_passage_2));
        }else if(res_type.equals(Globalvar.res_type_more)) {
            setTitle(getString(R.string.menu_more));
        }
    }

    // Sharing setting
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_content_details, menu);
        // Returning true makes the inflated share item appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Shares the link as plain text through a chooser, so any app that accepts text can
            // receive it.
            case R.id.action_share:
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, content_url);
                sharingIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sharingIntent, "Share via");
                mContext.startActivity(shareIntent);
                return true;

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unlike the list request, this one always sends pkey, taken from Globalvar.resource_pkey,
     * which the list screen set when an entry was tapped. The type decides only the endpoint.
     */
    public void loadData() {
        if(Globalvar.DEBUG)Log.d(TAG, "loadData()");
        try {
            // Set up the parameters to download
            String url;
            if(!res_type.equals(Globalvar.res_type_more)) {
                url = Globalvar.SERVER_RESOURCE_DETAIL;
            }else{
                url = Globalvar.SERVER_MORE_DETAIL;
            }

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("pkey", Globalvar.resource_pkey));
            params.add(new BasicNameValuePair("system_id", Globalvar.system_id));

            if(Globalvar.DEBUG)Log.e(TAG, "url=" + url);
            // The reply reaches onTaskCompleted because this activity is passed as the listener.
            new downloadJson(mContext, this, url, params).execute();
        }catch(Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    public void iniWebView(){
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                if (!loading && progressDialog == null) {

                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setMessage(getResources().getString(R.string.loading_text));
                    progressDialog.show();
                    loading = true;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no app on this device takes email
                    }
                    view.reload();
                    return true;
                } else {
                    if(url.contains(".pdf")){
                        String newUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
                        webView.loadUrl(newUrl);
                    }else {
                        webView.loadUrl(url);
                    }
                }
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

    }

    public void initVideoWebView(){
        // The video client needs the normal layout, the layout that hosts fullscreen video and a
        // loading view. All of these come from news_details_layout except the loading view, which
        // is inflated here.
        webView = (VideoEnabledWebView) findViewById(R.id.webView_news);
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The empty override means page progress triggers no action in this activity.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        };
        // Entering fullscreen video forces landscape, hides the status bar and keeps the screen
        // on. Leaving it clears those flags and forces portrait rather than restoring the earlier
        // orientation.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    // The flags are OR-ed into the current attributes so that other window flags
                    // stay as they were.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    // Low-profile mode dims the system bars; this flag needs API 14.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                } else {

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // ANDing with the complement removes just these two flags and keeps the rest.
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }

            }
        });

        webView.setWebChromeClient(webChromeClient);

        // This replaces any client set earlier, so all page events go to InsideWebViewClient.
        webView.setWebViewClient(new InsideWebViewClient());

        WebSettings webSettings = webView.getSettings();
        // A wide viewport with overview mode zooms out so a wide page fits the screen width, and
        // the built-in zoom lets the user pinch back in.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // From Lollipop on, WebView blocks HTTP content inside HTTPS pages by default.
        // Compatibility mode allows some of it, as older versions did.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

    }

    /**
     * EXTRA_EMAIL and EXTRA_CC take arrays, so each single address is wrapped in one. The
     * message/rfc822 type limits the chooser to apps that handle email.
     */
    public static Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc gives a null extra rather than an array that holds null.
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Any address containing ".pdf", even only in its query, goes through the Google Docs viewer,
     * because WebView does not render PDFs itself. The address is encoded after "url=", so its own
     * query stays part of it and the whole link is the viewer URL's last parameter.
     */
    public void loadWebView(){
        if(url.contains(".pdf")){
            String newUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
            webView.loadUrl(newUrl);
        }else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onTaskCompleted(JSONObject json, Exception e) {
        // A failed download leaves the previously loaded page in place. Debug builds show the
        // exception and other builds a generic message.
        if(e != null) {
            if(Globalvar.DEBUG)Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            else Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
        }else {
            try {
                if(Globalvar.DEBUG)Log.i(TAG, "onTaskCompleted");
                if(Globalvar.DEBUG)Log.i(TAG, " json return: " + json);

                // The error contract is the same as on the list screen: code, message and tologin
                // must all be present, or the JSONException is caught and nothing is shown or
                // loaded.
                JSONObject jsonObject = json.getJSONObject("error");
                errorCode = jsonObject.getString("code");
                errorMessage = jsonObject.getString("message");
                errorToLogin = jsonObject.getBoolean("tologin");

                // If tologin is set and there is a message, an alert comes first and logout
                // happens on OK. If tologin is set with no message, logout happens at once.
                // Otherwise the page loads and any non-empty message is shown on top.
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
        }
    }

    /**
     * Written by onTaskCompleted and read later by createAlert and its button handler.
     */
    Boolean errorToLogin;
    String errorMessage, errorCode;

    /**
     * Clears the session and stores auto_login 0, then opens LoginActivity. This activity is not
     * finished, so it stays on the back stack beneath the login screen.
     */
    void toLoginActivity(){
        // clear session
        Globalvar.auto_login=0;
        Globalvar.php_session_id="";
        mDbHelper.open("write");
        mDbHelper.updateSetting(Globalvar.auto_login);
        mDbHelper.close();
        // logout
        Intent login = new Intent(this, LoginActivity.class);
        login.putExtra("class", "");
        login.putExtra("isLogin", "true");
        startActivity(login);
    }

    void loadContent(JSONObject json){
        try {
            // Only the first data item is used. An empty array makes getJSONObject(0) throw, which
            // is caught and leaves the page as it was.
            JSONObject jsonObject = json.getJSONArray("data").getJSONObject(0);

            if(jsonObject.has("title"))
                title = jsonObject.getString("title");
            if(jsonObject.has("url"))
                url = jsonObject.getString("url");
            if(jsonObject.has("post_date"))
                date = jsonObject.getString("post_date");
            // Keys absent from this reply keep the values from an earlier reply. If no url has
            // ever been received, the WebView stays empty.
            if(url != null)
                loadWebView();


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
                        // This is checked on tap, so a tologin reply opens login only once the
                        // message is dismissed.
                        if(errorToLogin){
                            toLoginActivity();
                        }
                    }
                });

        AlertDialog alert = alert_builder.create();
        alert.show();
    }

    /**
     * Handles page events for the WebView: a single progress dialog while loading, another load
     * when a page finishes without a title, and routing of clicked links.
     */
    private class InsideWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            if (!loading && progressDialog == null) {

                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(getResources().getString(R.string.loading_text));
                progressDialog.show();
                loading = true;
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // a page without a title is treated as a failed load and reloaded
            if(view.getTitle().equals("")) {
                if(Globalvar.DEBUG)
                    Log.e(TAG, "XXX Reload webview " + url);
                // Each finished load with an empty title starts another load of the same address,
                // and the dialog stays up in the meantime.
                webView.loadUrl(url);

            }else {
                // Only a load that finishes with a title dismisses the dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                startActivity(intent);
                return true;
            }else if(url.contains("youtube")){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no app on this device takes email
                }
                // The page is reloaded whether or not an email app was found.
                view.reload();
                return true;
            } else {
                // All other links, including ordinary http and https pages, load inside this
                // WebView. PDFs go through the same viewer address as in loadWebView.
                if(url.contains(".pdf")){
                    String newUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
                    view.loadUrl(newUrl);
                }else {
                    view.loadUrl(url);
                }
            }
            // Returning true tells WebView not to load the address itself, since each branch has
            // already handled it.
            return true;
        }
    }
}
