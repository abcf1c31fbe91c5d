/*
 * Checks MainAty after a login. The three tab buttons must swap the shown fragment and their own
 * pictures. At start-up MainAty must take in the location fix, the user record from the server and
 * an offline record left in preferences. A request that fails must send the user to ErrorAty, and
 * the month chart must be fetched once the server answers again.
 */
package cn.garrovan.dance_luo.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import cn.garrovan.dance_luo.AppTestBase;
import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.app.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainTest extends AppTestBase {

	/**
	 * Two drawables loaded from the same resource share one ConstantState, so comparing them tells
	 * which picture the background was set from.
	 */
	static boolean shows(View view, int drawable) {
		return view.getBackground().getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
	}

	@Test
	public void theTabsSwapFragmentsAndButtonPictures() {
		MainAty main = mainScreen(39.91, 116.40);
		// The fragment in fg_layout at start is the dance one; team_fg and find_fg are MainAty
		// fields that can be read directly.
		Fragment dance = main.getSupportFragmentManager().findFragmentById(R.id.fg_layout);
		assertTrue(shows(main.findViewById(R.id.dance_bt), R.drawable.sy_02));
		// Each tap gives the pressed tab its plain picture and the tab it leaves the picture
		// ending in d, and hides the fragment shown before.
		click(main, R.id.team_bt);
		assertTrue(shows(main.findViewById(R.id.team_bt), R.drawable.sy_01));
		assertTrue(shows(main.findViewById(R.id.dance_bt), R.drawable.sy_02d));
		assertTrue(main.team_fg.isVisible() && dance.isHidden());
		click(main, R.id.find_bt);
		assertTrue(shows(main.findViewById(R.id.find_bt), R.drawable.sy_03));
		assertTrue(shows(main.findViewById(R.id.team_bt), R.drawable.sy_01d));
		assertTrue(main.find_fg.isVisible() && main.team_fg.isHidden());
		click(main, R.id.dance_bt);
		assertTrue(shows(main.findViewById(R.id.dance_bt), R.drawable.sy_02));
		assertTrue(dance.isVisible() && main.find_fg.isHidden());
	}

	@Test
	public void atStartTheFixTheServersUserRecordAndTheOfflineRecordAreTakenIn() throws Exception {
		setFix(31.23, 121.47);
		LoginAty login = logIn(newPhone());
		// The profile is changed on the server with the stored credentials before MainAty starts,
		// so the later wait proves the record was fetched rather than copied from login.
		call("user", "edit", stored(login) + "&nickname=dancer&age=60");
		// An unsent offline record: states true marks it, and its 120 seconds should reach the
		// server once MainAty starts.
		login.getSharedPreferences("record", Context.MODE_PRIVATE).edit().putBoolean("states", true)
				.putInt("time", 120).putFloat("score_num", 75f).putFloat("energy", 4.5f).commit();

		MainAty main = openMain(login).get();
		MyApplication app = (MyApplication) main.getApplication();
		assertEquals(31.23, app.getLat(), 1e-9);
		assertEquals(121.47, app.getLon(), 1e-9);
		await(() -> "dancer".equals(app.getUserDate().getNickname()) && app.getUserDate().getAge() == 60);
		SharedPreferences record = main.getSharedPreferences("record", Context.MODE_PRIVATE);
		// A finished upload clears the flag and zeroes the time, and the server's total then holds
		// the 120 seconds.
		await(() -> !record.getBoolean("states", true));
		assertEquals(0, record.getInt("time", -1));
		assertEquals("已将上一次的数据上传", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(120, call("energy", "info", me()).getInt("sum_time"));
	}

	@Test
	public void aFailedRequestOpensErrorAtyAndTheChartIsFetchedAgainOnceTheServerAnswers() {
		LoginAty login = logIn(newPhone());
		SharedPreferences user = login.getSharedPreferences("user", Context.MODE_PRIVATE);
		String token = user.getString("token", "");
		// A wrong token makes MainAty's first request fail, which opens ErrorAty and leaves the
		// chart empty.
		user.edit().putString("token", "stale").commit();
		ActivityController<MainAty> main = Robolectric.buildActivity(MainAty.class,
				shadowOf(login).getNextStartedActivity()).setup();
		await(() -> ErrorAty.class.getName().equals(nextScreen(main.get())));
		ViewGroup chart = main.get().findViewById(R.id.record_tab3);
		assertEquals(0, chart.getChildCount());

		// MainAty is paused while ErrorAty shows, and the right token is put back in the app's
		// user so the retry can pass.
		main.pause();
		((MyApplication) main.get().getApplication()).getUserDate().setToken(token);
		ActivityController<ErrorAty> error = Robolectric.buildActivity(ErrorAty.class).setup();
		// Tapping the error view only closes ErrorAty; resuming MainAty is what fetches the chart
		// again.
		click(error.get(), R.id.error);
		assertTrue(error.get().isFinishing());
		error.pause();
		main.resume();
		await(() -> chart.getChildCount() == 30);
		// once it went through, the fetch is not repeated at each return to the screen
		View day = chart.getChildAt(0);
		// If a resume fetched again, the chart would be rebuilt and its first day view replaced,
		// failing the assertSame below.
		main.pause().resume();
		// Waits a second of real time while idling the looper, long enough for any fetch to
		// answer.
		long end = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > end);
		assertSame(day, chart.getChildAt(0));
	}

	/**
	 * Null while MainAty has started nothing, so await can poll it until ErrorAty appears.
	 */
	static String nextScreen(MainAty main) {
		android.content.Intent next = shadowOf(main).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}
}
