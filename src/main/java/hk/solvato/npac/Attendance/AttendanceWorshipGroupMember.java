/*
 * Holds one member for worship attendance; only attendace is an Integer, and the worship detail
 * adapter treats 1, any other number and null as three separate cases.
 */
package hk.solvato.npac.Attendance;

public class AttendanceWorshipGroupMember {

	public String house_pkey;
	public String group_pkey;
	public String position_val;		// 0 for group member 1 for group leader
	public String attendance_pkey;
	public String group_name;
	public String name_eng;
	public String name_cht;
	public String house_name;
	public String position_name;
	public String member_pkey;
	public String student_id;
	public Integer attendace;
	public String myself;			// 1 for myself

}
