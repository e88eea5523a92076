/*
 * Turns a list of AttendanceGroup records into single-line rows that show only the group name,
 * using the same worship_list_item layout as the worship list. Recycled row views keep their
 * TextView in a ViewHolder stored in the view's tag, so the lookup by id happens only once per
 * inflated view.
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

public class AttendanceGroupListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<AttendanceGroup> listContent;
    private String TAG="AttendanceGroupListAdapter";

	public AttendanceGroupListAdapter(Context context,ArrayList<AttendanceGroup> content) {
		mContext = context;
        // Keeps the caller's list itself, so the count and the rows always follow whatever that
        // list holds.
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
		// The position doubles as the id, so ids are not stable if the list changes.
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
			// This runs only for a fresh row; reused rows take their holder from the tag.
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.worship_list_item,
					null);

			holder = new ViewHolder();

			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_list_title);

			 convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


        AttendanceGroup data = listContent.get(position);

        // group_name is the only field shown; the other fields of the group do not reach the row.
        holder.tv_title.setText(data.group_name);

        return convertView;
	}

}
