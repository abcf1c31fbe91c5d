/*
 * Opens the profile screen Privader by tapping the word laid over MainAty's picture, and checks
 * that it shows the new user. A weight that is not an integer must be refused before any call, and
 * a valid edit must reach the server. A MainAty started afresh must then show the kept values.
 */
package cn.garrovan.dance_luo.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.garrovan.dance_luo.AppTestBase;
import cn.garrovan.dance_luo.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PrivaderTest extends AppTestBase {

	@Test
	public void theProfileShowsTheUserAndEditsAreSentAndKept() throws Exception {
		String phone = newPhone();
		LoginAty login = logIn(phone);
		MainAty main = openMain(login).get();
		// user/info takes id where the other calls take uid, so only the first field is renamed.
		String info = me().replaceFirst("^uid", "id");
		tapWordOn(main.findViewById(R.id.pvd_iv), "我的");
		Privader profile = opened(main, Privader.class);
		View page = profile.getWindow().getDecorView();
		assertEquals(phone, text(page, R.id.tel_num));
		// A new user's age shows as 0.
		assertEquals("0", text(page, R.id.age));

		((TextView) page.findViewById(R.id.nickname)).setText("红姐");
		((RadioButton) page.findViewById(R.id.is_women)).setChecked(true);
		((TextView) page.findViewById(R.id.weight)).setText("5x");
		// The weight 5x is not an integer, so the edit is refused on the device and nothing is
		// sent.
		click(profile, R.id.edit);
		assertEquals("年龄、体重、身高请填写整数", ShadowToast.getTextOfLatestToast());
		// The server still has the default nickname: 舞友 followed by the last four digits of the
		// eleven-digit number.
		assertEquals("舞友" + phone.substring(7), call("user", "info", info).getString("nickname"));

		((TextView) page.findViewById(R.id.age)).setText("58");
		((TextView) page.findViewById(R.id.weight)).setText("55");
		((TextView) page.findViewById(R.id.height)).setText("160");
		((TextView) page.findViewById(R.id.adress)).setText("东城区");
		click(profile, R.id.edit);
		await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject record = call("user", "info", info);
		assertEquals("红姐", record.getString("nickname"));
		// Ticking is_women is sent as sex 2.
		assertEquals(2, record.getInt("sex"));
		assertEquals(58, record.getInt("age"));
		assertEquals("东城区", record.getString("address"));

		// the app started anew reads the user from its preferences
		MainAty again = Robolectric.setupActivity(MainAty.class);
		// Clicking pvd_iv directly, without tapping the word, opens Privader as well.
		again.findViewById(R.id.pvd_iv).performClick();
		View shown = opened(again, Privader.class).getWindow().getDecorView();
		assertEquals("红姐", text(shown, R.id.nickname));
		assertTrue(((RadioButton) shown.findViewById(R.id.is_women)).isChecked());
		assertEquals("55", text(shown, R.id.weight));
		assertEquals("160", text(shown, R.id.height));
		assertEquals("东城区", text(shown, R.id.adress));
	}
}
