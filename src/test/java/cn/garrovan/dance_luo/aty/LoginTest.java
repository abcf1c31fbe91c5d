/*
 * Drives LoginAty under Robolectric against the in-JVM server. It checks the send-code button's
 * number check and countdown, and an incoming SMS filling in the code. It also checks that a full
 * login stores the user and opens MainAty, each refusal toast shown before login, and the
 * agreement link. Codes are read from server.codes, so each test works with a fresh number from
 * newPhone().
 */
package cn.garrovan.dance_luo.aty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import cn.garrovan.dance_luo.AppTestBase;
import cn.garrovan.dance_luo.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends AppTestBase {

	/** An SMS-DELIVER PDU from 10690000 carrying the text in UCS-2, as the radio hands it on. */
	static byte[] smsPdu(String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Big-endian UTF-16 gives the UCS-2 bytes the comment names, two for each character of
		// this text.
		byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
		// The last header entry is the text's byte count; write(int) keeps only the low eight
		// bits, so the count is right only for texts of up to 255 bytes.
		for (int b : new int[] { 0x00, 0x04, 0x08, 0x81, 0x01, 0x96, 0x00, 0x00, 0x00, 0x08,
				0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00, ud.length }) {
			pdu.write(b);
		}
		pdu.write(ud, 0, ud.length);
		return pdu.toByteArray();
	}

	@Test
	public void sendingACodeRefusesABadNumberCountsDownAndTheSmsFillsTheCode() {
		LoginAty login = Robolectric.setupActivity(LoginAty.class);
		TextView number = login.findViewById(R.id.num_ev);
		// Seven digits fail the number check on the device: the toast comes at once, with no
		// server call, and the field is cleared.
		number.setText("1234567");
		click(login, R.id.send_num_bt);
		assertEquals("请输入正确的手机号码..", ShadowToast.getTextOfLatestToast());
		assertEquals("", number.getText().toString());

		String phone = newPhone();
		number.setText(phone);
		click(login, R.id.send_num_bt);
		await(() -> "验证码已发送...".equals(ShadowToast.getTextOfLatestToast()));
		// One tick after the code is sent the button reads 59; a second press while the countdown
		// runs gives the wait toast instead of a new request.
		await(() -> "59".equals(text(login.getWindow().getDecorView(), R.id.time_bt)));
		click(login, R.id.send_num_bt);
		assertEquals("正在验证，请稍后..", ShadowToast.getTextOfLatestToast());

		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The SMS wraps the code the server issued for this number in other text, so the field
		// matches only if the receiver pulls the digits out.
		sms.putExtra("pdus", new Object[] { smsPdu("【广场舞】验证码" + server.codes.get(phone) + "，5分钟内有效") });
		sms.putExtra("format", "3gpp");
		login.sendBroadcast(sms);
		await(() -> server.codes.get(phone).equals(text(login.getWindow().getDecorView(), R.id.back_num_ev)));
	}

	@Test
	public void theRightCodeStoresTheUserAndOpensTheMainScreen() {
		String phone = newPhone();
		LoginAty login = logIn(phone);
		// logIn has already waited for LoginAty to finish; these are the values it left in its
		// preferences.
		SharedPreferences user = login.getSharedPreferences("user", Context.MODE_PRIVATE);
		assertEquals(phone, user.getString("username", null));
		// A new user has no team, so team_id is stored as an empty string rather than left absent.
		assertEquals("", user.getString("team_id", null));
		assertTrue(user.getInt("id", 0) > 0);
		assertTrue(user.getString("token", "").length() > 0);
		// StartStatus/state is the flag FirstAty reads to go straight to MainAty, as SplashTest
		// shows.
		assertTrue(login.getSharedPreferences("StartStatus", Context.MODE_PRIVATE).getBoolean("state", false));
		assertEquals(MainAty.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginIsRefusedUntilEveryCheckPasses() {
		LoginAty login = Robolectric.setupActivity(LoginAty.class);
		TextView number = login.findViewById(R.id.num_ev);
		TextView code = login.findViewById(R.id.back_num_ev);
		// The checks come in a fixed order: agreement ticked, a code asked for, fields filled,
		// number valid, and then the server's answer.
		click(login, R.id.login_bt);
		assertEquals("请先阅读用户协议", ShadowToast.getTextOfLatestToast());
		login.findViewById(R.id.is_ok).performClick();
		click(login, R.id.login_bt);
		assertEquals("请先获取验证码..", ShadowToast.getTextOfLatestToast());

		String phone = newPhone();
		number.setText(phone);
		click(login, R.id.send_num_bt);
		await(() -> "验证码已发送...".equals(ShadowToast.getTextOfLatestToast()));
		click(login, R.id.login_bt);
		assertEquals("手机号或者验证码不能为空..", ShadowToast.getTextOfLatestToast());

		// Picks a six-digit code that is sure to differ from the real one, whatever the real one
		// is.
		code.setText("000000".equals(server.codes.get(phone)) ? "111111" : "000000");
		// Swapping the leading 1 for 2 keeps eleven digits but fails the number check, which
		// clears the field before any server call.
		number.setText("2" + phone.substring(1));
		click(login, R.id.login_bt);
		assertEquals("请输入正确的手机号码..", ShadowToast.getTextOfLatestToast());
		assertEquals("", number.getText().toString());

		number.setText(phone);
		click(login, R.id.login_bt);
		// With the right number and a wrong code the server refuses; the code field is emptied and
		// no token is stored.
		await(() -> "登陆失败，验证码错误....".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", code.getText().toString());
		assertFalse(login.isFinishing());
		assertNull(login.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", null));
		// the countdown runs on after a wrong code, so a new code can be asked for when it ends
		int left = ReflectionHelpers.getField(login, "i");
		// The countdown field holds the seconds left, so two ticks later the button must show that
		// value minus 2.
		await(() -> ("" + (left - 2)).equals(text(login.getWindow().getDecorView(), R.id.time_bt)));
	}

	@Test
	public void theAgreementOpensFromTheLinkWhileUntickedAndItsBarClosesIt() {
		LoginAty login = Robolectric.setupActivity(LoginAty.class);
		login.findViewById(R.id.is_ok).performClick();
		// With the box ticked the link opens nothing; only after the second click unticks it does
		// ContentAty open.
		click(login, R.id.content);
		assertNull(shadowOf(login).getNextStartedActivity());
		login.findViewById(R.id.is_ok).performClick();
		click(login, R.id.content);
		ContentAty content = opened(login, ContentAty.class);
		click(content, R.id.go_back12);
		assertTrue(content.isFinishing());
	}
}
