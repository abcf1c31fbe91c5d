/*
 * Holds one dance record as plain fields; only time, score and add_time can be read back.
 */
package cn.garrovan.dance_luo.bean;

/**
 * One dance record; add_time is the day as "M.dd".
 */
public class RecordDate {
	private int id; // 记录ID
	private int uid; // 舞者ID
	private String time; // 跳舞时长
	private double score; // 分数
	private String energy; // 能量
	private String add_time; // 日期
	private int status; // 状态

	public void setId(int id) {
		this.id = id;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public void setEnergy(String energy) {
		this.energy = energy;
	}

	/**
	 * The "M.dd" form means 7 March reads "3.07"; as strings "10.01" sorts before "9.30", so
	 * ordering by date needs parsing.
	 */
	public String getAdd_time() {
		return add_time;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
