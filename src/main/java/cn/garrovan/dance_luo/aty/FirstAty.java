/*
 * Splash screen that waits 2000 ms and then opens either the main screen or the login screen. The
 * choice comes from the "state" boolean in the "StartStatus" preferences. isNetworkConnected shows
 * a dialog offering the settings screen or exit when no connection is active; otherwise it toasts
 * the connection type once. onRestart uses that check when the user comes back, for example from
 * the settings screen.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.utils.AtyUtils;

/**
 * 初始化界面,2秒后进入下一个界面
 */
public class FirstAty extends Activity {

	/**
	 * Set to true the first time a connection is seen, so the toast appears once.
	 * isNetworkConnected also returns it, so it reads true from then on.
	 */
	private boolean isShow = false;
	private TextView tv_ok_net;
	private TextView tv_cancel_net;

	// 初始化加载界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_first);
		// 等待2秒后进入下一个界面
		Handler handler = new Handler();
		// Runs on the main thread after 2 s. goToNext starts the next screen before this one
		// finishes, so the user never lands back on the splash.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				goToNext();
				finish();
			}
		}, 2000);
	}

	// 判断进入哪个界面
	protected void goToNext() {
		// 通过sharedPrefrences方式存储
		SharedPreferences sharedPrefrences = getSharedPreferences(
				"StartStatus", MODE_PRIVATE);
		// The value defaults to false, so the login screen opens until true has been stored under
		// this key.
		boolean isNotFirst = sharedPrefrences.getBoolean("state", false);
		if (isNotFirst) {
			AtyUtils.goNext(this, MainAty.class);
		} else {
			AtyUtils.goNext(this, LoginAty.class);
		}
	}

	public boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			final AlertDialog build = new AlertDialog.Builder(FirstAty.this)
					.create();
			Window window = build.getWindow();
			build.show();
			window.setContentView(R.layout.layout_dialog_net);
			tv_ok_net = (TextView) window.findViewById(R.id.tv_ok_net);
			tv_cancel_net = (TextView) window.findViewById(R.id.tv_cancel_net);
			tv_ok_net.setText("去设置");
			tv_cancel_net.setText("退出");
			tv_ok_net.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 根据系统版本跳转到网络设置界面
					if (android.os.Build.VERSION.SDK_INT > 10) {
						startActivity(new Intent(Settings.ACTION_SETTINGS));
					} else {
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
					build.cancel();
				}
			});
			tv_cancel_net.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ends the whole process rather than just this activity.
					System.exit(0);
				}
			});

		} else {
			if (!isShow) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					Toast.makeText(this, "已通过WIFI连接网络！", Toast.LENGTH_SHORT)
							.show();
				} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					Toast.makeText(this, "已通过手机网络连接！", Toast.LENGTH_SHORT)
							.show();
				}
				isShow = true;
			}
		}

		return isShow;
	}

	// 重新界面
	protected void onRestart() {
		super.onRestart();
		// On return, the next screen opens only when connected, but the activity finishes either
		// way.
		boolean state = isNetworkConnected();
		if (state) {
			goToNext();
			finish();
		}
		finish();
	}
}
