/*
 * Listens for incoming SMS, joins the bodies of all parts into one text, and posts the first 4 to
 * 6 digit run to the handler it was built with.
 */
package cn.garrovan.dance_luo.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 收到短信时取出其中的验证码（第一串4到6位数字），以what为1的Message交给登录界面
 */
public class SmsReceiver extends BroadcastReceiver {
	/**
	 * The lookarounds reject runs inside longer numbers: "code 58213." yields "58213", while
	 * "1234567" yields nothing.
	 */
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");
	private Handler handler;

	public SmsReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		Object[] pdus = (Object[]) bundle.get("pdus");
		// The format extra tells createFromPdu how the raw parts are encoded.
		String format = bundle.getString("format");
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			body.append(SmsMessage.createFromPdu((byte[]) pdu, format).getMessageBody());
		}
		Matcher matcher = CODE.matcher(body);
		if (matcher.find()) {
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = matcher.group();
			handler.sendMessage(msg);
		}
	}
}
