package hk.solvato.npac;

import java.util.ArrayList;

/**
 * A main member category with its sub categories.
 */
public class Group {
	public String title;
	public int count;
	public ArrayList<SubGroup> subgroup = new ArrayList<SubGroup>();
}
