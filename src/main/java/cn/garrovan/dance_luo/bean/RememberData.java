/*
 * Holds one entry of the team-member reply. Each entry carries the team's shared fields (name,
 * theme, lead, member count) together with one member's nickname, energy and ranking. Remember
 * shows the team fields from the first entry and matches id against the signed-in user to fill the
 * personal fields.
 */
package cn.garrovan.dance_luo.bean;

public class RememberData {
	/**
	 * Compared in Remember with the signed-in user's id to pick out the user's own entry.
	 */
	private int id;
	private int team_id;
	private String name; // 团名
	private String dance; // 团舞主题
	/**
	 * Defaults to "无", so a lead that is never set shows that text instead of null.
	 */
	private String lead = "无"; // 带队老师
	/**
	 * Kept as a String; Remember puts it straight into the ordinal text and the personal ranking
	 * view.
	 */
	private String my_ranking; // 我的排名
	private int people_num; // 团队人数
	private String nickname; // 我的昵称
	private String sum_energy; // 我的能量
	
	
	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public int getTeam_id() {
		return team_id;
	}


	public void setTeam_id(int team_id) {
		this.team_id = team_id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDance() {
		return dance;
	}


	public void setDance(String dance) {
		this.dance = dance;
	}


	public String getLead() {
		return lead;
	}


	public void setLead(String lead) {
		this.lead = lead;
	}


	public String getMy_ranking() {
		return my_ranking;
	}


	public void setMy_ranking(String my_ranking) {
		this.my_ranking = my_ranking;
	}


	public int getPeople_num() {
		return people_num;
	}


	public void setPeople_num(int people_num) {
		this.people_num = people_num;
	}


	public String getNickname() {
		return nickname;
	}


	public void setNickname(String nickname) {
		this.nickname = nickname;
	}


	public String getSum_energy() {
		return sum_energy;
	}


	public void setSum_energy(String sum_energy) {
		this.sum_energy = sum_energy;
	}


	@Override
	public String toString() {
		// The string is labelled "Remember" and lists every field in declaration order.
		return "Remember [id=" + id + ", team_id=" + team_id + ", name="
				+ name + ", dance=" + dance + ", lead=" + lead
				+ ", my_ranking=" + my_ranking + ", people_num=" + people_num
				+ ", nickname=" + nickname + ", sum_energy=" + sum_energy + "]";
	}
	
	
}
