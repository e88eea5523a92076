/*
 * Shows a full-screen splash for three seconds, then picks the first real screen. A launch from a
 * notification goes straight to the pop-up news screen when its news_cat matches the pop-up type,
 * otherwise to the news details for its content_url. Without a notification it asks the server for
 * pop-up news through downloadJson. In onTaskCompleted it opens PopUpNewsActivity when the reply
 * has items, and MainActivity when it has none or the request fails. Each path finishes the splash
 * before starting the next screen and passes receive_noti along.
 */
package hk.solvato.npac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import hk.solvato.npac.News.NewsDetailsActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity implements downloadJson.OnTaskCompleted {
	
    private ImageView img_splashBottom;

    /**
     * Delay before the timer task runs, in milliseconds, so 3000 is three seconds.
     */
    private static final long DELAY = 3000;
    private Timer splashTimer;
    /**
     * Set once the task is scheduled; onDestroy cancels the timer only when this is true.
     */
    private boolean scheduled = false;

    private String TAG = "PopUpNews";
    /**
     * Also the category sent to the server and compared with a notification's news_cat.
     */
    private String news_type = Globalvar.RES_TYPE_POP_UP_NEWS;

    private Context mContext = this;
    /**
     * Read from the launching intent's receive_noti extra and forwarded to whichever screen opens
     * next.
     */
    private Boolean isReceiveNoti = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the title bar and status bar; requestWindowFeature has to come before
        // setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        img_splashBottom = (ImageView) findViewById(R.id.img_splashBottom);
        // A global flag, not the layout, decides whether the bottom image shows.
        if(Globalvar.splashHasBottomBg) {
            img_splashBottom.setVisibility(View.VISIBLE);
        } else {
            img_splashBottom.setVisibility(View.GONE);
        }

        isReceiveNoti = getIntent().getBooleanExtra("receive_noti", false);

        splashTimer = new Timer();
        // The task runs on the Timer's own background thread, not the main thread, so the next
        // activity starts and the request begins from there.
        splashTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isReceiveNoti) {
                    // TextUtils.equals treats two nulls as equal, so a missing news_cat matches
                    // only when news_type is null too.
                    if(TextUtils.equals(getIntent().getStringExtra("news_cat"), news_type)) {
                        // If is pop up
                        finish();
                        Intent intent = new Intent(SplashActivity.this, PopUpNewsActivity.class);
                        intent.putExtra("class", "");
                        intent.putExtra("receive_noti", isReceiveNoti);
                        startActivity(intent);
                    } else {
                        // The splash finishes here too, so Back does not return to it.
                        finish();
                        String content_url = getIntent().getStringExtra("content_url");

                        // Start content details
                        Intent intent = new Intent(SplashActivity.this, NewsDetailsActivity.class);
                        intent.putExtra("content_url", content_url);
                        intent.putExtra("receive_noti", isReceiveNoti);
                        startActivity(intent);
                    }

                } else {
                    // Without a notification, the pop-up news reply decides the next screen once
                    // it arrives.
                    loadData();
                }

            }
        }, DELAY);
        scheduled = true;
    }

    public void loadData() {
        if (Globalvar.DEBUG)
            Log.d(TAG, "loadData()");
        try {
            String url = Globalvar.SERVER_NEWS_LIST;

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
            nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            nameValuePairs.add(new BasicNameValuePair("system_id", Globalvar.system_id));
            // Asks only for the pop-up news category.
            nameValuePairs.add(new BasicNameValuePair("news_cat", news_type));

            if (Globalvar.DEBUG) Log.e(TAG, "url=" + url);
            downloadJson task = new downloadJson(mContext, this, url, nameValuePairs);
            task.execute();
        } catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scheduled) {
            // Cancelling stops a pending task, so leaving the splash within three seconds does not
            // start another screen.
            splashTimer.cancel();
        }
        // purge drops cancelled tasks from the timer's queue.
        splashTimer.purge();
    }

    @Override
    public void onTaskCompleted(JSONObject json, Exception e) {
        // After a network error a toast is shown, and the splash goes on to MainActivity.
        if (e != null) {
            if (Globalvar.DEBUG) Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            else Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            finish();
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.putExtra("class", "");
            intent.putExtra("receive_noti", isReceiveNoti);
            startActivity(intent);
        } else {
            try {
                if (Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
                if (Globalvar.DEBUG) Log.i(TAG, " json return: " + json);

                JSONArray data = json.optJSONArray("data");
                // The splash finishes before either screen starts, so Back does not return to it.
                // A reply without "data" goes on to MainActivity.
                if(data != null && data.length() > 0 ) {
                    finish();
                    Intent intent = new Intent(SplashActivity.this, PopUpNewsActivity.class);
                    intent.putExtra("class", "");
                    intent.putExtra("receive_noti", isReceiveNoti);
                    startActivity(intent);
                } else {
                    finish();
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("class", "");
                    intent.putExtra("receive_noti", isReceiveNoti);
                    startActivity(intent);
                }

                // Runs after navigation has started. When "data" is empty or missing, this throws
                // and the broad catch only prints it.
                if (Globalvar.DEBUG) Log.d("json", "" + data.getJSONObject(0).getString("content_url"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
