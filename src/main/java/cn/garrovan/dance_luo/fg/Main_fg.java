/*
 * Runs a timed dance session and shows a monthly bar chart of best daily scores fetched from the
 * server. A tap on start launches a rotating animation, tells the hosting MainAty to start, and
 * starts MyThread, which posts the activity's running score and elapsed time to the handler once a
 * second. A first tap on the stop view ends the session: the handler computes a mark capped by
 * session length, shows it, and either uploads it or, without a network, adds it to the "record"
 * preferences. A second tap clears the result. The fragment reads MainAty's public counters and
 * resets them to zero after saving or uploading, and isNet_num remembers which request failed so
 * onResume can retry it.
 */
package cn.garrovan.dance_luo.fg;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.aty.ErrorAty;
import cn.garrovan.dance_luo.aty.MainAty;
import cn.garrovan.dance_luo.aty.Privader;
import cn.garrovan.dance_luo.aty.RecordTime;
import cn.garrovan.dance_luo.bean.RecordDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.HttpTools.OnHttpListener;
import cn.garrovan.dance_luo.utils.JsonUtils;
import cn.garrovan.dance_luo.utils.TimeUtil;
import cn.garrovan.dance_luo.utils.Util;

import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONObject;

public class Main_fg extends Fragment implements OnClickListener {

