/*
 * Reads the display's pixel width and density scale from the context's resources.
 */
package cn.garrovan.dance_luo.utils;

import android.content.Context;

public class ScreenUtil {
    // 屏幕宽度（像素）
    public static int getScreenWidthPix(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // 屏幕密度
    public static float getDensity(Context context) {
        // For example 1.0 on mdpi and 2.0 on xhdpi screens.
        return context.getResources().getDisplayMetrics().density;
    }
}
