/*
 * Shows one worship's attendance screen: a date spinner, a group spinner and a member list where
 * attendance can be added or cancelled, plus a dialog that registers a new friend. Every server
 * call goes through downloadJson and comes back to onTaskCompleted, which uses the task code to
 * pick the matching loadContent method. onResume starts a chain: worship dates are fetched, then
 * groups, then the members of the first group on the first date. Each add, cancel or friend reply
 * fetches the members again. The chosen worship, date, group and member pass between steps in
 * Globalvar static fields, and attendAr holds the member keys added on this screen.
 */
package hk.solvato.npac.Attendance;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import hk.solvato.npac.CustomFunction;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.function.GlobalFunction;
import hk.solvato.npac.member.LoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static hk.solvato.npac.Globalvar.DEBUG;
import static hk.solvato.npac.Globalvar.attendAr;
import static hk.solvato.npac.Globalvar.selectedAttendanceWorship;

public class AttendanceWorshipDetailActivity extends AppCompatActivity implements downloadJson.OnTaskCompleted{

    private Context mContext = this;

    private String TAG = "AttendanceWorshipDetailActivity";

    private int child = 0;
    /**
     * Holds the code of the request whose reply is being handled, and 0 when none is. Each request
     * hands its reply on with its own code set here, so a later request cannot redirect an earlier
     * reply.
     */
    private int task =0;
    private int year, month, day;
    private Calendar calendar;

    private ListView mListView;
    private TextView txt_group_title;
    private ImageView imageView_notice;
    private Spinner spinner_child;

    private Spinner spinner_date;
    Button btnDate;

    String date;



    private AttendanceWorshipDetailMemberListAdapter mAdatper;

    /**
     * Worship dates from the latest worship detail reply, in reply order. spinner_date positions
     * and worshipDateIndex index straight into this list.
     */
    private ArrayList<AttendanceWorshipDetail> mListContent;
    /**
     * Groups from the latest group reply. onResume sets it to null, and the date spinner reloads
     * members only while it is non-null and non-empty, so a date picked before the new group reply
     * arrives sends no member request.
     */
    private ArrayList<AttendanceWorshipGroup> mGroupListContent;
    /**
     * Replaced by a new list on each member reply, together with a new adapter. The positions that
     * adapter passes to the add and cancel callbacks therefore index into the list it shows.
     */
    private ArrayList<AttendanceWorshipGroupMember> mMemberListContent;

    /**
     * Request codes stored in task. All of them differ from 0, which task uses to mean that no
     * reply is being handled.
     */
    private final int WORSHIP_DETAIL = 1;
    private final int GROUP_LIST = 2;
    private final int MEMBER_LIST = 3;
    private final int ADD_ATTENDANCE = 4;
    private final int CANCEL_ATTENDANCE = 5;
    private final int ADD_FRD =6;

    Button new_frd;

    EditText searchText;
    /**
     * Null until Enter is first pressed in the search box, then the last entered text. Every
     * member request sends it, including those started by the spinners or by an add or cancel, so
     * the filter stays in force until the user changes it.
     */
    String searchKeyword;

    ActionBar actionBar;

    /**
     * Position in mListContent of the selected worship date. It is -1 while the latest worship
     * detail reply holds no row.
     */
    int worshipDateIndex = -1;

