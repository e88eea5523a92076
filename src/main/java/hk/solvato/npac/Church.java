package hk.solvato.npac;

/**
 * One row of a church page list: its key, title and page address.
 */
public class Church {
	public String pkey;
	public String title;
	public String url;
}
