/*
 * Lists sermons from a server, filtered by category, and plays each entry's audio, a YouTube video
 * or a direct video stream. onCreate asks for categories; onTaskCompleted uses the task field to
 * pick the parser. Picking a category in the spinner asks for that category's sermons. The list
 * adapter's button callbacks lead to the play handlers. Audio runs on the MediaPlayer kept in
 * Globalvar, together with Globalvar.currentAudioIndex, so it outlives this activity. mRunnable
 * refreshes the seek bar each second until its callbacks are removed. Each play path stops or
 * hides the other players before it starts.
 */
package hk.solvato.npac.Sermons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubePlayerView;

import hk.solvato.npac.CustomFunction;
import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.FileDownloader;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.LoadingDialog;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.member.LoginActivity;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SermonsActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted, View.OnClickListener , YouTubePlayer.OnInitializedListener, SurfaceHolder.Callback {
    private Context mContext=this;
    private String TAG = "SermonsActivity";
    private LinearLayout ll_category;
    private Spinner spinner_category;
    private ListView mVideoListView;
    private ArrayList<Sermons> mAudioListContent;
    private ArrayList<Sermons> mVideoListContent;
    private ArrayList<SermonsCategory> mListCategoryContent;
    /**
     * Set to CATEGORY or VIDEO just before each request starts, so it holds the kind of the most
     * recently started request; onTaskCompleted reads it to choose loadContentCategory or
     * loadContentVideo.
     */
    private int task = 0;
    private final int CATEGORY = 1;
    private final int VIDEO = 2;
    private String sermonsCatPkey="";
    /**
     * Sent as the sermons_cat parameter; it is the empty string when the "show all" entry that
     * loadContentCategory adds is selected.
     */
    private String selectedCategoryPkey="";
    /**
     * Rebuilt by every loadVideoListView call; the play handlers call notifyDataSetChanged on it
     * so the rows redraw after a play or pause.
     */
    private SermonsVideoListAdapter mVideoAdatper;
    private DataAdapter mDbHelper=null;
    private YouTubePlayer player;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Surface holder from the SurfaceView; PlayMedia hands it to the shared audio MediaPlayer as
     * its display.
     */
    private SurfaceHolder holder;
    LinearLayout videoContainer,youtube_fragment_container;
    YouTubePlayerSupportFragment youTubePlayerFragment;
    VideoView mVideoView;
    /**
     * Built in onCreate and attached to each new audio player in PlayMedia.
     */
    MediaPlayer.OnInfoListener mediaListener=null;
    private RelativeLayout audioContainer;
    /**
     * Created while the activity is being built, so mRunnable's posts run on that thread and may
     * touch the views.
     */
    private Handler mHandler = new Handler();
    /**
     * Shown by DownloadFile before a download and dismissed when it ends.
     */
    Dialog mLoadingDialog;


    private TextView textView_currentTime,textView_remainingTime;
    private SeekBar seekBar_audio;

    private SurfaceView surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Globalvar.DEBUG) {
            Log.i(TAG, "onCreate");
        }

        super.onCreate(savedInstanceState);

        // The views below must be looked up after setContentView, or findViewById returns null.
        setContentView(R.layout.sermons_layout);
        mDbHelper = new DataAdapter(this);
        // The helper is built and its database created here, but no later code in this class uses
        // it.
        mDbHelper.createDatabase();
        mVideoListView = (ListView) findViewById(R.id.listView_video);
        spinner_category =(Spinner)findViewById(R.id.spinner_category);
        ll_category =(LinearLayout)findViewById(R.id.ll_category);
        youtube_fragment_container = (LinearLayout)findViewById(R.id.youtube_fragment_container);
        videoContainer = (LinearLayout)findViewById(R.id.videoContainer);
        mVideoView = (VideoView)findViewById(R.id.surface_view);
        surface = (SurfaceView) findViewById(R.id.surface);
        //Set callback method
        holder = surface.getHolder();
        // The activity becomes the surface callback; its three methods are empty, so the holder is
        // only passed on as the audio player's display.
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);


        //=========Youtube fragment============
        youTubePlayerFragment = (YouTubePlayerSupportFragment)getSupportFragmentManager()
                .findFragmentById(R.id.youtube_fragment);
        // Initialization reports back through onInitializationSuccess, which stores the player;
        // until then playVideoAtSelection does nothing.
        youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);

        //==========================================
        //get Text
        textView_remainingTime = (TextView) findViewById(R.id.textView_remainingTime);
        textView_currentTime = (TextView) findViewById(R.id.textView_currentTime);
        //get SeekBar
        seekBar_audio =(SeekBar) findViewById(R.id.seekBar_audio);

        audioContainer = (RelativeLayout) findViewById(R.id.audioContainer);


        // Actionbar with back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The list is shown and both video areas are hidden until a play button is pressed.
        Globalvar.lastSermonsType = 1;
        mVideoListView.setVisibility(View.VISIBLE);
        youtube_fragment_container.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        if(mVideoView!=null) {
            mVideoView.setVisibility(View.GONE);
        }
        // Starts the chain that fills the spinner. Its selection then loads the sermon list, so no
        // list request is sent here.
        loadDataCategory();


        //========= Vitamio ===============
        Vitamio.isInitialized(getApplicationContext());

        // Handles Vitamio info events for the shared audio player. One code only logs extra as a
        // download rate. The other feeds the lag returned by audioTrackInit straight into
        // audioInitedOk. It returns true for every code, including codes not listed.
        mediaListener= new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case 901:
                        if(Globalvar.DEBUG){
                            Log.d(TAG,"download rate:" + extra);
                        }
                        break;
                    case 704:
                        // set up the audio track once the media reports it
                        long audioLag=Globalvar.mediaPlayer.audioTrackInit();
                        Globalvar.mediaPlayer.audioInitedOk(audioLag);
                        break;
                }
                return true;
            }



        };
    }

    @Override
    protected void onResume(){
        Log.d(TAG, "onResume");
        super.onResume();
        if(Globalvar.mediaPlayer!=null){
            if(Globalvar.currentAudioIndex !=-1){
                // Any pending post is removed before run() is called directly, so only one
                // one-second update chain is scheduled.
                mHandler.removeCallbacks(mRunnable);
                mRunnable.run();
                audioContainer.setVisibility(View.VISIBLE);
            }else{
                audioContainer.setVisibility(View.GONE);
            }
        }else{
            audioContainer.setVisibility(View.GONE);
        }

    }
    @Override
    protected void onStop(){
        super.onStop();
        if(Globalvar.DEBUG){
            Log.d(TAG,TAG+" onStop");
        }
        mHandler.removeCallbacks(mRunnable);
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
        mHandler.removeCallbacks(mRunnable);

    }
    // Back Button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow, enabled in onCreate, closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //========================================================Video ============================

    private void playVideoAtSelection(){
        if(player!=null) {
            videoContainer.setVisibility(View.VISIBLE);
            youtube_fragment_container.setVisibility(View.VISIBLE);
            // cueVideo loads the video without starting playback; the user starts it in the
            // player.
            player.cueVideo(Globalvar.current_video.youtube_id);
            if(Globalvar.DEBUG){
                Log.d(TAG,"playVideoAtSelection");
            }
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,final YouTubePlayer player, boolean wasRestored) {
        // Kept so playVideoAtSelection and youtubePlayBtnClicked can cue or pause videos later.
        this.player = player;
        Globalvar.init = true;
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

    }


    //===============Load Data ======================
    public void loadDataVideo(){
        if(Globalvar.DEBUG){
            Log.d(TAG,"loadDataVideo()");
        }
        try {
            String url = Globalvar.SERVER_SERMONS_LIST;

            ArrayList<NameValuePair> urlParameter = new ArrayList<NameValuePair>();
            urlParameter.add(new BasicNameValuePair("device_type", "android"));
            urlParameter.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            urlParameter.add(new BasicNameValuePair("versions", Globalvar.versions));
            urlParameter.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            urlParameter.add(new BasicNameValuePair("type","video"));
            urlParameter.add(new BasicNameValuePair("sermons_cat",selectedCategoryPkey));
            if(Globalvar.DEBUG){
                Log.d(TAG,"url="+url);
            }
            task = VIDEO;
            new downloadJson(mContext, this, url, urlParameter).execute();
        } catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Same request pattern as loadDataVideo, but with no type or category; the reply is parsed by
     * loadContentCategory.
     */
    public void loadDataCategory(){
        if(Globalvar.DEBUG){
            Log.d(TAG,"loadDataCategory()");
        }
        try {
            String url = Globalvar.SERVER_SERMONS_CATEGORY;

            ArrayList<NameValuePair> urlParameter = new ArrayList<NameValuePair>();
            urlParameter.add(new BasicNameValuePair("device_type", "android"));
            urlParameter.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            urlParameter.add(new BasicNameValuePair("versions", Globalvar.versions));
            urlParameter.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            if(Globalvar.DEBUG){
                Log.d(TAG,"url="+url);
            }
            task = CATEGORY;
            new downloadJson(mContext, this, url, urlParameter).execute();
        } catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Fills the spinner with category names in the same order as mListCategoryContent, so a
     * spinner position is also an index into that list. Position 0 is the "show all" entry with an
     * empty pkey.
     */
    void loadCategoryListView(){
        List<String> list = new ArrayList<String>();
        for( int i = 0; i<mListCategoryContent.size(); i++){
            list.add(mListCategoryContent.get(i).catname);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_style_news_category, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_category.setAdapter(dataAdapter);
        spinner_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection, including "show all", stores that category's pkey and sends a new
                // list request.
                selectedCategoryPkey =mListCategoryContent.get(position).pkey;
                loadDataVideo();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Rebuilds the adapter from mVideoListContent and overrides its row button hooks, so each
     * button leads to the matching handler here with the row index.
     */
    public void loadVideoListView(){
        if(Globalvar.DEBUG){
            Log.d(TAG,"loadVideoListView(): "+mVideoListContent.size());
        }
        mVideoAdatper = new SermonsVideoListAdapter(mContext,mVideoListContent){
            public void youtubeBtnClicked(int index){
                youtubePlayBtnClicked(index);
            };
            public void media1BtnClicked(int index){
                if(Globalvar.DEBUG){
                    Log.d(TAG,"media1BtnClicked");
                }
                videoBtn1Clicked(index);
            };
            // The log text says media1 although this hook leads to videoBtn2Clicked.
            public void media2BtnClicked(int index){
                if(Globalvar.DEBUG){
                    Log.d(TAG,"media1BtnClicked");
                }
                videoBtn2Clicked(index);
            };

            public void playBtnClicked(int index){
                audioPlayBtnClicked(index);
            }
            public void hymnsBtnClicked(int index){
                hymnsIconBtnClicked(index);
            }
        };
        mVideoListView.setAdapter(mVideoAdatper);
        mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

            }

        });
    }


    /**
     * Pressing play on the row that owns the current audio toggles pause and resume. Any other row
     * builds a new player through createAudioPlayer. Both paths hide the video areas and drop
     * pending seek bar updates first.
     */
    void audioPlayBtnClicked(int index){
        if(Globalvar.DEBUG){
            Log.d(TAG,"audioPlayBtnClicked");
        }
        mHandler.removeCallbacks(mRunnable);
        videoContainer.setVisibility(View.GONE);
        youtube_fragment_container.setVisibility(View.GONE);
        if(mVideoView!=null) {
            mVideoView.setVisibility(View.GONE);

        }
        Log.e("Globalvar",index+"");
        // Pause hides the audio bar and resume shows it again; the update chain restarts only on
        // resume, since removeCallbacks above already stopped it.
        if (Globalvar.currentAudioIndex ==index){
            if(Globalvar.mediaPlayer.isPlaying()){
                Globalvar.mediaPlayer.pause();
                mVideoAdatper.notifyDataSetChanged();
                audioContainer.setVisibility(View.GONE);
            }else{
                Globalvar.mediaPlayer.start();
                mVideoAdatper.notifyDataSetChanged();
                audioContainer.setVisibility(View.VISIBLE);
                mRunnable.run();
            }
        }else {
            createAudioPlayer(index);
            mVideoAdatper.notifyDataSetChanged();
        }

    }

    /**
     * Stops a playing Vitamio video and releases any previous shared audio player before building
     * a new one for this row. The index is stored before playback starts, so the row shows as
     * current even while the audio loads.
     */
    void createAudioPlayer(int index){
        Log.e("createAudio","createAudioPlayr");
        if(Globalvar.DEBUG){
            Log.d(TAG,"createAudioPlayer");
        }

        if(mVideoView!=null&&mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.setMediaController(null);
            mVideoView.clearFocus();
            // The view reference is cleared here; videoBtn1Clicked and videoBtn2Clicked look it up
            // again before use.
            mVideoView = null;
        }
        if(Globalvar.mediaPlayer!=null) {
            Globalvar.mediaPlayer.stop();
            Globalvar.mediaPlayer.release();
            Globalvar.mediaPlayer=null;
        }
        String mediaURL = mVideoListContent.get(index).audio_media_link;
        if(Globalvar.DEBUG){
            Log.d(TAG,"mediaURL : "+mediaURL);
        }

        Globalvar.currentAudioIndex =index;
        try {
            audioContainer.setVisibility(View.VISIBLE);
            Globalvar.mediaPlayer = new MediaPlayer(mContext);

            // https media is downloaded to a local file first
            if(mediaURL.contains("https")){
                new DownloadFile("temp_media").execute(mediaURL,"temp_media");
            }else{
                PlayMedia(mediaURL);
            }

        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Sets the data source, display and listeners, then prepares asynchronously. onPrepared starts
     * playback, redraws the list and starts the seek bar refresh. If any step throws, the audio
     * bar is hidden and updates are stopped.
     */
    public void PlayMedia(String mediaURL){

        try {
            // The same "https" test as in createAudioPlayer decides the source. DownloadFile
            // passes the original URL back here, so it is read from the local file. The path must
            // match the folder and the "temp_media" name that DownloadFile writes.
            if(mediaURL.contains("https")){
                Log.e("playMedia","https");
                String filePath = Environment.getExternalStorageDirectory().toString()+"/npac/temp_media";
                Globalvar.mediaPlayer.setDataSource(filePath);
            }else{
                Globalvar.mediaPlayer.setDataSource(mContext, Uri.parse(mediaURL));
            }

            Globalvar.mediaPlayer.setDisplay(holder);
            Globalvar.mediaPlayer.setOnInfoListener(mediaListener);
            Globalvar.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.e("onPrepared","onPrepared");
                    Globalvar.mediaPlayer.start();
                    mVideoAdatper.notifyDataSetChanged();
                    mRunnable.run();
                    if(Globalvar.DEBUG){
                        Log.e(TAG,"TEST Prepare");
                    }
                }
            });


            Globalvar.mediaPlayer.prepareAsync();
        }catch(Exception e){
            if(Globalvar.DEBUG){
                Log.e(TAG,"Error URL:"+e.toString());
            }
            audioContainer.setVisibility(View.GONE);
            mHandler.removeCallbacks(mRunnable);
        }
    }


    /**
     * Downloads one URL to a named file in the npac folder of external storage. A loading dialog
     * is shown meanwhile. On success it hands the original URL to PlayMedia.
     */
    private class DownloadFile extends AsyncTask<String, Boolean, Boolean> {
        private File mediaFile;
        private String fileUrl;
        private String mediaFileName="";

        public DownloadFile(String mediaFileName){
            this.mediaFileName = mediaFileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDialog = new LoadingDialog(mContext);
            mLoadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Only the first parameter is read, as the URL.
            fileUrl = strings[0];

            String filepath_media = Environment.getExternalStorageDirectory().toString();
            File folder = new File(filepath_media, "npac");
            // mkdir makes only the last folder and returns false without error if it already
            // exists.
            folder.mkdir(); //If there is no folder it will be created.
            mediaFile = new File(folder, mediaFileName);
            Log.e("fileUrl",fileUrl);

            try {
                // A failed create is only logged; the download is still attempted, and its boolean
                // result decides what happens next.
                mediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return FileDownloader.downloadFile(fileUrl, mediaFile);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure a network message is shown and the audio bar hidden. The dialog is
            // dismissed in both cases.
            if(result) {
                PlayMedia(fileUrl);
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
                audioContainer.setVisibility(View.GONE);
            }
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Pauses the YouTube player, hides the Vitamio view and the audio bar, and shows the YouTube
     * area. A playing shared audio player is stopped, not released, and currentAudioIndex is reset
     * to -1 so no row counts as current. The row is stored in Globalvar.current_video for
     * playVideoAtSelection.
     */
    void youtubePlayBtnClicked(int index){
        if(Globalvar.DEBUG){
            Log.d(TAG,"youtubePlayBtnClicked");
        }
        if(player!=null){
            player.pause();
        }
        if(mVideoView!=null){mVideoView.setVisibility(View.GONE);}
        videoContainer.setVisibility(View.GONE);
        youtube_fragment_container.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.VISIBLE);
        // Raises the YouTube area above its siblings in videoContainer.
        youtube_fragment_container.bringToFront();
        audioContainer.setVisibility(View.GONE);
        mHandler.removeCallbacks(mRunnable);
        Globalvar.current_video =mVideoListContent.get(index);
        if(Globalvar.mediaPlayer!=null&&Globalvar.mediaPlayer.isPlaying()){
            Globalvar.mediaPlayer.stop();
            Globalvar.currentAudioIndex =-1;
        }
        playVideoAtSelection();
    }


    /**
     * Plays the row's media_file in the Vitamio VideoView. Any shared audio player is first
     * stopped and released and its index reset to -1, so onResume will not show the audio bar. The
     * view is looked up again because createAudioPlayer may have set the field to null.
     */
    void videoBtn1Clicked(int index) {
        if (Globalvar.DEBUG) {
            Log.d(TAG, "videoBtn1Clicked");
        }

        if (Globalvar.mediaPlayer != null) {
            Globalvar.currentAudioIndex = -1;
            Globalvar.mediaPlayer.stop();
            Globalvar.mediaPlayer.release();
            Globalvar.mediaPlayer = null;
        }
        audioContainer.setVisibility(View.GONE);
        mHandler.removeCallbacks(mRunnable);

        youtube_fragment_container.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);


        this.mVideoView  = (VideoView) findViewById(R.id.surface_view);

        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.bringToFront();
        mVideoView.setVideoPath(mVideoListContent.get(index).media_file.replace("https","http"));




        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
        // Playback speed is set to normal each time the video is prepared.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setPlaybackSpeed(1.0f);
            }
        });
    }

    /**
     * Same steps as videoBtn1Clicked, but it plays the row's media_link instead of media_file.
     */
    void videoBtn2Clicked(int index){
        if(Globalvar.DEBUG){
            Log.d(TAG,"videoBtn2Clicked");
        }

        if(Globalvar.mediaPlayer!=null) {
            Globalvar.currentAudioIndex = -1;
            Globalvar.mediaPlayer.stop();
            Globalvar.mediaPlayer.release();
            Globalvar.mediaPlayer = null;

        }
        audioContainer.setVisibility(View.GONE);
        mHandler.removeCallbacks(mRunnable);
        youtube_fragment_container.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);

        this.mVideoView  = (VideoView) findViewById(R.id.surface_view);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.bringToFront();
        mVideoView.setVideoPath(mVideoListContent.get(index).media_link.replace("https","http"));
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setPlaybackSpeed(1.0f);
            }
        });

    }

    /**
     * Opens HymnsDetailsActivity with the row's extra_text under "hymns" and its title under
     * "title".
     */
    void hymnsIconBtnClicked(int index){
        Intent i = new Intent();
        i.setClass(mContext,HymnsDetailsActivity.class);
        i.putExtra("hymns", mVideoListContent.get(index).extra_text);
        i.putExtra("title", mVideoListContent.get(index).title);
        startActivity(i);

    }



    /**
     * Reloads the current category's list and brings the screen back to the list state with every
     * video area hidden.
     */
    void showVideoContent(){
        Globalvar.lastSermonsType = 1;
        loadDataVideo();
        mVideoListView.setVisibility(View.VISIBLE);
        youtube_fragment_container.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        if(mVideoView!=null) {mVideoView.setVisibility(View.GONE);}


    }


    @Override
    public void onClick(View view) {
    }

    //////////////////////////////////////////////////Download Callback Method///////////////////////////////
    String errorCode, errorMessage;
    Boolean errorToLogin;

    @Override
    public void onTaskCompleted(JSONObject jsonObject, Exception e) {
        if (e != null) {
            if(Globalvar.DEBUG){
                Toast.makeText(this, e.toString(),
                        Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(this, getResources().getString(R.string.network_problem),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            if(task==VIDEO){
                try{

                    if(Globalvar.DEBUG){
                        Log.i(TAG, "VIDEO onTaskCompleted");
                    }
                    if(Globalvar.DEBUG){
                        Log.i(TAG, "VIDEO json return: "+jsonObject);
                    }
                    JSONObject json_err=jsonObject.getJSONObject("error");
                    errorCode=json_err.getString("code");
                    errorMessage=json_err.getString("message");
                    errorToLogin=json_err.getBoolean("tologin");
                    // With tologin true, the list data in this reply is never loaded.
                    if(errorToLogin){
                        if (errorMessage.equals("")) {
                            toLoginActivity();
                        } else {
                            createAlert();
                        }
                    }else{
                        loadContentVideo(jsonObject);
                        if (!errorMessage.equals("")) {
                            createAlert();
                        }
                    }
                }catch(JSONException err){
                    err.printStackTrace();
                }
            }else if(task==CATEGORY){
                try{

                    if(Globalvar.DEBUG){
                        Log.i(TAG, "CATEGORY onTaskCompleted");
                    }
                    if(Globalvar.DEBUG){
                        Log.i(TAG, "CATEGORY json return: "+jsonObject);
                    }
                    JSONObject json_err=jsonObject.getJSONObject("error");
                    errorCode=json_err.getString("code");
                    errorMessage=json_err.getString("message");
                    errorToLogin=json_err.getBoolean("tologin");
                    if(errorToLogin){
                        if (errorMessage.equals("")) {
                            toLoginActivity();
                        } else {
                            createAlert();
                        }
                    }else{
                        loadContentCategory(jsonObject);
                        if (!errorMessage.equals("")) {
                            createAlert();
                        }
                    }
                }catch(JSONException err){
                    err.printStackTrace();
                }
            }


        }

    }


    /**
     * This activity is finished before login starts, so back from login does not return here;
     * "class" is sent as an empty extra.
     */
    void toLoginActivity(){
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("class","");
        startActivity(intent);
    }


    /**
     * Builds mAudioListContent from the reply's data array with CustomFunction.json_to_sermons;
     * the list shown on screen uses mVideoListContent.
     */
    void loadContentAudio(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            mAudioListContent = new ArrayList<Sermons>();
            Sermons sermon;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                sermon = CustomFunction.json_to_sermons(json);
                mAudioListContent.add(sermon);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Replaces mVideoListContent with the parsed data array and rebuilds the list view. Only the
     * first element's "sentence", if it has one, is shown above the list. With an empty array,
     * tv_sentence keeps its earlier text and visibility, and the list becomes empty.
     */
    void loadContentVideo(JSONObject jsonObject){
        try {



            JSONArray jsonArray = jsonObject.getJSONArray("data");
            mVideoListContent = new ArrayList<Sermons>();
            Sermons sermon;
            if(jsonArray.length()>0){
                TextView tv_sentence = (TextView) findViewById(R.id.tv_sentence);
                if(jsonArray.getJSONObject(0).has("sentence")){
                    tv_sentence.setText(jsonArray.getJSONObject(0).getString("sentence"));
                    tv_sentence.setVisibility(View.VISIBLE);
                }else{
                    tv_sentence.setVisibility(View.GONE);
                }
            }



            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                sermon = CustomFunction.json_to_sermons(json);
                mVideoListContent.add(sermon);
            }
            loadVideoListView();
        }catch(JSONException e){
            e.printStackTrace();
        }

    }



    /**
     * The "show all" entry with an empty pkey is always added first, at position 0, before the
     * server's categories. The spinner then lists them in that order.
     */
    void loadContentCategory(JSONObject jsonObject){
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            mListCategoryContent = new ArrayList<SermonsCategory>();
            SermonsCategory sc = new SermonsCategory();
            sc.pkey="";
            sc.catname=getResources().getString(R.string.sermons_cat_show_all);
            mListCategoryContent.add(sc);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                sc = CustomFunction.json_to_sermons_category(json);
                mListCategoryContent.add(sc);
            }
            loadCategoryListView();
        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Shows errorMessage under the app name. Its OK button also sends the user to login when
     * errorToLogin was set by the same reply.
     */
    void createAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(errorMessage)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if(errorToLogin){
                            toLoginActivity();
                        }

                    }
                });
        builder.create().show();
    }

    /**
     * Copies the shared player's duration and position into the seek bar and the two time labels,
     * then posts itself again after 1000 ms. It keeps posting even when no player exists, until
     * onStop, onDestroy or a play handler removes it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(Globalvar.mediaPlayer != null){
                if(Globalvar.DEBUG){
                    Log.d(TAG,"mRunnable...");
                }

                try {
                    // Duration and position are longs cut to int for the SeekBar, so the bar works
                    // in milliseconds.
                    seekBar_audio.setMax((int) Globalvar.mediaPlayer.getDuration());
                    textView_remainingTime.setText(getTimeString(Globalvar.mediaPlayer.getDuration()));
                    seekBar_audio.setProgress((int) Globalvar.mediaPlayer.getCurrentPosition());
                    textView_currentTime.setText(getTimeString(Globalvar.mediaPlayer.getCurrentPosition()));
                    if(Globalvar.DEBUG){
                        Log.d(TAG,"mRunnable...1");
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The listener is set again on each tick. It seeks only for user drags, because
                // setProgress calls from this runnable report fromUser as false.
                seekBar_audio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (Globalvar.mediaPlayer != null && fromUser) {
                            Globalvar.mediaPlayer.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
            }

            //post again in 1s for continuous future updates
            mHandler.postDelayed(mRunnable,1000);
        }
    };

    /**
     * Formats milliseconds as [h:]mm:ss, with the hour shown only when above zero. For example
     * 3725000 gives 1 hour, 2 minutes and 5 seconds, so "1:02:05", while 65000 gives "01:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();

        long hours = (millis/(1000*3600));
        long mins = (millis%(1000*3600))/(1000*60);
        // The double remainder keeps only the part below one minute; integer division drops the
        // leftover milliseconds.
        long secs = ((millis%(1000*3600))%(1000*60))/1000;

        if(hours>0){
            buf.append(hours).append(":");
        }
        buf.append(String.format("%02d", mins)).append(":").append(String.format("%02d", secs));

        return buf.toString();
    }

    /////////////////////for Vitamio///////////////////
    @Override
    public void surfaceChanged(SurfaceHolder arg0,int arg1,int arg2,int arg3)
    {

    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0)
    {

    }

}
