/*
 * Converts JSON objects from server replies into the app's model objects (news and sermon
 * categories, groups, notices, churches, attendance records, sermons). It also makes random
 * alphanumeric identifiers. Each converter builds a fresh model and copies a field only when its
 * key is present, so absent keys leave the model's own default in place. Values are read with
 * org.json's getString/getInt, which throw JSONException when a value cannot be converted. The
 * methods share no state; they only read Globalvar.DEBUG to decide whether to log.
 */
package hk.solvato.npac;

import android.util.Log;

import hk.solvato.npac.Attendance.AttendanceGroup;
import hk.solvato.npac.Attendance.AttendanceWorship;
import hk.solvato.npac.Attendance.AttendanceWorshipDetail;
import hk.solvato.npac.Attendance.AttendanceWorshipGroup;
import hk.solvato.npac.Attendance.AttendanceWorshipGroupMember;
import hk.solvato.npac.News.NewsCategory;
import hk.solvato.npac.Notices.Notice;
import hk.solvato.npac.Sermons.Sermons;
import hk.solvato.npac.Sermons.SermonsCategory;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFunction {
	/**
	 * Log tag for the debug traces below; those lines are written only while Globalvar.DEBUG is
	 * set.
	 */
	static String TAG = "CustomFunction";

	public static NewsCategory json_to_news_category(JSONObject json_obj)
			throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_news_category");
		NewsCategory category = new NewsCategory();

		if (json_obj.has("pkey")) {
			category.pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("catname")) {
			category.catname = json_obj.getString("catname");
		}

		return category;
	}

	/**
	 * Builds a Group from a main category and its "cat_data" array, turning each array element
	 * into a SubGroup in array order. An empty array gives an empty list. Any element that is not
	 * a JSON object makes getJSONObject throw, and the whole conversion fails.
	 */
	public static Group json_to_group(JSONObject json_obj) throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_group");
		Group cat = new Group();

		if (json_obj.has("main_cat_name")) {
			cat.title = json_obj.getString("main_cat_name");
		}
		if (json_obj.has("count")) {
			// getInt accepts a number or a numeric string, so "3" and 3 both give 3; a non-numeric
			// value throws JSONException.
			cat.count = json_obj.getInt("count");
		}

		if (json_obj.has("cat_data")) {
			// The list is created only when "cat_data" exists; without that key, subgroup keeps
			// whatever Group gives it.
			cat.subgroup = new ArrayList<SubGroup>();
			JSONArray subgroup_arr = json_obj.getJSONArray("cat_data");
			for (int i = 0; i < subgroup_arr.length(); i++) {
				JSONObject sub_obj = subgroup_arr.getJSONObject(i);

				SubGroup sub = new SubGroup();
				if (sub_obj.has("cat_pkey")) {
					sub.pkey = sub_obj.getString("cat_pkey");
				}
				if (sub_obj.has("cat_name")) {
					sub.title = sub_obj.getString("cat_name");
				}
				if (sub_obj.has("selected")) {
					// selected is read as an int, so a value such as "1" or 1 both give 1.
					sub.selected = sub_obj.getInt("selected");
				}
				cat.subgroup.add(sub);
			}
		}

		return cat;
	}

	public static Notice json_to_notice(JSONObject json_obj)
			throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_notice");
		Notice notice = new Notice();

		if (json_obj.has("pkey")) {
			notice.pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("title")) {
			notice.title = json_obj.getString("title");
		}

		if (json_obj.has("post_date")) {
			notice.date = json_obj.getString("post_date");
		}

		if (json_obj.has("res_type")) {
			notice.res_type = json_obj.getString("res_type");
		}

		if (json_obj.has("content_url")) {
			notice.url = json_obj.getString("content_url");
		}
		// "has_read" takes priority and "has_response" is read only when it is missing. For
		// example, {"has_read":0,"has_response":1} gives read = 0, and {"has_response":1} alone
		// gives read = 1.
		if (json_obj.has("has_read")) {
			notice.read = json_obj.getInt("has_read");
		} else {
			if (json_obj.has("has_response")) {
				notice.read = json_obj.getInt("has_response");
			}
		}

		return notice;
	}

	public static Church json_to_church(JSONObject json_obj)
			throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_church");
		Church church = new Church();

		if (json_obj.has("content_url")) {
			church.url = json_obj.getString("content_url");
		}

		if (json_obj.has("pkey")) {
			church.pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("title")) {
			church.title = json_obj.getString("title");
		}

		return church;
	}

	/**
	 * Copies all ten worship fields as strings, so the dates and times stay in whatever text
	 * format the server sends; nothing here parses them.
	 */
	public static AttendanceWorship json_to_attendance_worship(
			JSONObject json_obj) throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_attendance_worship");

		AttendanceWorship worship = new AttendanceWorship();

		if (json_obj.has("pkey")) {
			worship.pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("id")) {
			worship.id = json_obj.getString("id");
		}

		if (json_obj.has("name")) {
			worship.name = json_obj.getString("name");
		}

		if (json_obj.has("time_mode")) {
			worship.time_mode = json_obj.getString("time_mode");
		}

		if (json_obj.has("week_day")) {
			worship.week_day = json_obj.getString("week_day");
		}

		if (json_obj.has("start_date")) {
			worship.start_date = json_obj.getString("start_date");
		}

		if (json_obj.has("start_time")) {
			worship.start_time = json_obj.getString("start_time");
		}

		if (json_obj.has("end_time")) {
			worship.end_time = json_obj.getString("end_time");
		}

		if (json_obj.has("attend_start_time")) {
			worship.attend_start_time = json_obj
					.getString("attend_start_time");
		}

		if (json_obj.has("attend_end_time")) {
			worship.attend_end_time = json_obj.getString("attend_end_time");
		}

		return worship;
	}

	public static AttendanceWorshipDetail json_to_attendance_worship_detail(
			JSONObject json_obj) throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_attendance_worship_detail");

		AttendanceWorshipDetail worship = new AttendanceWorshipDetail();

		if (json_obj.has("pkey")) {
			worship.pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("worship_pkey")) {
			worship.worship_pkey = json_obj.getString("worship_pkey");
		}

		if (json_obj.has("ppkey")) {
			worship.ppkey = json_obj.getString("ppkey");
		}

		if (json_obj.has("id")) {
			worship.id = json_obj.getString("id");
		}

		if (json_obj.has("worship_id")) {
			worship.worship_id = json_obj.getString("worship_id");
		}

		if (json_obj.has("name")) {
			worship.name = json_obj.getString("name");
		}

		if (json_obj.has("start_date")) {
			worship.start_date = json_obj.getString("start_date");
		}

		if (json_obj.has("start_time")) {
			worship.start_time = json_obj.getString("start_time");
		}

		if (json_obj.has("end_time")) {
			worship.end_time = json_obj.getString("end_time");
		}

		if (json_obj.has("attend_start_time")) {
			worship.attend_start_time = json_obj
					.getString("attend_start_time");
		}

		if (json_obj.has("attend_end_time")) {
			worship.attend_end_time = json_obj.getString("attend_end_time");
		}

		// The permission flag is kept as raw text, so callers compare strings rather than a
		// boolean.
		if (json_obj.has("allow_take_attendance")) {
			worship.allow_take_attendance = json_obj
					.getString("allow_take_attendance");
		}

		return worship;
	}

	/**
	 * The server "pkey" is stored in both pkey and group_pkey, so the two fields always hold the
	 * same value when the key is present.
	 */
	public static AttendanceWorshipGroup json_to_attendance_worship_group(
			JSONObject json_obj) throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_attendance_worship_group");

		AttendanceWorshipGroup group = new AttendanceWorshipGroup();

		if (json_obj.has("pkey")) {
			group.pkey = json_obj.getString("pkey");
		}

		// house_pkey and house_name come from separate keys and can be present independently.
		if (json_obj.has("house_pkey")) {
			group.house_pkey = json_obj.getString("house_pkey");
		}

		if (json_obj.has("pkey")) {
			group.group_pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("house_name")) {
			group.house_name = json_obj.getString("house_name");
		}

		if (json_obj.has("group_name")) {
			group.group_name = json_obj.getString("group_name");
		}

		if (json_obj.has("position_val")) {
			group.position_val = json_obj.getString("position_val");
		}

		if (json_obj.has("position_name")) {
			group.position_name = json_obj.getString("position_name");
		}

		if (json_obj.has("with_leader_auth")) {
			group.with_leader_auth = json_obj.getString("with_leader_auth");
		}

		return group;
	}

	/**
	 * Besides flat member fields, reads the nested "attendance" object: its "has_attendance" int
	 * goes into attendace and its "attendance_pkey" into attendance_pkey.
	 */
	public static AttendanceWorshipGroupMember json_to_attendance_worship_member(
			JSONObject json_obj) throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_attendance_worship_member");

		AttendanceWorshipGroupMember member = new AttendanceWorshipGroupMember();

		if (json_obj.has("member_pkey")) {
			member.member_pkey = json_obj.getString("member_pkey");
		}

		if (json_obj.has("name_cht")) {
			member.name_cht = json_obj.getString("name_cht");
		}

		if (json_obj.has("name_eng")) {
			member.name_eng = json_obj.getString("name_eng");
		}

		if (json_obj.has("student_id")) {
			member.student_id = json_obj.getString("student_id");
		}

		if (json_obj.has("house_pkey")) {
			member.house_pkey = json_obj.getString("house_pkey");
		}

		if (json_obj.has("group_pkey")) {
			member.group_pkey = json_obj.getString("group_pkey");
		}

		if (json_obj.has("position_val")) {
			member.position_val = json_obj.getString("position_val");
		}

		if (json_obj.has("position_name")) {
			member.position_name = json_obj.getString("position_name");
		}

		if (json_obj.has("house_name")) {
			member.house_name = json_obj.getString("house_name");
		}

		if (json_obj.has("group_name")) {
			member.group_name = json_obj.getString("group_name");
		}

		if (json_obj.has("attendance")) {
			// getJSONObject throws JSONException when "attendance" is present but is not an
			// object, for example JSON null or an array.
			if (json_obj.getJSONObject("attendance").has("has_attendance")) {
				member.attendace = json_obj.getJSONObject("attendance").getInt(
						"has_attendance");
				if (Globalvar.DEBUG)
					Log.d(TAG, "attendace" + member.attendace);
			} else
				if (Globalvar.DEBUG)
					Log.d(TAG, "no has_attendance?");
			// attendance_pkey is checked independently of has_attendance, so either one can be set
			// without the other.
			if (json_obj.getJSONObject("attendance").has("attendance_pkey")) {
				member.attendance_pkey = json_obj.getJSONObject("attendance")
						.getString("attendance_pkey");
			}
		} else {
			if (Globalvar.DEBUG)
				Log.d(TAG, "no attendance?");
		}

		// myself is copied as a string without interpretation.
		if (json_obj.has("myself")) {
			member.myself = json_obj.getString("myself");
		}

		return member;
	}

	/**
	 * Copies up to fourteen sermon fields, all as strings, including the media links, the YouTube
	 * id and the post date.
	 */
	public static Sermons json_to_sermons(JSONObject json_obj)
			throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_sermons");

		Sermons ser = new Sermons();
		if (json_obj.has("pkey")) {
			ser.pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("type")) {
			ser.type = json_obj.getString("type");
		}

		if (json_obj.has("catname")) {
			ser.catname = json_obj.getString("catname");
		}

		if (json_obj.has("title")) {
			ser.title = json_obj.getString("title");
		}

		if (json_obj.has("content")) {
			ser.content = json_obj.getString("content");
		}

		if (json_obj.has("extra_text")) {
			ser.extra_text = json_obj.getString("extra_text");
		}

		if (json_obj.has("img")) {
			ser.img = json_obj.getString("img");
		}

		if (json_obj.has("img_vie")) {
			ser.img_vie = json_obj.getString("img_vie");
		}

		if (json_obj.has("media_link")) {
			ser.media_link = json_obj.getString("media_link");
		}

		if (json_obj.has("audio_media_link")) {
			ser.audio_media_link = json_obj.getString("audio_media_link");
		}

		if (json_obj.has("youtube_id")) {
			ser.youtube_id = json_obj.getString("youtube_id");
		}

		if (json_obj.has("media_file")) {
			ser.media_file = json_obj.getString("media_file");
		}

		if (json_obj.has("post_date")) {
			ser.post_date = json_obj.getString("post_date");
		}
		if (json_obj.has("content_url")) {
			ser.content_url = json_obj.getString("content_url");
		}

		return ser;
	}

	public static SermonsCategory json_to_sermons_category(JSONObject json_obj)
			throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_sermons_category");
		SermonsCategory cat = new SermonsCategory();

		if (json_obj.has("pkey")) {
			cat.pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("catname")) {
			cat.catname = json_obj.getString("catname");
		}

		return cat;
	}

	/**
	 * Returns a string of size characters, each drawn independently with SecureRandom; a size of 0
	 * or less returns "".
	 */
	public static String generate_device_system_id(int size) {
		String ran_string = "";

		// The alphabet holds 63 characters: 26 upper-case letters, 26 lower-case letters, then the
		// eleven characters "01234567890", so '0' appears twice.
		char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01234567890"
				.toCharArray();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < size; i++) {
			// nextInt(63) gives an index from 0 to 62, which always falls inside chars.
			char c = chars[random.nextInt(chars.length)];
			ran_string += c;
		}

		return ran_string;
	}

	/**
	 * Uses the same key mapping as json_to_attendance_worship_group but fills an AttendanceGroup;
	 * here too "pkey" feeds both pkey and group_pkey.
	 */
	public static AttendanceGroup json_to_attendance_group(JSONObject json_obj)
			throws JSONException {
		if (Globalvar.DEBUG)
			Log.d(TAG, "json_to_attendance_group");

		AttendanceGroup group = new AttendanceGroup();

		if (json_obj.has("pkey")) {
			group.pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("house_pkey")) {
			group.house_pkey = json_obj.getString("house_pkey");
		}

		if (json_obj.has("pkey")) {
			group.group_pkey = json_obj.getString("pkey");
		}

		if (json_obj.has("house_name")) {
			group.house_name = json_obj.getString("house_name");
		}

		if (json_obj.has("group_name")) {
			group.group_name = json_obj.getString("group_name");
		}

		if (json_obj.has("position_val")) {
			group.position_val = json_obj.getString("position_val");
		}

		if (json_obj.has("position_name")) {
			group.position_name = json_obj.getString("position_name");
		}

		if (json_obj.has("with_leader_auth")) {
			group.with_leader_auth = json_obj.getString("with_leader_auth");
		}

		return group;
	}
}
