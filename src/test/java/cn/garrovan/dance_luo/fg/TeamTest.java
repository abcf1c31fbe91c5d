/*
 * Robolectric tests for the main screen's team tab and the screens it opens, CreateTeam and
 * Remember, checked against the server through AppTestBase's call helper. list and cell read the
 * tab's single list view, building a row from the adapter for any position; dialogText and
 * tapAnswer find the app's answer dialog among all dialogs shown so far by its dialog_tv view.
 * Tests cover nearby teams, the city ranking, the city label, joining, creating, and a member's
 * view of their team with quitting.
 */
package cn.garrovan.dance_luo.fg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.garrovan.dance_luo.AppTestBase;
import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.adapter.ListViewAdapter;
import cn.garrovan.dance_luo.adapter.RankListViewAdapter;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.aty.CreateTeam;
import cn.garrovan.dance_luo.aty.ErrorAty;
import cn.garrovan.dance_luo.aty.LoginAty;
import cn.garrovan.dance_luo.aty.MainAty;
import cn.garrovan.dance_luo.aty.Remember;
import cn.garrovan.dance_luo.bean.UserDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TeamTest extends AppTestBase {

	static ListView list(MainAty main) {
		return main.findViewById(R.id.fg1_listview);
	}

	/**
	 * Rows are built fresh from the adapter, so positions past the visible part of the list can
	 * still be read.
	 */
	static String cell(ListView list, int position, int id) {
		ListAdapter adapter = list.getAdapter();
		return text(adapter.getView(position, null, list), id);
	}

	/** The text of the answer dialog shown last, or null. */
	static String dialogText() {
		// Every dialog shown during the test is scanned in order and the last one holding
		// dialog_tv wins, so the newest answer is read even while older dialogs stay listed.
		TextView answer = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View tv = dialog.getWindow().findViewById(R.id.dialog_tv);
			answer = tv == null ? answer : (TextView) tv;
		}
		return answer == null ? null : answer.getText().toString();
	}

	static void tapAnswer() {
		// Taps the answer text only in dialogs still showing, so dismissed answers are left alone.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View tv = dialog.getWindow().findViewById(R.id.dialog_tv);
			if (tv != null && dialog.isShowing()) {
				tv.performClick();
			}
		}
	}

	@Test
	public void nearbyTeamsComeNearestFirstPullDownRefreshesAndPullUpPages() throws Exception {
		// Team i sits i × 0.01° of latitude north of the user, so harbin1 is nearest and harbin10
		// the tenth; with ten per page, harbin11 waits for the next page.
		for (int i = 1; i <= 11; i++) {
			otherTeam("harbin" + i, 45.75 + i * 0.01, 126.63);
		}
		MainAty main = mainScreen(45.75, 126.63);
		click(main, R.id.team_bt);
		ListView list = list(main);
		await(() -> list.getAdapter() instanceof ListViewAdapter);
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			assertEquals("harbin" + (i + 1), cell(list, i, R.id.team_name));
		}
		// Each seeded team is expected to hold just one member.
		assertEquals("1", cell(list, 0, R.id.people_num1));

		// harbin0 is placed at the user's own position, so after the pull-down refresh it takes
		// the first row.
		otherTeam("harbin0", 45.75, 126.63);
		View pullView = main.findViewById(R.id.main_pull_refresh_view);
		pull(pullView, 50, 350);
		await(() -> "刷新完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("harbin0", cell(list, 0, R.id.team_name));
		// the header is put away once the load is sent
		idleFor(10);
		// The header is the pull view's first child; a bottom at or above 0 means it is scrolled
		// out of sight.
		assertTrue(((ViewGroup) pullView).getChildAt(0).getBottom() <= 0);

		// The server's count is the target: the loop pulls up from the last row until the list
		// holds that many, with no toast allowed before the end, for example 12 seeded here plus
		// any teams other tests left.
		int total = call("team", "index", me() + "&lat=0&lon=0&page=1&pagesize=10").getInt("count");
		ShadowToast.reset();
		while (list.getAdapter().getCount() < total) {
			int shown = list.getAdapter().getCount();
			list.setSelection(shown - 1);
			idleFor(10);
			pull(pullView, 350, 50);
			await(() -> list.getAdapter().getCount() > shown);
			assertEquals(null, ShadowToast.getTextOfLatestToast());
		}
		// Position 10 is the eleventh row, harbin10, since harbin0 has taken the front.
		assertEquals("harbin10", cell(list, 10, R.id.team_name));
		list.setSelection(total - 1);
		idleFor(10);
		// One more pull from the last row yields the no-more-content toast and leaves the count
		// unchanged.
		pull(pullView, 350, 50);
		await(() -> "已经没有更多内容了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(total, list.getAdapter().getCount());

		// a refresh that the server does not answer in time opens the error screen
		list.setSelection(0);
		idleFor(10);
		// Holding the server's lock through the await keeps the refresh unanswered, so the error
		// screen's start is seen before the lock is released.
		synchronized (server) {
			pull(pullView, 50, 350);
			await(() -> shadowOf(main).peekNextStartedActivity() != null);
		}
		assertEquals(ErrorAty.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCityRankingListsTeamsByEnergyAndPullDownRefreshesIt() throws Exception {
		// Energy of 100000 for rankLow and 200000 for rankHigh puts rankHigh first, shown with two
		// decimals as 200000.00.
		JSONObject low = otherTeam("rankLow", 23.13, 113.26);
		JSONObject high = otherTeam("rankHigh", 23.13, 113.26);
		call("energy", "add", "uid=" + low.getInt("id") + "&token=" + low.getString("token") + "&time=60&score=50&energy=100000");
		call("energy", "add", "uid=" + high.getInt("id") + "&token=" + high.getString("token") + "&time=60&score=50&energy=200000");
		MainAty main = mainScreen(23.13, 113.26);
		click(main, R.id.team_bt);
		click(main, R.id.cityrank_fg1_tv);
		ListView list = list(main);
		await(() -> list.getAdapter() instanceof RankListViewAdapter);
		assertEquals("1", cell(list, 0, R.id.team_rank));
		assertEquals("rankHigh", cell(list, 0, R.id.teamname));
		assertEquals("200000.00", cell(list, 0, R.id.team_energy));
		assertEquals("2", cell(list, 1, R.id.team_rank));
		assertEquals("rankLow", cell(list, 1, R.id.teamname));

		// Another 150000 lifts rankLow to 250000, above rankHigh's 200000, so after the refresh it
		// is first.
		call("energy", "add", "uid=" + low.getInt("id") + "&token=" + low.getString("token") + "&time=60&score=50&energy=150000");
		pull(main.findViewById(R.id.main_pull_refresh_view), 50, 350);
		await(() -> "刷新完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("rankLow", cell(list, 0, R.id.teamname));
		assertEquals("250000.00", cell(list, 0, R.id.team_energy));
	}

	@Test
	public void theCityLabelShowsTheCityOfTheFixAndATapFindsItAgain() {
		// The city comes from the fix at 31.23, 121.47 and is saved under "city" in the "user"
		// preferences; changing the app's stored coordinates and tapping the label looks the city
		// up again.
		MainAty main = mainScreen(31.23, 121.47);
		click(main, R.id.team_bt);
		TextView loc = main.findViewById(R.id.loc);
		await(() -> "上海市".equals(loc.getText().toString()));
		assertEquals("上海市", main.getSharedPreferences("user", Context.MODE_PRIVATE).getString("city", null));
		((MyApplication) main.getApplication()).setLat(39.91);
		((MyApplication) main.getApplication()).setLon(116.40);
		click(main, R.id.loc);
		await(() -> "北京市".equals(loc.getText().toString()));
	}

	@Test
	public void joiningATeamShowsTheAnswerAndTurnsTheButtonIntoMyTeam() throws Exception {
		otherTeam("wuhanJoin", 30.5928, 114.3055);
		MainAty main = mainScreen(30.5928, 114.3055);
		click(main, R.id.team_bt);
		ListView list = list(main);
		await(() -> list.getAdapter() instanceof ListViewAdapter && list.getChildCount() > 0);
		assertEquals("wuhanJoin", text(list.getChildAt(0), R.id.team_name));
		// The first row is the seeded wuhanJoin team; joining shows the answer in a dialog,
		// relabels the create button as my team, sets create_tv_num to 2 and stores a team id on
		// the user.
		list.getChildAt(0).findViewById(R.id.join_team).performClick();
		await(() -> dialogText() != null);
		assertEquals("加入成功", dialogText());
		assertEquals("我的队伍", text(main.findViewById(R.id.fg_layout), R.id.create_fg1_tv));
		assertEquals(main.team_fg.create_tv_num, 2);
		assertTrue(((MyApplication) main.getApplication()).getUserDate().getTeam_id().length() > 0);

		// A second join by a user already in a team gets the already-joined answer.
		list.getChildAt(0).findViewById(R.id.join_team).performClick();
		await(() -> "你已经加入了队伍".equals(dialogText()));
	}

	@Test
	public void creatingATeamRefusesAShortNamePrefixesTheRoadAndReloadsTheList() throws Exception {
		ActivityController<MainAty> controller = openMain(logIn(newPhone()));
		MainAty main = controller.get();
		((MyApplication) main.getApplication()).setLat(39.91);
		((MyApplication) main.getApplication()).setLon(116.40);
		click(main, R.id.team_bt);
		click(main, R.id.create_fg1_tv);
		CreateTeam create = opened(main, CreateTeam.class);
		((TextView) create.findViewById(R.id.name_team)).setText("红");
		click(create, R.id.send_create);
		assertEquals("队伍名不能少于俩字...", ShadowToast.getTextOfLatestToast());

		// addre is the private field the road lookup fills; waiting on it by reflection makes the
		// next send carry the road.
		await(() -> ReflectionHelpers.getField(create, "addre") != null);
		((TextView) create.findViewById(R.id.name_team)).setText("红星队");
		click(create, R.id.send_create);
		await(() -> dialogText() != null);
		assertEquals("创建成功", dialogText());
		JSONArray teams = call("team", "index", me() + "&lat=39.91&lon=116.40&page=1&pagesize=10").getJSONArray("list");
		// Read back from the server's team index at the same coordinates, the name carries the
		// road and a space before the typed text, and the dance is 广场舞.
		assertEquals("东长安街 红星队", teams.getJSONObject(0).getString("name"));
		assertEquals("广场舞", teams.getJSONObject(0).getString("dance"));

		// Main is paused while CreateTeam is in front; tapping the answer finishes CreateTeam, and
		// once the user's team id is set, resuming main reloads the list with the new team first
		// and the button as my team.
		controller.pause();
		tapAnswer();
		assertTrue(create.isFinishing());
		await(() -> ((MyApplication) main.getApplication()).getUserDate().getTeam_id().length() > 0);
		controller.resume();
		ListView list = list(main);
		await(() -> list.getAdapter().getCount() > 0 && "东长安街 红星队".equals(cell(list, 0, R.id.team_name)));
		assertEquals("我的队伍", text(main.findViewById(R.id.fg_layout), R.id.create_fg1_tv));
	}

	@Test
	public void aTeamSentBeforeTheRoadIsFoundIsNamedAsTyped() throws Exception {
		MainAty main = mainScreen(39.91, 116.40);
		click(main, R.id.team_bt);
		click(main, R.id.create_fg1_tv);
		// the server is held up, so the road is not known when the team is sent
		synchronized (server) {
			CreateTeam create = opened(main, CreateTeam.class);
			((TextView) create.findViewById(R.id.name_team)).setText("白鹭队");
			click(create, R.id.send_create);
		}
		await(() -> "创建成功".equals(dialogText()));
		UserDate user = ((MyApplication) main.getApplication()).getUserDate();
		// The team's name is read back from the server through the user's team id and must equal
		// the typed text with no road before it.
		String teamId = call("user", "info", "id=" + user.getId() + "&token=" + user.getToken()).getString("team_id");
		assertEquals("白鹭队", call("team", "info", me() + "&team_id=" + teamId).getString("name"));
	}

	@Test
	public void myTeamShowsItsMembersAndTheUserCanQuit() throws Exception {
		// The founder has 10 energy and the new member 3, so the member list ranks the founder
		// first with 10.00 and the user second with 3.00, rank 2, in a team of 2.
		JSONObject lead = otherTeam("myTeam", 30.657, 104.066);
		call("energy", "add", "uid=" + lead.getInt("id") + "&token=" + lead.getString("token") + "&time=60&score=50&energy=10");
		String teamId = teamOf(lead);
		LoginAty login = logIn(newPhone());
		String me = stored(login);
		call("member", "add", me + "&team_id=" + teamId);
		call("energy", "add", me + "&time=60&score=50&energy=3");
		MainAty main = openMain(login).get();
		await(() -> teamId.equals(((MyApplication) main.getApplication()).getUserDate().getTeam_id()));
		click(main, R.id.team_bt);
		assertEquals("我的队伍", text(main.findViewById(R.id.fg_layout), R.id.create_fg1_tv));
		click(main, R.id.create_fg1_tv);
		Remember team = opened(main, Remember.class);
		View page = team.getWindow().getDecorView();
		ListView members = team.findViewById(R.id.member);
		await(() -> members.getAdapter() != null);
		assertEquals("myTeam", text(page, R.id.team_name));
		assertEquals("2", text(page, R.id.num));
		assertEquals(lead.getString("nickname"), text(page, R.id.lead1));
		assertEquals("dance", text(page, R.id.dance1));
		assertEquals("第2名", text(page, R.id.rank));
		assertEquals("1", cell(members, 0, R.id.my_num));
		assertEquals(lead.getString("nickname"), cell(members, 0, R.id.my_name));
		assertEquals("10.00", cell(members, 0, R.id.my_energy));
		assertEquals("2", cell(members, 1, R.id.my_num));
		assertEquals(login.getSharedPreferences("user", Context.MODE_PRIVATE).getString("nickname", null),
				text(page, R.id.my_data));
		assertEquals("3.00", text(page, R.id.myenergy));
		assertEquals("2", text(page, R.id.myrank));

		// Quitting answers 已退出 plus the team name, empties the stored team id, sets is_reShowImg
		// and leaves 1 member on the server; tapping the answer then finishes Remember and sets
		// is_freshTeam.
		click(team, R.id.tuichu);
		await(() -> dialogText() != null);
		assertEquals("已退出myTeam", dialogText());
		MyApplication app = (MyApplication) main.getApplication();
		assertEquals("", app.getUserDate().getTeam_id());
		assertTrue(app.isIs_reShowImg());
		assertEquals(1, call("team", "info", me + "&team_id=" + teamId).getInt("people_number"));
		tapAnswer();
		assertTrue(team.isFinishing() && app.isIs_freshTeam());
	}
}
