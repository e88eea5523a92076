/*
 * Runs one JSON download off the UI thread and reports the result to an OnTaskCompleted listener.
 * onPreExecute can show a LoadingDialog, doInBackground calls JSONParser.getJSONFromUrl with the
 * URL and name-value parameters and keeps the result in the json field, and onPostExecute closes
 * the dialog and calls the listener once. A thrown exception is passed back as its toString text
 * wrapped in a new Exception, so the listener never sees the original exception type.
 */
package hk.solvato.npac;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class downloadJson extends AsyncTask<String, String, String> {
 
	 private String TAG = "downloadJson";
     private OnTaskCompleted listener;
     /**
      * Written on the background thread and read in onPostExecute on the UI thread.
      */
     private JSONObject json;
     private String parameters;
     private String url;
     private Context mContext;
     /**
      * Stays true for the first two constructors, so they always try to show the loading dialog.
      */
     private boolean mShowLoadingEffect = true;
     Dialog mLoadingDialog;
 
     /**
      * Left null by the three-argument constructor and handed to JSONParser as it is.
      */
     ArrayList<NameValuePair> postParameters;
 
     // Constructor
     public downloadJson(Context mContext, OnTaskCompleted listener, String url ) {
 
    	 if (Globalvar.DEBUG) { Log.d(TAG, TAG + "downloadJson constructor,fire by:" + mContext.toString()); }
         this.listener = listener;
         this.url = url;
         this.mContext = mContext;
 
     }
 
     // Constructor
     public downloadJson(Context mContext, OnTaskCompleted listener, String url, ArrayList<NameValuePair> postParameters) {
 
    	 if (Globalvar.DEBUG) { Log.d(TAG, TAG + "downloadJson constructor,fire by:" + mContext.toString()); }
         this.listener = listener;
         this.url = url;
         this.mContext  = mContext;
         this.postParameters = postParameters;
 
     }
 
     // Constructor
     public downloadJson(Context mContext, OnTaskCompleted listener, String url, boolean show_dialog, ArrayList<NameValuePair> postParameters) {
 
    	 if (Globalvar.DEBUG) { Log.d(TAG, TAG + "downloadJson constructor,fire by:" + mContext.toString()); }
         this.listener = listener;
         this.url = url;
         this.mContext = mContext;
         this.mShowLoadingEffect = show_dialog;
         this.postParameters = postParameters;
 
     }
 
     @Override
     protected void onPreExecute() {
    	 if (Globalvar.DEBUG) { Log.d(TAG, TAG + " onPreExecute"); }
         super.onPreExecute();
     
         // Show Dialog
         if (mShowLoadingEffect) {
      
        	 try{
 
            	 // A failure to build or show the dialog is only printed; onPostExecute checks for
            	 // null before dismissing.
            	 mLoadingDialog = new LoadingDialog(mContext);
            	 mLoadingDialog.show();
             
        	 }catch (Exception e) { e.printStackTrace(); }
         
         }
     
     }
    
    // Handle Loading
    @Override
    protected String doInBackground(String... param) {
    	 
    	// The extra parameter appears only in the logged text; the request itself uses url
    	// unchanged.
    	if(Globalvar.DEBUG) { Log.e(TAG, " downloadJson URL=" + url+"&igt_debug=show_sql"); }
    	Exception error =null;
    	JSONParser jParser = new JSONParser(mContext);
    	// Getting JSON from URL
    		try{
    	
    			json = jParser.getJSONFromUrl(url, postParameters);
    		}catch (Exception e) { e.printStackTrace();
    			error = e; }
    	
    		// The returned string is the error text, and null means the download did not throw.
    		if (error != null) {
    			return error.toString(); }
        		return null;
    	}
   
    @Override
    protected void onPostExecute(String error_msg) {
    	if (mLoadingDialog != null) {
    		mLoadingDialog.dismiss(); }
    	// Without a listener the result is dropped once the dialog is closed.
    	if (listener==null) { return; }
        
        if (error_msg!= null) { listener.onTaskCompleted(null, new Exception(error_msg)); }
    	else
    	{
    		// No exception but no JSON either is reported with a fixed message, so the listener
    		// gets a non-null exception whenever json is null.
    		if (json == null ) {
    			listener.onTaskCompleted(null, new Exception("JSON return null")); }
    		else {
    			listener.onTaskCompleted(json,  null); }
    	}
    
    }
 
     // Callback
     public interface OnTaskCompleted {
         public void onTaskCompleted(JSONObject json, Exception e);
     }
}
