package cn.garrovan.dance_luo.bean;

/**
 * Team membership record. It declares no accessors, so fields are set only through reflection or
 * within the class.
 */
public class Member {
	private int id; // 自增ID
	private int uid; // 舞者ID
	private int team_id; // 团队ID
	private int type; // 团队性质
	private String add_time; // 加入团队时间
}
