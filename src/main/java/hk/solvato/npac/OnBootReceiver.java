package hk.solvato.npac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import hk.solvato.npac.function.GlobalFunction;

import java.util.Calendar;

/**
 * Reads the stored reminder settings and, if the alarm is on, sets the reminder again.
 */
public class OnBootReceiver extends BroadcastReceiver {
	
	Calendar mCalendar; 
    private static final String TAG = "OnBootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
    	DataAdapter mydbHelper = new DataAdapter(context);
    	mydbHelper.createDatabase();

    	String select;
    	
        mydbHelper.open("read");
        
        Cursor query_value=null;
        select = "select * from tbl_setting";
    	query_value=mydbHelper.getrecord(select);

        String alarmTime = "";
        String weekday = "";
        int alarm_status = 0;
		// only the first settings row is used
		if(query_value.moveToNext())
		{
            // A column is accepted only when it is neither null nor the literal text "null".
            if (GlobalFunction.GetColumnValue(query_value, "alarm_datetime")!=null && !GlobalFunction.GetColumnValue(query_value, "alarm_datetime").equals("null")
            	&& GlobalFunction.GetColumnValue(query_value, "weekday")!=null && !GlobalFunction.GetColumnValue(query_value, "weekday").equals("null")) {
                alarmTime = GlobalFunction.GetColumnValue(query_value, "alarm_datetime");
                weekday = GlobalFunction.GetColumnValue(query_value, "weekday");
            } 
			// The alarm flag is read even when the time columns were rejected; without a time no
			// reminder is set.
			alarm_status = GlobalFunction.GetColumnInt(query_value, "alarm");
		}
		query_value.close();
		if (alarm_status == 1 && !alarmTime.equals("")){
	        mCalendar = Calendar.getInstance();
	        
	        // The time is expected as "HH:mm". For example, "08:30" becomes hour 8, minute 30,
	        // second 0, on the next stored weekday that is still ahead.
	        String[] timeParts = alarmTime.split(":");

	        mCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(timeParts[0]));
	        mCalendar.set(Calendar.MINUTE, Integer.valueOf(timeParts[1]));

	    	mCalendar.set(Calendar.SECOND, 0);
	
	        ReminderManager reminderMgr = new ReminderManager(context);
	        reminderMgr.setReminder(mCalendar, Integer.valueOf(weekday));
		}
		
    	// The database is closed only after the reminder has been set.
    	mydbHelper.close();


	}
}
