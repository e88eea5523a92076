package hk.solvato.npac.Notices;

/**
 * Plain data for one notice; res_type and url start non-null, so unset fields never read as null.
 */
public class Notice {
    public String pkey;         // notice id
    public String title;        // notice title
    public int read;
    public String date;

    // resource type
    public String res_type = "0";

    // resource url
    public String url = "";
}
