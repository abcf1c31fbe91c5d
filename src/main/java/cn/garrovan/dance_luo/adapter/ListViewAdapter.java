/*
 * Binds a list of team records to list rows, reusing each row's views through a holder stored in
 * the row's tag. Each row's join button sends the current user's uid and token, plus the team id,
 * through askJoinTeam. On HTTP 200 with a true state, it stores the team id on the user and
 * messages the team fragment's handler. The server's message is then shown in a dialog, and
 * tapping it notifies the find fragment. The context must be a MainAty whose application is
 * MyApplication, since both are cast without checks.
 */
package cn.garrovan.dance_luo.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.aty.ErrorAty;
import cn.garrovan.dance_luo.aty.MainAty;
import cn.garrovan.dance_luo.bean.TeamDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.HttpTools.OnHttpListener;

import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapter extends BaseAdapter {	
	private List<TeamDate> mList;
	private Context mContext;
	public ListViewAdapter(Context context,List<TeamDate> list){
		mList = list;
		mContext = context;
		Log.d("aasada", "+++"+(mList==null?0:mList.size()));
	}
	@Override
	public int getCount() {
		// A null list reports zero rows, so getView never indexes into it.
		return mList==null?0:mList.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the TeamDate, so callers must index mList for the
		// record.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if(convertView==null){
			mHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fg1_item_lv, null);
			mHolder.dance = (TextView) convertView.findViewById(R.id.dance);					
			mHolder.join_team = (Button) convertView.findViewById(R.id.join_team);
			mHolder.lead = (TextView) convertView.findViewById(R.id.lead);
			mHolder.people_num = (TextView) convertView.findViewById(R.id.people_num1);
			mHolder.team_name = (TextView) convertView.findViewById(R.id.team_name);
			convertView.setTag(mHolder);
		}else{
			// A recycled row keeps its old holder, and all four texts below are overwritten so
			// stale values never show.
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.team_name.setText(mList.get(position).getName());
		mHolder.people_num.setText(mList.get(position).getPeople_number()+"");
		mHolder.lead.setText(mList.get(position).getLead());
		mHolder.dance.setText(mList.get(position).getDance());
		// A fresh listener replaces the recycled row's one on each bind, so the captured position
		// always matches the row being shown.
		mHolder.join_team.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RequestParams params =new RequestParams();
				params.put("uid", ((MyApplication)mContext.getApplicationContext()).getUserDate().getId());		
				params.put("token", ((MyApplication)mContext.getApplicationContext()).getUserDate().getToken());
				params.put("team_id", mList.get(position).getId());
				HttpTools tools = new HttpTools();
				tools.askJoinTeam(params, new OnHttpListener() {					
					@Override
					public void getDataFromHttp(int httpCode, JSONObject response, String result) {
						if(httpCode==200){
							try {
								// A false state skips the membership update, but the server
								// message is still shown below.
								if(response.getBoolean("state")){
									((MyApplication)mContext.getApplicationContext()).getUserDate().setTeam_id(mList.get(position).getId());
									((MyApplication)mContext.getApplicationContext()).setIs_reShowImg(false);
									Message msg = Message.obtain();
									msg.arg1 = 3;
									msg.obj="我的队伍";
									((MainAty)mContext).team_fg.create_tv_num=2;
									((MainAty)mContext).team_fg.handler.sendMessage(msg);
								}
								String text = response.getString("message");
								final AlertDialog build = new AlertDialog.Builder(mContext).create();
								Window  window =build.getWindow();
								// The dialog is shown before its content view is replaced, and the
								// text view is looked up from that new layout.
								build.show();
								window.setContentView(R.layout.diolog);
								TextView tv = (TextView) window.findViewById(R.id.dialog_tv);								
								tv.setText(text);
								tv.setOnClickListener(new OnClickListener() {									
									@Override
									public void onClick(View arg0) {
										// The find fragment's handler is only messaged while that
										// fragment is added to the activity.
										if(((MainAty)mContext).find_fg.isAdded()){
											Message msg = Message.obtain();
											msg.arg1 = 3;
											((MainAty)mContext).find_fg.handler.sendMessage(msg);
										}
										build.cancel();
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							// Every non-200 code leaves for the error screen without showing a
							// dialog.
							AtyUtils.goNext((Activity)mContext, ErrorAty.class);
						}						
					}
				});				
			}
		});
		
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views, so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder{
		TextView team_name,people_num,lead,dance;
		Button join_team;
	}
}
