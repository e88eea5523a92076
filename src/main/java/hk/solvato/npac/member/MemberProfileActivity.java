/*
 * Shows and edits the signed-in member's profile. On every resume it posts the session identifiers
 * to the profile endpoint and fills the name, gender, phone and notification fields from the
 * reply. That reply then triggers the category request, whose reply rebuilds the category area as
 * checkboxes when Globalvar.edit_member_profile is "1", or as read-only lines of the selected
 * items otherwise. The save button validates the form, posts the phone, an optional new password,
 * the notification choice and the category keys, and stores the auto-login choice locally. All
 * three replies go through onTaskCompleted, which reads the reply's error block before applying
 * any data.
 */
package hk.solvato.npac.member;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.solvato.npac.CustomFunction;
import hk.solvato.npac.DataAdapter;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.Group;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.function.GlobalFunction;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Member profile screen. Each resume fetches the profile, then the category list. Each reply sets
 * the "task" field to its own kind, which tells onTaskCompleted which reply it is handling.
 */
public class MemberProfileActivity extends AppCompatActivity implements View.OnClickListener, downloadJson.OnTaskCompleted{
    private Context mContext = this;
    private String TAG = "MemberProfileActivity";
    private TextView tv_member_acc, tv_member_name, tv_member_gender;
    private CheckBox checkBox_member_notification_yes, checkBox_member_notification_no, checkBox_member_autologin_yes, checkBox_member_autologin_no;
    private EditText ed_member_tel, ed_member_pwd, ed_member_pwd_confirm;
    private LinearLayout layout_group;
    /**
     * Category groups parsed from the category reply. This is null until the first such reply
     * arrives, so loadForm and submitJSON skip categories before then.
     */
    private ArrayList<Group> mGroupOption;
    private Button btn_member_save;
    // Offset added to a category key to form the id of its checkbox view
    private final int optionID = 100;
    /**
     * View ids of the category checkboxes, each formed as key + optionID by addCheckBox.
     * checkInput and submitJSON read the ticked boxes back through these ids. Example: key "7"
     * gives id 107, which is sent back as 107 - 100 = 7.
     */
    private ArrayList<Integer> mOptionID;

    /**
     * Holds the id of the reply being handled (0 = none). Each request's callback sets it just
     * before onTaskCompleted, and each handled reply resets it to 0. A failed request returns early
     * and leaves it unchanged.
     */
    private int task = 0;
    private final int MEMBER_PROFILE = 1,
            MEMBER_CAT = 2,
            MEMEBER_UPDATE_INFO = 3;
    /**
     * Fields from the error block of the latest reply. createAlert shows errorMessage and reads
     * errorToLogin when its OK button is pressed.
     */
    String errorCode, errorMessage;
    Boolean errorToLogin;

    private DataAdapter mDbHelper = null;

