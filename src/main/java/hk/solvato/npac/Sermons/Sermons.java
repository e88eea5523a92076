/*
 * Mutable record of one sermon, read by the sermon list adapters.
 */
package hk.solvato.npac.Sermons;

public class Sermons {
  public String pkey;
  public String post_date;
  public String title;
  public String content;
  public String img;

  public String img_vie;
  public String type;
  public String extra_text;
  public String catname;
  public String media_file;
  public String media_link;
  public String audio_media_link;
  public String youtube_id;
  public String content_url;


  /**
   * Only the five link fields default to empty; img and extra_text stay null until assigned, yet
   * the video adapter calls equals on both.
   */
  public Sermons(){
    media_link = "";
    audio_media_link = "";
    youtube_id = "";
    media_file = "";
    content_url = "";
  }
}
