/*
 * Holds one news category's key and its display name.
 */
package hk.solvato.npac.News;

public class NewsCategory {
    public String pkey;
    public String catname;

    public NewsCategory() {
    }
}
