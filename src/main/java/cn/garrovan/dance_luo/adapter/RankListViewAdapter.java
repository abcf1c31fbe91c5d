/*
 * Shows the city's teams as ranked rows in list order, each with a rank, team name and team energy
 * taken from one CityRankDate.
 */
package cn.garrovan.dance_luo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.bean.CityRankDate;

import java.util.List;

/**
 * 城市热舞排名：名次、团名、团队能量
 */
public class RankListViewAdapter extends BaseAdapter {
	/**
	 * Read by index on every bind; its order is the ranking shown, and a null list shows as empty
	 * through getCount.
	 */
	private List<CityRankDate> mList;
	private Context mContext;

	public RankListViewAdapter(Context context, List<CityRankDate> list) {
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
		// Rows are inflated only when no recycled view is offered, and the ViewHolder kept as the
		// view's tag saves the three lookups on reuse.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fg1_item_rklv, null);
			mHolder.team_rank = (TextView) convertView.findViewById(R.id.team_rank);
			mHolder.teamname = (TextView) convertView.findViewById(R.id.teamname);
			mHolder.team_energy = (TextView) convertView.findViewById(R.id.team_energy);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// 名次从1开始
		mHolder.team_rank.setText((position + 1) + "");
		mHolder.teamname.setText(mList.get(position).getName());
		// Team energy is kept as a String in CityRankDate and shown as it arrives.
		mHolder.team_energy.setText(mList.get(position).getTeam_energy());
		return convertView;
	}

	class ViewHolder {
		TextView team_rank, teamname, team_energy;
	}
}
