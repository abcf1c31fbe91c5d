/*
 * Holds one other team row with its newest picture and that row's like count and flag; the team
 * fields from id to status can only be set here, while name, picture and like data can also be
 * read back.
 */
package cn.garrovan.dance_luo.bean;

/**
 * Another team with its newest picture; picture_id and picture_url are "" for a team with none.
 */
public class OtherTeamDate {
	private String id; // 团队ID
	private String uid; // 创建者ID
	private String name; // 团名
	private String dance; // 舞种
	private String longitude; // 经度
	private String latitude; // 纬度
	private String add_time; // 创建时间
	private String status; // 状态
	private String picture_id; // 图片ID
	private String picture_url; // 图片地址
	private int praise; // 点赞数
	private int is_praise; // 是否已点赞，0为否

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

	public String getPicture_id() {
		return picture_id;
	}

	public void setPicture_id(String picture_id) {
		this.picture_id = picture_id;
	}

	/**
	 * Null if never set, and "" for a team without a picture, so test both before using it as an
	 * address.
	 */
	public String getPicture_url() {
		return picture_url;
	}

	public void setPicture_url(String picture_url) {
		this.picture_url = picture_url;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	/**
	 * Raw int flag, 0 meaning not yet liked; compare it with 0.
	 */
	public int getIs_praise() {
		return is_praise;
	}

	public void setIs_praise(int is_praise) {
		this.is_praise = is_praise;
	}
}
