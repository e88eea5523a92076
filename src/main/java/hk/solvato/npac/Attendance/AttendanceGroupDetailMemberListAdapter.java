/*
 * Turns a list of AttendanceGroupMember records into list rows, each showing the member's Chinese
 * name and an attendance button in txt_1. The button's label, background and tap action depend on
 * two things: the member's attendace string, and whether member_pkey appears in the shared
 * Globalvar.attendAr list. Taps go to the callBack and callBackCancel hooks, which are empty here.
 * Row views are recycled through a ViewHolder kept in each view's tag.
 */
package hk.solvato.npac.Attendance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.solvato.npac.Globalvar;
import hk.solvato.npac.R;

import java.util.ArrayList;

public class AttendanceGroupDetailMemberListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds the caller's list itself, not a copy, and every count, item and row lookup reads it
     * directly.
     */
    private ArrayList<AttendanceGroupMember> listContent;
    private String TAG = "AttendanceGroupDetailMemberListAdapter";

    public AttendanceGroupDetailMemberListAdapter(Context context, ArrayList<AttendanceGroupMember> content) {
        mContext = context;
        listContent = content;

    }

    @Override
    public int getCount() {
        return listContent.size();
    }

    @Override
    public Object getItem(int position) {
        return listContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id names a different member once the list is
        // reordered or changed.
        return position;
    }

    static class ViewHolder {
        TextView tv_title;
        TextView txt_1;
        TextView txt_2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // general ListView optimization code
        if (convertView == null) {
            // The inflater is fetched only when no recycled view is offered; the else branch below
            // reuses the ViewHolder stored in the tag and skips the findViewById lookups.
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.worship_detail_list_item,
                    null);

            holder = new ViewHolder();
            holder.tv_title = (TextView) convertView
                    .findViewById(R.id.tv_list_title);
            holder.txt_1 = (TextView) convertView.findViewById(R.id.txt_1);
            holder.txt_2 = (TextView) convertView.findViewById(R.id.txt_2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AttendanceGroupMember data = listContent.get(position);

        holder.tv_title.setText(data.name_cht);

        // default
        holder.txt_2.setVisibility(View.GONE);
        holder.txt_1.setOnClickListener(null);

        // txt_2 and the listener were cleared just above because rows are recycled, and only the
        // branches below that need them set them again. Only the string "1" counts as attended.
        if(data.attendace.equals("1")){
            // attended

            boolean mfound=false;

            // A linear scan of Globalvar.attendAr, comparing each entry with member_pkey by
            // equals; for example, if the second entry equals member_pkey, mfound becomes true and
            // the loop stops there.
            for(int i=0;i<Globalvar.attendAr.size();i++){
                if(Globalvar.attendAr.get(i).equals(data.member_pkey)) {
                    mfound=true;
                    break;
                }
            }

            // Found means the row gets a red cancel button plus a grey marked label; not found
            // gives a grey yes button with no listener, so tapping it does nothing.
            if(mfound){
                holder.txt_1.setText(R.string.cancel);
                holder.txt_1.setBackgroundResource(R.drawable.attendance_detail_btn_red);

                holder.txt_2.setText(R.string.attendance_marked);
                holder.txt_2.setBackgroundResource(R.drawable.attendance_detail_btn_grey);
                holder.txt_2.setVisibility(View.VISIBLE);

                // The listener captures this call's final position, and it is set again on every
                // bind, so a recycled row never reports the index of the member it showed before.
                holder.txt_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBackCancel(position);
                    }
                });
            }
            else{
                holder.txt_1.setText(R.string.attendance_yes);
                holder.txt_1.setBackgroundResource(R.drawable.attendance_detail_btn_grey);
            }

        }
        else {
            // n/a
            holder.txt_1.setText(R.string.attendance_no);
            // A not-attended row is the only other case with a tap action; it reports this row's
            // index into listContent through callBack.
            holder.txt_1.setBackgroundResource(R.drawable.attendance_detail_btn);
            holder.txt_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack(position);
                }
            });
        }
        return convertView;
    }

    /**
     * Both hooks do nothing here, so taps have an effect only when a subclass overrides them; each
     * receives the row index, which can be used with getItem.
     */
    public void callBack(int position){}
    public void callBackCancel(int position){}

}
