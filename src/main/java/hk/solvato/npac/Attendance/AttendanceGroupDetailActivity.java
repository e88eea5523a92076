/*
 * Shows the members of the current attendance group for a chosen date and lets the user mark or
 * cancel each member's attendance, search the list and add a new friend to the group. onCreate
 * sets the date and time from the current clock and wires the pickers, and onResume (run after
 * onCreate and on every return) asks the server for the member list. Every request goes through
 * downloadJson, and its reply comes back to onTaskCompleted, which picks a branch by the task
 * kind. A member-list reply rebuilds the list view, and add, cancel and add-friend replies start a
 * fresh member-list request. Row buttons index into mMemberListContent, so the list must be loaded
 * before they can be pressed, and the group key, marked member keys and last row index are shared
 * through Globalvar.
 */
package hk.solvato.npac.Attendance;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import hk.solvato.npac.CustomFunction;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.function.GlobalFunction;
import hk.solvato.npac.member.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceGroupDetailActivity  extends AppCompatActivity implements
        downloadJson.OnTaskCompleted {

    /**
     * Passed to dialogs, the adapter and downloadJson; it refers to this activity.
     */
    private Context mContext = this;
    private String TAG = "AttendanceGroupDetailActivity";
    private ListView mListView;
    private ArrayList<AttendanceWorshipDetail> mListContent;

    private AttendanceWorshipDetailMemberListAdapter mAdatper;

    /**
     * These three hold the error block of the last parsed reply; createAlert reads errorMessage
     * and errorToLogin, so they must be set before it is called.
     */
    String errorCode;
    String errorMessage;
    Boolean errorToLogin;
    private int child = 0;
    /**
     * Holds the kind of the reply being handled, or 0 when none is. Each request hands its reply
     * on with its own kind set here, so a second request started before the first replies cannot
     * make the first reply be handled as the second kind.
     */
    private int task = 0;

    /**
     * onTaskCompleted picks its branch by comparing task with these kinds, so they must differ
     * from each other and from 0, which means no reply is being handled.
     */
    private final int WORSHIP_DETAIL = 1;
    private final int GROUP_LIST = 2;
    private final int MEMBER_LIST = 3;
    private final int ADD_ATTENDANCE = 4;
    private final int CANCEL_ATTENDANCE = 5;
    private final int ADD_FRD = 6;

    private Spinner spinner_child;

    private TextView txt_group_title;
    private ImageView imageView_notice;

    /**
     * date is yyyy-MM-dd with a 1-based, zero-padded month and day, and time is HH:mm; both are
     * sent to the server.
     */
    String date,time;
    EditText searchText;
    String searchKeyword;
    Button btnDate, btnTime, new_frd;
    /**
     * calendar is read only once, to seed the fields below, while mCalendar keeps the chosen time
     * of day for showDate and the time picker.
     */
    private Calendar calendar, mCalendar;
    /**
     * year, month and day seed the date picker only when it is first built; later picks are not
     * written back here, and the managed dialog keeps its own state.
     */
    private int year,month,day,hour,minute;
    /**
     * HH is hour of day numbered 00-23, and mm is minutes. For example, 9:05 formats as "09:05".
     */
    private static final String TIME_FORMAT = "HH:mm";

    private ArrayList<AttendanceWorshipGroup> mGroupListContent;

    /**
     * Replaced as a whole by each member-list reply; the adapter and both row-button handlers look
     * members up by position in this list.
     */
    private ArrayList<AttendanceWorshipGroupMember> mMemberListContent;

    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Globalvar.DEBUG) Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.worship_detail_layout);

        btnDate = (Button) findViewById(R.id.btnDate);
        btnTime = (Button) findViewById(R.id.btnTime);
        new_frd = (Button) findViewById(R.id.new_frd);

        new_frd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                show_Add_Frds_Dialog();
            }
        });

        btnDate.setVisibility(View.VISIBLE);
        btnTime.setVisibility(View.VISIBLE);

        // mCalendar starts at the current time, so the time button shows the current hour and
        // minute until the user picks another.
        mCalendar = Calendar.getInstance();
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        // Calendar.MONTH counts from 0, so 1 is added: month 2 with day 7 gives "03" and "07" in
        // the string.
        date = year + "-" + String.format("%02d",month+1) + "-" + String.format("%02d",day);
        // This unpadded value does not last: showDate below replaces this.time with the HH:mm form
        // of mCalendar.
        time = hour + ":" + minute;

        showDate(date,time);

        btnDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // 999 and 888 are the ids that onCreateDialog maps to the date and time pickers; the
            // two must stay in step.
            showDialog(999);
            }
        });

        btnTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(888);
            }
        });

        mListView= (ListView) findViewById(R.id.listView_worship);
        txt_group_title = (TextView) findViewById(R.id.txt_group_title);
        spinner_child = (Spinner) findViewById(R.id.spinner_child);
        // The child spinner from the shared layout is not used on this screen, so it is hidden.
        spinner_child.setVisibility(View.GONE);
        searchText = (EditText) findViewById(R.id.editText);
        // Returning false lets the normal touch handling run after focus is enabled, so the field
        // still takes focus and shows the cursor; loadListView clears that focus again after each
        // load.
        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        // Only a key-down Enter starts a search; the keyword is kept in searchKeyword so later
        // reloads (after a date change or attendance change) keep filtering by it.
        searchText.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // If the event is a key-down event on the "enter" button
                        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                                keyCode == KeyEvent.KEYCODE_ENTER) {
                            searchKeyword = searchText.getText().toString();
                            loadDataMemberList();

                            // Consuming the key-down stops Enter from being handled further by the
                            // field.
                            return true;
                        }
                        return false;
                    }
                });

        // attendAr is shared through Globalvar; it is emptied on each creation so member keys
        // marked in an earlier visit do not carry over, and is created when no list exists yet.
        if (Globalvar.attendAr != null){
            Globalvar.attendAr.clear();
        }
        else{
            Globalvar.attendAr = new ArrayList<String>();
        }



        actionBar = getSupportActionBar();
        // The up arrow is handled as android.R.id.home in onOptionsItemSelected, which finishes
        // this screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void show_Add_Frds_Dialog()
    {
        // The dialog cannot be cancelled with back or by touching outside, so the confirm button
        // is the only way to close it.
        final Dialog dialog = new Dialog(mContext, R.style.DialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_layout);

        final EditText last_name = (EditText) dialog.findViewById(R.id.last_name);
        final EditText first_name = (EditText) dialog.findViewById(R.id.first_name);
        final EditText email = (EditText) dialog.findViewById(R.id.email);

        Button confirm = (Button) dialog.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                String LastNameStr = last_name.getText().toString();
                String FirstNameStr = first_name.getText().toString();
                String EmailStr = email.getText().toString();
                // All three fields must be non-empty; otherwise an alert is shown and no request
                // is sent.
                if (EmailStr.equals("") || (FirstNameStr.equals("")) || (LastNameStr.equals("")))
                {
                    // a required field is empty
                    GlobalFunction.createAlertBox(AttendanceGroupDetailActivity.this, (getResources().getString(R.string.app_name)), (getResources().getString(R.string.insertdata)), getResources().getString(R.string.agree));
                } else {
                    addNewFriendToAttendance(LastNameStr, FirstNameStr, EmailStr);
                }
                // Runs in both branches, so the dialog closes even when a field was empty and the
                // typed values are not kept.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends the new friend's names and email with member_cat[] set to the current group's key; the
     * ADD_FRD branch of onTaskCompleted shows a success box and reloads the list when the server
     * reports "success".
     */
    public void addNewFriendToAttendance(String LastName, String FirstName, String Email) {
        if (Globalvar.DEBUG) Log.d(TAG, "addNewFriendToAttendance");
        try {
            String url = Globalvar.SERVER_GROUP_DETAIL_ADD_FRD;

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
            nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            nameValuePairs.add(new BasicNameValuePair("last_name", LastName));
            nameValuePairs.add(new BasicNameValuePair("first_name", FirstName));
            nameValuePairs.add(new BasicNameValuePair("email", Email));
            nameValuePairs.add(new BasicNameValuePair("member_cat[]", Globalvar.attendance_group_pkey));

            if (Globalvar.DEBUG) Log.d(TAG, "url=" + url);

            // The callback sets task to this request's kind before handing the reply on, so the
            // reply reaches the ADD_FRD branch however task was changed meanwhile.
            downloadJson dj = new downloadJson(mContext, (json, e) -> { task = ADD_FRD; onTaskCompleted(json, e); }, url, nameValuePairs);
            dj.execute();
            task = ADD_FRD;
        }
        catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    @SuppressWarnings("deprecation")
    private void showDate(String date, String time) {
        btnDate.setText(date);

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);

        // this.time is needed because the parameter of the same name hides the field; this is what
        // later add-attendance requests send.
        this.time = sdf.format(mCalendar.getTime());
        btnTime.setText(this.time);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == 999)
        return new DatePickerDialog(this, myDateListener, year,month, day);else if (id == 888) {
                return showTimePicker();

            }
        return null;
    }
    /**
     * The time picker uses the 24-hour clock (the final true) and opens at mCalendar's hour and
     * minute.
     */
    private TimePickerDialog showTimePicker() {
        TimePickerDialog tpd = new TimePickerDialog(this,
            new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only mCalendar is updated here; showDate then derives the new HH:mm text from it.
            // The member list is not reloaded, since that request sends only the date.
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);

                showDate(date,time);
            }
        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
        return tpd;
    }

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view,
                              int selectedYear, int selectedMonth, int selectedDay) {

            if (Globalvar.DEBUG)Log.d(TAG,"myDateListener Year: " + selectedYear + " month: " + selectedMonth + " day: " + selectedDay);

            // A new date starts a fresh set of marked members, so keys marked for the old date are
            // dropped before the list for the new date is loaded.
            Globalvar.attendAr.clear();
            // selectedMonth is 0-based like Calendar.MONTH, hence the +1 before padding.
            date = (selectedYear + "-" + String.format("%02d",(selectedMonth+1)) + "-" + String.format("%02d",selectedDay));

            showDate(date,time);
            loadDataMemberList();
        }
    };

    @Override
    protected void onResume() {

        Log.d(TAG, "onResume");
        super.onResume();

        // The title gets the group name appended when a group is selected, and shows the bare
        // title otherwise.
        if (Globalvar.selectedAttendanceGroup!=null){
            actionBar.setTitle(getResources().getString(R.string.attendance_group_title)+"-"+Globalvar.selectedAttendanceGroup.group_name);
        }
        else {
            actionBar.setTitle(getResources().getString(R.string.attendance_group_title));
        }

        // Loading here rather than in onCreate refreshes the list each time the screen comes back
        // to the front, including the first time it is shown.
        loadDataMemberList();

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e("menu",""+menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_attendance_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // The up arrow and the save item both just close the screen; nothing is sent from
                // here.
                finish();
                return true;
            case R.id.action_save:

                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels one attendance record by its own key, taken from the row; the CANCEL_ATTENDANCE
     * branch then reloads the member list so the row shows the server's new state.
     */
    public void loadDataCancelAttendance(String attendance_pkey) {
        if (Globalvar.DEBUG) Log.d(TAG, "loadDataCancelAttendance");

        try {
            String url = Globalvar.SERVER_CANCEL_ATTENDANCE;

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
            nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            nameValuePairs.add(new BasicNameValuePair("attendance_pkey", attendance_pkey));

            if (Globalvar.DEBUG) Log.d(TAG, "url=" + url);

            downloadJson dj = new downloadJson(mContext, (json, e) -> { task = CANCEL_ATTENDANCE; onTaskCompleted(json, e); }, url, nameValuePairs);
            dj.execute();
            task = CANCEL_ATTENDANCE;
        }
        catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Marks the member whose key addAttendBtnClicked stored in
     * Globalvar.attendance_groupMember_pkey, so that field must be set before this is called.
     */
    public void loadDataAddAttendance() {
        if (Globalvar.DEBUG) Log.d(TAG, "loadDataAddAttendance");

        try {
            String url = Globalvar.SERVER_GROUP_ADD_ATTENDANCE;

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
            nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            nameValuePairs.add(new BasicNameValuePair("pkey", Globalvar.attendance_groupMember_pkey));
            nameValuePairs.add(new BasicNameValuePair("group_pkey", Globalvar.attendance_group_pkey));
            // Seconds are fixed to zero: a date part followed by "14:05" is sent as that date, a
            // space and "14:05:00".
            nameValuePairs.add(new BasicNameValuePair("date", date+" "+time+":00"));

            if (Globalvar.DEBUG) Log.d(TAG, "url=" + url);

            downloadJson dj = new downloadJson(mContext, (json, e) -> { task = ADD_ATTENDANCE; onTaskCompleted(json, e); }, url, nameValuePairs);
            dj.execute();
            task = ADD_ATTENDANCE;
        }
        catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Requests the group's members for the current date filtered by searchKeyword; the reply is
     * parsed in the MEMBER_LIST branch and rebuilds the list view.
     */
    public void loadDataMemberList() {
        if (Globalvar.DEBUG) Log.d(TAG, "loadDataMemberList");

        try {
            String url = Globalvar.SERVER_GROUP_MEMBER_INFO;

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
            nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            nameValuePairs.add(new BasicNameValuePair("group_pkey", Globalvar.attendance_group_pkey));
            nameValuePairs.add(new BasicNameValuePair("type", "group"));
            nameValuePairs.add(new BasicNameValuePair("search", searchKeyword));
            nameValuePairs.add(new BasicNameValuePair("date", date));
            nameValuePairs.add(new BasicNameValuePair("without_group", "1"));

            if (Globalvar.DEBUG) Log.d(TAG, "url=" + url);

            // The callback tags its reply as MEMBER_LIST before handing it on, whatever request
            // has been started since.
            downloadJson dj = new downloadJson(mContext, (json, e) -> { task = MEMBER_LIST; onTaskCompleted(json, e); }, url, nameValuePairs);
            dj.execute();
            task = MEMBER_LIST;
        }
        catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Builds a new adapter over the current member list on every load; the anonymous subclass
     * routes each row's add and cancel buttons back to this activity by row position.
     */
    public void loadListView() {

        searchText.clearFocus();

        if (Globalvar.DEBUG)Log.d(TAG, "loadListView(): "+mMemberListContent.size());
        mAdatper = new AttendanceWorshipDetailMemberListAdapter(mContext, mMemberListContent) {
            @Override
            public void callBack(int position) {
                addAttendBtnClicked(position);
            }
            @Override
            public void callBackCancel(int position) {
                deleteAttendBtnClicked(position);
            }
        };
        mListView.setAdapter(mAdatper);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            }
        });
        // Scrolls back to the row last marked or cancelled, so after the reload the user stays at
        // that member; the size check skips this when a shorter list (for example after a search)
        // no longer has that row.
        if (Globalvar.lastAttendanceGroupMemberIndex < mMemberListContent.size()){
            mListView.setSelection(Globalvar.lastAttendanceGroupMemberIndex);
        }

    }

    /**
     * Records the row's member key in the shared attendAr list, remembers the row for scrolling
     * back after the reload and stores the key for loadDataAddAttendance to read, in that order.
     */
    public void addAttendBtnClicked(int Index){

        Globalvar.attendAr.add(mMemberListContent.get(Index).member_pkey);

        if (Globalvar.DEBUG)Log.d(TAG, "addAttendBtnClicked: "+Index);

        Globalvar.lastAttendanceGroupMemberIndex = Index;

        Globalvar.attendance_groupMember_pkey=mMemberListContent.get(Index).member_pkey;
        loadDataAddAttendance();
    }

    /**
     * Removes only the first matching key from attendAr (the loop stops at the first match), so a
     * key added twice leaves one copy; then cancels the row's attendance record.
     */
    public void deleteAttendBtnClicked(int Index){

        for (int i=0; i<Globalvar.attendAr.size(); i++) {
            if ((mMemberListContent.get(Index).member_pkey).equals(Globalvar.attendAr.get(i))){
                Globalvar.attendAr.remove(i);
                break;
            }
        }
        if (Globalvar.DEBUG)Log.d(TAG, "deleteAttendBtnClicked: "+Index);

        Globalvar.lastAttendanceGroupMemberIndex = Index;

        Globalvar.attendance_groupMember_pkey = mMemberListContent.get(Index).member_pkey;
        loadDataCancelAttendance(mMemberListContent.get(Index).attendance_pkey);
    }

    @Override
    public void onTaskCompleted(JSONObject jsonobject, Exception e) {
        // A transport error shows a toast with the exception text in debug builds and a generic
        // network message otherwise; no reply is parsed on this path.
        if (e != null) {
            if (Globalvar.DEBUG) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            }
        }
        else {
            if (task == MEMBER_LIST) {
                // Cleared before parsing; each reply sets its own kind again before it arrives.
                task = 0;
                try {
                    if (Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
                    if (Globalvar.DEBUG) Log.i(TAG, " json return: " + jsonobject);
                    Log.e("JSON",""+jsonobject);
                    // Every reply must carry an error object with code, message and tologin; if
                    // any is missing the JSONException lands in the catch below and the rest of
                    // the branch is skipped.
                    JSONObject jobjError = jsonobject.getJSONObject("error");
                    errorCode = jobjError.getString("code");
                    errorMessage = jobjError.getString("message");
                    errorToLogin = jobjError.getBoolean("tologin");
                    // tologin with an empty message goes straight to login; tologin with a message
                    // shows the alert, whose OK then goes to login. Without tologin the content is
                    // used and any non-empty message is still shown.
                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    }
                    else {
                        // Fills mMemberListContent and the list view before any message alert, so
                        // the rows show even when the server also sends a message.
                        loadContentMemberList(jsonobject);
                        if (!errorMessage.equals("")) createAlert();
                    }
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            else if (task == ADD_ATTENDANCE) {
                task = 0;
                try {
                    if (Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
                    if (Globalvar.DEBUG) Log.i(TAG, " json return: " + jsonobject);
                    JSONObject jobjError = jsonobject.getJSONObject("error");
                    errorCode = jobjError.getString("code");
                    errorMessage = jobjError.getString("message");
                    errorToLogin = jobjError.getBoolean("tologin");
                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    }
                    else {
                        loadContentAddAttendance(jsonobject);
                        if (!errorMessage.equals("")) createAlert();
                    }
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            else if (task == CANCEL_ATTENDANCE) {
                task = 0;
                try {
                    if (Globalvar.DEBUG) Log.i(TAG, "CANCEL_ATTENDANCE onTaskCompleted");
                    if (Globalvar.DEBUG) Log.i(TAG, "CANCEL_ATTENDANCE json return: " + jsonobject);
                    JSONObject jobjError = jsonobject.getJSONObject("error");
                    errorCode = jobjError.getString("code");
                    errorMessage = jobjError.getString("message");
                    errorToLogin = jobjError.getBoolean("tologin");
                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    }
                    else {
                        loadContentCancelAttendance(jsonobject);
                        if (!errorMessage.equals("")) createAlert();
                    }
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            else if (task == ADD_FRD)
            {
                task = 0;
                try {
                    if (Globalvar.DEBUG) Log.i(TAG, "ADD_FRD onTaskCompleted");
                    if (Globalvar.DEBUG) Log.i(TAG, "ADD_FRD json return: " + jsonobject);
                    JSONObject jobjError = jsonobject.getJSONObject("error");
                    errorCode = jobjError.getString("code");
                    errorMessage = jobjError.getString("message");
                    errorToLogin = jobjError.getBoolean("tologin");
                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    }
                    else {
                        // Unlike the other branches, the content is read only when the message is
                        // empty, and the list is reloaded only for a "success" result; any other
                        // result leaves the screen unchanged with no alert.
                        if (errorMessage.equals(""))
                        {
                            JSONObject jobjData = jsonobject.getJSONObject("data");
                            String result = jobjData.getString("result");
                            if (result.equals("success"))
                            {
                                GlobalFunction.createAlertBox(AttendanceGroupDetailActivity.this, (getResources().getString(R.string.app_name)), (getResources().getString(R.string.success)), getResources().getString(R.string.agree));
                                loadDataMemberList();
                            }
                        }
                        else
                            createAlert();
                    }
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Finishing first takes this screen off the back stack, so backing out of login does not
     * return here; the "class" extra is passed as an empty string.
     */
    void toLoginActivity() {
        finish();
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("class", "");
        startActivity(i);
    }

    /**
     * Builds a new list from the "data" array, converting each element with CustomFunction, then
     * redraws; an empty array gives an empty list. If "data" is missing or is not an array, the
     * JSONException leaves the old list and view untouched.
     */
    void loadContentMemberList(JSONObject json) {
        try{
            JSONArray jsonarray = json.getJSONArray("data");
            Log.e("jsonArray",""+jsonarray);
            mMemberListContent = new ArrayList<>();
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject usersJsonobject = jsonarray.getJSONObject(i);
                AttendanceWorshipGroupMember data = CustomFunction.json_to_attendance_worship_member(usersJsonobject);
                mMemberListContent.add(data);
            }
            loadListView();
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The reply body is not read; the list is reloaded so the marked row shows the server's state.
     */
    void loadContentAddAttendance(JSONObject json) {
        if (Globalvar.DEBUG)Log.i(TAG, "loadContentAddAttendance");
        loadDataMemberList();
    }

    /**
     * As with adding, the reply body is ignored and the list is reloaded to show the cancelled
     * state.
     */
    void loadContentCancelAttendance(JSONObject json) {
        if (Globalvar.DEBUG)Log.i(TAG, "loadContentCancelAttendance");
        loadDataMemberList();
    }

    /**
     * Shows errorMessage in a dialog with one OK button; errorToLogin is read when OK is clicked,
     * not when the dialog is built, so a later reply that changes it also changes what OK does.
     */
    void createAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        alertDialogBuilder
                .setMessage(errorMessage)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (errorToLogin) {
                                    toLoginActivity();
                                }
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
