/*
 * Holds one worship session as strings: its keys, names, the time and attendance windows, and the
 * allow_take_attendance flag.
 */
package hk.solvato.npac.Attendance;

public class AttendanceWorshipDetail {

	public String pkey;
	public String ppkey;
	public String worship_pkey;
	public String start_date;
	public String id;
	public String name;
	public String worship_id;
	public String start_time;
	public String end_time;
	public String attend_start_time;
	public String attend_end_time;
	public String allow_take_attendance;

}
