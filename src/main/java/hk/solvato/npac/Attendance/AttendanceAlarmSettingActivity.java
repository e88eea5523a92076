/*
 * Lets the user choose a weekly reminder time and weekday and switch it on or off. onCreate opens
 * the local database through DataAdapter and fills the weekday spinner, then iniAlarm reads the
 * first tbl_setting row into alarm, alarm_datetime and weekday, falling back to the current time
 * and day when values are empty. The time button opens a 24-hour TimePickerDialog that updates
 * mCalendar and the button label, while the spinner listener keeps weekday in step with the
 * selection. Save writes the three values back with the condition 1=1 and, when the box is ticked,
 * passes mCalendar and weekday to ReminderManager before finishing.
 */
package hk.solvato.npac.Attendance;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;
import hk.solvato.npac.ReminderManager;
import hk.solvato.npac.function.GlobalFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
public class AttendanceAlarmSettingActivity extends AppCompatActivity {

    private Context mContext = this;
    private String TAG = "AttendanceAlarmSettingActivity";
    DataAdapter mDbHelper = null;

    ImageButton btnSave;
    CheckBox checkBoxReminder;

    /**
     * 1 means the reminder box is ticked; any other stored value shows it unticked.
     */
    int alarm = 0;
    /**
     * Held as hours:minutes text, the same text shown on the time button and stored in the table.
     */
    String alarm_datetime = "";

    private Button mTimeButton;
    private Calendar mCalendar;
    /**
     * HH counts hours 00-23, so a time just after midnight is shown and saved as, for example,
     * 00:30.
     */
    private static final String TIME_FORMAT = "HH:mm";
    /**
     * Id passed to showDialog and matched in onCreateDialog to build the time picker.
     */
    private final int TIME_PICKER_DIALOG = 1;
    private Spinner btnDay;

    /**
     * Text "1" to "7", always equal to spinner position plus one; the fallback fills it from
     * Calendar.DAY_OF_WEEK.
     */
    String weekday="";


