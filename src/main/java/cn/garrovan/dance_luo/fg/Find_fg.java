/*
 * Shows a grid of team pictures with two tabs: the user's own team (page 1) and other teams (page
 * 2). The tab clicks, the pull-to-refresh callbacks, the handler and onResume all pick a loader
 * based on `page`. `addDate` and `addOtherTeam` do a first load behind the `jz` placeholder. The
 * `_pull` variants either rebuild the list (counter at 1) or append to it (counter above 1). User
 * id and token come from `MyApplication`, whose `is_reShowImg` and `is_share` flags decide when
 * `onResume` reloads the user's team.
 */
package cn.garrovan.dance_luo.fg;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.adapter.MyTeamAdapter;
import cn.garrovan.dance_luo.adapter.OtherTeamAdapter;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.aty.ErrorAty;
import cn.garrovan.dance_luo.aty.PostPic;
import cn.garrovan.dance_luo.bean.MyTeamDate;
import cn.garrovan.dance_luo.bean.OtherTeamDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.JsonUtils;
import cn.garrovan.dance_luo.view.PullToRefreshView;

import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Find_fg extends Fragment implements View.OnClickListener {
	private TextView jz, send_fg3_tv, myteam_fg3_tv, otherteam_fg3_tv;
	private GridView fg3_gridtview;
	private OtherTeamAdapter otherTeamAdapter;// 别人团队的适配器
	private int page = 1;// 用来判断是否是加载我的团队还是别人的团队、mt-1，gl-2
	private PullToRefreshView mPullToRefreshView;// 刷新控件****************
	/**
	 * One page counter per tab. Each starts at 1, is reset to 1 by a header refresh and is raised
	 * by one on each footer load; a value above 1 makes the `_pull` loaders append instead of
	 * replace.
	 */
	private int mt_num = 1, gl_page = 1;
	private JsonUtils utils;
	private MyTeamAdapter teamAdapter;
	/**
	 * Items for the own-team adapter. `mList` below plays the same role for the other-teams
	 * adapter.
	 */
	private List<MyTeamDate> mlist;
	private List<OtherTeamDate> mList;
	public int luo = 1;// 标记位
	/**
	 * One dialog shared by all four loaders. Each request overwrites this field, and its callback
	 * dismisses whatever dialog the field holds at that moment.
	 */
	private ProgressDialog dialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fg3_find, null);
		// 设置fragment布局参数为全屏
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(lp);
		fg3_gridtview = (GridView) view.findViewById(R.id.fg3_gridtview);
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view1);
		// 刷新控件
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(final PullToRefreshView view) {
				// The reload starts after a one-second delay, and `onHeaderRefreshComplete` runs
				// as soon as the request is issued, without waiting for the response.
				mPullToRefreshView.postDelayed(new Runnable() {

					@Override
					public void run() {
						// 刷新数据
						if (page == 1) {
							// Resetting the counter to 1 sends `addDate_pull` into its replace
							// branch, which discards the old list and builds a new adapter.
							mt_num = 1;
							addDate_pull();
						} else if (page == 2) {
							gl_page = 1;
							addOtherTeam_pull();
						}
						// 加载完成
						mPullToRefreshView.onHeaderRefreshComplete();
					}
				}, 1000);
			}
		});

		// 加载
		mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh(final PullToRefreshView view) {
				mPullToRefreshView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (page == 2) {
							// The counter is raised before the request and stays raised whatever
							// the response is.
							gl_page++;
							addOtherTeam_pull();
						} else if (page == 1) {
							mt_num++;
							addDate_pull();
						}
						mPullToRefreshView.onFooterRefreshComplete();
					}
				}, 1000);
			}
		});
		jz = (TextView) view.findViewById(R.id.jz2);
		send_fg3_tv = (TextView) view.findViewById(R.id.send_fg3_tv);
		myteam_fg3_tv = (TextView) view.findViewById(R.id.myteam_fg3_tv);
		otherteam_fg3_tv = (TextView) view.findViewById(R.id.otherteam_fg3_tv);
		// An empty team id hides the upload button. The "not in a team" toast is skipped while the
		// application's reshow flag is set.
		if (((MyApplication) getActivity().getApplication()).getUserDate().getTeam_id().equals("")) {
			if (!((MyApplication) getActivity().getApplication()).isIs_reShowImg()) {
				Toast.makeText(getActivity(), "你并未加入任何队伍", Toast.LENGTH_SHORT).show();
			}
			send_fg3_tv.setVisibility(View.INVISIBLE);
		} else {
			send_fg3_tv.setVisibility(View.VISIBLE);
			Log.d("asad", "--2--");
		}
		send_fg3_tv.setOnClickListener(this);
		myteam_fg3_tv.setOnClickListener(this);
		otherteam_fg3_tv.setOnClickListener(this);
		return view;
	}

	// 添加别人的团队----上拉刷新****************************
	private void addOtherTeam_pull() {
		HttpTools tools = new HttpTools();
		dialog = ProgressDialog.show(getActivity(), "", "获取数据中", true);
		utils = new JsonUtils();
		tools.getOtherTeam(((MyApplication) getActivity().getApplication()).getUserDate().getId(),
				((MyApplication) getActivity().getApplication()).getUserDate().getToken(), gl_page,
				((MyApplication) getActivity().getApplication()).getUserDate().getId(), new HttpTools.Oncallback() {

					@Override
					public void getDataFromHttp(int httpCode, JSONArray response, String result) {
						// Three outcomes: data (append when `gl_page` > 1, otherwise replace); a
						// non-200 code, which opens `ErrorAty`; a 200 with no array, read as the
						// end of the list.
						if (httpCode == 200 && response != null) {
							if (gl_page > 1) {
								List<OtherTeamDate> mDates = utils.jsonOtherTeamDate(response);
								for (int i = 0; i < mDates.size(); i++) {
									mList.add(mDates.get(i));
								}
								// Scroll target is the first newly appended item. For example,
								// with 20 shown and 10 appended the count becomes 30, so the grid
								// selects 30 - 10 = 20.
								int position = otherTeamAdapter.getCount() - mDates.size();
								otherTeamAdapter.notifyDataSetChanged();
								fg3_gridtview.setSelection(position);
							} else {
								if (mList != null) {
									mList.clear();
								}
								mList = utils.jsonOtherTeamDate(response);
								otherTeamAdapter = new OtherTeamAdapter(getActivity(), mList);
								fg3_gridtview.setAdapter(otherTeamAdapter);
								Toast.makeText(getActivity(), "刷新完成", Toast.LENGTH_SHORT).show();
							}
						} else if (httpCode != 200) {
							AtyUtils.goNext(getActivity(), ErrorAty.class);
						} else if (httpCode == 200 && response == null) {
							Toast.makeText(getActivity(), "已经没有更多内容了", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});
	}

	// ========添加别人的团队==========

	private void addOtherTeam() {
		// The grid stays hidden behind the `jz` view until the callback restores both, whatever
		// the outcome.
		mPullToRefreshView.setVisibility(View.INVISIBLE);
		jz.setVisibility(View.VISIBLE);
		HttpTools tools = new HttpTools();
		dialog = ProgressDialog.show(getActivity(), "", "获取数据中", true);
		utils = new JsonUtils();
		tools.getOtherTeam(((MyApplication) getActivity().getApplication()).getUserDate().getId(),
				((MyApplication) getActivity().getApplication()).getUserDate().getToken(), gl_page,
				((MyApplication) getActivity().getApplication()).getUserDate().getId(), new HttpTools.Oncallback() {

					@Override
					public void getDataFromHttp(int httpCode, JSONArray response, String result) {
						if (httpCode == 200 && response != null) {
							mList = utils.jsonOtherTeamDate(response);
							otherTeamAdapter = new OtherTeamAdapter(getActivity(), mList);
							fg3_gridtview.setAdapter(otherTeamAdapter);
						} else if (httpCode != 200) {
							AtyUtils.goNext(getActivity(), ErrorAty.class);
						} else if (httpCode == 200 && response == null) {
							Toast.makeText(getActivity(), "你还没在队伍上传图片", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
						mPullToRefreshView.setVisibility(View.VISIBLE);
						jz.setVisibility(View.INVISIBLE);
					}
				});
	}

	// 加载我的团队图片----上拉刷新****************************
	private void addDate_pull() {
		HttpTools tools = new HttpTools();
		dialog = ProgressDialog.show(getActivity(), "", "获取数据中", true);
		RequestParams params = new RequestParams();
		params.put("uid", ((MyApplication) getActivity().getApplication()).getUserDate().getId());
		params.put("token", ((MyApplication) getActivity().getApplication()).getUserDate().getToken());
		params.put("u_id", ((MyApplication) getActivity().getApplication()).getUserDate().getId());
		params.put("page", mt_num);// 传递当前的page数量
		tools.getMyTeam(params, new HttpTools.OnHttpListener() {
			@SuppressLint("NewApi")
			@Override
			public void getDataFromHttp(int httpCode, JSONObject response, String result) {
				// `arr` is only used to test that a "picture" array exists; the items themselves
				// are parsed by `JsonUtils.jsonMyTeam` from the whole response. A missing key logs
				// the `JSONException` and leaves `arr` null, which counts as "no more content".
				JSONArray arr = null;
				if (response != null) {
					try {
						arr = response.getJSONArray("picture");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (httpCode == 200 && arr != null) {
					if (mt_num > 1) {
						List<MyTeamDate> dates = JsonUtils.jsonMyTeam(response);
						mlist.addAll(dates);
						// Same scroll target as the other-teams append: new count minus added
						// items lands on the first new picture.
						int position = teamAdapter.getCount() - dates.size();
						teamAdapter.notifyDataSetChanged();
						fg3_gridtview.setSelection(position);
					} else {
						if (mlist != null) {
							mlist.clear();
						}
						mlist = JsonUtils.jsonMyTeam(response);
						teamAdapter = new MyTeamAdapter(getActivity(), mlist);
						teamAdapter.notifyDataSetChanged();
						fg3_gridtview.setAdapter(teamAdapter);
						Toast.makeText(getActivity(), "刷新完成", Toast.LENGTH_SHORT).show();
					}
				} else if (httpCode != 200) {
					AtyUtils.goNext(getActivity(), ErrorAty.class);
				} else if (httpCode == 200 && arr == null) {
					Toast.makeText(getActivity(), "已经没有更多内容了", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});
	}

	// 加载我的团队图片
	private void addDate() {
		mPullToRefreshView.setVisibility(View.INVISIBLE);
		jz.setVisibility(View.VISIBLE);
		HttpTools tools = new HttpTools();
		dialog = ProgressDialog.show(getActivity(), "", "获取数据中", true);
		RequestParams params = new RequestParams();
		params.put("uid", ((MyApplication) getActivity().getApplication()).getUserDate().getId());
		params.put("token", ((MyApplication) getActivity().getApplication()).getUserDate().getToken());
		params.put("u_id", ((MyApplication) getActivity().getApplication()).getUserDate().getId());
		params.put("page", mt_num);// 传递当前的page数量
		tools.getMyTeam(params, new HttpTools.OnHttpListener() {
			@Override
			public void getDataFromHttp(int httpCode, JSONObject response, String result) {
				JSONArray arr = null;
				if (response != null) {
					try {
						arr = response.getJSONArray("picture");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (httpCode == 200 && arr != null) {

					try {
						mlist = JsonUtils.jsonMyTeam(response);
						teamAdapter = new MyTeamAdapter(getActivity(), mlist);
					} catch (Exception e) {
						teamAdapter = null;
					}

				} else if (httpCode != 200) {
					AtyUtils.goNext(getActivity(), ErrorAty.class);
				} else if (httpCode == 200 && arr == null) {
					// A 200 with no pictures means two things depending on the reshow flag. Unset,
					// the team simply has no pictures. Set, the user has left the team, so the
					// cached list and adapter are dropped.
					if (!((MyApplication) getActivity().getApplication()).isIs_reShowImg()) {
						Toast.makeText(getActivity(), "你的队伍还没有图片", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "你已经退出了队伍", Toast.LENGTH_SHORT).show();
						((MyApplication) getActivity().getApplication()).setIs_reShowImg(false);
						mlist = null;
						teamAdapter = null;
					}
				}
				((MyApplication) getActivity().getApplication()).setIs_reShowImg(false);
				// Runs on every outcome. A null `teamAdapter` empties the grid; after a non-200
				// code, the previous adapter is set again.
				fg3_gridtview.setAdapter(teamAdapter);
				dialog.dismiss();
				mPullToRefreshView.setVisibility(View.VISIBLE);
				fg3_gridtview.setVisibility(View.VISIBLE);
				jz.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_fg3_tv:
			// 跳转到上传图片Aty
			AtyUtils.goNext(getActivity(), PostPic.class);
			break;
		case R.id.myteam_fg3_tv:
			// Clicking the tab that is already active does nothing. Otherwise the colours swap to
			// highlight this tab, and a cached adapter is shown without a request; only when none
			// exists is `addDate` called.
			if (page != 1) {
				myteam_fg3_tv.setTextColor(0xFFFFFFFF);
				myteam_fg3_tv.setBackgroundColor(0xFFE01E1E);
				otherteam_fg3_tv.setTextColor(0xFFE01E1E);
				otherteam_fg3_tv.setBackgroundColor(0xFFDBDBDB);
				if (teamAdapter != null) {
					fg3_gridtview.setAdapter(teamAdapter);
					teamAdapter.notifyDataSetChanged();
				} else {
					addDate();
				}
				// `page` is switched after the loader is started. The refresh listeners read it
				// when they fire, so they target this tab from now on.
				page = 1;
			}
			break;
		case R.id.otherteam_fg3_tv:
			if (page != 2) {
				myteam_fg3_tv.setTextColor(0xFFE01E1E);
				myteam_fg3_tv.setBackgroundColor(0xFFDBDBDB);
				otherteam_fg3_tv.setTextColor(0xFFFFFFFF);
				otherteam_fg3_tv.setBackgroundColor(0xFFE01E1E);
				// Same pattern for other teams: reuse `otherTeamAdapter` if it exists, else fetch
				// with the current `gl_page`.
				if (otherTeamAdapter != null) {
					fg3_gridtview.setAdapter(otherTeamAdapter);
				} else {
					addOtherTeam();
				}
				page = 2;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only messages with `arg1` == 3 are handled. They reload the own-team pictures when that tab
	 * is active, and they always make the upload button visible.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 3:
				if (page == 1) {
					addDate();
				}
				send_fg3_tv.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// A set reshow flag forces a fresh own-team load. Otherwise a load happens only when no
		// own-team adapter exists yet and the share flag is set, and that flag is then cleared.
		// Both paths call `addDate` even when the other-teams tab is showing.
		if (((MyApplication) getActivity().getApplication()).isIs_reShowImg()) {
			addDate();
		} else if (teamAdapter == null && ((MyApplication) getActivity().getApplication()).isIs_share()) {
			addDate();
			((MyApplication) getActivity().getApplication()).setIs_share(false);
		}
	}
}
