/*
 * Requests the user's totals once on creation with uid and token, then fills four fields: best
 * score, total time as hours and minutes, day count, and energy in kilocalories. A non-200 reply
 * opens ErrorAty. The button opens RecordTab for the per-day table.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordTime extends Activity implements View.OnClickListener{

	private TextView all_score,all_day,all_time,max_high;
	private Button mbt;
	private LinearLayout go_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_record);
		all_score = (TextView) findViewById(R.id.all_score);
		all_day=(TextView) findViewById(R.id.all_day);
		all_time=(TextView) findViewById(R.id.all_time);
		max_high=(TextView) findViewById(R.id.max_high);
		mbt=(Button) findViewById(R.id.time_record);
		go_back=(LinearLayout) findViewById(R.id.go_back);
		go_back.setOnClickListener(this);
		mbt.setOnClickListener(this);
		askDate();
	}
	
	/**
	 * If a key is missing, getString/getInt throws JSONException; fields set before that keep
	 * their new text and the rest keep their layout values.
	 */
	private void askDate(){
		RequestParams params=new RequestParams();
		params.put("uid", ((MyApplication)getApplication()).getUserDate().getId());
		params.put("token", ((MyApplication)getApplication()).getUserDate().getToken());
		HttpTools tools=new HttpTools();
		tools.askAllMove(params, new HttpTools.OnHttpListener() {
			@Override
			public void getDataFromHttp(int httpCode, JSONObject response,
					String result) {
				if(httpCode==200){
					try{
					if(response!=null){
						// Read as a string, so the best score shows exactly as the server sent it.
						max_high.setText(response.getString("max_score"));
						int all=response.getInt("sum_time");
						// sum_time is split with integer division: 5000 gives 1 hour and
						// (5000-3600)/60 = 23 minutes, and the remaining 20 seconds are dropped.
						int hour=all/3600;
						int min=(all-hour*60*60)/60;
						all_time.setText(hour+" 小时"+min+" 分");
						int day=response.getInt("sum_day");
						all_day.setText(day+" 天");
						double energy=response.getDouble("sum_energy");
						// The double is printed as-is, so 12 shows as "12.0 千卡".
						all_score.setText(energy+" 千卡");
					}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					AtyUtils.goNext(RecordTime.this, ErrorAty.class);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			this.finish();
			break;
		case R.id.time_record:
			// Opens the per-day record table; this screen stays underneath.
			AtyUtils.goNext(RecordTime.this, RecordTab.class);
			break;
		default:
			break;
		}
	}
}
