/*
 * Screen for creating a dance team. On start it copies the stored coordinates from MyApplication
 * and reverse-geocodes them on a worker thread to find a street ("route") name. On submit it
 * checks the typed name and prefixes it with that street name once it is known. It then posts the
 * request through HttpTools with the user id and token from MyApplication. On success it
 * re-fetches personal data and shows a dialog; tapping that dialog sets the team refresh flags and
 * closes the screen. Any non-200 response opens ErrorAty.
 */
package cn.garrovan.dance_luo.aty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.bean.UserDate;
import cn.garrovan.dance_luo.utils.AtyUtils;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.JsonUtils;

import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTeam extends Activity implements View.OnClickListener {

	private LinearLayout go_back;
	private TextView name_team, type_dance;
	private Button send_create;

	/**
	 * Holds the long_name of the last address component whose types text contains "route".
	 */
	private String addre;
	/**
	 * Coordinates are copied from MyApplication in dingWei and sent with the create request;
	 * getLocation can overwrite them with a device fix.
	 */
	private double longitude;
	private double latitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cjteam);
		initView();
		// dingWei assigns latitude and longitude synchronously before starting its thread, so both
		// are set before any tap can submit.
		dingWei();
	}

	// 通过经纬度返回具体的地址
	private void dingWei() {
		latitude = ((MyApplication) getApplication()).getLat();
		longitude = ((MyApplication) getApplication()).getLon();
		Log.d("经纬度", "---" + latitude + "-----" + longitude);
		// The blocking HTTP call runs off the UI thread. addre is written from this thread and
		// read on submit; until the lookup succeeds it is null, and the team name is then the typed
		// name alone.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// google地图API
				String uriStr = MessageFormat
						.format("http://maps.google.cn/maps/api/geocode/json?latlng={0},{1}&sensor=true&language=zh-CN",
								latitude, longitude);
				HttpGet httpGet = new HttpGet(uriStr);
				HttpClient httpClient = new DefaultHttpClient();

				try {
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// Only a 200 response is read; any other status leaves addre unchanged.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						HttpEntity httpEntity = httpResponse.getEntity();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(httpEntity.getContent()));

						String line = "";
						String result = "";
						// Lines are joined without separators, which is harmless for JSON text.
						while ((line = reader.readLine()) != null) {
							result += line;
						}
						try {
							JSONObject jsonObj = new JSONObject(result);
							JSONArray resultArray = jsonObj
									.getJSONArray("results");

							// An empty results array leaves addre null, and the team name is then
							// the typed name alone.
							if (resultArray.length() > 0) {
								JSONObject result_obj = resultArray
										.getJSONObject(0);
								JSONArray jsonArr = result_obj
										.getJSONArray("address_components");

								// Each match overwrites addre, so the last component tagged route
								// wins. For example, with [street_number, route], addre becomes
								// the route's long_name.
								for (int i = 0; i < jsonArr.length(); i++) {
									JSONObject str = jsonArr.getJSONObject(i);
									// The types value is a JSON array. On Android, getString
									// returns its JSON text, for example ["route"], so contains is
									// a substring test on that text.
									String d = str.getString("types");

									if (d.contains("route")) {
										addre = jsonArr.getJSONObject(i)
												.getString("long_name");
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (ClientProtocolException e) {
					// Failures are only printed; addre stays as it was.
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

	private void initView() {
		go_back = (LinearLayout) findViewById(R.id.go_back);
		name_team = (TextView) findViewById(R.id.name_team);
		type_dance = (TextView) findViewById(R.id.type_dance);
		send_create = (Button) findViewById(R.id.send_create);

		go_back.setOnClickListener(this);
		send_create.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.send_create:
			askCreateTeam();
			break;

		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private void askCreateTeam() {
		// 判断表格是否填完
		String name = name_team.getText().toString();
		// Example: with addre "中山路" and name "晨练队", team_name becomes "中山路 晨练队".
		String team_name = addre == null ? name : addre + " " + name;
		Log.d("地址+队名", team_name+"2333"+"---"+name.length());
		String dance_type = type_dance.getText().toString();
		// String.isEmpty needs API 9, hence the NewApi suppression. A blank dance type is sent as
		// the default "广场舞".
		if (dance_type.isEmpty()) {
			dance_type = "广场舞";
		}
		// The length check uses only the typed name, so a one-character name is rejected even when
		// a street prefix is present.
		if (name.length() >= 2) {
			// 向服务器提交新建队伍的请求
			int uid = ((MyApplication) getApplication()).getUserDate().getId();
			String token = ((MyApplication) getApplication()).getUserDate()
					.getToken();
			RequestParams params = new RequestParams();
			// The same user id is sent under both the u_id and uid keys.
			params.put("u_id", uid);
			params.put("uid", uid);
			params.put("token", token);
			params.put("longitude", longitude);
			params.put("latitude", latitude);
			params.put("name", team_name);
			params.put("dance", dance_type);
			HttpTools tools = new HttpTools();
			tools.askCreateTeam(params, new HttpTools.OnHttpListener() {
				public void getDataFromHttp(int httpCode, JSONObject jsonObject,
						String state) {
					// Only HTTP 200 bodies are parsed, and their boolean "state" field chooses
					// between the success dialog and the failure dialog.
					if (httpCode == 200) {
						try {
							boolean flag = jsonObject.getBoolean("state");
							if (flag) {
								// Requests fresh personal data before showing the message, so the
								// global UserDate reflects the new team.
								getNetDate();
								String message = jsonObject
										.getString("message");
								final AlertDialog build = new AlertDialog.Builder(
										CreateTeam.this).create();
								Window window = build.getWindow();
								build.show();
								// The custom layout is set after show(), because AlertDialog
								// installs its own content when it is first shown and would
								// replace a layout set earlier.
								window.setContentView(R.layout.diolog);
								TextView tv = (TextView) window
										.findViewById(R.id.dialog_tv);
								tv.setText(message);
								tv.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										((MyApplication) getApplication())
												.setIs_freshTeam(true);
										((MyApplication) getApplication())
												.setIs_reShowImg(false);
										build.cancel();
										CreateTeam.this.finish();
									}
								});

							} else {
								String message = jsonObject
										.getString("message");
								final AlertDialog build = new AlertDialog.Builder(
										CreateTeam.this).create();
								Window window = build.getWindow();
								build.show();
								window.setContentView(R.layout.diolog);
								TextView tv = (TextView) window
										.findViewById(R.id.dialog_tv);
								tv.setText(message);
								tv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										build.cancel();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Any non-200 code sends the user to the error screen.
						AtyUtils.goNext(CreateTeam.this, ErrorAty.class);
					}
				}
			});
		} else {
			Toast.makeText(this, "队伍名不能少于俩字...", Toast.LENGTH_SHORT).show();
		}
	}

	// 用于获取手机的经纬度
	private void getLocation() {

		LocationManager locationManager;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// When GPS is enabled, only its last known fix is used. Otherwise the network provider is
		// used, and a null fix leaves latitude and longitude unchanged.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			Location location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} else {
			LocationListener locationListener = new LocationListener() {

				// Provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}

				// 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
				public void onLocationChanged(Location location) {
				}
			};
			// Updates are requested every 1000 ms with 0 m minimum distance. The listener ignores
			// every callback; only the last known network fix read just below is used.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
			Location location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		}
	}

	private void getNetDate() {
		// 访问网络,得到个人信息
		HttpTools tools = new HttpTools();
		int id = ((MyApplication) getApplication()).getUserDate().getId();
		String token = ((MyApplication) getApplication()).getUserDate()
				.getToken();
		// On 200, JsonUtils builds a new UserDate from the body, and it replaces the global one.
		// Any other code opens ErrorAty.
		tools.askPriDate(id, token, new HttpTools.OnHttpListener() {
			public void getDataFromHttp(int httpCode, JSONObject jsonObject,
					String state) {
				if (httpCode == 200) {
					// 解析JSON数据,并保存在全局变量中
					UserDate date = JsonUtils.jsonPriDate(jsonObject,
							CreateTeam.this);
					((MyApplication) getApplication()).setUserDate(date);
					Log.d("0984122", ((MyApplication) getApplication())
							.getUserDate().toString());
				} else {
					AtyUtils.goNext(CreateTeam.this, ErrorAty.class);
				}
			}
		});
	}
}
