package hk.solvato.npac.Attendance;

/**
 * One worship list entry. All fields, times and flags included, are strings.
 */
public class AttendanceWorship {
     
	public String pkey;
	public String id;
	public String name;
	public String start_time;
	public String end_time;
	public String attend_start_time;
	public String attend_end_time;
	public String start_date;
	public String time_mode;	// 0: no need to take attend   1: need to take attend
	public String week_day;

}
