/*
 * Holds the logged-in user's account, profile and team fields; Privader reads and updates the
 * instance kept by the application, so a change here is seen by every screen holding the same
 * object.
 */
package cn.garrovan.dance_luo.bean;

/**
 * The logged-in user, as the server's user record and the `user` preferences hold it.
 */
public class UserDate {
	private int id; // 用户ID
	/**
	 * Sent together with id as uid when Privader posts profile changes.
	 */
	private String token; // 登录令牌
	private String username; // 手机号
	private String nickname; // 昵称
	private String logo; // 头像
	private String city; // 所在城市
	private String address; // 地址
	private String reg_time; // 注册时间
	private String team_id; // 所在队伍ID，没有队伍时为""
	/**
	 * Privader reads 1 as male, 2 as female and 0 as not filled in.
	 */
	private int sex; // 性别
	/**
	 * The three body numbers are ints that default to 0, which Privader shows as "0".
	 */
	private int age; // 年龄
	private int weight; // 体重
	private int height; // 身高
	private int status; // 状态

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * The login phone number, which Privader shows in its read-only phone field.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setReg_time(String reg_time) {
		this.reg_time = reg_time;
	}

	/**
	 * Returns "" when the user has no team and null only if never set, so test both.
	 */
	public String getTeam_id() {
		return team_id;
	}

	public void setTeam_id(String team_id) {
		this.team_id = team_id;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Lists all fourteen fields in declaration order.
		return "UserDate [id=" + id + ", token=" + token + ", username=" + username + ", nickname=" + nickname + ", logo=" + logo + ", city=" + city + ", address=" + address + ", reg_time=" + reg_time + ", team_id=" + team_id + ", sex=" + sex + ", age=" + age + ", weight=" + weight + ", height=" + height + ", status=" + status + "]";
	}
}