    @Override
    protected void onCreate(Bundle bundle) {
        if (Globalvar.DEBUG) {
            Log.i(TAG, "onCreate");
        }
        super.onCreate(bundle);
        setContentView(R.layout.attendance_setting_layout);
        mDbHelper = new DataAdapter(mContext);
        mDbHelper.createDatabase();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnDay = (Spinner) findViewById(R.id.btnDay);
        btnDay.setVisibility(View.VISIBLE);
        btnSave = (ImageButton) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setAlarm finishes its database write before finish is called.
                setAlarm();
                finish();
            }
        });


        // The spinner must have its adapter before iniAlarm selects a position in it.
        loadDayListView();
        loadData();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    public void loadData() {

        iniAlarm();
    }


    public void iniAlarm() {


        mCalendar = Calendar.getInstance();

        mTimeButton = (Button) findViewById(R.id.btnTime);
        checkBoxReminder = (CheckBox) findViewById(R.id.checkBoxReminder);

        mDbHelper.open("read");
        String sql = "select * from tbl_setting";
        Cursor cursor = mDbHelper.getrecord(sql);
        // Only the first row is read; with an empty table the fields keep their defaults of 0, ""
        // and "", and the fallbacks below fill time and day.
        if (cursor.moveToNext()) {
            // The literal text "null" is treated the same as a missing value.
            if (GlobalFunction.GetColumnValue(cursor, "alarm_datetime") != null && !GlobalFunction.GetColumnValue(cursor, "alarm_datetime").equals("null")) {
                alarm_datetime = GlobalFunction.GetColumnValue(cursor, "alarm_datetime");
            }
            alarm = GlobalFunction.GetColumnInt(cursor, "alarm");
            weekday = GlobalFunction.GetColumnValue(cursor, "weekday");
        }
        cursor.close();
        mDbHelper.close();

        if(alarm_datetime ==null || alarm_datetime.equals(""))
        {
            final Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Current time formatted with zero-padded 24-hour fields, matching TIME_FORMAT.
            alarm_datetime = time.format("%H:%M");
        }

        if(weekday ==null || weekday.equals(""))
        {
            // Example: opened on a day where DAY_OF_WEEK is 3 with no stored day, weekday becomes
            // "3" and the spinner selects position 2.
            Calendar calendar = Calendar.getInstance();
            int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
            weekday = String.valueOf(day_of_week);
        }

        // Requires hours:minutes text; for example "07:30" sets hour 7 and minute 30.
        String[] alarm_datetimeAry = alarm_datetime.split(":");
        // Only hour and minute are set. The date stays today until ReminderManager moves it to the
        // chosen weekday, and the seconds keep their current value until setAlarm zeroes them.
        mCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(alarm_datetimeAry[0]));
        mCalendar.set(Calendar.MINUTE, Integer.valueOf(alarm_datetimeAry[1]));


        // The stored text is shown as it is and only reformatted after the picker changes it.
        mTimeButton.setText(alarm_datetime);
        mTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the activity's managed dialogs, onCreateDialog builds the picker on first
                // use and the same dialog is reused afterwards.
                showDialog(TIME_PICKER_DIALOG);
            }
        });

        if (alarm == 1) {
            checkBoxReminder.setChecked(true);
        } else {
            checkBoxReminder.setChecked(false);
        }



        // Selecting the position also fires the spinner listener, which writes the same weekday
        // value back.
        btnDay.setSelection(Integer.parseInt(weekday)-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TIME_PICKER_DIALOG: {
                return showTimePicker();
            }
        }
        return super.onCreateDialog(id);
    }
    private TimePickerDialog showTimePicker() {
        // The final true asks for 24-hour mode; the picker opens at mCalendar's hour and minute.
        TimePickerDialog tpDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker,
                                  int hourOfDay,
                                  int minute) {
                // Only hour and minute change; the date and seconds of mCalendar stay as they
                // were.
                mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                mCalendar.set(Calendar.MINUTE, minute);
                updateTimeButtonText();
            }
        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
        return tpDialog;
    }
    private void updateTimeButtonText() {
        // Example: hour 7, minute 5 is shown as "07:05", the form iniAlarm later splits on the
        // colon.
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        String timeString = sdf.format(mCalendar.getTime());
        mTimeButton.setText(timeString);
    }
    public void setAlarm() {
        mDbHelper.open("write");


        ContentValues initialValues = new ContentValues();


        if (checkBoxReminder.isChecked()) {
            initialValues.put("alarm", 1);
        } else {
            initialValues.put("alarm", 0);
        }
        // Saves the label text, which the picker and iniAlarm keep in step with mCalendar's hour
        // and minute.
        initialValues.put("alarm_datetime", mTimeButton.getText().toString());
        initialValues.put("weekday", weekday);
        // The 1=1 condition applies the update without picking out a particular row.
        mDbHelper.updaterow("tbl_setting", "1=1", initialValues);

        mDbHelper.close();

        // When unticked, only the stored flag changes and ReminderManager is not called.
        if (checkBoxReminder.isChecked()) {
            // Zeroing seconds makes the reminder time fall on the exact minute rather than keeping
            // the seconds from Calendar.getInstance.
            mCalendar.set(Calendar.SECOND,0);
            ReminderManager reminderMgr = new ReminderManager(this);
            reminderMgr.setReminder(mCalendar, Integer.parseInt(weekday));
        }

    }
    void loadDayListView()
    {
        List<String> list = new ArrayList<String>();
        // Seven labels are added in order, day_0 for i=1 through day_6 for i=7, so list index i-1
        // pairs with weekday value i.
        for(int i=1;i<8;i++) {
            switch (i) {
                case 1:
                    list.add(getResources().getString(R.string.day_0));
                    break;
                case 2:
                    list.add(getResources().getString(R.string.day_1));
                    break;
                case 3:
                    list.add(getResources().getString(R.string.day_2));
                    break;
                case 4:
                    list.add(getResources().getString(R.string.day_3));
                    break;
                case 5:
                    list.add(getResources().getString(R.string.day_4));
                    break;
                case 6:
                    list.add(getResources().getString(R.string.day_5));
                    break;
                case 7:
                    list.add(getResources().getString(R.string.day_6));
                    break;

                default:
                    break;
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_style,list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        btnDay.setAdapter(dataAdapter);

        btnDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 6 map to "1" to "7".
                weekday = String.valueOf(position+1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }
}
