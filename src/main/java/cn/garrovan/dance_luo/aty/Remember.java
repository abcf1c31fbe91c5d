/*
 * Shows the signed-in user's team and lets them leave it. On create, the activity binds its views
 * and asks the server for the member list, sending the user id, token and team id held in the
 * application's user data. A 200 reply fills the team header from the first entry, fills the list
 * through MemberAdapter, and fills the personal fields from the entry whose id matches the user.
 * The quit view sends a leave request. A success status shows the server's message in a dialog,
 * and tapping that message closes the screen. Any non-200 reply in either request opens ErrorAty
 * instead.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.adapter.MemberAdapter;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.bean.RememberData;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.HttpTools.OnHttpListener;
import cn.garrovan.dance_luo.utils.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Remember extends Activity implements
		OnClickListener {
	private MemberAdapter adapter;
	private TextView team_name;
	private TextView num;
	private TextView lead;
	private TextView dance;
	private TextView rank;
	private ListView mListView;
	private LinearLayout goback;
	/**
	 * The user-data fields are read here, so the application must already hold the logged-in user.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_membei);
		
		team_name = (TextView) findViewById(R.id.team_name);
		num = (TextView) findViewById(R.id.num);
		lead = (TextView) findViewById(R.id.lead1);
		dance = (TextView) findViewById(R.id.dance1);
		rank = (TextView) findViewById(R.id.rank);
		mListView = (ListView) findViewById(R.id.member);
		goback = (LinearLayout) findViewById(R.id.goback);
		goback.setOnClickListener(this);
		tuichu = (TextView) findViewById(R.id.tuichu);
		tuichu.setOnClickListener(this);
		mydata = (TextView) findViewById(R.id.my_data);
		myrank = (TextView) findViewById(R.id.myrank);
		myenergy = (TextView) findViewById(R.id.myenergy);
		// Runs last because the reply callback writes into every view bound above.
		addDate();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 请求服务器，获取团队数据
	 */
	private void addDate() {
		HttpTools mTools = new HttpTools();
		mTools.askMemberDate(((MyApplication) getApplication()).getUserDate()
				.getId(), ((MyApplication) getApplication()).getUserDate()
				.getToken(), ((MyApplication) getApplication()).getUserDate()
				.getTeam_id(), new OnHttpListener() {

			@Override
			public void getDataFromHttp(int httpCode, JSONObject object,
					String result) {
				if (httpCode == 200) {
					List<RememberData> mList = JsonUtils.jsonMember(object);
					// The header is read from entry 0 only, so the reply must hold at least one
					// member; all entries carry the same team fields.
					team_name.setText(mList.get(0).getName());
					num.setText(mList.get(0).getPeople_num() + "");
					lead.setText(mList.get(0).getLead());
					dance.setText(mList.get(0).getDance());
					// The ranking string is wrapped in an ordinal form, so a ranking of "3" shows
					// as "第3名".
					rank.setText("第" + mList.get(0).getMy_ranking() + "名");
					adapter = new MemberAdapter(Remember.this,mList);
					mListView.setAdapter(adapter);
					// The loop scans every entry without breaking, so if two entries matched the
					// user's id, the last one would fill the personal fields.
					for (int i = 0; i < mList.size(); i++) {
						if(mList.get(i).getId() == ((MyApplication) getApplication()).getUserDate()
						.getId()){
							mydata.setText(mList.get(i).getNickname());
							myenergy.setText(mList.get(i).getSum_energy());
							myrank.setText(mList.get(i).getMy_ranking()+"");
						}
					}

				} else {
					AtyUtils.goNext(Remember.this, ErrorAty.class);
				}
			}
		});
	}

	/**
	 * These views are declared after the methods but bound in onCreate with the others before any
	 * reply can arrive.
	 */
	private TextView mydata;
	private TextView myrank;
	private TextView myenergy;
	private TextView tuichu;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.tuichu:
			askTuichu();
			break;
		default:
			break;
		}
	}
	/**
	 * 退团请求
	 */
	private void askTuichu() {
		HttpTools mTools = new HttpTools();
		// The user id is passed twice: once as the caller and once as the member asked to leave.
		int u_id = ((MyApplication) getApplication()).getUserDate()
				.getId();
		String token = ((MyApplication) getApplication()).getUserDate()
				.getToken();
		mTools.askTuichu(u_id, token, u_id, new OnHttpListener() {
			
			@Override
			public void getDataFromHttp(int httpCode, JSONObject object,
					String result) {
				if (httpCode == 200) {
					try {
						// A false status shows nothing and changes no state; a missing "status" or
						// "message" key lands in the catch below.
						if(object.getBoolean("status")){
							final String text = object.getString("message");
							final AlertDialog build = new AlertDialog.Builder(
									Remember.this).create();
							Window window = build.getWindow();
							// show() comes before setContentView so the dialog has built its
							// window; the custom layout then replaces the default content.
							build.show();
							window.setContentView(R.layout.diolog);
							TextView tv = (TextView) window
									.findViewById(R.id.dialog_tv);
							tv.setText(text + "");
							// The team-refresh flag is set only when the message is tapped, right
							// before the dialog closes and the activity finishes.
							tv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									((MyApplication) getApplication())
											.setIs_freshTeam(true);
									build.cancel();
									finish();
								}
							});
							((MyApplication) getApplication()).getUserDate().setTeam_id("");
							((MyApplication) getApplication()).setIs_reShowImg(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					AtyUtils.goNext(Remember.this, ErrorAty.class);
				}
			}
		});
	}
}
