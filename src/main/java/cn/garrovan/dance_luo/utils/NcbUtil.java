package cn.garrovan.dance_luo.utils;

/**
 * 能量计算：由加速度强度求每秒消耗的千卡
 */
public class NcbUtil {
    // 参考体重60公斤
    private static final float WEIGHT = 60f;

    /**
     * cha is the shake intensity MainAty derives from the accelerometer: 0.45 is the weakest
     * movement that counts as dancing and 4.5 is full effort. The intensity is read as an effort
     * of 1 + 2 * cha METs (3 at 1, 10 at 4.5), and a MET burns 3.5 ml of oxygen per kg a minute,
     * 5 kcal a litre: kcal per second = MET * 3.5 * weight / 200 / 60. A reading below 0.45, or
     * above twice full effort (the phone is being shaken, not danced with), gives 0.
     */
    public static float getNCB(float cha) {
        if (cha < 0.45f || cha > 9f) {
            return 0;
        }
        float met = 1 + 2 * cha;
        return met * 3.5f * WEIGHT / 200f / 60f;
    }
}
