/*
 * Static helpers used across the app. They show a one-button alert dialog, look up the
 * registration id, build the common request query string into Globalvar, read cursor columns
 * without throwing, and set the reminder again from stored settings. update_next_alarm reads the
 * settings row through DataAdapter with the cursor helpers and passes the computed time to
 * ReminderManager.
 */
package hk.solvato.npac.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.GCMRegistrar;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.ReminderManager;

import java.util.Calendar;

public class GlobalFunction
{
	static private String TAG ="GlobalFunction"; 
	/**
	 * Shows the dialog at once, with a title, a message and a single neutral button that only
	 * cancels it.
	 */
	public static void createAlertBox(Context context, String title, String AlertText,String close_text) 
	   {
		   AlertDialog.Builder builder = new AlertDialog.Builder(context);
		   builder.setTitle(title);
			builder.setMessage(AlertText)
			       .setNeutralButton(close_text, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			builder.create().show();
	   }
	
	/**
	 * Checks the device and the manifest first, then returns the stored id. When none is stored it
	 * starts registration with SENDER_ID and still returns the empty string it read, so the caller
	 * gets no id from that call.
	 */
	public static String get_reg_id(Context context) 
	{
		if (Globalvar.DEBUG) Log.d(TAG,  TAG +  " gcm_register");

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(context);

		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			GCMRegistrar.register(context, Globalvar.SENDER_ID);
		} else {
			if (Globalvar.DEBUG) Log.v(TAG, "Already registered" +regId);
		}
		return regId;
	}
	
	/**
	 * Snapshots device_id, versions and php_session_id into default_json_path, so it must run
	 * again after any of them change. E.g. abc, 1.2 and s1 give
	 * device_type=android&device_id=abc&versions=1.2&PHPSESSID=s1, with the values appended as
	 * they stand.
	 */
	public static void get_general_json_var(){
		if (Globalvar.DEBUG) Log.d(TAG, "get_general_json_var");
		String var;
		var = "";
		var += "device_type=android";
			 	
		var += "&device_id=" + Globalvar.device_id;
		var += "&versions=" + Globalvar.versions;
        var += "&PHPSESSID=" + Globalvar.php_session_id;
	 	Globalvar.default_json_path = var;
	 	
		if(Globalvar.DEBUG) Log.i(TAG, "General json var : " + var);

    }
	
	/**
	 * Any exception, such as from an absent column, yields an empty string instead of propagating.
	 */
	public static String GetColumnValue(Cursor c, String columnName){
		String s = "";
        try
    		{
    		  s =  c.getString(c.getColumnIndex(columnName));

    		}catch (Exception e){ s = "";}
    	return s;	
	}
	
	/**
	 * Same pattern for integers: any failure reads as 0.
	 */
	public static int GetColumnInt(Cursor c, String columnName){
		int s = 0;
        try
    		{
    		  s =  c.getInt(c.getColumnIndex(columnName));

    		}catch (Exception e){ s = 0;}
    	return s;	
	}
	
	public static void update_next_alarm(Context context){
  	    DataAdapter DA = new DataAdapter(context);
  	    DA.createDatabase();		    
  	    DA.open("read");
  	    

        String alarmTime = "";
  	    String weekday = "";
  	    
  	    // Only the first settings row is used; with no row nothing is scheduled, and the cursor
  	    // and database are still closed.
  	    Cursor c = DA.getrecord("select * from tbl_setting");
  	     
  	    if (c.moveToNext()) 
  	    {
  	    	
  	    	// The time and weekday are taken only together, and a stored literal "null" counts as
  	    	// missing.
  	    	if (GlobalFunction.GetColumnValue(c,"alarm_datetime")!= null && !GlobalFunction.GetColumnValue(c,"alarm_datetime").equals("null") && GlobalFunction.GetColumnValue(c,"weekday")!= null && !GlobalFunction.GetColumnValue(c,"weekday").equals("null")){
  	    		alarmTime = GlobalFunction.GetColumnValue(c,"alarm_datetime");
  	    		weekday = GlobalFunction.GetColumnValue(c,"weekday") ;
        	}
  	    	
      	    // Without a stored time no reminder is set. From here alarm_datetime must be "H:M" and
      	    // weekday an integer string, or parsing throws.
      	    if (GlobalFunction.GetColumnInt(c,"alarm")==1 && !alarmTime.equals("")){
      	    	Calendar cal = Calendar.getInstance();
      	    	
      	    	if (Globalvar.DEBUG) Log.i(TAG, "ggggg1: " + cal.get(Calendar.DAY_OF_MONTH) + ": " + cal.get(Calendar.HOUR_OF_DAY) + ":" +cal.get(Calendar.MINUTE) );
      	    	// The reminder falls on the next stored weekday still ahead, at the stored time with
      	    	// seconds zeroed; once it has fired, that is the same weekday a week later.
      	    	
      	    	if (Globalvar.DEBUG) Log.i(TAG, "ggggg2: " + cal.get(Calendar.DAY_OF_MONTH) + ": " + cal.get(Calendar.HOUR_OF_DAY) + ":" +cal.get(Calendar.MINUTE) );
      	    	
      	    	// E.g. alarm_datetime "19:30" and weekday "3" set today's calendar to 19:30:00 and
      	    	// pass 3 to setReminder.
      	    	String[] timeParts = alarmTime.split(":");
	    		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeParts[0]));
	    		cal.set(Calendar.MINUTE, Integer.valueOf(timeParts[1]));
	    		cal.set(Calendar.SECOND, 0);
	    		
	    		if (Globalvar.DEBUG) Log.i(TAG, "ggggg3: " + cal.get(Calendar.DAY_OF_MONTH) + ": " + cal.get(Calendar.HOUR_OF_DAY) + ":" +cal.get(Calendar.MINUTE) );
                ReminderManager reminderMgr = new ReminderManager(context);
                reminderMgr.setReminder(cal, Integer.valueOf(weekday));

      	    }
  	    }
  	    c.close();
  	    DA.close();

	}
	
}
