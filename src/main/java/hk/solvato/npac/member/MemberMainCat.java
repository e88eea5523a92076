/*
 * Holds one main category's key and display name as public strings.
 */
package hk.solvato.npac.member;

public class MemberMainCat {
	public String main_cat_pkey;
	public String main_cat_name;

}
