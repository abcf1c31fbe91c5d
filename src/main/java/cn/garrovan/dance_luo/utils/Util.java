/*
 * Small static helpers for the storage path, network state, phone number check, dp to pixel
 * conversion and two-decimal rounding.
 */
package cn.garrovan.dance_luo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.math.BigDecimal;

public class Util {
    // SD卡的路径
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    // 判断是否有网络连接
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 11位手机号：1开头，第二位3到9
    public static boolean isMobileNO(String mobiles) {
        // String.matches tests the whole string, so "13800000000" passes and a 12-digit number
        // fails.
        return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
    }

    // dp转px
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Density 1.5 turns 10dp into 15px; Math.round rounds halves up.
        return Math.round(dpValue * scale);
    }

    // 四舍五入，保留两位小数
    public static float sswr(float f) {
        // Going through Float.toString keeps the short decimal form, so 2.675f rounds to 2.68; the
        // float itself is just under 2.675 and would round to 2.67.
        return new BigDecimal(Float.toString(f)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
