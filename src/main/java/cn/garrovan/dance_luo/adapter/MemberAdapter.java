/*
 * Shows team members as list rows in list order, each with a rank, nickname and energy; the rank
 * comes from the row position, so the list's own order decides the ranks.
 */
package cn.garrovan.dance_luo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.bean.RememberData;

import java.util.List;

/**
 * 队伍成员列表：名次、昵称、能量
 */
public class MemberAdapter extends BaseAdapter {
	private List<RememberData> mList;
	private Context mContext;

	public MemberAdapter(Context context, List<RememberData> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// A fresh row is inflated only when no recycled view is offered; its three text views are
		// looked up once and kept in a ViewHolder tag, so recycled rows skip findViewById.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_member, null);
			mHolder.my_num = (TextView) convertView.findViewById(R.id.my_num);
			mHolder.my_name = (TextView) convertView.findViewById(R.id.my_name);
			mHolder.my_energy = (TextView) convertView.findViewById(R.id.my_energy);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Position 0 shows "1"; concatenating with "" turns the number into text.
		mHolder.my_num.setText((position + 1) + "");
		mHolder.my_name.setText(mList.get(position).getNickname());
		mHolder.my_energy.setText(mList.get(position).getSum_energy());
		return convertView;
	}

	class ViewHolder {
		TextView my_num, my_name, my_energy;
	}
}
