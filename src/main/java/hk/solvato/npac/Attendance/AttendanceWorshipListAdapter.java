/*
 * Turns the AttendanceWorship list into rows that show only each worship's name.
 * AttendanceWorshipActivity builds a new adapter on every load. Recycled row views keep their
 * TextView in a ViewHolder stored in the view's tag.
 */
package hk.solvato.npac.Attendance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.solvato.npac.R;

import java.util.ArrayList;

public class AttendanceWorshipListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<AttendanceWorship> listContent;
	private String TAG = "AttendanceWorshipListAdapter";

	public AttendanceWorshipListAdapter(Context context, ArrayList<AttendanceWorship> content) {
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
		// The position is the id, so a tapped position maps straight back into the list the
		// activity holds.
		return position;
	}

	static class ViewHolder {
		TextView tv_title;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// general ListView optimization code
		if (convertView == null) {
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// This runs only for a fresh row; reused views take their holder from the tag below.
			convertView = mInflater.inflate(R.layout.worship_list_item, null);

			holder = new ViewHolder();

			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_list_title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AttendanceWorship data = listContent.get(position);

		// name is the only field shown; all other worship fields stay out of the row.
		holder.tv_title.setText(data.name);

		return convertView;
	}

}
