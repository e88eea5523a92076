/*
 * Runs a member sign-up screen. It first fetches the member category tree from the server, lets
 * the user build a list of chosen sub-categories through two picker dialogs, checks the form
 * locally, then posts it as a registration request. Both requests go through downloadJson and come
 * back to onTaskCompleted, which uses the task field to tell the category reply from the
 * registration reply. The category buttons and the paired checkboxes only get their handlers in
 * loadForm, which runs after the category reply is parsed. A successful registration leads to the
 * login screen, and a reply flagged tologin can send the user there too.
 */
package hk.solvato.npac.member;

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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.solvato.npac.ChurchInfoDetailsActivity;
import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;
import hk.solvato.npac.downloadJson;
import hk.solvato.npac.function.ExpandableHeightListView;
import hk.solvato.npac.function.GlobalFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the submit and privacy buttons, and as the completion
 * callback for every server request it starts.
 */
public class RegActivity extends AppCompatActivity implements View.OnClickListener, downloadJson.OnTaskCompleted {
    private Context mContext = this;

    private String TAG = "RegActivity";
    /**
     * Offset added to the numeric id passed to addCheckBox to form the view id, so id "7" becomes
     * view id 107.
     */
    private final int optionID = 100;

    private EditText ed_reg_acc, ed_reg_pwd, ed_reg_pwd_confirm, ed_name_1, ed_name_2;
    private CheckBox checkBox_reg_male, checkBox_reg_female, checkBox_reg_notification_yes, checkBox_reg_notification_no, checkBox_reg_privacy_yes;
    private LinearLayout layout_group;
    private RelativeLayout btnMainGroup,btnSubGroup,btnAddGroup;
    private TextView tv_currentMainCat,tv_currentSubCat;
    private ExpandableHeightListView groupSelected;
    private RegGroupListAdapter regGroupListAdapter;
    private Button btn_reg_submit;
    private TextView btn_reg_privacy;

    /**
     * Filled from the "error" object of the latest reply. createAlert and createAlertReg read
     * errorMessage and errorToLogin when their OK button is pressed, so they act on the last reply
     * handled.
     */
    String errorCode, errorMessage;
    Boolean errorToLogin;

    /**
     * Main categories are keyed by their position in the server's data array, as a string ("0",
     * "1", ...), and sub-categories point back to them by that same key. All three collections are
     * created in loadContent, so they stay null until the category reply has been parsed.
     */
    private HashMap<String,MemberMainCat> memberMainCatsMap;
    private ArrayList<MemberSubCat> memberSubCatsList;
    private ArrayList<MemberSubCat> selectedSubCatsList;
    /**
     * Current picks from the dialogs. The main category gates the sub-category button, and the
     * sub-category pick is cleared as soon as it is added to the selected list or rejected as a
     * repeat.
     */
    MemberMainCat currentMemberMainCat;
    MemberSubCat currentMemberSubCat;

