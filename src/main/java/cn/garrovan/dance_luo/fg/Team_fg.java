/*
 * Shows two lists in one ListView: nearby teams, requested page by page with the stored location,
 * and a city ranking. Two tabs switch between them, and bt_num records which one is showing.
 * HttpTools callbacks rebuild or extend the adapters. Pulling down reloads the current tab, and
 * pulling up loads the next team page. The city label comes from the user data or from a
 * background reverse-geocoding thread that reports through handler. onResume sets the create
 * button's text and target, and reloads teams when the application flag asks for it.
 */
package cn.garrovan.dance_luo.fg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.adapter.ListViewAdapter;
import cn.garrovan.dance_luo.adapter.RankListViewAdapter;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.aty.CreateTeam;
import cn.garrovan.dance_luo.aty.ErrorAty;
import cn.garrovan.dance_luo.aty.Remember;
import cn.garrovan.dance_luo.bean.CityRankDate;
import cn.garrovan.dance_luo.bean.TeamDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.JsonUtils;
import cn.garrovan.dance_luo.view.PullToRefreshView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 队伍 Fragment
 */
public class Team_fg extends Fragment implements View.OnClickListener {
	private PullToRefreshView mPullToRefreshView;
	private TextView create_tv;
	private TextView fjteam_tv;
	private TextView cityRank_tv;
	/**
	 * 1 means the user has no team, so the create button opens CreateTeam; 2 means a team exists,
	 * so it opens Remember. onResume sets it each time the fragment returns.
	 */
	public int create_tv_num = 1;
	private TextView loc;
	private ListView mListView;
	private ListViewAdapter mAdapter;
	private JsonUtils utils;
	private List<TeamDate> teamList;
	private List<TeamDate> mList;
	private List<CityRankDate> cityRankList;
	private RankListViewAdapter rankAdapter;
	private TextView jz;
	/**
	 * Current tab: 1 for nearby teams, 2 for city ranking. The refresh listeners and onClick
	 * branch on it, so it must change together with the adapter that is set on mListView.
	 */
	int bt_num = 1;
	/**
	 * Team page sent with each request. A pull-down resets it to 1 and a pull-up increments it;
	 * addData sends whatever value it holds and does not reset it.
	 */
	int page = 1;
	int page2 = 1;
	/**
	 * Every loader stores its new dialog here, and its callback dismisses whatever dialog the
	 * field holds when the response arrives.
	 */
	private ProgressDialog dialog = null;
	/**
	 * msg.arg1 picks the change: 1 shows the locating text, 2 writes the city from msg.obj, 3
	 * writes msg.obj onto the create button. This lets the geocoding thread in dingWei change
	 * views through messages instead of touching them itself.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				loc.setText("正在定位");
				break;
			case 2:
				loc.setText("" + msg.obj);
				break;
			case 3:
				create_tv.setText("" + msg.obj);
				break;
			}

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fg1_team, null);
		// 设置布局的宽和高
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(lp);

		// 创建车队的TextView 并设置点击事件
		create_tv = (TextView) view.findViewById(R.id.create_fg1_tv);
		jz = (TextView) view.findViewById(R.id.jz);
		loc = (TextView) view.findViewById(R.id.loc);
		//获取城市信息,并动态设置城市的显示信息
		if (!((MyApplication) getActivity().getApplication()).getUserDate().getCity().equals("中国")) {
			loc.setText(((MyApplication) getActivity().getApplication()).getUserDate().getCity());
		} else {
			dingWei();
		}
		loc.setOnClickListener(this);

		create_tv.setOnClickListener(this);		
		// 附近队伍
		fjteam_tv = (TextView) view.findViewById(R.id.fjteam_fg1_tv);
		fjteam_tv.setOnClickListener(this);
		// 城市热舞
		cityRank_tv = (TextView) view.findViewById(R.id.cityrank_fg1_tv);
		cityRank_tv.setOnClickListener(this);
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		mListView = (ListView) view.findViewById(R.id.fg1_listview);
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// The reload starts after a one second delay, and the header is marked complete as
				// soon as the request is sent, not when its answer arrives; the progress dialog
				// covers the wait.
				mPullToRefreshView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (bt_num == 1) {
							page = 1;
							addData_pull();
						} else if (bt_num == 2) {
							getCityRankDate_pull();
						}
						mPullToRefreshView.onHeaderRefreshComplete();

					}
				}, 1000);
			}
		});
		mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				mPullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (bt_num == 1) {
							// Asks for the next team page; an answer with no rows only shows the
							// no-more-content toast.
							page++;
							addData_pull();

						} else if (bt_num == 2) {
							// The ranking is not paged, so on that tab a pull-up only hides the
							// footer spinner.
							mPullToRefreshView.mFooterProgressBar.setVisibility(View.INVISIBLE);
							
						}
						mPullToRefreshView.onFooterRefreshComplete();
					}
				}, 1000);

			}
		});
		addData();
		return view;
	}
	//下拉刷新和上拉加载的方法
	private void addData_pull() {
		// Depends on teamList and mAdapter from an earlier addData. Page 1 replaces the list and
		// adapter, and a later page appends to them.
		dialog = ProgressDialog.show(getActivity(), "", "获取数据中", true);
		HttpTools httpTools = new HttpTools();
		utils = new JsonUtils();

		double lat = ((MyApplication) getActivity().getApplication()).getLat();
		double lon = ((MyApplication) getActivity().getApplication()).getLon();
		int id = ((MyApplication) getActivity().getApplication()).getUserDate().getId();
		String token = ((MyApplication) getActivity().getApplication()).getUserDate().getToken();
		httpTools.getTeamDate(lat, lon, id, token, page, new HttpTools.OnHttpListener() {

			@Override
			public void getDataFromHttp(int httpCode, JSONObject jsonObject, String msg) {
				JSONArray arr = null;
				try {
					// getJSONArray throws when "list" is missing or is not an array, so arr stays
					// null in that case, as it does when a failed request brought no answer.
					arr = jsonObject == null ? null : jsonObject.getJSONArray("list");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Three outcomes: 200 with a list updates the view, 200 without a list means no
				// more rows, and any other code opens the error screen.
				if (httpCode == 200 && arr != null) {
					// Appending keeps the existing adapter, so the rows already on screen stay and
					// only the new rows are added below them.
					if (page > 1) {
						List<TeamDate> list = utils.jsonTeamDate(jsonObject);
						teamList.addAll(list);
						// The new rows are taken off the count, so the selection lands on the first
						// position after the old rows. With 10 old rows it selects index 10.
						int num = mAdapter.getCount() - list.size();
						mAdapter.notifyDataSetChanged();
						mListView.setSelection(num);
					} else {
						// The old list is cleared and then swapped for the parsed one, and a new
						// adapter is set, so the view jumps back to the top.
						teamList.clear();
						teamList = utils.jsonTeamDate(jsonObject);
						mAdapter = new ListViewAdapter(getActivity(), teamList);
						mListView.setAdapter(mAdapter);
						Toast.makeText(getActivity(), "刷新完成", Toast.LENGTH_SHORT).show();
					}

				} else if (httpCode == 200 && arr == null) {
					Toast.makeText(getActivity(), "已经没有更多内容了", Toast.LENGTH_SHORT).show();
				} else {

					AtyUtils.goNext(getActivity(), ErrorAty.class);
				}
				dialog.dismiss();

			}
		});

	}

	/**
	 * 加载数据 耗时操作
	 */
	private void addData() {
		// First team load. The refresh view stays hidden and the jz placeholder shows until a 200
		// answer arrives; on failure the placeholder stays up and the error screen opens.
		dialog = ProgressDialog.show(getActivity(), "", "获取数据中", true);
		mPullToRefreshView.setVisibility(View.INVISIBLE);
		jz.setVisibility(View.VISIBLE);
		HttpTools httpTools = new HttpTools();
		utils = new JsonUtils();
		// A fresh list here is what later appends in addData_pull add to.
		teamList = new ArrayList<TeamDate>();
		double lat = ((MyApplication) getActivity().getApplication()).getLat();
		double lon = ((MyApplication) getActivity().getApplication()).getLon();
		int id = ((MyApplication) getActivity().getApplication()).getUserDate().getId();
		String token = ((MyApplication) getActivity().getApplication()).getUserDate().getToken();
		httpTools.getTeamDate(lat, lon, id, token, page, new HttpTools.OnHttpListener() {

			@Override
			public void getDataFromHttp(int httpCode, JSONObject jsonObject, String msg) {
				Log.d("-附近队伍-返回的数据-ss-", "dhgfhgfhjgj" + jsonObject);
				// Only the status code is checked here; the parsed list, whatever it holds,
				// becomes the adapter's data.
				if (httpCode == 200) {
					teamList = utils.jsonTeamDate(jsonObject);
					mAdapter = new ListViewAdapter(getActivity(), teamList);
					mListView.setAdapter(mAdapter);
					mPullToRefreshView.setVisibility(View.VISIBLE);
					jz.setVisibility(View.INVISIBLE);

				} else {
					// 转到错误页面
					AtyUtils.goNext(getActivity(), ErrorAty.class);
				}

				dialog.dismiss();

			}
		});
	}

