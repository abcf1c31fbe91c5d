/*
 * Exercises MainAty's dance session. Accelerometer readings, or counters written straight into
 * MainAty's fields, become a time, score and energy text when stop is tapped. The record is then
 * uploaded, or kept in preferences when offline. The tests also check that the session's threads
 * end when the app closes and that the month chart marks today. session() taps start, overwrites
 * all_time, move_time, score and max_score, taps stop and returns the result text.
 */
package cn.garrovan.dance_luo.fg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.garrovan.dance_luo.AppTestBase;
import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.aty.LoginAty;
import cn.garrovan.dance_luo.aty.MainAty;
import cn.garrovan.dance_luo.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class DanceTest extends AppTestBase {

	static void goOffline(MainAty main) {
		// With no active network the upload after stop fails and the record goes to preferences.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Taps start, then stop, with the session's counters as the readings left them. */
	static String session(MainAty main, int seconds, int scored, float energy) {
		click(main, R.id.start);
		// These fields are set between start and stop, so stop reads them instead of counts driven
		// by the sensor.
		main.all_time = seconds;
		main.move_time = scored;
		main.score = energy;
		main.max_score = 0.0875f;
		click(main, R.id.shall);
		return text(main.findViewById(R.id.start), R.id.sorce);
	}

	@Test
	public void aDanceIsScoredFromTheAccelerometerShownAndUploaded() throws Exception {
		MainAty main = mainScreen(39.91, 116.40);
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the dance is tapped, so the session finds it when it
		// starts listening.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ImageView picture = main.findViewById(R.id.bg_img);
		tapWordOn(picture, "跳舞");
		assertNotNull(picture.getAnimation());
		// Readings go out until move_time reaches 3 scored seconds; the sleep lets the session's
		// thread count seconds in real time.
		while (main.move_time < 3) {
			// |x|+|y|+|z| = 30: intensity (30 - 17) / 7.8 = 1.67 every second
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { 10, -10, 10 }).build());
			Thread.sleep(50);
		}
		click(main, R.id.shall);
		// The time may read 3 or 4 seconds, since the real clock can pass another tick before stop
		// is tapped.
		TextView result = main.findViewById(R.id.sorce);
		// 0.0758 kcal a second, summed and rounded to 0.24; a 3-second session is capped at 80
		assertTrue(result.getText().toString(), result.getText().toString().matches("00:00:0[34]\n80.0分\n0.24千卡"));
		View stop = main.findViewById(R.id.shall);
		assertTrue(stop.getBackground().getConstantState() == main.getResources().getDrawable(R.drawable.sy_26).getConstantState());
		// After a successful upload both counters return to zero.
		await(() -> main.all_time == 0 && main.move_time == 0);
		JSONObject totals = call("energy", "info", me());
		assertEquals("80.0", totals.getString("max_score"));
		assertEquals(3, totals.getInt("sum_time"));
		assertEquals(0.24, totals.getDouble("sum_energy"), 1e-6);
		// the chart is drawn anew with the new record, not added to
		ViewGroup dates = main.findViewById(R.id.record_tab3);
		await(() -> dates.getChildCount() == 30);
		// A further half second shows that no second set of 30 bars was appended.
		idleFor(500);
		assertEquals(30, dates.getChildCount());

		// A second tap on stop hides the result and shows the picture again.
		click(main, R.id.shall);
		assertEquals(View.INVISIBLE, result.getVisibility());
		assertEquals(View.VISIBLE, picture.getVisibility());
	}

	@Test
	public void closingTheAppDuringADanceEndsItsThreadsWithoutACrash() throws Exception {
		ActivityController<MainAty> main = openMain(logIn(newPhone()));
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on the session's own threads go to the default handler, so it is swapped for
		// one that collects them and restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			click(main.get(), R.id.start);
			main.pause().stop().destroy();
			// This gives 1.5 s of real time for the threads to notice the destroy and exit.
			Thread.sleep(1500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
		// is_time false shows that the timing loop was told to stop.
		assertFalse(main.get().is_time);
	}

	@Test
	public void offlineSessionsAreSummedIntoTheSavedRecordWithTheCapsOfEachSession() {
		MainAty main = mainScreen(39.91, 116.40);
		goOffline(main);
		// 3.5 kcal over 40 scored seconds: exactly 100
		assertEquals("00:00:50\n100.0分\n3.5千卡", session(main, 50, 40, 3.5f));
		// The score compares energy per scored second with max_score: 3.5 / 40 = 0.0875, the
		// max_score session sets, which gives 100. Offline, stop also toasts that the upload
		// failed.
		assertEquals("上传失败，你的网络未连接", ShadowToast.getTextOfLatestToast());
		click(main, R.id.shall);
		// 4.5 kcal over 60 seconds in all gives 85.7, held to 80 as this session lasted 20 s
		session(main, 25, 20, 1f);
		// The second session is added to the saved one: 50 + 25 = 75 s in all, 40 + 20 = 60
		// scored, 3.5 + 1 = 4.5 kcal.
		SharedPreferences record = main.getSharedPreferences("record", Context.MODE_PRIVATE);
		assertTrue(record.getBoolean("states", false));
		assertEquals(75, record.getInt("all_time", 0));
		assertEquals(60, record.getInt("time", 0));
		assertEquals(4.5f, record.getFloat("energy", 0), 1e-6);
		assertEquals(80f, record.getFloat("score_num", 0), 1e-6);
		// all_time is reset even when the record is only saved on the device.
		assertEquals(0, main.all_time);
	}

	@Test
	public void theScoreIsCappedAt100PastThirtySecondsAnd80Within() {
		MainAty main = mainScreen(39.91, 116.40);
		goOffline(main);
		// 9 kcal over 31 scored seconds is far above max_score, and more than 30 scored seconds
		// lets the score be held at 100.
		assertEquals("00:00:40\n100.0分\n9.0千卡", session(main, 40, 31, 9f));
		click(main, R.id.shall);
		// The same energy over exactly 30 scored seconds is held at 80, because the 100 cap needs
		// more than 30.
		assertEquals("00:00:40\n80.0分\n9.0千卡", session(main, 40, 30, 9f));
		click(main, R.id.shall);
		// With no scored seconds the score shows as 0.0.
		assertEquals("00:00:10\n0.0分\n0.0千卡", session(main, 10, 0, 0f));
	}

	@Test
	public void theMonthChartShowsEachDaysBestScoreScrolledToToday() throws Exception {
		LoginAty login = logIn(newPhone());
		String me = stored(login);
		// Two records today with scores 60 and 90; the chart keeps each day's best.
		call("energy", "add", me + "&time=60&score=60&energy=1");
		call("energy", "add", me + "&time=60&score=90&energy=2");
		MainAty main = openMain(login).get();
		Time today = new Time();
		today.setToNow();
		ViewGroup bars = main.findViewById(R.id.record_tab1);
		for (int day = 1; day <= 30; day++) {
			TextView bar = (TextView) bars.getChildAt(day - 1);
			// Today's bar has a 45 dp minimum height and a background; every other day has 50 dp
			// and no background.
			int height = Util.dip2px(main, day == today.monthDay ? 45 : 50);
			assertEquals("day " + day, height, bar.getMinHeight());
			assertEquals(day == today.monthDay, bar.getBackground() != null);
		}
		// Once the layout settles, the scroll view has moved right toward today.
		idleFor(300);
		HorizontalScrollView scroll = main.findViewById(R.id.horizontalScrollView1);
		assertTrue(scroll.getScrollX() > 0);
	}
}
