/*
 * Mutable record pairing a sermon category's key with its name.
 */
package hk.solvato.npac.Sermons;

public class SermonsCategory {
    public String pkey;
    public String catname;

    public SermonsCategory (){

    }


}
