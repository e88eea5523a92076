/*
 * Fetches the church page named by Globalvar.church_info_pkey, which ChurchInfoActivity sets on a
 * tap; everything else is inherited from ServeDetailsActivity.
 */
package hk.solvato.npac;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows the church page of Globalvar.church_info_pkey, as ServeDetailsActivity shows a serve item.
 */
public class ChurchInfoDetailsActivity extends ServeDetailsActivity {

	@Override
	public void loadData() {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
		nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
		nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
		nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
		// Unlike the list request, this one adds the row key; the reply arrives through
		// onTaskCompleted because this activity is the listener.
		nameValuePairs.add(new BasicNameValuePair("pkey", Globalvar.church_info_pkey));
		new downloadJson(this, this, Globalvar.SERVER_CHURCH_INFO_DETAILS, nameValuePairs).execute();
	}
}
