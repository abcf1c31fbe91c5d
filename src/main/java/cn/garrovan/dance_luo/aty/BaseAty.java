/*
 * Activity base whose onCreate only delegates to the framework.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.os.Bundle;

public class BaseAty extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
