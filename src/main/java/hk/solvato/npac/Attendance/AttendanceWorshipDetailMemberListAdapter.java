/*
 * Renders AttendanceWorshipGroupMember rows: each shows the member's English name and an
 * attendance button whose label and tap action come from attendace and from Globalvar.attendAr. It
 * follows the same ViewHolder recycling and the same empty callBack and callBackCancel hooks as
 * the group detail adapter. Here attendace is a nullable Integer rather than a string, which adds
 * a third, null case.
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

public class AttendanceWorshipDetailMemberListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The caller's list itself is kept, and the rows read it on every call.
	 */
	private ArrayList<AttendanceWorshipGroupMember> listContent;
    private String TAG="AttendanceWorshipDetailMemberListAdapter";

	public AttendanceWorshipDetailMemberListAdapter(Context context,ArrayList<AttendanceWorshipGroupMember> content) {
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
		// The position doubles as the id, so ids do not stay with a member when the list changes.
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


        AttendanceWorshipGroupMember data = listContent.get(position);

		// The title uses name_eng, whereas the group detail adapter shows name_cht.
		holder.tv_title.setText(data.name_eng);

		// default: rows are recycled, so the previous member's label and listener go first
		holder.txt_2.setVisibility(View.GONE);
		holder.txt_1.setOnClickListener(null);

		// This null check must come first, because comparing a null Integer with 1 unboxes it and
		// throws. Rows with null get the button as inflated, with no listener.
		if (data.attendace != null) {

			// The Integer is unboxed and compared with 1: a value of 1 takes the attended branch,
			// and any other number, for example 0 or 2, takes the not-attended branch with a
			// callBack listener.
			if (data.attendace == 1) {
				// attended
				boolean mfound = false;
				// A linear scan of Globalvar.attendAr for an entry equal to member_pkey; it stops
				// at the first match.
				for (int i = 0; i < Globalvar.attendAr.size(); i++) {
					if (Globalvar.attendAr.get(i).equals(data.member_pkey)) {
						mfound = true;
						break;
					}
				}

				// Only a member who both has attendace 1 and is found in attendAr gets the red
				// cancel button and the marked label; otherwise the button is a grey yes with no
				// tap action.
				if (mfound) {
					holder.txt_1.setText(R.string.cancel);
					holder.txt_1.setBackgroundResource(R.drawable.attendance_detail_btn_red);

					holder.txt_2.setText(R.string.attendance_marked);
					holder.txt_2.setBackgroundResource(R.drawable.attendance_detail_btn_grey);
					holder.txt_2.setVisibility(View.VISIBLE);

					holder.txt_1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							callBackCancel(position);
						}
					});
				} else {
					holder.txt_1.setText(R.string.attendance_yes);
					holder.txt_1.setBackgroundResource(R.drawable.attendance_detail_btn_grey);
				}

			} else {
				// n/a
				holder.txt_1.setText(R.string.attendance_no);
				holder.txt_1.setBackgroundResource(R.drawable.attendance_detail_btn);
				// A fresh listener is bound on every call, capturing this row's final position for
				// callBack.
				holder.txt_1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callBack(position);
					}
				});
			}
		} else {
			// A null attendace gets the same no label and background as the not-attended branch,
			// but no listener, because the listener was cleared above and is never set here.
			holder.txt_1.setText(R.string.attendance_no);
			holder.txt_1.setBackgroundResource(R.drawable.attendance_detail_btn);
		}

		return convertView;
	}

	/**
	 * Both hooks are empty, so tapping does nothing unless a subclass overrides them; each
	 * receives the index into listContent.
	 */
	public void callBack(int position){}
	public void callBackCancel(int position){}

}
