/*
 * Holds one subgroup's key and title, with selected starting at 0.
 */
package hk.solvato.npac;

public class SubGroup {

	public String pkey;
	public String title;
	public int    selected = 0;
}
