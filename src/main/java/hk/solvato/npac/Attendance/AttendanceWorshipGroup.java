/*
 * Holds one group within a worship as strings; position_val is 0 for a member and 1 for a leader.
 */
package hk.solvato.npac.Attendance;

public class AttendanceWorshipGroup {

	public String pkey;
	public String group_pkey;
	public String house_pkey;
	public String with_leader_auth;
	public String group_name;
	public String house_name;
	public String position_name;
	public String position_val;	// 0 for group member 1 for group leader
	
}
