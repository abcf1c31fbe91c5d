/*
 * Drives a phone-number login by SMS code. The send button checks the number, registers an SMS
 * receiver and asks the server for a code, and a good reply starts a 60-second countdown on a
 * background thread. That thread and any sender holding the handler post to one Handler, which
 * updates the code field or the timer button on the UI thread. The isOnclick_bt flag ties the two
 * buttons together: while it is true a code may be sent, and while it is false a login may be
 * tried. A successful login stores the returned user record in the "user" preferences, sets a flag
 * in "StartStatus" and opens MainAty.
 */
package cn.garrovan.dance_luo.aty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.broadcast.SmsReceiver;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.HttpTools.OnHttpListener;
import cn.garrovan.dance_luo.utils.Util;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAty extends Activity {

	private EditText back_num_et;
	private EditText num_et;
	private Button login_bt;
	private Button send_num_bt;
	private Button time_bt;
	private TextView content;
	private CheckBox is_ok;
	/**
	 * Holds the message the countdown thread posted last; each tick obtains a new one before
	 * sending.
	 */
	private Message msg;
	/**
	 * Seconds left in the countdown. Both the send click and the countdown thread write it, and
	 * its value reaches the UI only through arg1 of posted messages.
	 */
	private int i = 60;
	/**
	 * True while a new code may be requested. It turns false on a successful send reply and stays
	 * false until the countdown reaches zero, and login is only attempted while it is false.
	 */
	private boolean isOnclick_bt = true;
	private SmsReceiver receiver;
	/**
	 * Set by the countdown thread and cleared by a successful login response, which ends the
	 * countdown loop after its current sleep.
	 */
	boolean isStop = false;

	/**
	 * Created as a field during construction, so it runs on the main thread's looper. Messages
	 * with what 1 carry text in obj that goes into the code field; countdown ticks carry the
	 * remaining seconds in arg1.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				back_num_et.setText(msg.obj.toString());
			}
			// The tick with arg1 0 ends the wait: the timer shows 0 and sending is re-enabled.
			// Messages with what 1 never take this branch.
			if (msg.arg1 <= 0 && msg.what != 1) {
				Toast.makeText(LoginAty.this, "时间到了，请重新请求验证码..", Toast.LENGTH_LONG).show();
				time_bt.setText(0 + "");
				isOnclick_bt = true;
			} else {
				time_bt.setText(msg.arg1 + "");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Built before initView, so regBroadcast, called from the send click, registers a receiver
		// that has already been given handler.
		receiver = new SmsReceiver(handler);
		initView();

	}

	public void regBroadcast() {
		IntentFilter filter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");
		// Priority 1000 places this receiver ahead of lower-priority receivers for the SMS
		// broadcast.
		filter.setPriority(1000);
		this.registerReceiver(receiver, filter);
		Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
	}

	private void initView() {
		num_et = (EditText) findViewById(R.id.num_ev);
		login_bt = (Button) findViewById(R.id.login_bt);
		send_num_bt = (Button) findViewById(R.id.send_num_bt);
		time_bt = (Button) findViewById(R.id.time_bt);
		is_ok = (CheckBox) findViewById(R.id.is_ok);
		content = (TextView) findViewById(R.id.content);
		content.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The link opens ContentAty only while the agreement box is unchecked; once it is
				// checked, taps do nothing.
				if (!is_ok.isChecked()) {
					AtyUtils.goNext(LoginAty.this, ContentAty.class);
				}
			}
		});
		// The timer button only displays the countdown and takes no taps.
		time_bt.setClickable(false);
		back_num_et = (EditText) findViewById(R.id.back_num_ev);
		// 发送验证码点击事件
		send_num_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOnclick_bt) {
					// Reset here and again in MyThread.run, so each countdown starts from 60
					// wherever an earlier one stopped.
					i = 60;
					String pNum = num_et.getText().toString();
					if (Util.isMobileNO(pNum)) {
						// Registers on every valid send tap, before the request goes out, so an
						// SMS that arrives quickly is still caught.
						regBroadcast();
						try {
							RequestParams params = new RequestParams();
							params.put("tel", pNum);
							HttpTools tools = new HttpTools();
							tools.getYzm(params, new OnHttpListener() {

								@Override
								public void getDataFromHttp(int code,
										JSONObject json, String err) {
									// Any status other than 200 leaves the send flag as it was and
									// moves to ErrorAty.
									if (code == 200) {
										try {
											boolean state = json
													.getBoolean("state");
											String message = json
													.getString("message");
											if (state) {
												// isOnclick_bt then blocks further sends. A reply
												// to a second tap sent before the first reply starts
												// no second countdown, so one runs at a time.
												if (isOnclick_bt) {
													myThread = new MyThread();
													new Thread(myThread).start();
												}
												isOnclick_bt = false;
												Toast.makeText(LoginAty.this,
														"验证码已发送...", Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(LoginAty.this,
														"验证码" + message,
														Toast.LENGTH_SHORT)
														.show();
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										AtyUtils.goNext(LoginAty.this,
												ErrorAty.class);
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(LoginAty.this, "请输入正确的手机号码..",
								Toast.LENGTH_SHORT).show();
						// An invalid number is cleared, and neither a registration nor a request
						// is made.
						num_et.setText("");
					}
				} else {
					Toast.makeText(LoginAty.this, "正在验证，请稍后..",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		// 登陆
		login_bt.setOnClickListener(new OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (is_ok.isChecked()) {
					// The flag is false only while a sent code's countdown runs. Once it hits
					// zero, the user must request a new code before a login is tried.
					if (!isOnclick_bt) {
						String backSms = back_num_et.getText().toString();
						String phoneNum = num_et.getText().toString();
						if (!backSms.isEmpty() && !phoneNum.isEmpty()) {
							if (Util.isMobileNO(phoneNum)) {
								RequestParams params = new RequestParams();
								params.put("username", phoneNum);
								params.put("autcode", backSms);
								HttpTools tools = new HttpTools();
								tools.askLogin(params, new OnHttpListener() {

									@Override
									public void getDataFromHttp(int code,
											JSONObject json, String err) {
										if (code == 200) {
											try {
												// A non-null message means the code was rejected.
												// Its absence means success and a full user record.
												// Only a success stops the countdown, so after a
												// wrong code it runs on and re-enables sending.
												if (!json.isNull("message")) {
													Toast.makeText(LoginAty.this,
															"登陆失败，验证码错误....",
															Toast.LENGTH_SHORT)
															.show();
													back_num_et.setText("");
												} else {
													// 登陆成功
													isStop = false;
													// Each field below is read with getInt or getString,
													// so a missing key throws JSONException. Saving and
													// navigation are then skipped, and the countdown
													// stays stopped because isStop was already cleared.
													int id = json.getInt("id");
													String logo = json
															.getString("logo");
													int sex = json.getInt("sex");
													String username = json
															.getString("username");
													int height = json
															.getInt("height");
													int weight = json
															.getInt("weight");
													int status = json
															.getInt("status");
													String address = json
															.getString("address");
													String token = json
															.getString("token");
													String nickname = json
															.getString("nickname");
													int age = json.getInt("age");
													String reg_time = json
															.getString("reg_time");
													String team_id = json
															.getString("team_id");
													// 将服务器返回的数据存到sharepreferences中
													SharedPreferences saveUserDate = getSharedPreferences(
															"user",
															Context.MODE_PRIVATE);
													Editor editor = saveUserDate
															.edit();
													editor.putInt("id", id);
													editor.putString("logo",
															logo);
													editor.putInt("sex", sex);
													editor.putString(
															"username",
															username);
													editor.putInt("height",
															height);
													editor.putInt("weight",
															weight);
													editor.putInt("status",
															status);
													editor.putString("address",
															address);
													editor.putString("token",
															token);
													editor.putString(
															"nickname",
															nickname);
													editor.putInt("age", age);
													editor.putString(
															"reg_time",
															reg_time);
													editor.putString("team_id",
															team_id);
													// commit writes synchronously, so the record is
													// stored before MainAty starts.
													editor.commit();

													// 将第一次的状态保存
													SharedPreferences isFirst = getSharedPreferences(
															"StartStatus",
															Context.MODE_PRIVATE);
													Editor et = isFirst.edit();
													// A true state in StartStatus records that a login
													// has completed.
													et.putBoolean("state", true);
													et.commit();

													AtyUtils.goNext(
															LoginAty.this,
															MainAty.class);
													// Closes the login screen after MainAty is launched;
													// onDestroy then runs and unregisters the SMS
													// receiver.
													finish();

												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											AtyUtils.goNext(LoginAty.this,
													ErrorAty.class);
										}
									}

								});
							} else {
								Toast.makeText(LoginAty.this, "请输入正确的手机号码..",
										Toast.LENGTH_SHORT).show();
								num_et.setText("");
							}

						} else {
							Toast.makeText(LoginAty.this, "手机号或者验证码不能为空..",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(LoginAty.this, "请先获取验证码..",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LoginAty.this, "请先阅读用户协议",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销短信接收器；未点过发送时它未注册
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
		}
	}

	// 验证码倒计时线程
	private MyThread myThread;

	/**
	 * Counts down once a second and posts each remaining value to handler. For example, the first
	 * post after one second carries 59, and the sixtieth post, at 60 seconds, carries 0 and ends
	 * the loop.
	 */
	public class MyThread implements Runnable {

		@Override
		public void run() {
			isStop = true;
			i = 60;
			while (isStop) {
				try {
					Thread.sleep(1000);
					i--;
					msg = Message.obtain();
					msg.arg1 = i;
					handler.sendMessage(msg);
					// Stopping at zero means exactly one message with arg1 0 is sent, and that
					// message re-enables sending.
					if (i <= 0) {
						isStop = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
