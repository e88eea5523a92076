/*
 * Binds a list of Notice objects to rows of notice_list_item. Each row's views are found once and
 * kept in a ViewHolder stored in the row's tag. Each row shows the title, the date and a 1-based
 * position number, whose badge shows read or unread state. The number is hidden when res_type is
 * "2".
 */
package hk.solvato.npac.Notices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.solvato.npac.R;

import java.util.ArrayList;

public class NoticeListAdapter extends BaseAdapter {

	private Context						mContext;
	/**
	 * Kept by reference, not copied, so changes to the caller's list appear once the list view
	 * redraws.
	 */
	private ArrayList<Notice>	listContent;
	private String						TAG	= "NoticeListAdapter";
	private LayoutInflater				mInflater;

	/**
	 * Caches the three TextViews so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView		tv_title;
		TextView		tv_date;
		TextView		tv_number;
	}

	public NoticeListAdapter(Context context, ArrayList<Notice> list) {
		mContext = context;
		listContent = list;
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
		// The id is only the position, so it changes when items are inserted or removed.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) { 
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.notice_list_item, null);
			
			holder = new ViewHolder();
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_list_title);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_list_date);
			holder.tv_number = (TextView) convertView.findViewById(R.id.tv_list_number);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Notice item = listContent.get(position); 
		// Visibility is set in both branches because a recycled row may keep the state of another
		// notice.
		if(item.res_type.equals("2")){
			holder.tv_number.setVisibility(View.GONE);
		} else {
			holder.tv_number.setVisibility(View.VISIBLE);
		}
		holder.tv_title.setText(item.title);
		holder.tv_date.setText(item.date);
		// Position 2, the third row, shows "3"; the number follows list order, not any field of
		// the notice.
		holder.tv_number.setText(String.valueOf(position+1));
		
		// read 0 gives the unread badge and text_color; any other value gives the read badge and
		// text_color_2.
		if (item.read == 0) { 
			holder.tv_number.setTextColor(mContext.getResources().getColor(R.color.text_color));
			holder.tv_number.setBackgroundResource(R.drawable.icon_unread);		 
		} else {
			holder.tv_number.setTextColor(mContext.getResources().getColor(R.color.text_color_2));
			holder.tv_number.setBackgroundResource(R.drawable.icon_read);
		}
		
		return convertView;	
	}

}
