/*
 * Holds one picture of the user's team with its uploader and like data, as plain fields with
 * paired getters and setters.
 */
package cn.garrovan.dance_luo.bean;

/**
 * One picture of the user's own team.
 */
public class MyTeamDate {
	private int id; // 图片ID
	private String url; // 图片地址
	private String name; // 上传者
	private int praise; // 点赞数
	private int is_praise; // 是否已点赞，0为否

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	/**
	 * Returns the raw int, not a boolean despite the is- prefix; compare it with 0.
	 */
	public int isIs_praise() {
		return is_praise;
	}

	public void setIs_praise(int is_praise) {
		this.is_praise = is_praise;
	}
}
