/*
 * Shows the logged-in user's profile from the application's shared UserDate and lets the user edit
 * it. On submit, postDate checks the three number fields, posts every field with uid and token,
 * and only when the server answers state true copies the values into that same UserDate and into
 * the "user" preferences. A non-200 reply opens ErrorAty instead.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.bean.UserDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息：显示用户资料，修改后提交服务器并保存到本地
 */
public class Privader extends Activity implements View.OnClickListener {

	private LinearLayout go_backs;
	private EditText nickname, age, weight, height, adress;
	private TextView tel_num;
	private RadioButton is_man, is_women;
	private Button edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_privader);
		go_backs = (LinearLayout) findViewById(R.id.go_backs);
		nickname = (EditText) findViewById(R.id.nickname);
		tel_num = (TextView) findViewById(R.id.tel_num);
		is_man = (RadioButton) findViewById(R.id.is_man);
		is_women = (RadioButton) findViewById(R.id.is_women);
		age = (EditText) findViewById(R.id.age);
		weight = (EditText) findViewById(R.id.weight);
		height = (EditText) findViewById(R.id.height);
		adress = (EditText) findViewById(R.id.adress);
		edit = (Button) findViewById(R.id.edit);
		go_backs.setOnClickListener(this);
		edit.setOnClickListener(this);

		UserDate user = ((MyApplication) getApplication()).getUserDate();
		nickname.setText(user.getNickname());
		tel_num.setText(user.getUsername());
		// 性别：1为男，2为女，0为未填
		is_man.setChecked(user.getSex() == 1);
		is_women.setChecked(user.getSex() == 2);
		// Unset numbers hold 0, so the fields then show "0" rather than staying empty.
		age.setText(user.getAge() + "");
		weight.setText(user.getWeight() + "");
		height.setText(user.getHeight() + "");
		adress.setText(user.getAddress());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_backs:
			finish();
			break;
		case R.id.edit:
			postDate();
			break;
		}
	}

	private void postDate() {
		final String name = nickname.getText().toString();
		final String address = adress.getText().toString();
		// Neither button checked gives 0, the same code the screen reads as not filled in.
		final int sex = is_man.isChecked() ? 1 : is_women.isChecked() ? 2 : 0;
		final int mAge, mWeight, mHeight;
		// An empty or non-integer field throws here, so nothing is sent and no stored value
		// changes; "60 " passes after trim, "60.5" does not.
		try {
			mAge = Integer.parseInt(age.getText().toString().trim());
			mWeight = Integer.parseInt(weight.getText().toString().trim());
			mHeight = Integer.parseInt(height.getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(this, "年龄、体重、身高请填写整数", Toast.LENGTH_SHORT).show();
			return;
		}
		// The same object the rest of the app reads, changed below only after the server confirms.
		final UserDate user = ((MyApplication) getApplication()).getUserDate();
		RequestParams params = new RequestParams();
		params.put("uid", user.getId());
		params.put("token", user.getToken());
		params.put("nickname", name);
		params.put("sex", sex);
		params.put("age", mAge);
		params.put("weight", mWeight);
		params.put("height", mHeight);
		params.put("address", address);
		HttpTools tools = new HttpTools();
		tools.postPriDate(params, new HttpTools.OnHttpListener() {
			@Override
			public void getDataFromHttp(int httpCode, JSONObject response, String result) {
				// Any HTTP code other than 200 goes to the error screen; a 200 reply with state
				// false still shows the server's message but keeps the old values.
				if (httpCode == 200) {
					try {
						if (response.getBoolean("state")) {
							user.setNickname(name);
							user.setSex(sex);
							user.setAge(mAge);
							user.setWeight(mWeight);
							user.setHeight(mHeight);
							user.setAddress(address);
							// 同步到本地，下次启动时MainAty从这里读取
							SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
							editor.putString("nickname", name);
							editor.putInt("sex", sex);
							editor.putInt("age", mAge);
							editor.putInt("weight", mWeight);
							editor.putInt("height", mHeight);
							editor.putString("address", address);
							// commit writes synchronously on the main thread before the toast is
							// shown.
							editor.commit();
						}
						// A missing state key throws before any update and a missing message key
						// after it; either way the JSONException is only printed and no toast
						// appears.
						Toast.makeText(Privader.this, response.getString("message"), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					AtyUtils.goNext(Privader.this, ErrorAty.class);
				}
			}
		});
	}
}