    /**
     * Binds the views before initialize, because initialize attaches listeners to these
     * checkboxes. No data is requested here; onResume starts loading.
     */
    protected void onCreate(Bundle savedInstanceState){
        if(Globalvar.DEBUG){
            Log.i(TAG, "onCreate");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_profile_layout);
        mDbHelper = new DataAdapter(this);
        // The helper's database is prepared here and reopened around each write by saveMembertoDB
        // and saveAutoLogintoDB.
        mDbHelper.createDatabase();

        tv_member_acc = (TextView)findViewById(R.id.tv_member_acc);
        tv_member_name = (TextView)findViewById(R.id.tv_member_name);
        tv_member_gender = (TextView)findViewById(R.id.tv_member_gender);
        checkBox_member_notification_yes = (CheckBox)findViewById(R.id.checkBox_member_notification_yes);
        checkBox_member_notification_no = (CheckBox)findViewById(R.id.checkBox_member_notification_no);
        checkBox_member_autologin_yes = (CheckBox)findViewById(R.id.checkBox_member_autologin_yes);
        checkBox_member_autologin_no = (CheckBox)findViewById(R.id.checkBox_member_autologin_no);
        ed_member_tel = (EditText)findViewById(R.id.ed_member_tel);
        ed_member_pwd = (EditText)findViewById(R.id.ed_member_pwd);
        ed_member_pwd_confirm = (EditText)findViewById(R.id.ed_member_pwd_confirm);
        layout_group = (LinearLayout)findViewById(R.id.layout_group);
        btn_member_save = (Button)findViewById(R.id.btn_member_save);
        btn_member_save.setOnClickListener(this);

        initialize();

        // Shows the up arrow. Its press arrives in onOptionsItemSelected as android.R.id.home,
        // which finishes the screen.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();
        // Reloading on each resume refreshes the profile after returning from another screen. The
        // category request follows from the profile reply, not from here.
        loadData();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Links each yes/no checkbox pair so that changing one sets the other to the opposite state.
     * It then seeds the auto-login pair from Globalvar.auto_login.
     */
    public void initialize(){
        ed_member_tel.clearFocus();
        ed_member_pwd.clearFocus();
        ed_member_pwd_confirm.clearFocus();

        checkBox_member_notification_yes.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the partner fires the partner's listener, which sets this box back to
                // the state it already has. A CompoundButton does not notify when its state is
                // unchanged, so the chain stops after one round.
                checkBox_member_notification_no.setChecked(!isChecked);
            }
        });

        checkBox_member_notification_no.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBox_member_notification_yes.setChecked(!isChecked);
            }
        });

        checkBox_member_autologin_yes.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBox_member_autologin_no.setChecked(!isChecked);
            }
        });

        checkBox_member_autologin_no.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBox_member_autologin_yes.setChecked(!isChecked);
            }
        });

        // Any value other than 1 counts as off. The listeners are already attached, so the first
        // setChecked settles both boxes and the second call changes nothing.
        if(Globalvar.auto_login==1){
            checkBox_member_autologin_yes.setChecked(true);
            checkBox_member_autologin_no.setChecked(false);
        }
        else {
            checkBox_member_autologin_no.setChecked(true);
            checkBox_member_autologin_yes.setChecked(false);
        }
    }

    public void loadData(){
        try{
            String url = Globalvar.SERVER_MEMBER_PROFILE;
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));

            if(Globalvar.DEBUG){
                Log.d(TAG, "url="+url);
            }

            downloadJson download = new downloadJson(mContext, (json, e) -> { task = MEMBER_PROFILE; onTaskCompleted(json, e); }, url, params);
            download.execute();
            // The reply sets task again itself, so a later request cannot change how it is parsed.
            task = MEMBER_PROFILE;
        }
        catch (Exception err){
            // Only errors thrown while building or starting the request land here. A failed
            // download reaches onTaskCompleted as its exception argument.
            Log.e(TAG, TAG + " loadData download error ");
        }
    }

    /**
     * Requests the category tree with get_member_cat=1. Its only caller is the profile reply
     * handler, so on each resume the categories load after the profile.
     */
    public void loadMainCatData(){
        try{
            String url = Globalvar.SERVER_MEMBER_CAT_INFO;
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            params.add(new BasicNameValuePair("get_member_cat", "1"));

            task = MEMBER_CAT;
            if(Globalvar.DEBUG){
                Log.d(TAG, "url="+url);
            }
            downloadJson download = new downloadJson(mContext, (json, e) -> { task = MEMBER_CAT; onTaskCompleted(json, e); }, url, params);
            download.execute();
        }
        catch (Exception err){
            Log.e(TAG, TAG + " loadMainCatData download error ");
        }
    }

    /**
     * Rebuilds layout_group from mGroupOption. In edit mode each group with sub-items gets a bold
     * heading, and each sub-item gets a checkbox pre-ticked from its selected value. Otherwise
     * only the selected sub-items appear, as "group - item" text lines. A group with no sub-items
     * adds nothing.
     */
    public void loadForm(){
        if(Globalvar.DEBUG){
            Log.i(TAG, "loadForm");
        }

        // mOptionID is reset only in edit mode. In view mode no checkboxes are added and the list
        // is left as it was.
        if(Globalvar.edit_member_profile.equals("1"))
            mOptionID = new ArrayList<Integer>();

        // Clearing first stops the repeated loads, one per resume, from stacking duplicate rows
        // and duplicate checkbox ids.
        layout_group.removeAllViews();
        addTextView(getResources().getString(R.string.member_cat), true, 20);

        if(mGroupOption!=null) {
            for (int i = 0; i < mGroupOption.size(); i++) {
                Group group = mGroupOption.get(i);
                if (group.subgroup.size() > 0 && Globalvar.edit_member_profile.equals("1"))
                    addTextView(group.title, true, 18);
                for (int j = 0; j < group.subgroup.size(); j++) {
                    if(Globalvar.edit_member_profile.equals("1"))
                        addCheckBox(group.subgroup.get(j).title, group.subgroup.get(j).pkey, group.subgroup.get(j).selected);
                    else{
                        if(group.subgroup.get(j).selected==1)
                            addTextView(group.title + " - " + group.subgroup.get(j).title, false, 16);
                    }
                }
            }
        }
    }

    /**
     * Appends one row in the theme's text colour. The size passes to TextView.setTextSize and is
     * therefore in scaled pixels.
     */
    public void addTextView(String title, boolean is_bold, int size){
        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.text_color));
        tv.setText(title);
        tv.setTextSize(size);
        if(is_bold)
            tv.setTypeface(Typeface.DEFAULT_BOLD);

        layout_group.addView(tv);

    }
    /**
     * The id string must parse as an integer, or Integer.valueOf throws NumberFormatException. The
     * view id and the mOptionID entry are both key + optionID, so submitJSON can recover the key
     * by subtracting optionID.
     */
    public void addCheckBox(String title, String id, int selected){
        CheckBox cb = new CheckBox(this);
        cb.setTextColor(getResources().getColor(R.color.text_color));
        cb.setText(title);
        cb.setTextSize(18);

        cb.setButtonDrawable(R.drawable.login_checkbox_design);
        // Example: key "12" gives view id 112.
        cb.setId(Integer.valueOf(id)+optionID);
        mOptionID.add(Integer.valueOf(id)+optionID);

        // Only 1 ticks the box; any other value leaves it unchecked.
        if(selected==1)
            cb.setChecked(true);

        layout_group.addView(cb);
    }

    /**
     * Adds the message of each failing rule to one string. An empty result means the form may be
     * submitted, and onClick tests for exactly that.
     */
    public String checkInput(){
        String error_msg="";

        String pwd = ed_member_pwd.getText().toString();
        // An empty password means keep the current one, so only lengths from 1 to 5 fail. For
        // example, "abc" fails and "" passes.
        if(pwd.length()>0 && pwd.length()<6)
            error_msg+=getResources().getString(R.string.reg_pwd_error);

        String pwd_confirm = ed_member_pwd_confirm.getText().toString();
        // The confirmation is compared only when a new password was typed, and the comparison is
        // case-sensitive.
        if(pwd.length()>0 && !pwd.equals(pwd_confirm))
            error_msg+= getResources().getString(R.string.reg_pwd_confirm_error);

        String phone = ed_member_tel.getText().toString();

        // Both boxes can be unchecked before the profile reply sets them, because initialize
        // leaves this pair unset.
        if(!checkBox_member_notification_yes.isChecked() && !checkBox_member_notification_no.isChecked())
            error_msg+= getResources().getString(R.string.reg_notification_error);

        // When any category checkboxes exist, at least one must be ticked. An empty category list
        // passes this rule.
        if(Globalvar.edit_member_profile.equals("1") && mOptionID!=null){
            boolean have_selected=false;
            for(int i=0; i<mOptionID.size(); i++){
                CheckBox cb = (CheckBox)findViewById(mOptionID.get(i));
                if(cb.isChecked()){
                    have_selected=true;
                    break;
                }
            }
            if(!have_selected && mOptionID.size()>0)
                error_msg+= getResources().getString(R.string.reg_cat_error);

        }
        return error_msg;
    }

    private String new_password="";
    private int notification = -1;
    /**
     * Builds the update request. The password is sent only when typed, else new_password keeps
     * the current one. new_password and notification are kept so loadContentUpdateInfo can store
     * them once the server reports success.
     */
    public void submitJSON(){
        try{
            String url = Globalvar.SERVER_MEMBER_UPDATE_PROFILE;
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("device_type", "android"));
            params.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            params.add(new BasicNameValuePair("versions", Globalvar.versions));
            params.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));
            new_password = Globalvar.password;
            if(ed_member_pwd.getText().toString().length()>0) {
                new_password= ed_member_pwd.getText().toString();
                params.add(new BasicNameValuePair("pwd", new_password));
            }
            params.add(new BasicNameValuePair("phone", ed_member_tel.getText().toString()));

            if(checkBox_member_notification_yes.isChecked()) {
                params.add(new BasicNameValuePair("receive_notification", "1"));
                notification=1;
            }
            else {
                params.add(new BasicNameValuePair("receive_notification", "0"));
                notification=0;
            }

            // In edit mode the keys come from the ticked checkboxes. In view mode the selection
            // from the server's reply is sent back unchanged, so saving keeps the existing
            // categories.
            if(Globalvar.edit_member_profile.equals("1")){
                if(mOptionID!=null) {
                    for (int i = 0; i < mOptionID.size(); i++) {
                        CheckBox cb = (CheckBox) findViewById(mOptionID.get(i));
                        if (cb.isChecked()) {
                            // Example: checkbox id 107 sends member_cat[]=7.
                            params.add(new BasicNameValuePair("member_cat[]", String.valueOf(mOptionID.get(i) - optionID)));
                        }
                    }
                }
            }
            else{
                if(mGroupOption!=null) {
                    for (int i = 0; i < mGroupOption.size(); i++) {
                        Group group = mGroupOption.get(i);
                        for (int j = 0; j < group.subgroup.size(); j++) {
                            if(group.subgroup.get(j).selected==1) {
                                params.add(new BasicNameValuePair("member_cat[]", String.valueOf(group.subgroup.get(j).pkey)));
                            }
                        }
                    }
                }
            }

            task = MEMEBER_UPDATE_INFO;
            if(Globalvar.DEBUG){
                Log.d(TAG, "url="+url);
            }
            downloadJson submit_get = new downloadJson(mContext, (json, e) -> { task = MEMEBER_UPDATE_INFO; onTaskCompleted(json, e); }, url, params);
            submit_get.execute();
        }
        catch (Exception err){
            Log.e(TAG, TAG + " MEMEBER_UPDATE_INFO download error ");
        }
    }

    /**
     * Writes the Globalvar login fields into the local member record. The helper is opened for
     * writing and closed around the single update.
     */
    public void saveMembertoDB(){
        mDbHelper.open("write");
        mDbHelper.updateMember(Globalvar.login_id, Globalvar.password, Globalvar.login_ini, Globalvar.receive_notification);
        mDbHelper.close();
    }

    /**
     * Called right after submitJSON starts its request, so the choice is stored locally however
     * the server request later ends.
     */
    public void saveAutoLogintoDB(){
        if(checkBox_member_autologin_yes.isChecked()) {
            Globalvar.auto_login = 1;
        }
        else {
            Globalvar.auto_login = 0;
        }

        mDbHelper.open("write");
        mDbHelper.updateSetting(Globalvar.auto_login);
        mDbHelper.close();
    }

    @Override
    public void onClick(View v){
        // The save button is the only view that onCreate registers with this listener.
        if (v.getId() == R.id.btn_member_save) {
            String error_msg = checkInput();
            // If there is any validation message, nothing is sent or stored, and all the messages
            // appear in one dialog.
            if(error_msg.equals("")) {
                submitJSON();
                saveAutoLogintoDB();
            }
            else
                GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.menu_member), error_msg, "OK");
        }
    }

    @Override
    public void onTaskCompleted(JSONObject json, Exception e){
        if (e != null) {
            if(Globalvar.DEBUG)
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();

            return;
        }
        if (task == MEMBER_PROFILE) {
            // Reset before parsing, so a reply that fails to parse still leaves task at 0.
            task = 0;
            try {
                if(Globalvar.DEBUG){
                    Log.i(TAG, "onTaskCompleted");
                }

                if(Globalvar.DEBUG) {
                    Log.i(TAG, " MEMBER_PROFILE json return: " + json);
                }
                // A reply without the error block, or without any of its three keys, throws
                // JSONException. The content is then skipped and the exception is caught below.
                JSONObject json_error = json.getJSONObject("error");
                errorCode = json_error.getString("code");
                errorMessage = json_error.getString("message");
                errorToLogin = json_error.getBoolean("tologin");

                if(errorToLogin){
                    if(errorMessage.equals(""))
                        toLoginActivity();
                    else
                        createAlert();
                }
                else {
                    loadContent(json);
                    if(!errorMessage.equals(""))
                        createAlert();
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Runs after the try, so the category request is sent even when the profile reply
            // failed to parse or sent the user to login.
            loadMainCatData();
        }
        else if (task == MEMBER_CAT) {
            task = 0;
            try {
                if(Globalvar.DEBUG){
                    Log.i(TAG, "onTaskCompleted");
                }

                if(Globalvar.DEBUG) {
                    Log.i(TAG, " MEMBER_CAT json return: " + json);
                }
                JSONObject json_error = json.getJSONObject("error");
                errorCode = json_error.getString("code");
                errorMessage = json_error.getString("message");
                errorToLogin = json_error.getBoolean("tologin");

                if(errorToLogin){
                    if(errorMessage.equals(""))
                        toLoginActivity();
                    else
                        createAlert();
                }
                else     {
                    loadContentMemberCat(json);
                    if(!errorMessage.equals(""))
                        createAlert();
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        else if (task == MEMEBER_UPDATE_INFO) {
            task = 0;
            try {
                if(Globalvar.DEBUG){
                    Log.i(TAG, "onTaskCompleted");
                }

                if(Globalvar.DEBUG) {
                    Log.i(TAG, " MEMEBER_UPDATE_INFO json return: " + json);
                }
                JSONObject json_error = json.getJSONObject("error");
                errorCode = json_error.getString("code");
                errorMessage = json_error.getString("message");
                errorToLogin = json_error.getBoolean("tologin");

                if(errorToLogin){
                    if(errorMessage.equals(""))
                        toLoginActivity();
                    else
                        createAlert();
                }
                else{
                    // Runs only when the server did not ask for login. Any message is shown after
                    // the update is applied.
                    loadContentUpdateInfo(json);
                    if(!errorMessage.equals(""))
                        createAlert();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Finishes this screen before starting login, so pressing back from login does not return
     * here.
     */
    void toLoginActivity(){
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("class", "");
        startActivity(intent);
    }

    /**
     * Fills the profile fields only when data.result is "success". Otherwise it shows data.result
     * as the alert title and data.message as its body.
     */
    void loadContent(JSONObject json){
        if(Globalvar.DEBUG){
            Log.i(TAG, "loadContent");
        }
        try {
            JSONObject data = json.getJSONObject("data");

            String result = data.getString("result");
            if(result.equals("success")){
                JSONObject profile = data.getJSONObject("profile");

                // The account field shows Globalvar.login_id, not a value from the reply.
                tv_member_acc.setText(Globalvar.login_id);

                // The name is the last name, then a space, then the first name. For example, last
                // "A" and first "B" give "A B"; with only a first name the result is " B".
                String name = "";
                if(profile.has("last_name")) {
                    name += profile.getString("last_name");
                }
                if(profile.has("first_name")) {
                    name+=" ";
                    name += profile.getString("first_name");
                }
                tv_member_name.setText(name);

                // The codes m and f match in either case, and any other value blanks the field. A
                // missing key leaves the previous text in place.
                if(profile.has("gender")) {
                    if(profile.getString("gender").equalsIgnoreCase("m"))
                        tv_member_gender.setText(getResources().getString(R.string.reg_sex_male));
                    else if(profile.getString("gender").equalsIgnoreCase("f"))
                        tv_member_gender.setText(getResources().getString(R.string.reg_sex_female));
                    else
                        tv_member_gender.setText("");
                }

                String phone="";
                if(profile.has("phone")) {
                    phone+=profile.getString( "phone");
                }
                ed_member_tel.setText(phone);

                // Any value other than 1 selects "no". A missing key leaves both boxes as they
                // are.
                if(profile.has("receive_notification")) {
                    if (profile.getInt("receive_notification") == 1) {
                        checkBox_member_notification_yes.setChecked(true);
                        checkBox_member_notification_no.setChecked(false);
                    } else {
                        checkBox_member_notification_yes.setChecked(false);
                        checkBox_member_notification_no.setChecked(true);
                    }
                }

            }
            else{
                GlobalFunction.createAlertBox(mContext, data.getString("result"), data.getString("message"), "OK");
            }



        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog from errorMessage. errorToLogin is read when OK is pressed, not when the
     * dialog is built.
     */
    void createAlert(){
        AlertDialog.Builder dialog_box = new AlertDialog.Builder(mContext);
        dialog_box.setTitle(getResources().getString(R.string.app_name));
        dialog_box.setMessage(errorMessage).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if(errorToLogin){
                    toLoginActivity();
                }
            }
        });
        AlertDialog alertDialog = dialog_box.create();
        alertDialog.show();
    }

    /**
     * Replaces mGroupOption with a new list built from the data array through
     * CustomFunction.json_to_group, then redraws the form. If parsing throws partway, loadForm is
     * skipped and mGroupOption holds only the groups read so far.
     */
    void loadContentMemberCat(JSONObject json){
        if(Globalvar.DEBUG){
            Log.i(TAG, "loadContentMemberCat");
        }
        try {
            JSONArray data_array = json.getJSONArray("data");

            if(Globalvar.DEBUG){
                Log.i(TAG, "Get Member Profile JSON");
            }

            mGroupOption = new ArrayList<Group>();
            for (int i = 0; i < data_array.length(); i++) {
                Group group = CustomFunction.json_to_group(data_array.getJSONObject(i));
                mGroupOption.add(group);
            }
            loadForm();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the server's message whatever the result. Only "success" copies the pending password
     * and notification choice into Globalvar and then into the local database.
     */
    void loadContentUpdateInfo(JSONObject json){
        if(Globalvar.DEBUG){
            Log.i(TAG, "loadContentUpdateInfo");
        }
        try {
            JSONObject data = json.getJSONObject("data");
            GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.menu_member), data.getString( "message"), "OK");
            String result = data.getString("result");
            if(result.equals("success")){
                // These values were captured by submitJSON when the request was built, not read
                // from the form now.
                Globalvar.password = new_password;
                Globalvar.receive_notification =notification;
                saveMembertoDB();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
