/*
 * Starts nextActivity from curActivity, then applies the in_from_right and out_to_left animations;
 * the override has to come right after startActivity to affect that launch.
 */
package cn.garrovan.dance_luo.utils;

import android.app.Activity;
import android.content.Intent;

import cn.garrovan.dance_luo.R;

public class AtyUtils {
    public static void goNext(Activity curActivity,Class<?> nextActivity){
        Intent nIn = new Intent(curActivity,nextActivity);
        curActivity.startActivity(nIn);
        curActivity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
    }
}
