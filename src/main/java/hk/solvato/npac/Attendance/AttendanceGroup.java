/*
 * Plain data holder of public string fields for one group entry, with no behaviour.
 */
package hk.solvato.npac.Attendance;

public class AttendanceGroup {
    public String pkey;
    public String group_name;
    public String house_name;
    public String house_pkey;
    public String group_pkey;
    public String position_name;
    public String position_val;
    public String with_leader_auth;
}
