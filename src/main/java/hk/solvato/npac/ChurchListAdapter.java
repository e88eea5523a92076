/*
 * Adapter that shows one church row per list entry, reading each row's title into the
 * worship_list_item layout.
 */
package hk.solvato.npac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of church pages, each showing its title.
 */
public class ChurchListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Church> listContent;

	public ChurchListAdapter(Context context, ArrayList<Church> list) {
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
		// Row ids are simply positions, so an id is only valid for the list this adapter was built
		// with.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is and only its title text is replaced; a new one is
		// inflated only when none is offered.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.worship_list_item, null);
		}
		((TextView) convertView.findViewById(R.id.tv_list_title)).setText(listContent.get(position).title);
		return convertView;
	}
}
