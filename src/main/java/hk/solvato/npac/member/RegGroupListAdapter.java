/*
 * Shows a list of MemberSubCat entries as rows, each pairing the sub category name with its main
 * category name, which is looked up in the supplied map by main_cat_pkey. getView inflates
 * reg_group_list_item only when no recycled view is given, and caches the row's child views in a
 * ViewHolder tag. Each row's remove button passes its position to removeGroupBtnClicked, which is
 * empty here.
 */
package hk.solvato.npac.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.solvato.npac.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RegGroupListAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private String TAG = "RegGroupListAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The list and the map are kept by reference, so row count and content follow whatever they
	 * hold at redraw time.
	 */
	private ArrayList<MemberSubCat> listContent;
	private HashMap<String, MemberMainCat> memberMainCatsMap;

	public RegGroupListAdapter(Context c,
			ArrayList<MemberSubCat> listContent,
			HashMap<String, MemberMainCat> memberMainCatsMap) {
		this.mContext = c;
		this.listContent = listContent;
		this.memberMainCatsMap = memberMainCatsMap;
	}

	public int getCount() {
		return listContent.size();
	}

	public Object getItem(int position) {
		return listContent.get(position);
	}


	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.reg_group_list_item, null);

			holder = new ViewHolder();
			holder.mainGroup = (TextView) convertView
					.findViewById(R.id.mainGroup);
			holder.subGroup = (TextView) convertView
					.findViewById(R.id.subGroup);
			holder.btnRemoveGroup = (RelativeLayout) convertView
					.findViewById(R.id.btnRemoveGroup);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MemberSubCat item = listContent.get(position);
		// Every item's main_cat_pkey must be a key in the map; otherwise get returns null and
		// reading main_cat_name throws.
		String main_cat_name = memberMainCatsMap.get(item.main_cat_pkey).main_cat_name;
		
		holder.mainGroup.setText(main_cat_name);
		holder.subGroup.setText(item.cat_name);
		// A new listener is set on each bind, so a recycled row reports its current position, not
		// the position it was first built for.
		holder.btnRemoveGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeGroupBtnClicked(position);
			}
			
		});

		return convertView;
	}

	// Rows themselves are not selectable; only the remove button reacts
	public boolean isEnabled(int position) {
		return false;
	}

	static class ViewHolder {
		TextView mainGroup;
		TextView subGroup;
		RelativeLayout btnRemoveGroup;
	}
	
	
	//Override this in your code
	public void removeGroupBtnClicked(final int position) {
		
	}
}
