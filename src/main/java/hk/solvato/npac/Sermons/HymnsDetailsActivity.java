/*
 * Shows a hymn's text on its own screen. The title and hymn text arrive as Intent extras and are
 * joined once in onCreate into a single TextView, and the action bar's up arrow finishes the
 * activity to return to whatever launched it.
 */
package hk.solvato.npac.Sermons;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;

public class HymnsDetailsActivity extends AppCompatActivity {

    private String TAG = "HymnsDetailsActivity";
    private Context mContext = this;

    private TextView hymnsTextView;
    private String hymns;
    private String title;

    private ActionBar mActionBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Globalvar.DEBUG) Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hymns_details_layout);


        this.hymnsTextView = (TextView) findViewById(R.id.textView_hymns);
        this.mActionBar = getSupportActionBar();
        // Shows the up arrow; its tap arrives in onOptionsItemSelected as android.R.id.home.
        this.mActionBar.setDisplayHomeAsUpEnabled(true);

        Intent myIntent = getIntent(); // gets the previously created intent
        this.hymns = myIntent.getStringExtra("hymns");
        this.title = myIntent.getStringExtra("title");

        // A missing extra comes back as null and prints as the word null; e.g. title "Hymn 1" and
        // hymns "Verse" give "Hymn 1", a blank line, "Verse", then two trailing newlines.
        hymnsTextView.setText(this.title + "\n\n" + this.hymns + "\n\n");
    }

    @Override
    protected void onResume() {
        if (Globalvar.DEBUG) Log.d(TAG, "onResume");
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        if (Globalvar.DEBUG) Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
