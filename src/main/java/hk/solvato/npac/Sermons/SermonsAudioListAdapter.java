/*
 * Binds a list of Sermons to rows showing a number, title, description and date, plus a play/pause
 * button. Rows are recycled through a ViewHolder kept in each view's tag. A button tap goes to
 * playBtnClicked, an empty hook the owner overrides. The button's icon comes from the shared
 * Globalvar.currentAudioIndex and Globalvar.mediaPlayer, so it only changes when rows are bound
 * again, e.g. after notifyDataSetChanged.
 */
package hk.solvato.npac.Sermons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;

import java.util.ArrayList;

public class SermonsAudioListAdapter extends BaseAdapter {
    private String TAG = "SermonsAudioListAdapter";
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Held by reference, not copied, so the owner's later changes to the list show once the
     * adapter is notified.
     */
    private ArrayList<Sermons> listContent;

    static class ViewHolder {
        TextView tv_title;
        TextView tv_date;
        TextView tv_list_desc;
        TextView tv_number;
        ImageView audioPlayBtn;
    }

    public SermonsAudioListAdapter(Context c,ArrayList<Sermons> content) {
        mContext = c;
        listContent = content;
    }

    public int getCount() {
        return this.listContent.size();
    }

    public Object getItem(int position) {
        return this.listContent.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so an id does not stay with its item when the list is
        // reordered.
        return position;
    }

    /**
     * Empty by default; a subclass gets the tapped row's position and looks up the sermon itself.
     */
    public void playBtnClicked (int position){
        // meant to be overridden by the user of this adapter
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows are inflated and have their child views looked up; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.sermons_audio_list_item, null);

            holder = new ViewHolder();
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_list_title);
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_list_date);
            holder.tv_list_desc = (TextView) convertView.findViewById(R.id.tv_list_desc);
            holder.tv_number = (TextView) convertView.findViewById(R.id.tv_list_number);
            holder.audioPlayBtn = (ImageView) convertView.findViewById(R.id.audioPlayBtn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final Sermons sermon = listContent.get(position);
        holder.tv_title.setText(sermon.title);
        holder.tv_list_desc.setText(sermon.content);
        holder.tv_date.setText(sermon.post_date);

/*      for play audio button purpose - start */
        // set click event to audioPlayBtn
        holder.audioPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on every bind, so a recycled row reports its current
                // position and not the one it was first built for.
                playBtnClicked(position);
            }
        });

        // set image of audioPlayBtn
        if (position == Globalvar.currentAudioIndex){
            // Pause shows only on the row whose position equals currentAudioIndex while the player
            // is playing; e.g. index 2 playing puts pause on the third row, and every other row
            // shows play.
            if (Globalvar.mediaPlayer.isPlaying()){
                holder.audioPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_pause));
            }else{
                holder.audioPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_play));
            }
        }else{
            holder.audioPlayBtn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_play));
        }
/*      for play audio button purpose - end */

        holder.tv_number.setText(String.valueOf(position + 1));
        holder.tv_number.setTextColor(mContext.getResources().getColor(R.color.background));
        holder.tv_number.setBackgroundResource(R.drawable.icon_read);

        return convertView;
    }
}
