package hk.solvato.npac;

import android.view.Menu;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows the church calendar page that the server names.
 */
public class CalendarActivity extends ServeDetailsActivity {

	@Override
	public void loadData() {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
		nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
		nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
		nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
		new downloadJson(this, this, Globalvar.SERVER_CALENDAR, nameValuePairs).execute();
	}

	/**
	 * The calendar has no address of its own to share.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
