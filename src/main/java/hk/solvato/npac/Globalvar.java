/*
 * Holds the server endpoints and feature switches as constants, and the mutable static fields
 * through which screens pass values to later screens. Every endpoint is SERVER followed by an api
 * path, fixed once when the class loads. The mutable fields live as long as the process and keep
 * their last value, so a screen reads whatever the screen before it last wrote, such as a detail
 * key set on a tap.
 */
package hk.solvato.npac;

import android.os.Environment;

import hk.solvato.npac.Attendance.AttendanceGroup;
import hk.solvato.npac.Attendance.AttendanceWorship;
import hk.solvato.npac.Sermons.Sermons;

import io.vov.vitamio.MediaPlayer;

import java.util.ArrayList;

/**
 * App-wide settings and the state that screens hand to each other.
 */
public class Globalvar {
	public static final boolean DEBUG = false;
	/**
	 * Sent as the "versions" form field with each request shown in these screens.
	 */
	public static final String versions = "1.0";
	public static final String SENDER_ID = "npac-push";

	/**
	 * The church's web server, set by the system property npac.server.
	 */
	public static final String SERVER = System.getProperty("npac.server", "http://localhost:8080/");
	public static final String SERVER_MAIN_SETTING = SERVER + "api/main_setting.php";
	public static final String SERVER_NEWS_LIST = SERVER + "api/news_list.php";
	public static final String SERVER_NEWS_CAT_LIST = SERVER + "api/news_cat_list.php";
	public static final String SERVER_NEWS_DETAILS = SERVER + "api/news_details.php";
	public static final String SERVER_NOTICE_LIST = SERVER + "api/notice_list.php";
	public static final String SERVER_NOTICE_CAT_LIST = SERVER + "api/notice_cat_list.php";
	public static final String SERVER_NOTICE_DETAILS = SERVER + "api/notice_details.php";
	public static final String SERVER_NOTICE_SUBMIT = SERVER + "api/notice_submit.php";
	public static final String SERVER_SERMONS_LIST = SERVER + "api/sermons_list.php";
	public static final String SERVER_SERMONS_CATEGORY = SERVER + "api/sermons_category.php";
	public static final String SERVER_RESOURCE_LIST = SERVER + "api/resource_list.php";
	public static final String SERVER_RESOURCE_DETAIL = SERVER + "api/resource_detail.php";
	public static final String SERVER_MORE_LIST = SERVER + "api/more_list.php";
	public static final String SERVER_MORE_DETAIL = SERVER + "api/more_detail.php";
	public static final String SERVER_SERVE = SERVER + "api/serve.php";
	public static final String SERVER_SERVE_DETAILS = SERVER + "api/serve_details.php";
	/**
	 * Requested by ChurchInfoActivity; the next one by ChurchInfoDetailsActivity with the pkey
	 * form field.
	 */
	public static final String SERVER_CHURCH_INFO = SERVER + "api/church_info.php";
	public static final String SERVER_CHURCH_INFO_DETAILS = SERVER + "api/church_info_details.php";
	/**
	 * Requested by CalendarActivity with only the device and session fields.
	 */
	public static final String SERVER_CALENDAR = SERVER + "api/calendar.php";
	public static final String SERVER_MEMBER_LOGIN = SERVER + "api/member_login.php";
	public static final String SERVER_MEMBER_FORGET_PWD = SERVER + "api/member_forget_pwd.php";
	public static final String SERVER_MEMBER_REG = SERVER + "api/member_reg.php";
	public static final String SERVER_MEMBER_CAT_INFO = SERVER + "api/member_cat_info.php";
	public static final String SERVER_MEMBER_PROFILE = SERVER + "api/member_profile.php";
	public static final String SERVER_MEMBER_UPDATE_PROFILE = SERVER + "api/member_update_profile.php";
	public static final String SERVER_GROUP_LIST = SERVER + "api/group_list.php";
	public static final String SERVER_GROUP_MEMBER_INFO = SERVER + "api/group_member_info.php";
	public static final String SERVER_GROUP_ADD_ATTENDANCE = SERVER + "api/group_add_attendance.php";
	public static final String SERVER_GROUP_DETAIL_ADD_FRD = SERVER + "api/group_detail_add_frd.php";
	public static final String SERVER_WORSHIP_LIST = SERVER + "api/worship_list.php";
	public static final String SERVER_WORSHIP_DETAIL = SERVER + "api/worship_detail.php";
	public static final String SERVER_WORSHIP_ADD_ATTENDANCE = SERVER + "api/worship_add_attendance.php";
	public static final String SERVER_CANCEL_ATTENDANCE = SERVER + "api/cancel_attendance.php";