	private ImageView bg_img, pvd_iv;
	private TextView score,shall,zongji;
	private HorizontalScrollView horizontalScrollView1;
	private FrameLayout start;
	private TableRow record_tab1, record_tab2, record_tab3, record_tab4;
	private Animation animation;
	/**
	 * Session phase: 0 before any start, 1 while dancing so a stop tap ends the session, and 2
	 * after stopping so the next tap clears the result.
	 */
	private int shall_num = 0;
	/**
	 * score_num, time, energy, max_energy and all_time are filled in by handler case 2 and then
	 * read by postRecord or saveToShare.
	 */
	private float score_num;
	private int time;
	private float energy, max_energy;
	private int all_time;
	/**
	 * Set false on start and true again only when the result is cleared, so start taps during a
	 * session or while a result is shown do nothing.
	 */
	private boolean is_start = true;
	private Dialog dialog;
	/**
	 * 0 means nothing to retry, 1 means fetching records failed and 2 means uploading failed;
	 * onResume picks the retry from this value.
	 */
	private int isNet_num;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, null);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(lp);
		bg_img = (ImageView) view.findViewById(R.id.bg_img);
		score = (TextView) view.findViewById(R.id.sorce);
		pvd_iv = (ImageView) view.findViewById(R.id.pvd_iv);
		start = (FrameLayout) view.findViewById(R.id.start);
		horizontalScrollView1 = (HorizontalScrollView) view
				.findViewById(R.id.horizontalScrollView1);
		record_tab1 = (TableRow) view.findViewById(R.id.record_tab1);
		record_tab2 = (TableRow) view.findViewById(R.id.record_tab2);
		record_tab3 = (TableRow) view.findViewById(R.id.record_tab3);
		record_tab4 = (TableRow) view.findViewById(R.id.record_tab4);
		// Records are fetched only when connected at view creation; otherwise the chart stays
		// empty until askRecord runs again.
		if(Util.isNetworkConnected(getActivity())){
			askRecord();
		}
		zongji=(TextView)view.findViewById(R.id.zongji);
		shall=(TextView)view.findViewById(R.id.shall);
		pvd_iv.setOnClickListener(this);
		start.setOnClickListener(this);
		shall.setOnClickListener(this);
		zongji.setOnClickListener(this);
		return view;
	}

	/**
	 * 将本次记录累加保存到本地
	 */
	protected void saveToShare(int all_time,int time,float energy,float max_energy
	,float score_num) {
		// Offline sessions accumulate: totals are summed and the score is recomputed from them.
		// Example: stored time 60 and energy 30 plus this session's 40 and 20 with max_energy 1
		// gives 50/100/1*100 = 50.
		SharedPreferences save=getActivity().getSharedPreferences("record", Context.MODE_PRIVATE);
		int _alltime=save.getInt("all_time", 0)+all_time;
		int _time=save.getInt("time", 0)+time;
		float _energy=save.getFloat("energy", 0)+energy;
		float _scorenum =_energy/_time/max_energy*100;
		// The cap tier is chosen by this session's time, not by the summed _time.
		if (_scorenum > 100 && time > 30) {//限制分数上限
			_scorenum= 100;
		} else if (time <= 30 && _scorenum > 80) {
			_scorenum= 80;
		} else if(_scorenum<=0){
			_scorenum=0;
		}
		// After the commit the activity's counters are zeroed so the next session starts from
		// nothing.
		Editor editor=save.edit();
		editor.putInt("all_time", _alltime);
		editor.putInt("time", _time);
		editor.putFloat("energy", _energy);
		editor.putFloat("max_energy", max_energy);
		editor.putFloat("score_num", _scorenum);
		editor.putBoolean("states", true);
		editor.commit();
		((MainAty) getActivity()).all_time = 0;
		((MainAty) getActivity()).move_time = 0;
		((MainAty) getActivity()).score = 0F;		
	}

	/**
	 * Sends uid and token; a 200 clears the retry flag and rebuilds the chart, any other code sets
	 * isNet_num to 1 and opens ErrorAty, so onResume retries on return.
	 */
	public void askRecord() {

		RequestParams params = new RequestParams();

		params.put("uid", ((MyApplication) getActivity().getApplication())
				.getUserDate().getId());
		params.put("token", ((MyApplication) getActivity().getApplication())
				.getUserDate().getToken());

		HttpTools tools = new HttpTools();
		tools.askRecord(params, new OnHttpListener() {

			@Override
			public void getDataFromHttp(int httpCode, JSONObject response,String result) {
				if (httpCode == 200) {
					// 成功后不再让onResume重试
					isNet_num=0;
					List<RecordDate> mDates = JsonUtils.jsonRecord(response);
					addView(mDates);
				} else {
					isNet_num=1;
					AtyUtils.goNext(getActivity(), ErrorAty.class);
				}
			}
		});
	}

	/**
	 * Adds one view to each of the four rows per day, so the bar, line, dot and day number of a
	 * column stay aligned.
	 */
	private void addView(List<RecordDate> mDates) {
		// 重新获取记录时先清掉旧的图表
		record_tab1.removeAllViews();
		record_tab2.removeAllViews();
		record_tab3.removeAllViews();
		record_tab4.removeAllViews();

		Time t = new Time();
		t.setToNow();

		// Days 1 to 30 of the current month; for each day the best score among matching records is
		// kept, staying 0 when none match.
		for (int i = 1; i < 31; i++) {
			double max_score = 0;
			String date;
			// Builds the key compared with getAdd_time: month 3, day 5 gives "3.05", day 12 gives
			// "3.12"; only records using exactly this form are counted.
			if (i < 10) {
				date = (t.month + 1) + ".0" + i;
			} else {
				date = (t.month + 1) + "." + i;
			}
			for (int j = 0; j < mDates.size(); j++) {

				if (mDates.get(j).getAdd_time().equals(date)
						&& mDates.get(j).getScore() > max_score) {

					max_score = mDates.get(j).getScore();

				}
			}

			TableRow.LayoutParams params = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);//自定义查看分数部分
			TextView tv2 = new TextView(getActivity());
			// The bar is half the score in dp and the top margin is 50 minus that, so bars sit at
			// the bottom of a 50dp band: score 80 gives a 40dp bar under a 10dp margin. Days
			// without a score get a 50dp spacer with no background.
			if (max_score != 0) {
				tv2.setHeight(Util.dip2px(getActivity(), (int) (max_score / 2)));
				tv2.setBackgroundResource(R.drawable.record_img);
				params.setMargins(Util.dip2px(getActivity(), 14), Util.dip2px(
						getActivity(), (int) (50 - max_score / 2)), Util
						.dip2px(getActivity(), 14), 0);
			} else {
				tv2.setHeight(Util.dip2px(getActivity(), 50));
				params.setMargins(Util.dip2px(getActivity(), 14), 0,
						Util.dip2px(getActivity(), 14), 0);
			}
			tv2.setWidth(Util.dip2px(getActivity(), 10));
			tv2.setLayoutParams(params);
			record_tab1.setGravity(Gravity.BOTTOM);
			record_tab1.addView(tv2);

			TextView tv1 = new TextView(getActivity());
			tv1.setBackgroundColor(Color.WHITE);
			tv1.setHeight(Util.dip2px(getActivity(), 2));
			record_tab2.addView(tv1);

			// 圆点
			TextView tv4 = new TextView(getActivity());
			TableRow.LayoutParams params2 = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params2.setMargins(Util.dip2px(getActivity(), 14), 0,
					Util.dip2px(getActivity(), 14), 0);
			tv4.setWidth(Util
					.dip2px(getActivity(), 14));
			tv4.setHeight(Util.dip2px(getActivity(), 14));
			tv4.setBackgroundResource(R.drawable.tab_tv_circle_bg);
			tv4.setLayoutParams(params2);
			record_tab4.addView(tv4);

			// 日期
			TextView tv = new TextView(getActivity());
			tv.setWidth(Util.dip2px(getActivity(), 40));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setTextSize(18);
			tv.setText(i + "");
			record_tab3.addView(tv);

		}
		// 实现进入时自动移动到当前日期
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				horizontalScrollView1.scrollTo((t.monthDay)
						* Util.dip2px(getActivity(), 35), 0);
			}
		};
		horizontalScrollView1.postDelayed(runnable, 300);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pvd_iv://隐私保护协议
			AtyUtils.goNext(getActivity(), Privader.class);
			break;
		case R.id.start:
			// Starting hands control to MainAty via is_time and startMove, and MyThread keeps
			// polling until is_time turns false.
			if (is_start) {
				shall.setBackgroundResource(R.drawable.sy_24);
				shall.setVisibility(View.VISIBLE);
				score.setVisibility(View.VISIBLE);
				bg_img.setImageResource(R.drawable.sy08);
				animation = AnimationUtils.loadAnimation(getActivity(),
						R.anim.rotate);
				animation.setInterpolator(new LinearInterpolator());
				bg_img.startAnimation(animation);
				((MainAty) getActivity()).is_time = true;
				((MainAty) getActivity()).startMove();
				new Thread(new MyThread()).start();
				shall_num = 1;
				is_start=false;
			}
			break;
		case R.id.zongji:
			AtyUtils.goNext(getActivity(), RecordTime.class);
			break;
		case R.id.shall://停止跳舞
			// Clearing is_time ends MyThread's loop after its current sleep; the what=2 message
			// makes the handler compute and submit the result.
			if (shall_num == 1) {
				bg_img.clearAnimation();
				bg_img.setVisibility(View.INVISIBLE);
				((MainAty) getActivity()).stopMove();
				((MainAty) getActivity()).is_time = false;
				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessage(msg);
				shall_num = 2;
			} else if (shall_num == 2) {
				score.setText("");
				score.setVisibility(View.INVISIBLE);
				shall.setVisibility(View.INVISIBLE);
				bg_img.setVisibility(View.VISIBLE);
				bg_img.setImageResource(R.drawable.sy_21);
				is_start=true;
			}
			break;
		}
	}

	public class MyThread implements Runnable {

		@Override
		public void run() {
			// Polls once a second until the stop tap, or the activity's destruction, clears is_time.
			// The activity is held from the start, as the fragment loses it when detached. The values
			// are sent to the handler because views may only be changed on the main thread.
			MainAty aty = (MainAty) getActivity();
			while (aty.is_time) {
				try {
					float score = aty.score;
					int time = aty.all_time;
					Message msg = Message.obtain();
					msg.obj = score;
					msg.arg1 = time;
					msg.what = 1;
					handler.sendMessage(msg);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so MyThread's messages are
	 * handled there and can update views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the elapsed seconds and obj the running score, shown rounded with
			// Util.sswr in kilocalories.
			case 1:
				float cs = (Float) msg.obj;
				score.setText(TimeUtil.secToTime(msg.arg1) + "\n"
						+ (Util.sswr(cs)) + "千卡");
				break;
			case 2:

				if (((MainAty) getActivity()).move_time == 0) {
					// With move_time at 0, time and max_energy become 1 so the division below cannot
					// divide by zero.
					time = 1;
					max_energy = 1;

				} else {
					time = ((MainAty) getActivity()).move_time;
					max_energy = ((MainAty) getActivity()).max_score;
				}

				energy = Util.sswr(((MainAty) getActivity()).score);

				all_time = ((MainAty) getActivity()).all_time;
				// Energy per time unit relative to max_energy, as a percentage. Example: energy
				// 12, time 60, max_energy 0.4 gives 12/60/0.4*100 = 50; sessions of 30 or less are
				// capped at 80, longer ones at 100, and non-positive marks become 0.
				float mark = energy / time / max_energy * 100;

				if (mark > 100 && time > 30) {
					mark = 100;
				} else if (time <= 30 && mark > 80) {
					mark = 80;
				} else if(mark<=0){
					mark=0;
				}

				score_num = Util.sswr(mark);

				score.setText(TimeUtil.secToTime(all_time) + "\n" + score_num
						+ "分" + "\n" + (energy + "千卡"));
				shall.setBackgroundResource(R.drawable.sy_26);
				// Connected: upload now. Not connected: the result is kept in preferences instead
				// and a toast reports that the upload failed.
				if(Util.isNetworkConnected(getActivity())){
					postRecord();
				}else{
					saveToShare(all_time, time, energy, max_energy, score_num);
					Toast.makeText(getActivity(), "上传失败，你的网络未连接", Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	};

	/**
	 * A zero score is not uploaded and only all_time is reset; otherwise the session fields from
	 * handler case 2 are sent.
	 */
	private void postRecord() {
		if (score_num != 0) {
			int uid = ((MyApplication) getActivity().getApplication())
					.getUserDate().getId();
			String token = ((MyApplication) getActivity().getApplication())
					.getUserDate().getToken();
			final RequestParams params = new RequestParams();
			// Kept in a field so the callback can dismiss it on either outcome.
			dialog = ProgressDialog.show(getActivity(), "", "正在上传记录..",
					true);
			params.put("uid", uid);
			params.put("token", token);
			params.put("time", time);
			params.put("score", score_num);
			params.put("energy", energy);
			
			HttpTools tools = new HttpTools();
			tools.postMoveRecord(params, new OnHttpListener() {
				@Override
				public void getDataFromHttp(int httpCode, JSONObject response,
						String result) {
					// On success the activity counters are zeroed and the chart is fetched again
					// so the new score appears; on failure isNet_num is set to 2 so onResume
					// retries the upload.
					if (httpCode == 200) {
						isNet_num=0;
						dialog.dismiss();
						((MainAty) getActivity()).all_time = 0;
						((MainAty) getActivity()).move_time = 0;
						((MainAty) getActivity()).score = 0F;
						askRecord();
					} else {
						isNet_num=2;
						dialog.dismiss();
						AtyUtils.goNext(getActivity(), ErrorAty.class);
					}

				}

			});
		} else {
			((MainAty) getActivity()).all_time = 0;
		}

	}

	/**
	 * isNet_num is cleared only by a later success, so every resume with a network retries the
	 * failed request until it succeeds.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(((MyApplication) getActivity().getApplication()).isNet()){			
			if(isNet_num==1){
				askRecord();
			}else if(isNet_num==2){
				postRecord();
			}
		}
	}
	
}
