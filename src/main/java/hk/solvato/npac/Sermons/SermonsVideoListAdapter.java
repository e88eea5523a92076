/*
 * Binds Sermons to list rows with a banner image, title, date and description, plus buttons for
 * video, YouTube, audio, hymns and sharing. Each optional button shows only when its sermon field
 * is non-empty and passes the row position to a hook method. The video, YouTube, audio and hymns
 * hooks are empty and left to a subclass. Sharing is handled here by sending content_url through a
 * chooser. Images come from one ImageLoader, and the audio icon reflects the shared
 * Globalvar.currentAudioIndex and Globalvar.mediaPlayer state at bind time.
 */
package hk.solvato.npac.Sermons;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.solvato.npac.Globalvar;
import hk.solvato.npac.ImageLoader;
import hk.solvato.npac.R;

import java.util.ArrayList;

public class SermonsVideoListAdapter extends BaseAdapter{
    private String TAG = "SermonsVideoListAdapter";
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<Sermons> listContent;
    /**
     * Public, and created once in the constructor, so all rows share one loader.
     */
    public ImageLoader imageLoader;

    static class ViewHolder {
        TextView tv_title;
        TextView tv_date;
        TextView tv_list_desc;
        TextView tv_number;
        TextView shareMedia;
        ImageView img_sermons;
        ImageView btnYoutube;
        ImageView btnMedia1;
        ImageView btnMedia2;
        ImageView btnAudio;
        ImageView btnHymns;

    }

    public SermonsVideoListAdapter(Context c,ArrayList<Sermons> content) {
        mContext = c;
        listContent = content;
        imageLoader = new ImageLoader(mContext);
    }

    /**
     * Sends the row's content_url as plain text through the system share chooser titled "Share
     * via"; an empty content_url, the Sermons default, is sent as empty text.
     */
    public void sharedBtnClicked(int position){
        String content_url = listContent.get(position).content_url;
        Log.e("content_url", "content_url :" + content_url);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content_url);
        sendIntent.setType("text/plain");
        Intent chooser = Intent.createChooser(sendIntent, "Share via");
        mContext.startActivity(chooser);
    }

    public void media1BtnClicked (int position){
        // meant to be overridden by the user of this adapter
    }
    /**
     * Like the other click hooks this does nothing here; an overriding subclass gets the tapped
     * row's position.
     */
    public void media2BtnClicked (int position){
        // meant to be overridden by the user of this adapter
    }
    public void playBtnClicked (int position){
        // meant to be overridden by the user of this adapter
    }
    public void youtubeBtnClicked (int position){
        // meant to be overridden by the user of this adapter
    }
    public void hymnsBtnClicked (int position){
        // meant to be overridden by the user of this adapter
    }
    public int getCount() {
        return this.listContent.size();
    }

    public Object getItem(int position) {
        return this.listContent.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions rather than items.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows are inflated and searched for their child views; a recycled row brings its
        // holder in its tag.
        if (convertView == null) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.sermons_video_list_item, null);

            holder = new ViewHolder();
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_list_title);
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_list_date);
            holder.tv_list_desc = (TextView) convertView.findViewById(R.id.tv_list_desc);
            holder.btnYoutube = (ImageView) convertView.findViewById(R.id.btnYoutube);
            holder.btnMedia1 = (ImageView) convertView.findViewById(R.id.btnMedia1);
            holder.btnMedia2 = (ImageView) convertView.findViewById(R.id.btnMedia2);
            holder.shareMedia = (TextView) convertView.findViewById(R.id.btnShare);
            holder.btnAudio = (ImageView) convertView.findViewById(R.id.btnAudio);
            holder.btnHymns = (ImageView) convertView.findViewById(R.id.btnHymns);
            holder.img_sermons = (ImageView) convertView.findViewById(R.id.img_sermons);
            holder.tv_number = (TextView) convertView.findViewById(R.id.tv_list_number);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final Sermons sermon = listContent.get(position);
        holder.tv_title.setText(sermon.title);
        holder.tv_date.setText(sermon.post_date);
        holder.tv_list_desc.setText(sermon.content);


        // An empty img shows app_banner.png, read through GetImageFromSD; img must not be null,
        // because Sermons leaves it unset by default.
        if (sermon.img.equals(""))
        {
            holder.img_sermons.setImageBitmap(this.imageLoader.GetImageFromSD(this.mContext,"app_banner.png"));
        }
        else {
            // Any exception from DisplayImage is only logged with the image value, so binding goes
            // on with the remaining fields.
            try {
                this.imageLoader.DisplayImage(sermon.img, holder.img_sermons);
            }catch (Exception e){Log.d(TAG, "error=" + sermon.img + e.toString());}
        }


/*      for video media purpose - start */
        holder.btnMedia1.setVisibility(View.GONE);

        // An empty media_link hides btnMedia2 with INVISIBLE, which keeps its space in the row,
        // while btnMedia1 above is always GONE and takes no space.
        if (sermon.media_link.equals("")){
            holder.btnMedia2.setVisibility(View.INVISIBLE);
        }else{
            holder.btnMedia2.setVisibility(View.VISIBLE);
            holder.btnMedia2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Globalvar.DEBUG) Log.d(TAG, "btnMedia2 Clicked");
                    media2BtnClicked(position);
                }
            });
        }
/*      for video media purpose - end */

/*      for youtube video purpose - start*/
        // set click event to btnYoutube
        if (sermon.youtube_id.equals("")) {
            // The YouTube, audio and hymns buttons follow the same rule: INVISIBLE when their
            // field is empty, otherwise shown and wired to their hook with this row's position.
            holder.btnYoutube.setVisibility(View.INVISIBLE);
        }else {
            holder.btnYoutube.setVisibility(View.VISIBLE);
            holder.btnYoutube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    youtubeBtnClicked(position);
                }
            });
        }
/*      for youtube video purpose - end*/

/*      for play audio media purpose - start */
        if (sermon.audio_media_link.equals("")) {
            holder.btnAudio.setVisibility(View.INVISIBLE);
        }else {
            holder.btnAudio.setVisibility(View.VISIBLE);
            // set click event to btnAudio
            holder.btnAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playBtnClicked(position);
                }
            });
        }

        // set image of btnAudio
        if (position == Globalvar.currentAudioIndex){
            // As in the audio list, only the row at currentAudioIndex can show the pause icon, and
            // only while mediaPlayer is playing; this runs even when btnAudio is hidden.
            if (Globalvar.mediaPlayer.isPlaying()){
                holder.btnAudio.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_audio_pause));
            }else{
                holder.btnAudio.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_audio));
            }
        }else{
            holder.btnAudio.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_audio));
        }
/*      for play audio media purpose - end */

        if (sermon.extra_text.equals("")) {
            // Sermons does not default extra_text either, so it must be assigned before the row is
            // bound.
            holder.btnHymns.setVisibility(View.INVISIBLE);
        }else {
            holder.btnHymns.setVisibility(View.VISIBLE);

            holder.btnHymns.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hymnsBtnClicked(position);
                }
            });
        }



/*      for shared media purpose - start*/
        holder.shareMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is always offered, whatever the sermon's content_url holds.
                sharedBtnClicked(position);
            }
        });
/*      for shared media purpose - end*/

        return convertView;
    }
}
