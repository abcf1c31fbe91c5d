/*
 * Holds one team row of a paged list: identity, dance style, location, distance, province, size
 * and lead teacher, with only id, name, dance, people_number and lead readable back.
 */
package cn.garrovan.dance_luo.bean;

/**
 * One nearby team of the team list; count and pagecount repeat the list's totals on every row.
 */
public class TeamDate {
	private int count; // 团队总数
	private int pagecount; // 总页数
	private String id; // 团队ID
	/**
	 * Creator id is an int, while the team's own id is a String.
	 */
	private int uid; // 创建者ID
	private String name; // 团名
	private String dance; // 舞种
	private String longitude; // 经度
	private String latitude; // 纬度
	private String add_time; // 创建时间
	private String status; // 状态
	/**
	 * Distance arrives as text, so numeric sorting or comparison needs parsing first.
	 */
	private String distance; // 距离
	private String province; // 省份
	private int people_number; // 团队人数
	private String lead; // 带队老师

	public void setCount(int count) {
		this.count = count;
	}

	public void setPagecount(int pagecount) {
		this.pagecount = pagecount;
	}

	/**
	 * A String id, like UserDate's team_id, so compare the two with equals rather than ==.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUid(int uid) {
		this.uid = uid;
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

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	/**
	 * An int that reads 0 when the row never set it.
	 */
	public int getPeople_number() {
		return people_number;
	}

	public void setPeople_number(int people_number) {
		this.people_number = people_number;
	}

	public String getLead() {
		return lead;
	}

	public void setLead(String lead) {
		this.lead = lead;
	}
}