	/**
	 * 主页面的监听事件统一管理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_fg1_tv:
			// create_tv_num decides the target, so the button opens whichever screen onResume last
			// chose.
			if (create_tv_num == 1) {
				AtyUtils.goNext(getActivity(), CreateTeam.class);
			} else {
				AtyUtils.goNext(getActivity(), Remember.class);
			}
			break;
		case R.id.fjteam_fg1_tv:
			// Tapping the tab that is already active does nothing. Switching back reuses the
			// loaded adapter if there is one and otherwise loads page data from scratch.
			if (bt_num != 1) {
				cityRank_tv.setTextColor(0xFFe01e1e);
				cityRank_tv.setBackgroundColor(0xFFdbdbdb);
				fjteam_tv.setTextColor(0xFFffffff);
				fjteam_tv.setBackgroundColor(0xFFe01e1e);
				if (mAdapter != null) {
					mListView.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
					bt_num = 1;
				} else {
					addData();
					bt_num = 1;
				}
			}
			break;
		case R.id.cityrank_fg1_tv:
			if (bt_num != 2) {
				cityRank_tv.setTextColor(0xFFffffff);
				cityRank_tv.setBackgroundColor(0xFFe01e1e);
				fjteam_tv.setTextColor(0xFFe01e1e);
				fjteam_tv.setBackgroundColor(0xFFdbdbdb);
				// The ranking is fetched only the first time this tab opens; after that the cached
				// adapter is shown until a pull-down refreshes it.
				if (rankAdapter != null) {
					mListView.setAdapter(rankAdapter);
				} else {
					getCityRankDate();
				}

				bt_num = 2;
			}
			break;
		case R.id.loc:
			// Shows the locating text at once, before the background lookup replies.
			Message msg = Message.obtain();
			msg.arg1 = 1;
			handler.sendMessage(msg);
			dingWei();
			break;
		}
	}

	/**
	 * 使用GoogleMap获取到城市信息
	 *经纬度-获取城市
	 */
	private void dingWei() {
		// Coordinates are read on the main thread before the worker starts, and the worker only
		// uses these final copies.
		final double latitude = ((MyApplication) getActivity().getApplication()).getLat();
		final double longitude = ((MyApplication) getActivity().getApplication()).getLon();
		new Thread(new Runnable() {
			public void run() {
				String uriAPI = "http://maps.google.cn/maps/api/geocode/json?latlng={0},{1}&sensor=true&language=zh-CN";
				// Fills {0} and {1} with latitude and longitude to build the reverse-geocoding
				// request.
				String uriStr = MessageFormat.format(uriAPI, latitude, longitude);
				HttpGet httpGet = new HttpGet(uriStr);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse;
				try {
					httpResponse = httpClient.execute(httpGet);
					String result = "";
					// Only a 200 answer is read; any other status opens the error screen.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						HttpEntity httpEntity = httpResponse.getEntity();
						BufferedReader buff = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
						// Lines are joined with no separators, which is enough for parsing JSON.
						while (true) {
							String line = buff.readLine();
							if (line == null) {
								break;
							}
							result += line;
						}
						try {
							JSONObject obj2 = new JSONObject(result);
							JSONArray jsonArray = obj2.getJSONArray("results");
							// Only the first result is used; an empty results array leaves the
							// city label unchanged.
							if (jsonArray.length() > 0) {
								// 遍历第一个数组 获取到数组中的第一个数据
								JSONObject jsonObject = jsonArray.getJSONObject(0);
								JSONArray add = jsonObject.getJSONArray("address_components");
								//遍历定位到的城市信息获取市一级的数据
								for (int i = 0; i < add.length(); i++) {

									// getString turns the types array into its JSON text, so the
									// checks below are substring matches. A component whose types
									// text is ["locality","political"] matches, while one
									// containing "administrative_area_level_1" is skipped.
									String str = add.getJSONObject(i).getString("types");
									if (str.contains("locality") && !str.contains("level_1")) {
										// Every matching component is saved and posted, so if
										// several match, the last one in the array sets the label
										// and the stored city.
										String city = add.getJSONObject(i).getString("long_name");
										// The city is saved under "city" in the private "user"
										// preferences, and the label is then updated through a
										// type 2 message.
										SharedPreferences savacity = getActivity().getSharedPreferences("user",
												Activity.MODE_PRIVATE);
										SharedPreferences.Editor editor = savacity.edit();
										editor.putString("city", city);
										editor.commit();
										Message msg = Message.obtain();
										msg.arg1 = 2;
										msg.obj = city;
										handler.sendMessage(msg);
									}
								}
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					} else {
						AtyUtils.goNext(getActivity(), ErrorAty.class);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {

					e.printStackTrace();
				} finally {
					// 关闭连接，连同未读完的响应
					httpClient.getConnectionManager().shutdown();
				}

				
			}
		}).start();

	}

	/**
	 *  下拉刷新获取城市热舞数据
	 */
	private void getCityRankDate_pull() {
		// Always replaces the whole ranking and its adapter; it never appends, because the ranking
		// has no paging.
		dialog = ProgressDialog.show(getActivity(), "", "获取数据中", true);
		HttpTools httpTools = new HttpTools();
		utils = new JsonUtils();
		cityRankList = new ArrayList<CityRankDate>();
		int id = ((MyApplication) getActivity().getApplication()).getUserDate().getId();
		String token = ((MyApplication) getActivity().getApplication()).getUserDate().getToken();
		httpTools.getCityRank(id, token, new HttpTools.Oncallback() {

			@Override
			public void getDataFromHttp(int httpCode, JSONArray jsonArray, String msg) {
				if (httpCode == 200) {
					cityRankList = utils.jsonCityRank(jsonArray);
					rankAdapter = new RankListViewAdapter(getActivity(), cityRankList);
					mListView.setAdapter(rankAdapter);
					Toast.makeText(getActivity(), "刷新完成", Toast.LENGTH_SHORT).show();
				} else {
					// 转到错误页面
					AtyUtils.goNext(getActivity(), ErrorAty.class);
				}
				dialog.dismiss();

			}
		});
	}
	//获取城市热舞信息
	private void getCityRankDate() {
		// Unlike addData, this hides only the ListView, not the refresh container, while jz shows.
		dialog = ProgressDialog.show(getActivity(), "", "获取数据中", true);
		mListView.setVisibility(View.INVISIBLE);
		jz.setVisibility(View.VISIBLE);
		HttpTools httpTools = new HttpTools();
		utils = new JsonUtils();
		cityRankList = new ArrayList<CityRankDate>();

		int id = ((MyApplication) getActivity().getApplication()).getUserDate().getId();
		String token = ((MyApplication) getActivity().getApplication()).getUserDate().getToken();
		httpTools.getCityRank(id, token, new HttpTools.Oncallback() {

			@Override
			public void getDataFromHttp(int httpCode, JSONArray jsonArray, String msg) {
				if (httpCode == 200) {
					cityRankList = utils.jsonCityRank(jsonArray);
					rankAdapter = new RankListViewAdapter(getActivity(), cityRankList);
					mListView.setAdapter(rankAdapter);
					mListView.setVisibility(View.VISIBLE);
					jz.setVisibility(View.INVISIBLE);
				} else {
					// 转到错误页面
					AtyUtils.goNext(getActivity(), ErrorAty.class);
				}
				dialog.dismiss();
			}
		});
	}
	/**
	 * 返回到本页面时更新创建按钮和附近队伍数据
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 判断用户是否创建了对已 在每次返回的时候执行判断 并进行相应的动态设置
		if (((MyApplication) getActivity().getApplication()).getUserDate().getTeam_id().equals("")) {
			Message msg = Message.obtain();
			msg.arg1 = 3;
			msg.obj = "创建";
			handler.sendMessage(msg);
			create_tv_num = 1;
		} else {
			Message msg = Message.obtain();
			msg.arg1 = 3;
			Log.d("21", "" + create_tv_num);
			msg.obj = "我的队伍";
			handler.sendMessage(msg);
			create_tv_num = 2;

		}
		//当 is_fresh为true时 重新获取附近队伍信息
		if (((MyApplication) getActivity().getApplication()).isIs_freshTeam()) {
			addData();
			((MyApplication) getActivity().getApplication()).setIs_freshTeam(false);
		}
	}
}
