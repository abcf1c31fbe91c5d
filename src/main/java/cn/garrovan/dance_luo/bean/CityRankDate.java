package cn.garrovan.dance_luo.bean;

/**
 * One team of the city ranking, with the summed energy of its members.
 */
public class CityRankDate {
	private String id; // 团队ID
	private String uid; // 创建者ID
	private String name; // 团名
	private String dance; // 舞种
	private String longitude; // 经度
	private String latitude; // 纬度
	private String add_time; // 创建时间
	private String status; // 状态
	private String team_energy; // 团队能量

	public void setId(String id) {
		this.id = id;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDance(String dance) {
		this.dance = dance;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setAdd_time(String add_time) {
		this.add_time = add_time;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTeam_energy() {
		return team_energy;
	}

	public void setTeam_energy(String team_energy) {
		this.team_energy = team_energy;
	}
}
