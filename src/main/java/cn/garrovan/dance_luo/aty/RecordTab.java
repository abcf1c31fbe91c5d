/*
 * Asks the server for the user's records once on creation, sending uid and token. A 200 reply is
 * parsed by JsonUtils into RecordDate items, and addView lays them out in the table. A non-200
 * reply opens ErrorAty. The table is grouped by day of the current month, newest day first: each
 * day that has records gets a date header row, followed by one row per record.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.bean.RecordDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.JsonUtils;
import cn.garrovan.dance_luo.utils.Util;

import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONObject;

public class RecordTab extends Activity {
	/**
	 * Rows are only ever appended, so each call to addView adds to what is already shown.
	 */
	private TableLayout record_tab;
	private LinearLayout go_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_timerecord);
		record_tab=(TableLayout) findViewById(R.id.record_tab);
		go_back=(LinearLayout) findViewById(R.id.go_back);
		go_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				RecordTab.this.finish();
			}
		});
		askRecord();
	}
	
	public void askRecord(){
		RequestParams params=new RequestParams();
		params.put("uid", ((MyApplication)getApplication()).getUserDate().getId());
		params.put("token", ((MyApplication)getApplication()).getUserDate().getToken());
		HttpTools tools= new HttpTools();
		tools.askRecord(params, new HttpTools.OnHttpListener() {
			@Override
			public void getDataFromHttp(int httpCode, JSONObject response,
					String result) {
				// A 200 reply with a null body adds nothing and opens no error screen.
				if(httpCode==200){
					if(response!=null){
						List<RecordDate> mDates=JsonUtils.jsonRecord(response);
						RecordTab.this.addView(mDates);
					}
				}else{
					AtyUtils.goNext(RecordTab.this, ErrorAty.class);
				}
			}
		});
	}
	
	/**
	 * Dates are built as month+1, a dot, and a two-digit day, since Time.month counts from 0:
	 * March 7 gives "3.07" and March 15 gives "3.15". Records match only when getAdd_time equals
	 * that string exactly.
	 */
	private void addView(List<RecordDate> mDates){
		/* 添加日期*/
		Time t=new Time();
		t.setToNow();
		// Counts down from today's day of the month to 1. Days later in the month are never
		// reached, and records from other months cannot match because the month part differs.
		for(int i=t.monthDay;i>0;i--){
			String date=null;
			if(i<10){
			 date=(t.month+1)+".0"+i;}
			else date=(t.month+1)+"."+i;
			Log.d("kil", date+"");
			// q holds the date of the last header written for this day. "00.00" never equals a
			// built date because the month has no leading zero and is at least 1, so the first
			// match adds the header and later matches skip it.
			String q="00.00";
			// The list is scanned from its end, so within a day the rows appear in reverse list
			// order.
			for(int j=mDates.size()-1;j>=0;j--){
				Log.d("kil", mDates.get(j).getAdd_time().equals(date)+"");
				if(mDates.get(j).getAdd_time().equals(date)){
					if(!q.equals(mDates.get(j).getAdd_time())){
						TableRow.LayoutParams params=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 0, Util.dip2px(this, 24), 0);
						// The header row leaves its third cell empty so it keeps the same three
						// columns as the record rows.
						TableRow row= new TableRow(this);
						TextView tv1=new TextView(this);//日期
						tv1.setText(mDates.get(j).getAdd_time());
						tv1.setTextSize(35);
						tv1.setGravity(Gravity.CENTER);
						tv1.setTextColor(Color.BLACK);
						tv1.setLayoutParams(params);
						row.addView(tv1);
						TextView tv2=new TextView(this);//分隔条
						tv2.setWidth(Util.dip2px(this, 6));
						tv2.setHeight(Util.dip2px(this, 100));
						tv2.setBackgroundColor(0xfff0f0f0);
						row.addView(tv2);
						TextView tv3=new TextView(this);//能量
						tv3.setTextSize(25);
						tv3.setTextColor(Color.BLACK);
						row.addView(tv3);
						row.setGravity(Gravity.CENTER);
						record_tab.addView(row);
						q=mDates.get(j).getAdd_time();
					}
					TableRow.LayoutParams params=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, Util.dip2px(this, 10), 0);
					TableRow row= new TableRow(this);
					TextView tv1=new TextView(this);//时间
					tv1.setText(mDates.get(j).getTime());
					tv1.setTextSize(30);
					tv1.setGravity(Gravity.CENTER);
					tv1.setTextColor(Color.BLACK);
					tv1.setLayoutParams(params);
					row.addView(tv1);
					TextView tv2=new TextView(this);//分隔条
					tv2.setWidth(Util.dip2px(this, 6));
					tv2.setHeight(Util.dip2px(this, 100));
					tv2.setBackgroundColor(0xfff0f0f0);
					row.addView(tv2);
					TextView tv3=new TextView(this);//能量
					// 分数格用自己的参数，时间格的右边距不被改掉
					params=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					params.setMargins(Util.dip2px(this, 10), 0, 0, 0);
					tv3.setText(mDates.get(j).getScore()+"分");
					tv3.setTextSize(25);
					tv3.setTextColor(Color.BLACK);
					tv3.setLayoutParams(params);
					row.addView(tv3);
					row.setGravity(Gravity.CENTER);
					record_tab.addView(row);
				}
			}
		}
	}
}
