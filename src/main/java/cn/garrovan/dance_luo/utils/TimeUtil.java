/*
 * Formats seconds as zero-padded clock time.
 */
package cn.garrovan.dance_luo.utils;

public class TimeUtil {
    // 秒数转为 时:分:秒
    public static String secToTime(int time) {
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        int second = time % 60;
        // 3725 gives "01:02:05"; hours are not capped, so 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
