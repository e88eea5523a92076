/*
 * Both getJSONFromUrl overloads take the same path: return null when there is no context or no
 * connected network, reset the shared static fields, POST to the URL, read the response body line
 * by line as UTF-8, then parse that text into a JSONObject. The second overload also sends
 * form-encoded parameters as the request body. Request errors are only logged, so a failed request
 * leaves the stream null. Reading then fails, the text stays empty, parsing it throws, and the
 * caller gets null. The inner DetectConnection class supplies the connectivity check that each
 * fetch runs first.
 */
package hk.solvato.npac;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a URL by POST and parses the body as one JSONObject. The stream, text and result are
 * held in static fields shared by every instance and cleared at the start of each fetch, so a
 * fetch whose reading or parsing fails returns null.
 */
public class JSONParser {
	private final String TAG = "JSONParser";
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";
	/**
	 * Checked for null at the start of each fetch and then passed to the connectivity check to
	 * reach the system connectivity service.
	 */
	private Context mContext;
	
	public JSONParser(Context context){
		this.mContext = context;
	}
	
	/**
	 * Sends a POST with no request body; see the second overload for one that carries form
	 * parameters.
	 */
	public JSONObject getJSONFromUrl(String url) {
		if(mContext==null) {
			if(Globalvar.DEBUG) Log.d(TAG, "No Context, Exit now");
			return null;
		}

		// DetectConnection is an inner (non-static) class, so a new instance tied to this parser
		// is built for every call.
		if(!(new DetectConnection().checkInternetConnection(mContext))) {
			if(Globalvar.DEBUG) Log.d(TAG, "No Network Connection, Exit now");
			return null;
		}
		Log.d(TAG, "JSONParsergetJSONFromUrl");
		is = null; json = ""; jObj = null;
		// Making HTTP request
		try { 
			// A new client is created for every call, so no connection or cookie state carries
			// over between fetches.
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(url);
			HttpEntity httpEntity = null;
			HttpResponse httpResponse = null;

			httpResponse = httpClient.execute( httpPost );

			// Making HTTP Response        
			httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();        
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// readLine drops line terminators and each line gets "\n" added back, so a body
			// "a\r\nb" becomes "a\nb\n"; the buffer size here is only 8 characters.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
		} catch (Exception e) {
			// Any failure in this block, including the null stream left by a failed request, ends
			// up here and leaves json as the empty string.
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}

		// try parse the string to a JSON object
		try {
			// A leading U+FEFF byte-order mark is removed because JSONObject expects the text to
			// begin with '{' and would otherwise throw.
			if(json != null && json.startsWith("\uFEFF")) {
				json = json.substring(1);
			}
			// On a parse failure jObj keeps the null it was reset to, which is what the caller
			// receives.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		// return JSON object
		return jObj;

	}

	/**
	 * Same flow as the one-argument overload, but the POST body carries postParameters, and no
	 * byte-order mark is stripped before parsing.
	 */
	public JSONObject getJSONFromUrl(String url, ArrayList<NameValuePair> postParameters) {
		if(mContext==null) {
			if(Globalvar.DEBUG) Log.d(TAG, "No Context, Exit now");
			return null;
		}

		if(!(new DetectConnection().checkInternetConnection(mContext))) {
			if(Globalvar.DEBUG) Log.d(TAG, "No Network Connection, Exit now");
			return null;
		}
		
		if(Globalvar.DEBUG) Log.d(TAG, "JSONParser getJSONFromUrl parameters");
		is = null; json = ""; jObj = null;
		try {
			// defaultHttpClient
			if(Globalvar.DEBUG) Log.i(TAG, " Mancy making POST request 1");
			DefaultHttpClient client = new DefaultHttpClient();
			if(Globalvar.DEBUG) Log.i(TAG, " Mancy making POST request pinCertificates 1");
			HttpPost httpPost = new HttpPost(url);

			if(Globalvar.DEBUG) Log.i(TAG, " Mancy making POST request pinCertificates 4");
			// Pairs are URL-encoded as name=value joined by '&', so [("id","5"),("q","a b")] is
			// sent as "id=5&q=a+b".
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters,"UTF-8"));
			if(Globalvar.DEBUG) Log.e(TAG, " Mancy making POST request 3 - postParameters: "+postParameters);

			HttpResponse httpResponse = client.execute(httpPost);

			HttpEntity httpEntity = httpResponse.getEntity();
			if(Globalvar.DEBUG) Log.i(TAG, " Mancy making POST request 4");
			is = httpEntity.getContent();        
		} catch (UnknownHostException e){
			e.printStackTrace();
			if(Globalvar.DEBUG) Log.i(TAG, " UnknownHostException");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(Globalvar.DEBUG) Log.i(TAG, " UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if(Globalvar.DEBUG) Log.i(TAG, " ClientProtocolException");
		} catch (IOException e) {
			e.printStackTrace();
			if(Globalvar.DEBUG) Log.i(TAG, " IOException");
		}catch (Exception e) {
			if(Globalvar.DEBUG) Log.i(TAG, " Exception");
		}

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}

		// try parse the string to a JSON object
		try {
			// A body that starts with a byte-order mark fails here and yields null, unlike in the
			// other overload.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		return jObj;

	}
	
	private static final char [] STORE_PASS = "PLACEHOLDER".toCharArray();
	
	public class DetectConnection {
				 
			/**
			 * Returns true only when an active network exists and reports itself both available
			 * and connected; context must be non-null or getSystemService cannot be called.
			 */
			public boolean checkInternetConnection(Context context) {
				 
				ConnectivityManager con_manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
				if (con_manager.getActiveNetworkInfo() != null
						&& con_manager.getActiveNetworkInfo().isAvailable()
						&& con_manager.getActiveNetworkInfo().isConnected()) {
					return true;
				} else {
					return false;
				}
		 
			}
		}

}
