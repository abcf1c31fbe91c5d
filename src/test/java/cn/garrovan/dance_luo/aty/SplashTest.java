/*
 * Checks FirstAty. After two seconds it opens LoginAty, or MainAty once StartStatus/state is true,
 * and then finishes. When it comes back without an active network it offers a settings dialog; on
 * Wi-Fi it toasts the link and goes on to LoginAty.
 */
package cn.garrovan.dance_luo.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import cn.garrovan.dance_luo.AppTestBase;
import cn.garrovan.dance_luo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTestBase {

	@Test
	public void splashOpensLoginOnFirstRunAndMainOnceLoggedIn() {
		FirstAty first = Robolectric.setupActivity(FirstAty.class);
		// At 1900 ms nothing has started yet; the next 100 ms reaches the 2-second mark.
		idleFor(1900);
		assertEquals(null, shadowOf(first).getNextStartedActivity());
		idleFor(100);
		opened(first, LoginAty.class);
		assertTrue(first.isFinishing());

		// The flag a login sets; with it the splash skips the login screen.
		first.getSharedPreferences("StartStatus", Context.MODE_PRIVATE).edit().putBoolean("state", true).commit();
		FirstAty again = Robolectric.setupActivity(FirstAty.class);
		idleFor(2000);
		assertEquals(MainAty.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnTheSplashWithoutNetworkOffersSettingsElseGoesOn() {
		ActivityController<FirstAty> controller = Robolectric.buildActivity(FirstAty.class).setup();
		FirstAty first = controller.get();
		ConnectivityManager manager = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network check runs when the screen comes back, so the lifecycle is cycled after the
		// network is removed.
		shadowOf(manager).setActiveNetworkInfo(null);
		controller.pause().stop().restart();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("退出", text(dialog.getWindow().getDecorView(), R.id.tv_cancel_net));
		// The ok button opens the system settings and dismisses the dialog.
		dialog.getWindow().findViewById(R.id.tv_ok_net).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(first).getNextStartedActivity().getAction());
		assertTrue(!dialog.isShowing());

		ActivityController<FirstAty> online = Robolectric.buildActivity(FirstAty.class).setup();
		// With a connected Wi-Fi network the same cycle gives a toast and the usual move to
		// LoginAty.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		online.pause().stop().restart();
		assertEquals("已通过WIFI连接网络！", ShadowToast.getTextOfLatestToast());
		opened(online.get(), LoginAty.class);
		assertTrue(online.get().isFinishing());
	}
}
