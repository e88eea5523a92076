/*
 * Plain holder of three public strings describing one category entry.
 */
package hk.solvato.npac.member;

public class MemberSubCat {
    public String cat_pkey;
    public String main_cat_pkey;
    public String cat_name;
}