    /**
     * Filled from the error object of the reply being handled. createAlert reads errorMessage for
     * its text and errorToLogin when OK is tapped.
     */
    String errorCode, errorMessage;
    Boolean errorToLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(DEBUG)
            Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.worship_detail_layout);

        mListView = (ListView) findViewById(R.id.listView_worship);

        txt_group_title = (TextView) findViewById(R.id.txt_group_title);

        spinner_child = (Spinner) findViewById(R.id.spinner_child);
        spinner_child.setVisibility(View.VISIBLE);

        spinner_date = (Spinner) findViewById(R.id.spinner_date);
        spinner_date.setVisibility(View.VISIBLE);



        new_frd =  (Button)findViewById(R.id.new_frd);
        new_frd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_Add_Frds_Dialog();
            }
        });

        btnDate = (Button) findViewById(R.id.btnDate);
        btnDate.setVisibility(View.GONE);



        searchText = (EditText) findViewById(R.id.editText);
        // Makes the search box focusable only once it is touched. Returning false leaves the touch
        // unconsumed, so the normal handling still places the cursor and opens the keyboard.
        searchText.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                return false;
            }
        });
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                // Only the down event of Enter counts, so one press sends one member request
                // instead of one for the down event and one for the up event.
                if ((event.getAction() == android.view.KeyEvent.ACTION_DOWN) &&
                        (keyCode == android.view.KeyEvent.KEYCODE_ENTER)) {

                    searchKeyword = searchText.getText().toString();

                    loadDataMemberList();
                    // Consuming Enter keeps it out of the text field's own key handling. Every
                    // other key returns false and is handled normally.
                    return true;
                }


                return false;
            }
        });


        // attendAr is a static list shared through Globalvar. Clearing it, or creating it when it
        // is null, makes each opening of this screen start with no recorded additions.
        if (attendAr != null) {
            attendAr.clear();
        }else
            attendAr = new ArrayList<String>();

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); // show back button

        // Initial title only. loadContent replaces it with the attendance title prefix once the
        // worship detail reply holds at least one date.
        if (selectedAttendanceWorship!=null) {
            actionBar.setTitle(selectedAttendanceWorship.name);
        }



    }

    /**
     * Builds the add friend dialog each time the button is tapped. The dialog needs all three
     * fields, and its reply is handled in the ADD_FRD branch of onTaskCompleted.
     */
    public void show_Add_Frds_Dialog(){
        final Dialog dialog = new Dialog(mContext,R.style.DialogTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps cannot close the dialog. The only dismiss wired here is the one in
        // the confirm handler.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_layout);
        final EditText last_name= (EditText) dialog.findViewById(R.id.last_name);
        final EditText first_name=(EditText) dialog.findViewById(R.id.first_name);
        final EditText email= (EditText) dialog.findViewById(R.id.email);
        Button confirm = (Button) dialog.findViewById(R.id.confirm);


        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String input_last_name = last_name.getText().toString();
                String input_first_name = first_name.getText().toString();
                String input_email = email.getText().toString();


                // If any of the three fields is blank, for example an empty email with both names
                // filled in, an alert is shown and no request is sent.
                if (input_email.equals("")||input_first_name.equals("")||input_last_name.equals("")) {

                    GlobalFunction.createAlertBox(AttendanceWorshipDetailActivity.this, getResources().getString(R.string.app_name),
                            getResources().getString(R.string.insertdata), getResources().getString(R.string.agree));
                }else {

                   addNewFriendToAttendance(input_last_name,input_first_name,input_email);

                }


                // Runs in both branches, so after the blank field alert the user must open the
                // dialog again and retype everything.
                dialog.dismiss();


            }
        });



        dialog.show();

    }

    /**
     * Sends the new friend's names and email together with the device and session fields that
     * every request here carries. A reply whose data result is success shows a confirmation and
     * reloads the member list.
     */
    public void addNewFriendToAttendance(String last_name,String first_name,String email){

        if (DEBUG)
            Log.d(TAG, "addNewFriendToAttendance");


        try {
            String myUrl =Globalvar.SERVER_GROUP_DETAIL_ADD_FRD;


            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("last_name", last_name));
            params.add(new BasicNameValuePair("first_name", first_name));
            params.add(new BasicNameValuePair("email", email));



            if (DEBUG)
                Log.d(TAG, "url=" + myUrl);

            // The reply sets task to ADD_FRD itself before it reaches onTaskCompleted.
            new downloadJson(mContext, (json, e) -> { task = ADD_FRD; onTaskCompleted(json, e); }, myUrl, params).execute();
            task = ADD_FRD;

        }catch (Exception e){
            Log.e(TAG, TAG + " download error ");
        }

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Dropping the old groups makes the date spinner wait for the fresh group reply before it
        // asks for members.
        if (mGroupListContent!=null) {
            mGroupListContent.clear();
            mGroupListContent = null;
        }


        // Runs on the first show after onCreate and again on every return to this screen, so
        // dates, groups and members are always fetched anew.
        loadData();

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_attendance_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save and back both just close the screen. Each add or cancel has already been sent to
        // the server at the moment its button was tapped.
        if (id == R.id.action_save) {
            finish();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDate(String selectDate){
    }

    /**
     * Sends the attendance record key of the tapped row, not the member key. Its reply ends in
     * loadContentCancelAttendance, which reloads the member list.
     */
    public void loadDataCancelAttendance(String pkey){

        if (DEBUG)
            Log.d(TAG, "loadDataCancelAttendance");
        try {
            String myUrl =Globalvar.SERVER_CANCEL_ATTENDANCE;


            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("attendance_pkey", pkey));



            if (DEBUG)
                Log.d(TAG, "url=" + myUrl);

            new downloadJson(mContext, (json, e) -> { task = CANCEL_ATTENDANCE; onTaskCompleted(json, e); }, myUrl, params).execute();
            task = CANCEL_ATTENDANCE;
        }catch (Exception e){
            Log.e(TAG, TAG + " download error ");
        }

    }

    /**
     * Relies on Globalvar member and worship detail keys set beforehand: addAttendBtnClicked sets
     * the member key, and loadContent or the date spinner sets the worship detail key.
     */
    public void loadDataAddAttendance(){

        if (DEBUG)
            Log.d(TAG, "loadDataAddAttendance");


        try {
            String myUrl =Globalvar.SERVER_WORSHIP_ADD_ATTENDANCE;


            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("pkey", Globalvar.attendance_worshipGroupMember_pkey));
            params.add(new BasicNameValuePair("worship_pkey", Globalvar.attendance_worshipDetail_pkey));


            if (DEBUG)
                Log.d(TAG, "url=" + myUrl);

            new downloadJson(mContext, (json, e) -> { task = ADD_ATTENDANCE; onTaskCompleted(json, e); }, myUrl, params).execute();
            task = ADD_ATTENDANCE;
        }catch (Exception e){
            Log.e(TAG, TAG + " download error ");
        }

    }

    /**
     * Fetches the members of the current group for the current worship date, filtered by
     * searchKeyword. All four selectors come from Globalvar fields or from searchKeyword, so
     * callers update those fields first and then call this method.
     */
    public void loadDataMemberList(){

        if (DEBUG)
            Log.d(TAG, "loadDataMemberList");


        try {
            String myUrl =Globalvar.SERVER_GROUP_MEMBER_INFO;


            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("group_pkey", Globalvar.attendance_worshipGroup_pkey));
            params.add(new BasicNameValuePair("worship_pkey", Globalvar.attendance_worshipDetail_pkey));
            params.add(new BasicNameValuePair("type", "worship"));
            params.add(new BasicNameValuePair("date", Globalvar.attendance_worshipDetail_date));
            params.add(new BasicNameValuePair("search", searchKeyword));
            params.add(new BasicNameValuePair("without_group", "1"));


            if (DEBUG)
                Log.d(TAG, "url=" + myUrl);

            new downloadJson(mContext, (json, e) -> { task = MEMBER_LIST; onTaskCompleted(json, e); }, myUrl, params).execute();
            task = MEMBER_LIST;
        }catch (Exception e){
            Log.e(TAG, TAG + " download error ");
        }

    }

    /**
     * Second step of the chain that loadContent starts. Its reply goes to loadContentGroupList,
     * which selects the first group and then requests the members.
     */
    public void loadDataGroupList(){

        if (DEBUG)
            Log.d(TAG, "loadDataGroupList");


        try {
            String myUrl =Globalvar.SERVER_GROUP_LIST;


            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("type", "worship"));


            task = GROUP_LIST;

            if (DEBUG)
                Log.d(TAG, "url=" + myUrl);

            new downloadJson(mContext, (json, e) -> { task = GROUP_LIST; onTaskCompleted(json, e); }, myUrl, params).execute();
        }catch (Exception e){
            Log.e(TAG, TAG + " download error ");
        }

    }

    /**
     * First step of the chain. It asks for the dates of the worship whose key is held in
     * Globalvar.attendance_worship_pkey, and its reply goes to loadContent.
     */
    public void loadData(){

        if (DEBUG)
            Log.d(TAG, "loadData");


        try {
            String myUrl =Globalvar.SERVER_WORSHIP_DETAIL;


            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("pkey", Globalvar.attendance_worship_pkey));
            params.add(new BasicNameValuePair("show_mode", "close10"));


            if (DEBUG)
                Log.d(TAG, "url=" + myUrl);

            new downloadJson(mContext, (json, e) -> { task = WORSHIP_DETAIL; onTaskCompleted(json, e); }, myUrl, params).execute();
            task = WORSHIP_DETAIL;
        }catch (Exception e){
            Log.e(TAG, TAG + " download error ");
        }

    }

    /**
     * Called only from loadContentMemberList after mMemberListContent has been assigned, which the
     * size call in the debug log needs. The adapter's add and cancel callbacks send the tapped
     * row's position to the click handlers below.
     */
    public void loadListView(){

        if (DEBUG)
            Log.d(TAG, "loadListView(): "+mMemberListContent.size());

        mAdatper=new AttendanceWorshipDetailMemberListAdapter(mContext, mMemberListContent) {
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

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

            }
        });

        // Scrolls back to the last row the user acted on, because each add or cancel reloads the
        // list and would otherwise jump to the top. With the index at 7 and only 5 members
        // returned, the list stays at the top.
        if (Globalvar.lastAttendanceWorshipGroupMemberIndex < mMemberListContent.size()) {
            mListView.setSelection(Globalvar.lastAttendanceWorshipGroupMemberIndex);
        }
    }

    /**
     * Records the member as added on this screen and sends the add request. No duplicate check is
     * made, so tapping the same row twice stores its key twice.
     */
    public void addAttendBtnClicked(int position) {

        attendAr.add(mMemberListContent.get(position).member_pkey);

        if (DEBUG)
            Log.d(TAG, "addAttendBtnClicked: " + position);

        Globalvar.lastAttendanceWorshipGroupMemberIndex = position;
        Globalvar.attendance_worshipGroupMember_pkey = mMemberListContent.get(position).member_pkey;

        loadDataAddAttendance();

    }
    /**
     * Finds the first entry in attendAr equal to the row's member key and removes only that one.
     * For example, with attendAr as A, B, A and the row's key A, index 0 is removed, leaving B, A.
     * With no match, attendAr is left as it is and the cancel request is still sent.
     */
    public void deleteAttendBtnClicked(int position) {

        int tempPos = -1;
        for (int i = 0; i < attendAr.size(); i++) {
            if (mMemberListContent.get(position).member_pkey.equals(attendAr.get(i))) {
                tempPos = i;
                break;
            }
        }

        if (tempPos != -1) {
            attendAr.remove(tempPos);
        }

        if (DEBUG)
            Log.d(TAG, "deleteAttendBtnClicked: " + position);

        // Saved so that loadListView can scroll back to this row when the reloaded list arrives.
        Globalvar.lastAttendanceWorshipGroupMemberIndex = position;
        Globalvar.attendance_worshipGroupMember_pkey = mMemberListContent.get(position).member_pkey;

        loadDataCancelAttendance(mMemberListContent.get(position).attendance_pkey);

    }

    /**
     * Builds the spinner labels in the same order as mGroupListContent, so a selected spinner
     * position is also an index into that list.
     */
    void loadGroupListView(){


        List<String> groupList = new ArrayList<String>();

        for (int i=0; i<mGroupListContent.size(); i++)
            groupList.add(mGroupListContent.get(i).group_name);

        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(this, R.layout.spinner_style_attend_group, groupList);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_child.setAdapter(groupAdapter);
        spinner_child.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                // Every group selection makes this group current and reloads the members for the
                // date that is already selected.
                Globalvar.lastAttendanceWorshipGroupIndex = position;
                Globalvar.attendance_worshipGroup_pkey = mGroupListContent.get(position).group_pkey;


                if (DEBUG)
                    Log.d(TAG, "loadGroupListView loadDataMemberList");

                loadDataMemberList();


            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Labels each date without its time part, in the order of mListContent, so a spinner position
     * also indexes mListContent.
     */
    void loadDateListView(){

        List<String> dateList = new ArrayList<String>();

        for (int i=0; i<mListContent.size(); i++)
            dateList.add(datetimeToDateStr(mListContent.get(i).start_date));

        ArrayAdapter<String> dateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_style_attend_group, dateList);
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_date.setAdapter(dateAdapter);
        spinner_date.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                // Makes the picked date current in both this activity and Globalvar. The member
                // request reads the Globalvar copies.
                worshipDateIndex = position;
                Globalvar.attendance_worshipDetail_pkey = mListContent.get(worshipDateIndex).worship_pkey;
                Globalvar.attendance_worshipDetail_date = mListContent.get(worshipDateIndex).start_date;

                if (DEBUG)
                    Log.d(TAG, "loadDateListView loadDataMemberList");

                if (mGroupListContent!=null && mGroupListContent.size() >0)
                    loadDataMemberList();


            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    @Override
    public void onTaskCompleted(JSONObject result, Exception e) {

        // A transport error shows only a toast, with the full exception text in DEBUG builds and a
        // generic network message otherwise. task is not cleared in this case, and nothing is
        // loaded.
        if (e != null) {
            if (DEBUG)
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
        } else {

            // task holds the kind of this reply, and every branch clears it first. All branches
            // read the same error object. With tologin and no message, they go straight to login.
            // With tologin and a message, the alert's OK goes to login. Otherwise the content is
            // loaded first and any message is shown afterwards.
            if (task == WORSHIP_DETAIL) {

                task = 0;

                try {
                    if (DEBUG)
                        Log.i(TAG, "onTaskCompleted");


                    if (DEBUG)
                        Log.i(TAG, " json return: " + result);

                    // getJSONObject, getString and getBoolean throw JSONException when a key is
                    // missing or has the wrong type. The catch below only prints it, so such a
                    // reply loads no content.
                    JSONObject jObject = result.getJSONObject("error");
                    errorCode = jObject.getString("code");
                    errorMessage = jObject.getString("message");
                    errorToLogin = jObject.getBoolean("tologin");


                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    } else {
                        loadContent(result);
                        if (!errorMessage.equals(""))
                            createAlert();
                    }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }else if (task == GROUP_LIST) {

                task = 0;

                try {
                    if (DEBUG)
                        Log.i(TAG, "GROUP_LIST onTaskCompleted");

                    if (DEBUG)
                        Log.i(TAG, "GROUP_LIST json return: " + result);

                        JSONObject jObject = result.getJSONObject("error");
                        errorCode = jObject.getString("code");
                        errorMessage = jObject.getString("message");
                        errorToLogin = jObject.getBoolean("tologin");


                        if (errorToLogin) {
                            if (errorMessage.equals(""))
                                toLoginActivity();
                            else
                                createAlert();
                        } else {
                            // loadContentGroupList requests the members itself, so this branch
                            // carries on the chain started by the worship detail reply.
                            loadContentGroupList(result);
                            if (!errorMessage.equals(""))
                                createAlert();
                        }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }else if (task == MEMBER_LIST) {

                task = 0;

                try {
                    if (DEBUG)
                        Log.i(TAG, "onTaskCompleted");


                    if (DEBUG)
                        Log.i(TAG, " json return: " + result);

                    JSONObject jObject = result.getJSONObject("error");
                    errorCode = jObject.getString("code");
                    errorMessage = jObject.getString("message");
                    errorToLogin = jObject.getBoolean("tologin");


                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    } else {
                        // Rebuilds the member list and its adapter from the reply.
                        loadContentMemberList(result);
                        if (!errorMessage.equals(""))
                            createAlert();
                    }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }else if (task == ADD_ATTENDANCE) {

                task = 0;

                try {
                    if (DEBUG)
                        Log.i(TAG, "onTaskCompleted");


                    if (DEBUG)
                        Log.i(TAG, " json return: " + result);

                    JSONObject jObject = result.getJSONObject("error");
                    errorCode = jObject.getString("code");
                    errorMessage = jObject.getString("message");
                    errorToLogin = jObject.getBoolean("tologin");


                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    } else {
                        // The reply content itself is not used. The handler only reloads the
                        // members so their attendance state comes from the server.
                        loadContentAddAttendance(result);
                        if (!errorMessage.equals(""))
                            createAlert();
                    }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }else if (task == CANCEL_ATTENDANCE) {

                task = 0;

                try {
                    if (DEBUG)
                        Log.i(TAG, "CANCEL_ATTENDANCE onTaskCompleted");

                    if (DEBUG)
                        Log.i(TAG, "CANCEL_ATTENDANCE json return: " + result);

                    JSONObject jObject = result.getJSONObject("error");
                    errorCode = jObject.getString("code");
                    errorMessage = jObject.getString("message");
                    errorToLogin = jObject.getBoolean("tologin");


                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    } else {
                        loadContentCancelAttendance(result);
                        if (!errorMessage.equals(""))
                            createAlert();
                    }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }else if (task == ADD_FRD) {

                task = 0;

                try {
                    if (DEBUG)
                        Log.i(TAG, "ADD_FRD onTaskCompleted");

                    if (DEBUG)
                        Log.i(TAG, "ADD_FRD json return: " + result);

                    JSONObject jObject = result.getJSONObject("error");
                    errorCode = jObject.getString("code");
                    errorMessage = jObject.getString("message");
                    errorToLogin = jObject.getBoolean("tologin");


                    if (errorToLogin) {
                        if (errorMessage.equals(""))
                            toLoginActivity();
                        else
                            createAlert();
                    } else {

                       // Unlike the other branches, a message here means nothing is loaded: the
                       // alert is shown instead of the success path.
                       if(errorMessage.equals("")){
                           JSONObject jData = result.getJSONObject("data");
                           String rt = jData.getString("result");
                           // Only the result string success gives feedback and a reload. Any other
                           // result string ends the branch silently.
                           if (rt.equals("success"))
                           {
                               GlobalFunction.createAlertBox(this, getResources().getString(R.string.app_name),
                                       getResources().getString(R.string.success), getResources().getString(R.string.agree));
                               loadDataMemberList();
                           }

                        }else {
                           createAlert();
                       }
                    }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Finishing first takes this screen off the back stack, so backing out of the login screen
     * does not return to a screen whose session has ended.
     */
    void toLoginActivity() {

        finish();
        Intent mIntent = new Intent(this, LoginActivity.class);
        mIntent.putExtra("class", "");

        startActivity(mIntent);

    }


    /**
     * Keeps only the date part of a server timestamp in the form year-month-day
     * hour:minute:second, giving year-month-day.
     */
    String datetimeToDateStr(String sDateTime){
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date date   = null;
        try {
            date = sdfSource.parse(sDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
        return sdfDestination.format(date);
    }



    /**
     * Replaces the date list with the reply's data array, selects the first date in Globalvar,
     * rebuilds the date spinner and then asks for the groups.
     */
    void loadContent(JSONObject json_data) {

        try {


            JSONArray jArray = json_data
                    .getJSONArray("data");
            mListContent = new ArrayList<AttendanceWorshipDetail>();
            worshipDateIndex = -1;

            for (int i = 0; i < jArray.length(); i++) {

                AttendanceWorshipDetail mTmpData = CustomFunction.json_to_attendance_worship_detail(jArray
                        .getJSONObject(i));

                mListContent.add(mTmpData);

                // Set inside the loop, so it becomes 0 only when the reply has rows, and the first
                // date is then preselected. An empty reply leaves it at -1 and skips the block
                // below.
                worshipDateIndex = 0;

            }

            if (worshipDateIndex != -1) {

                Globalvar.attendance_worshipDetail_pkey = mListContent.get(worshipDateIndex).worship_pkey;
                Globalvar.attendance_worshipDetail_date = mListContent.get(worshipDateIndex).start_date;

                // Formats the selected date the same way datetimeToDateStr does and hands the
                // result to showDate.
                String selectDate = mListContent.get(worshipDateIndex).start_date;
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                Date date = null;
                try {
                    date = sdfSource.parse(selectDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd");
                selectDate = sdfDestination.format(date);

                // Adds the attendance title prefix to the worship name, or shows the prefix alone
                // when no worship is selected.
                if (selectedAttendanceWorship!=null) {
                    actionBar.setTitle(getResources().getString(R.string.attendance_worship_title) +"-"+ selectedAttendanceWorship.name);
                } else {
                    actionBar.setTitle(getResources().getString(R.string.attendance_worship_title));
                }

                showDate(selectDate);
            }
            // Also after an empty reply, so the date spinner never offers dates of an older list.
            loadDateListView();

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Placed after the try, so the group request is sent even when the date data fails to
        // parse.
        loadDataGroupList();



    }

    /**
     * Replaces the group list with the reply's data array. When at least one group arrives, the
     * first one becomes current and the spinner is rebuilt.
     */
    void loadContentGroupList(JSONObject json_data) {

        if(DEBUG)
            Log.d(TAG, "loadContentGroupList");
        try {


            JSONArray jArray = json_data
                    .getJSONArray("data");
            mGroupListContent = new ArrayList<AttendanceWorshipGroup>();

            for (int i = 0; i < jArray.length(); i++) {

                if(DEBUG)
                    Log.d(TAG, "loadContentGroupList "+i);

                AttendanceWorshipGroup mTmpData = CustomFunction.json_to_attendance_worship_group(jArray
                        .getJSONObject(i));

                mGroupListContent.add(mTmpData);

            }

            // With no groups the spinner keeps its old adapter, and the Globalvar group key and
            // index keep their earlier values.
            if (mGroupListContent.size()>0) {
                Globalvar.attendance_worshipGroup_pkey = mGroupListContent.get(0).group_pkey;
                Globalvar.lastAttendanceWorshipGroupIndex = 0;
                loadGroupListView();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs always, even when the reply holds no groups or fails to parse. In that case the
        // member request uses whatever group key Globalvar already holds.
        loadDataMemberList();


    }

    /**
     * Parses the reply's data array into a new member list. The adapter is rebuilt only when the
     * whole array parses.
     */
    void loadContentMemberList(JSONObject json_data) {

        try {


            JSONArray jArray = json_data
                    .getJSONArray("data");
            mMemberListContent = new ArrayList<AttendanceWorshipGroupMember>();

            for (int i = 0; i < jArray.length(); i++) {

                AttendanceWorshipGroupMember mTmpData = CustomFunction.json_to_attendance_worship_member(jArray
                        .getJSONObject(i));

                mMemberListContent.add(mTmpData);

            }

            loadListView();

        } catch (JSONException e) {
            e.printStackTrace();
        }





    }

    /**
     * Ignores json_data and refreshes the members, so the row just marked shows the server's
     * state.
     */
    void loadContentAddAttendance(JSONObject json_data) {

        if (DEBUG)
            Log.i(TAG, "loadContentAddAttendance");



        loadDataMemberList();



    }

    /**
     * Ignores json_data and refreshes the members, so the cancelled row shows the server's state.
     */
    void loadContentCancelAttendance(JSONObject json_data) {

        if (DEBUG)
            Log.i(TAG, "loadContentCancelAttendance");



        loadDataMemberList();

    }

    /**
     * Shows errorMessage in an alert with one OK button. This alert serves every reply branch that
     * carries a message.
     */
    void createAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(errorMessage)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // errorToLogin is read when OK is tapped, not when the alert is built, so
                        // the last reply handled before the tap decides whether login opens.
                        if (errorToLogin) {
                            toLoginActivity();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
