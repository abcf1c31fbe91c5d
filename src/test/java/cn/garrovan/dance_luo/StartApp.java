package cn.garrovan.dance_luo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.garrovan.dance_luo.aty.FirstAty;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the launcher FirstAty, then, once its 2-second
 * splash has passed, the screen it opens. Run with `mvn -q test -Dtest=StartApp` while
 * stubs/server/DanceServer.java is up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity splash = Robolectric.setupActivity(FirstAty.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity opened = Robolectric.buildActivity(screen, next).setup().get();
		System.out.println("FirstAty opened " + opened.getClass().getSimpleName());
	}
}
