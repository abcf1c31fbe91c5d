package cn.garrovan.dance_luo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.aty.LoginAty;
import cn.garrovan.dance_luo.aty.MainAty;
import cn.garrovan.dance_luo.bean.UserDate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.DanceServer;

/**
 * Runs the app's screens under Robolectric against the server replacement of stubs/server, which
 * it starts in this JVM on port 80 unless it is up already.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static DanceServer server;
	private static final Random random = new Random();

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			try {
				server = DanceServer.start(80, 443);
			} catch (BindException e) {
				throw new IllegalStateException("port 80 or 443 is taken: stop the server started by hand", e);
			}
		}
	}

	/** Robolectric's clock starts in 1970; the device's date is today's, as the server's is. */
	@Before
	public void setClock() {
		SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
	}

	protected static String newPhone() {
		return "139" + String.format("%08d", random.nextInt(100000000));
	}

	/** Idles the main looper while the server answers, until the condition holds. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps with a finger the word laid over the picture, as a user would. */
	protected static void tapWordOn(View picture, String word) {
		ArrayList<View> words = new ArrayList<>();
		((View) picture.getParent()).findViewsWithText(words, word, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, words.size());
		int[] at = new int[2];
		words.get(0).getLocationInWindow(at);
		float x = at[0] + words.get(0).getWidth() / 2f, y = at[1] + words.get(0).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		picture.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		picture.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a finger from one height to another on the view, as a pull on a list. */
	protected static void pull(View view, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
		// the lists load a second after the pull
		idleFor(1000);
	}

	/** The screen the activity opened last, started as the system would start it. */
	protected static <T extends Activity> T opened(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Logs in with a new number through LoginAty, as a user would. */
	protected static LoginAty logIn(String phone) {
		LoginAty login = Robolectric.setupActivity(LoginAty.class);
		((TextView) login.findViewById(R.id.num_ev)).setText(phone);
		click(login, R.id.send_num_bt);
		await(() -> server.codes.containsKey(phone) && "验证码已发送...".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) login.findViewById(R.id.back_num_ev)).setText(server.codes.get(phone));
		login.findViewById(R.id.is_ok).performClick();
		click(login, R.id.login_bt);
		await(login::isFinishing);
		return login;
	}

	/** Gives the device this location fix. */
	protected static void setFix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Starts the MainAty that the login screen opened, and waits for Main_fg's month chart. */
	protected static ActivityController<MainAty> openMain(LoginAty login) {
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(MainAty.class.getName(), intent.getComponent().getClassName());
		ActivityController<MainAty> main = Robolectric.buildActivity(MainAty.class, intent).setup();
		await(() -> ((ViewGroup) main.get().findViewById(R.id.record_tab3)).getChildCount() == 30);
		return main;
	}

	/** A new user logged in, on the main screen, with the device at this fix. */
	protected static MainAty mainScreen(double lat, double lon) {
		setFix(lat, lon);
		return openMain(logIn(newPhone())).get();
	}

	/** The logged-in user's id and token, as the form fields of a call. */
	protected static String me() {
		UserDate user = ((MyApplication) RuntimeEnvironment.getApplication()).getUserDate();
		return "uid=" + user.getId() + "&u_id=" + user.getId() + "&token=" + user.getToken();
	}

	/** The id and token the login screen stored, as the form fields of a call. */
	protected static String stored(Activity login) {
		SharedPreferences user = login.getSharedPreferences("user", Context.MODE_PRIVATE);
		return "uid=" + user.getInt("id", 0) + "&u_id=" + user.getInt("id", 0) + "&token=" + user.getString("token", "");
	}

	/** The id of the team the other user is in, as the server has it. */
	protected static String teamOf(JSONObject user) throws Exception {
		return call("user", "info", "id=" + user.getInt("id") + "&token=" + user.getString("token")).getString("team_id");
	}

	/** A call to the server as another user's phone would make it. */
	protected static JSONObject call(String m, String a, String form) throws Exception {
		return new JSONObject(request(m, a, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)));
	}

	protected static String request(String m, String a, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(
				"https://api.dance-team.example/index.php?g=app&m=" + m + "&a=" + a).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Another user, logged in on another phone: {id, token, ...}. */
	protected static JSONObject otherUser() throws Exception {
		String phone = newPhone();
		call("login", "sendsms", "tel=" + phone);
		return call("login", "login", "username=" + phone + "&autcode=" + server.codes.get(phone));
	}

	/** Another user who founds a team at this place. */
	protected static JSONObject otherTeam(String name, double lat, double lon) throws Exception {
		JSONObject user = otherUser();
		call("team", "add", "u_id=" + user.getInt("id") + "&uid=" + user.getInt("id") + "&token="
				+ user.getString("token") + "&name=" + name + "&dance=dance&latitude=" + lat + "&longitude=" + lon);
		return user;
	}

	/** Uploads a picture as the given user would from another phone. */
	protected static void otherPicture(JSONObject user) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String b = "----b";
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n" + user.getInt("id")
				+ "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + user.getString("token")
				+ "\r\n--" + b + "\r\nContent-Disposition: form-data; name=\"picture[]\"; filename=\"a.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(png());
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		request("picture", "add", "multipart/form-data; boundary=" + b, body.toByteArray());
	}

	/** A 40 x 20 picture, as a camera would give one. */
	protected static byte[] png() {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
