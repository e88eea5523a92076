/*
 * Pairs a key string with its display text as public fields.
 */
package hk.solvato.npac;

public class Options {
	public String pkey;
	public String text;	
	
}
