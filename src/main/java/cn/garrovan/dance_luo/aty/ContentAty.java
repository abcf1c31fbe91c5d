/*
 * Shows the content layout; tapping the go_back12 view finishes this activity and returns to the
 * previous screen.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.garrovan.dance_luo.R;

public class ContentAty extends Activity {

	private LinearLayout goback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);
		goback=(LinearLayout)findViewById(R.id.go_back12);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