	/**
	 * Sent as news_cat to the news list endpoint by PopUpNewsActivity to ask for the pop-up news.
	 */
	public static final String RES_TYPE_POP_UP_NEWS = "popup";
	public static final String PRIVACY_STATEMENT = "privacy";
	/**
	 * AllScreensTest passes res_type_1 as the res_type extra to every screen it opens.
	 */
	public static final String res_type_1 = "1";
	public static final String res_type_2 = "2";
	public static final String res_type_3 = "3";
	public static final String res_type_more = "4";

	public static final boolean hasNewsCategory = true;
	public static final boolean hasNoticeCategory = true;
	public static final boolean hasResoureceCategory = false;
	public static final boolean hasAttendFunction = false;
	public static final boolean splashHasBottomBg = false;

	public static class AppImages {
		/**
		 * Resolved once when AppImages loads; ImageLoader.GetImageFromSD looks up file names under
		 * this folder.
		 */
		public static final String APP_IMAGE_FULLPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/npac";
	}

	// device and session
	public static String device_id = "";
	/**
	 * Sent with the news requests and used by AppStartTest when it asks the server for the main
	 * settings.
	 */
	public static String system_id = "";
	/**
	 * Sent as the PHPSESSID form field with each request shown in these screens, so it must be set
	 * before they load.
	 */
	public static String php_session_id = "";
	public static String default_json_path = "";

	// member
	public static int auto_login = 0;
	public static String login_id = "";
	public static String login_ini = "";
	public static String password = "";
	public static int receive_notification = 0;
	public static String edit_member_profile = "0";

	// keys handed to detail screens
	public static String news_pkey = "";
	/**
	 * Read by NewsDetailsActivity only when it gets no content_url extra.
	 */
	public static String notice_pkey = "";
	public static String serve_pkey = "";
	public static String resource_pkey = "";
	/**
	 * Written by ChurchInfoActivity on each tap and read by ChurchInfoDetailsActivity; it keeps
	 * the last tapped key until the next tap.
	 */
	public static String church_info_pkey = "";

	// list positions restored on return
	public static int lastNewsIndex = 0;
	public static int lastNoticeIndex = 0;
	public static int lastResoureceIndex = 0;
	/**
	 * Starts at 1, unlike the other last-position fields, which start at 0.
	 */
	public static int lastSermonsType = 1;

	// sermons
	public static MediaPlayer mediaPlayer;
	/**
	 * Starts at -1 and is replaced only by code that plays sermons.
	 */
	public static int currentAudioIndex = -1;
	public static Sermons current_video;
	public static boolean init = false;

	// attendance
	public static ArrayList<String> attendAr = new ArrayList<String>();
	public static AttendanceWorship selectedAttendanceWorship;
	public static AttendanceGroup selectedAttendanceGroup;
	public static String attendance_worship_pkey = "";
	public static String attendance_worshipDetail_pkey = "";
	public static String attendance_worshipDetail_date = "";
	public static String attendance_worshipGroup_pkey = "";
	public static String attendance_worshipGroupMember_pkey = "";
	public static String attendance_group_pkey = "";
	public static String attendance_groupMember_pkey = "";
	public static int lastAttendanceWorshipIndex = 0;
	public static int lastAttendanceWorshipGroupIndex = 0;
	public static int lastAttendanceWorshipGroupMemberIndex = 0;
	public static int lastAttendanceGroupIndex = 0;
	public static int lastAttendanceGroupMemberIndex = 0;
}
