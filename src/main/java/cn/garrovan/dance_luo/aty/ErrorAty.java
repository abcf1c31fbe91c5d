/*
 * Shows an error screen that closes on a tap of the error view and, on leaving, stores the current
 * network state in the application.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.utils.Util;

/**
 * 请求失败时显示的页面，点击关闭
 */
public class ErrorAty extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_error);
		findViewById(R.id.error).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only finishes this screen, returning to the one that opened it.
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开时记录是否有网络，Main_fg回到前台时据此重试失败的请求
		((MyApplication) getApplication()).setNet(Util.isNetworkConnected(this));
	}
}