    /**
     * Names the request in flight: 0 for none, MAINCAT for the category fetch, REG for the
     * registration post. Only one request is tracked, so a reply is handled according to whichever
     * request was started last.
     */
    private int task = 0;
    private final int MAINCAT = 1;
    private final int REG = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Globalvar.DEBUG) Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reg_layout);
        // The category fetch is started before the views are looked up; its reply later uses these
        // views through loadForm.
        loadData();

        ed_reg_acc = (EditText)findViewById(R.id.ed_reg_acc);
        ed_reg_pwd = (EditText)findViewById(R.id.ed_reg_pwd);
        ed_reg_pwd_confirm = (EditText)findViewById(R.id.ed_reg_pwd_confirm);
        ed_name_1 = (EditText)findViewById(R.id.ed_name_1);
        ed_name_2 = (EditText)findViewById(R.id.ed_name_2);
        checkBox_reg_male = (CheckBox)findViewById(R.id.checkBox_reg_male);
        checkBox_reg_female = (CheckBox)findViewById(R.id.checkBox_reg_female);
        checkBox_reg_notification_yes = (CheckBox)findViewById(R.id.checkBox_reg_notification_yes);
        checkBox_reg_notification_no = (CheckBox)findViewById(R.id.checkBox_reg_notification_no);
        checkBox_reg_privacy_yes = (CheckBox)findViewById(R.id.checkBox_reg_privacy_yes);

        layout_group = (LinearLayout)findViewById(R.id.layout_group);
        btnMainGroup = (RelativeLayout) findViewById(R.id.btnMainGroup);
        btnSubGroup = (RelativeLayout) findViewById(R.id.btnSubGroup);
        btnAddGroup = (RelativeLayout) findViewById(R.id.btnAddGroup);
        tv_currentMainCat = (TextView) findViewById(R.id.tv_currentMainCat);
        tv_currentSubCat = (TextView) findViewById(R.id.tv_currentSubCat);
        groupSelected = (ExpandableHeightListView) findViewById(R.id.groupSelected);
        groupSelected.setExpanded(true);


        // Only submit and privacy get listeners here; the category buttons and checkbox pairs wait
        // for loadForm.
        btn_reg_submit = (Button)findViewById(R.id.btn_reg_submit);
        btn_reg_submit.setOnClickListener(this);
        btn_reg_privacy = (TextView) findViewById(R.id.btn_reg_privacy);
        btn_reg_privacy.setOnClickListener(this);

        ed_reg_acc.requestFocus();

        actionbarSetup();

        // prefill the form with test values in debug builds
        if (Globalvar.DEBUG) {
            ed_reg_acc.setText("user@example.com");
            ed_reg_pwd.setText("123123");
            ed_reg_pwd_confirm.setText("123123");
            ed_name_1.setText("doe");
            ed_name_2.setText("jane");
            checkBox_reg_male.setChecked(true);
            checkBox_reg_notification_yes.setChecked(true);
            checkBox_reg_privacy_yes.setChecked(true);
        }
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

    /**
     * Posts the category request with the device details; its reply arrives in onTaskCompleted
     * under MAINCAT. Any exception while building or starting the request is only logged, which
     * leaves the form without categories or category handlers.
     */
    public void loadData(){
        try{

            String url = Globalvar.SERVER_MEMBER_CAT_INFO;
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("get_member_cat", "0"));
            nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
            nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));

            if (Globalvar.DEBUG) Log.d(TAG, TAG + "url=" + url);
            new downloadJson(mContext, this,url,nameValuePairs).execute();
            // Set after the request is started; onTaskCompleted reads it to pick the MAINCAT
            // branch.
            task = MAINCAT;

        } catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }
    /**
     * Called from loadContent once the categories are parsed. Each pair of checkboxes acts like a
     * radio pair: checking one unchecks the other, and unchecking one checks the other. The
     * back-and-forth ends because setChecked only notifies on a real change. For example, checking
     * male unchecks female, whose listener sets male to true; male is already true, so nothing
     * more fires.
     */
    public void loadForm() {
        ed_reg_acc.requestFocus();
        checkBox_reg_male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                checkBox_reg_female.setChecked(!isChecked);
            }
        });

        checkBox_reg_female.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                checkBox_reg_male.setChecked(!isChecked);
            }
        });

        checkBox_reg_notification_yes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                checkBox_reg_notification_no.setChecked(!isChecked);
            }
        });

        checkBox_reg_notification_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                checkBox_reg_notification_yes.setChecked(!isChecked);
            }
        });

        btnMainGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_Main_Cat_Dialog();
            }
        });

        // The sub-category picker filters by the chosen main category, so it is refused with a
        // toast until a main category is picked.
        btnSubGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentMemberMainCat!= null) {
                    show_Sub_Cat_Dialog();
                }else{
                    Toast.makeText(mContext, getResources().getString(R.string.selectmainfirst), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Adds the pending sub-category to the selected list, refreshes the list view and clears the
     * pick. A repeat is caught because picking the same entry again yields the same object from
     * memberSubCatsList; in that case a toast is shown and the pick is simply cleared.
     */
    public void subCatAddToSelected(){
        if(currentMemberSubCat!=null){
            if(!selectedSubCatsList.contains(currentMemberSubCat)){
                selectedSubCatsList.add(currentMemberSubCat);
                removeCurrentSubCat();
                regGroupListAdapter.notifyDataSetChanged();
                regGroupListAdapter.notifyDataSetInvalidated();
                groupSelected.invalidate();
            }else{
                Toast.makeText(mContext, getResources().getString(R.string.existsubcat), Toast.LENGTH_SHORT).show();
                removeCurrentSubCat();

            }

        }
    }

    /**
     * Resets the sub-category label to its prompt. It is also called when the main category
     * changes, so a pick from another main category is not left showing.
     */
    public void removeCurrentSubCat(){
        tv_currentSubCat.setText(getResources().getString(R.string.selectsub));
        currentMemberSubCat = null;
    }

    /**
     * Called through the adapter's remove button with a row position. pos indexes
     * selectedSubCatsList, the same list the adapter was built with.
     */
    public void removeSelectedSubCats(int pos){
        selectedSubCatsList.remove(pos);
        regGroupListAdapter.notifyDataSetChanged();
        regGroupListAdapter.notifyDataSetInvalidated();
        groupSelected.invalidate();
    }

    /**
     * Shows a picker of main category names. The map's values are copied into a list so the picker
     * index can be turned back into a MemberMainCat on confirm. The order follows HashMap
     * iteration, not the server's order. With no categories, or on any exception, the dialog is
     * cancelled without being shown and a toast appears.
     */
    public void show_Main_Cat_Dialog(){
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_picker);
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.picker);
        Button confirm = (Button)dialog.findViewById(R.id.confirm);
        try {
            if (memberMainCatsMap.size() > 0) {
                final ArrayList<MemberMainCat> memberMainCats = new ArrayList<MemberMainCat>();
                for (Map.Entry<String,MemberMainCat> entry : memberMainCatsMap.entrySet()) {
                    memberMainCats.add(entry.getValue());
                }

                String[] displayedValues = new String[memberMainCats.size()];
                for (int i = 0; i < memberMainCats.size(); i++) {
                    displayedValues[i] = memberMainCats.get(i).main_cat_name;
                }
                // The range is 0 to size-1; with three categories, indexes 0, 1 and 2 line up with
                // displayedValues.
                picker.setValue(0);
                picker.setMinValue(0);
                picker.setMaxValue(memberMainCats.size() - 1);
                picker.setDisplayedValues(displayedValues);
                picker.setWrapSelectorWheel(true);

                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                picker.setScrollbarFadingEnabled(true);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // picker.getValue() indexes memberMainCats, which was built in the same
                        // order as displayedValues.
                        currentMemberMainCat = memberMainCats.get(picker.getValue());
                        tv_currentMainCat.setText(currentMemberMainCat.main_cat_name);
                        // Choosing a main category clears any pending sub-category pick, while
                        // sub-categories already selected stay in the list.
                        removeCurrentSubCat();
                        dialog.dismiss();

                    }
                });

                dialog.show();
            } else {
                removeDialog(dialog);
            }
        }catch(Exception e){
            e.printStackTrace();
            removeDialog(dialog);
        }
    }
    /**
     * Shows a picker of only those sub-categories whose main_cat_pkey matches the chosen main
     * category. memberSubCatMatchMainCatList and subCatNames are filled side by side, so a picker
     * index means the same entry in both. Confirm sets the pick and adds it to the selected list
     * in one step.
     */
    public void show_Sub_Cat_Dialog(){
        final Dialog dialog = new Dialog(mContext);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picker);
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.picker);
        Button confirm = (Button)dialog.findViewById(R.id.confirm);
        try {
            if (memberSubCatsList.size() > 0) {
                final ArrayList<MemberSubCat> memberSubCatMatchMainCatList = new ArrayList<MemberSubCat>();
                ArrayList<String> subCatNames = new ArrayList<String>();
                for (int i = 0; i < memberSubCatsList.size(); i++) {
                    MemberSubCat curCat = memberSubCatsList.get(i);
                    // With main category key "1", only sub-categories parsed from the second data
                    // entry pass this test.
                    if(curCat.main_cat_pkey.equals(currentMemberMainCat.main_cat_pkey)){
                        memberSubCatMatchMainCatList.add(curCat);
                        subCatNames.add(curCat.cat_name);
                    }
                }


                picker.setValue(0);
                picker.setMinValue(0);
                picker.setMaxValue(memberSubCatMatchMainCatList.size() - 1);
                picker.setDisplayedValues(subCatNames.toArray( new String[subCatNames.size()]));
                picker.setWrapSelectorWheel(true);

                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                picker.setScrollbarFadingEnabled(true);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker value indexes the filtered list, not memberSubCatsList.
                        currentMemberSubCat = memberSubCatMatchMainCatList.get(picker.getValue());
                        tv_currentSubCat.setText(currentMemberSubCat.cat_name);
                        subCatAddToSelected();
                        dialog.dismiss();
                    }
                });

                dialog.show();

            } else {
                removeDialog(dialog);
            }
        }catch(Exception e){
            e.printStackTrace();
            removeDialog(dialog);
        }
    }

    /**
     * Cancels a dialog that was built but not shown and reports it with the nomain string. Both
     * pickers use it, for an empty list and for an exception.
     */
    public void removeDialog(Dialog d){
        d.cancel();
        Toast.makeText(mContext, getResources().getString(R.string.nomain), Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends a label to layout_group with the app's text color at size 18.
     */
    public void addTextView(String text) {
        TextView tv = new TextView(this);
        tv.setTextColor(getResources().getColor(R.color.text_color));
        tv.setText(text);
        tv.setTextSize(18);
        layout_group.addView(tv);
    }
    /**
     * Appends a checkbox to layout_group, checked only when value is 1. id must parse as an
     * integer, or Integer.valueOf throws NumberFormatException; the view id is that number plus
     * optionID.
     */
    public void addCheckBox(String text, String id, int value) {
        CheckBox cb = new CheckBox(this);
        cb.setTextColor(getResources().getColor(R.color.text_color));
        cb.setText(text);
        cb.setTextSize(18);
        cb.setButtonDrawable(R.drawable.login_checkbox_design);
        if (value == 1) cb.setChecked(true);
        cb.setId(Integer.valueOf(id) + optionID);
        layout_group.addView(cb);
    }

    public String checkInput() {
        String error = "";
        String acc = ed_reg_acc.getText().toString();
        if (!(acc.contains("@") && acc.contains(".") &&acc.length()>=8))
            error = error + getResources().getString(R.string.reg_acc_error);
        String pwd = ed_reg_pwd.getText().toString();
        if (pwd.length()<6)
            error = error + getResources().getString(R.string.reg_pwd_error);
        String pwd_confirm = ed_reg_pwd_confirm.getText().toString();
        if (!pwd.equals(pwd_confirm))
            error = error + getResources().getString(R.string.reg_pwd_confirm_error);

        String ed_name1 = ed_name_1.getText().toString();
        String ed_name2 = ed_name_2.getText().toString();
        if (ed_name1.length()<1 || ed_name2.length()<1)
            error = error + getResources().getString(R.string.reg_name_error);
        if (!(checkBox_reg_female.isChecked() || checkBox_reg_male.isChecked()))
            error = error + getResources().getString(R.string.reg_sex_error);
        if (!(checkBox_reg_notification_yes.isChecked() || checkBox_reg_notification_no.isChecked()))
            error = error + getResources().getString(R.string.reg_notification_error);
        if (!checkBox_reg_privacy_yes.isChecked())
            error = error + getResources().getString(R.string.reg_privacy_error);
        // selectedSubCatsList is null until the category reply is loaded; the null test stops this
        // from throwing if submit is pressed early.
        if (!(selectedSubCatsList != null && selectedSubCatsList.size() > 0))
            error = error + getResources().getString(R.string.selectsub);
        return error;
    }

    /**
     * Builds the registration post, whose reply is handled under REG. The first name field is sent
     * as both last_name_chi and last_name, and the second as both first_name_chi and first_name.
     * Each selected sub-category adds one "member_cat[]" pair, so two selections give two pairs
     * carrying their cat_pkey values.
     */
    public void submitJSON() {
        try {
            String url = Globalvar.SERVER_MEMBER_REG;
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("email", ed_reg_acc.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("pwd", ed_reg_pwd.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("last_name_chi", ed_name_1.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("first_name_chi", ed_name_2.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("last_name", ed_name_1.getText().toString()));
            nameValuePairs.add(new BasicNameValuePair("first_name", ed_name_2.getText().toString()));
            if(selectedSubCatsList!=null){
                for(MemberSubCat subCat: selectedSubCatsList){
                    nameValuePairs.add(new BasicNameValuePair("member_cat[]", subCat.cat_pkey));
                }
            }



            // Anything but male sends "f"; checkInput has already required one box of the pair to
            // be checked.
            if (checkBox_reg_male.isChecked()) {
                nameValuePairs.add(new BasicNameValuePair("gender", "m"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("gender", "f"));
            }
            if (checkBox_reg_notification_yes.isChecked()) {
                nameValuePairs.add(new BasicNameValuePair("receive_notification", "1"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("receive_notification", "0"));
            }
            nameValuePairs.add(new BasicNameValuePair("device_type", "android"));
            nameValuePairs.add(new BasicNameValuePair("device_id", Globalvar.device_id));
            nameValuePairs.add(new BasicNameValuePair("versions", Globalvar.versions));
            nameValuePairs.add(new BasicNameValuePair("PHPSESSID", Globalvar.php_session_id));

            if (Globalvar.DEBUG) Log.d(TAG, TAG + "url=" + url);
            new downloadJson(mContext, this,url,nameValuePairs).execute();
            task = REG;

        } catch (Exception e) {
            Log.e(TAG, TAG + " download error ");
        }
    }

    /**
     * Shows the Up arrow; pressing it arrives in onOptionsItemSelected as android.R.id.home.
     */
    public void actionbarSetup() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Submit runs checkInput first and posts only when it returns an empty string; otherwise
        // all collected messages are shown in one alert.
        switch (v.getId()) {
            case R.id.btn_reg_privacy:
                // The page to open is chosen through the shared Globalvar key rather than an
                // Intent extra, so the key is written just before the details screen is started.
                Globalvar.church_info_pkey = Globalvar.PRIVACY_STATEMENT;
                Intent i = new Intent();
                i.setClass(mContext, ChurchInfoDetailsActivity.class);
                startActivity(i);
                break;
            case R.id.btn_reg_submit:
                String error = checkInput();
                if (error.equals("")) {
                    submitJSON();
                } else {
                    GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.reg_account), error, "OK");
                }
                break;
        }
    }

    /**
     * A request exception shows a toast, with the raw exception text in debug builds, and leaves
     * task unchanged. Otherwise the reply's "error" object decides the outcome. With tologin set
     * and an empty message, the user goes straight to login; with tologin and a message, an alert
     * appears whose OK goes to login. Without tologin, the data is loaded and any message is shown
     * afterwards. A malformed reply is only printed, and task is reset to 0 either way.
     */
    @Override
    public void onTaskCompleted(JSONObject json, Exception e) {
        if (e != null) {
            if (Globalvar.DEBUG) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.network_problem), Toast.LENGTH_LONG).show();
            }
        } else {
            if(task == MAINCAT) {
                try {
                    if (Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
                    if (Globalvar.DEBUG) Log.i(TAG, " json return: " + json);

                    JSONObject JSONerror = json.getJSONObject("error");
                    errorCode = JSONerror.getString("code");
                    errorMessage = JSONerror.getString("message");
                    errorToLogin = JSONerror.getBoolean("tologin");
                    if (errorToLogin) {
                        if (errorMessage.equals("")) {
                            toLoginActivity();
                        } else {
                            createAlert();
                        }
                    } else {
                        // Content is loaded before any alert, so the form is ready behind the
                        // message.
                        loadContent(json);
                        if (!errorMessage.equals(""))
                            createAlert();
                    }

                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                task = 0;
            }else if(task == REG){
                try {
                    if (Globalvar.DEBUG) Log.i(TAG, "onTaskCompleted");
                    if (Globalvar.DEBUG) Log.i(TAG, " json return: " + json);

                    JSONObject JSONerror = json.getJSONObject("error");
                    errorCode = JSONerror.getString("code");
                    errorMessage = JSONerror.getString("message");
                    errorToLogin = JSONerror.getBoolean("tologin");
                    if (errorToLogin) {
                        if (errorMessage.equals("")) {
                            toLoginActivity();
                        } else {
                            createAlertReg();
                        }
                    } else {
                        // The registration result is handled first; a non-empty error message then
                        // shows in a further alert.
                        loadContentReg(json);
                        if (!errorMessage.equals(""))
                            createAlertReg();
                    }

                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                task = 0;
            }
        }
    }

    /**
     * Keys get their default handling, so volume and other system keys still work. Back also
     * closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return handled;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes this screen, the same as Back does in onKeyDown.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Closes this screen and then starts login, so this screen is not left to return to; the
     * "class" extra is sent empty.
     */
    void toLoginActivity() {
        finish();
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("class", "");
        startActivity(loginIntent);
    }

    /**
     * Rebuilds all category state from the reply's "data" array; each entry holds main_cat_name
     * and a cat_data array of cat_pkey and cat_name. Main keys are the entry's index, so the third
     * entry and its sub-categories all get "2". selectedSubCatsList is recreated, which drops any
     * earlier selections. A JSONException partway through leaves the map partly filled, and
     * loadForm is then never called.
     */
    void loadContent(JSONObject json) {
        try {
            JSONArray JSONdata = json.getJSONArray("data");
            memberMainCatsMap = new HashMap<String,MemberMainCat>();
            memberSubCatsList = new ArrayList<MemberSubCat>();
            selectedSubCatsList = new ArrayList<MemberSubCat>();
            // removeGroupBtnClicked is overridden here so that row removal is routed back to
            // removeSelectedSubCats.
            regGroupListAdapter = new RegGroupListAdapter(mContext,selectedSubCatsList,memberMainCatsMap) {
                @Override
                public void removeGroupBtnClicked(int pos) {
                    removeSelectedSubCats(pos);

                }
            };
            groupSelected.setAdapter(regGroupListAdapter);

            for(int i =0;i<JSONdata.length();i++) {
                JSONObject data = JSONdata.getJSONObject(i);
                MemberMainCat memberMainCat = new MemberMainCat();
                memberMainCat.main_cat_pkey = ""+i;
                memberMainCat.main_cat_name = data.getString("main_cat_name");
                JSONArray JSONcat_data = data.getJSONArray("cat_data");

                for(int j =0;j<JSONcat_data.length();j++) {
                    JSONObject subCat = JSONcat_data.getJSONObject(j);
                    MemberSubCat memberSubCat = new MemberSubCat();
                    memberSubCat.main_cat_pkey = ""+i;
                    memberSubCat.cat_pkey = subCat.getString("cat_pkey");
                    memberSubCat.cat_name = subCat.getString("cat_name");
                    memberSubCatsList.add(memberSubCat);
                }
                // The main category is stored only after all its sub-categories are read, so an
                // error in cat_data leaves it out of the map.
                memberMainCatsMap.put(memberMainCat.main_cat_pkey,memberMainCat);
            }

            loadForm();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows errorMessage; on OK it goes to login only when the last reply had tologin set.
     */
    void createAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.app_name));

        builder.setMessage(errorMessage)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (errorToLogin) toLoginActivity();
                    }
                });
        //generate show dialogbox
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Reads data.result. "success" shows the server message in a dialog whose OK opens login and
     * closes this screen. Any other result shows the message and keeps the form open for
     * correction.
     */
    void loadContentReg(JSONObject json) {
        try {
            JSONObject JSONdata = json.getJSONObject("data");
            String result = JSONdata.getString("result");
            if (result.equals("success")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.reg_success);
                String message = JSONdata.getString("message");
                builder.setMessage(message)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent i = new Intent();
                                i.setClass(mContext, LoginActivity.class);
                                startActivity(i);
                                finish();
                            }
                        });
                //generate show dialogbox
                AlertDialog alert11 = builder.create();
                alert11.show();
            } else {
                String message = JSONdata.getString("message");
                GlobalFunction.createAlertBox(mContext, getResources().getString(R.string.reg_account), message, "OK");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the REG branch; as with createAlert, OK leads to login only when errorToLogin is
     * set.
     */
    void createAlertReg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getResources().getString(R.string.app_name));

        builder.setMessage(errorMessage)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (errorToLogin) toLoginActivity();
                    }
                });
        //generate show dialogbox
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
