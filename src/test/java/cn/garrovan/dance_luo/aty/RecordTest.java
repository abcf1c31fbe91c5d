/*
 * Adds two dance records for a new user by direct server calls, then checks the totals on
 * RecordTime and the day-by-day table on the RecordTab screen it opens.
 */
package cn.garrovan.dance_luo.aty;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.garrovan.dance_luo.AppTestBase;
import cn.garrovan.dance_luo.R;

import org.junit.Test;

public class RecordTest extends AppTestBase {

	static String row(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	@Test
	public void totalsThenDayByDayRecords() throws Exception {
		MainAty main = mainScreen(39.91, 116.40);
		// Totals: 3000 + 1000 = 4000 s, which is 66 minutes and shows as 1 hour 6 minutes. The
		// best score is 95.5, and 2.5 + 1.25 = 3.75 kcal, all on one day.
		call("energy", "add", me() + "&time=3000&score=70&energy=2.5");
		call("energy", "add", me() + "&time=1000&score=95.5&energy=1.25");
		click(main, R.id.zongji);
		RecordTime totals = opened(main, RecordTime.class);
		await(() -> text(totals.getWindow().getDecorView(), R.id.all_score).length() > 0);
		assertEquals("95.5", text(totals.getWindow().getDecorView(), R.id.max_high));
		assertEquals("1 小时6 分", text(totals.getWindow().getDecorView(), R.id.all_time));
		assertEquals("1 天", text(totals.getWindow().getDecorView(), R.id.all_day));
		assertEquals("3.75 千卡", text(totals.getWindow().getDecorView(), R.id.all_score));

		click(totals, R.id.time_record);
		RecordTab days = opened(totals, RecordTab.class);
		TableLayout table = days.findViewById(R.id.record_tab);
		await(() -> table.getChildCount() > 0);
		Time today = new Time();
		today.setToNow();
		// Three rows: a header for today's date, then one row for each record, with the later
		// record first.
		assertEquals(3, table.getChildCount());
		// Time.month counts from zero, hence the + 1; the day is padded to two digits.
		assertEquals((today.month + 1) + "." + String.format("%02d", today.monthDay), row(table, 0, 0));
		assertEquals("1000", row(table, 1, 0));
		assertEquals("95.5分", row(table, 1, 2));
		assertEquals("3000", row(table, 2, 0));
		assertEquals("70.0分", row(table, 2, 2));
	}
}
