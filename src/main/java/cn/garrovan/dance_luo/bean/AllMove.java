/*
 * Holds a user's overall totals: the best score and the summed energy as strings, the joined time
 * and the day count as ints, with plain getters and setters.
 */
package cn.garrovan.dance_luo.bean;

public class AllMove {
	private String max_score; // 最高成绩
	private int sum_time; // 加入总时间
	private String sun_energy; // 总能量
	private int sum_day; // 总天数
	@Override
	public String toString() {
		// Lists all four fields in declaration order, for logging.
		return "AllMove [max_score=" + max_score + ", sum_time=" + sum_time
				+ ", sun_energy=" + sun_energy + ", sum_day=" + sum_day + "]";
	}
	public String getMax_score() {
		return max_score;
	}
	public void setMax_score(String max_score) {
		this.max_score = max_score;
	}
	public int getSum_time() {
		return sum_time;
	}
	public void setSum_time(int sum_time) {
		this.sum_time = sum_time;
	}
	public String getSun_energy() {
		return sun_energy;
	}
	public void setSun_energy(String sun_energy) {
		this.sun_energy = sun_energy;
	}
	public int getSum_day() {
		return sum_day;
	}
	public void setSum_day(int sum_day) {
		this.sum_day = sum_day;
	}

}
