/*
 * Holds one group member as strings; the group detail adapter shows name_cht, treats only
 * attendace "1" as attended and matches member_pkey against Globalvar.attendAr.
 */
package hk.solvato.npac.Attendance;

public class AttendanceGroupMember {
	
	public String member_pkey;
	public String group_pkey;
	public String house_pkey;
	public String position_val;		// 0 for group member 1 for group leader
	public String myself;			// 1 for myself

	public String name_eng;
	public String name_cht;
	public String group_name;
	public String house_name;
	public String position_name;
	public String student_id;
	public String attendace;
}
