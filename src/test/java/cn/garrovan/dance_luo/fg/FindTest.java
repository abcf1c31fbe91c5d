/*
 * Robolectric tests for the main screen's find tab and the screens it leads to, driven through
 * AppTestBase's helpers and checked against the server with its call helper. inTeam seeds a
 * founder's team, logs a new user in, joins them to it and opens the tab. grid and shows then read
 * the shared picture grid and which heart drawable a cell holds. The tests cover paging and
 * refreshing my team's and other teams' pictures, praising, the empty and left-team cases, the
 * full-screen viewer's fit, drag and pinch, and uploading from the album and camera through
 * PostPic.
 */
package cn.garrovan.dance_luo.fg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.garrovan.dance_luo.AppTestBase;
import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.adapter.MyTeamAdapter;
import cn.garrovan.dance_luo.adapter.OtherTeamAdapter;
import cn.garrovan.dance_luo.app.MyApplication;
import cn.garrovan.dance_luo.aty.LoginAty;
import cn.garrovan.dance_luo.aty.MainAty;
import cn.garrovan.dance_luo.aty.PostPic;
import cn.garrovan.dance_luo.aty.Remember;
import cn.garrovan.dance_luo.aty.ShowIMG;
import cn.garrovan.dance_luo.utils.HttpTools;
import cn.garrovan.dance_luo.utils.Util;
import cn.garrovan.dance_luo.view.ImageControl;

import com.why.photoaibum.PhotoAlbumActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FindTest extends AppTestBase {

	/** A new user in the team that another user founded, on the main screen's find tab. */
	static ActivityController<MainAty> inTeam(JSONObject lead) throws Exception {
		String teamId = teamOf(lead);
		LoginAty login = logIn(newPhone());
		// Joins through the server rather than the UI, then waits until the app's stored user
		// reports the same team id, so the find tab opens as a member's tab and not as the no-team
		// case.
		call("member", "add", stored(login) + "&team_id=" + teamId);
		ActivityController<MainAty> main = openMain(login);
		await(() -> teamId.equals(((MyApplication) main.get().getApplication()).getUserDate().getTeam_id()));
		click(main.get(), R.id.find_bt);
		return main;
	}

	/**
	 * Both the my-team and other-teams views fill this one grid; the tests tell them apart by
	 * adapter class, MyTeamAdapter or OtherTeamAdapter, and a null adapter means nothing is shown.
	 */
	static GridView grid(Activity main) {
		return main.findViewById(R.id.fg3_gridtview);
	}

	/**
	 * Drawables loaded from the same resource share one ConstantState, so identical states show
	 * the view holds that resource.
	 */
	static boolean shows(ImageView view, int drawable) {
		return view.getDrawable().getConstantState() == view.getResources().getDrawable(drawable).getConstantState();
	}

	@Test
	public void myTeamsPicturesPageAndPullAndTheirPraiseFollowsTheServer() throws Exception {
		// Eleven pictures against pages of ten: the first load shows 10, one pull up adds the
		// 11th, the next pull up finds nothing more, and a pull down reloads only the first page,
		// back to 10.
		JSONObject lead = otherTeam("pictures", 22.54, 114.06);
		for (int i = 0; i < 11; i++) {
			otherPicture(lead);
		}
		MainAty main = inTeam(lead).get();
		GridView grid = grid(main);
		await(() -> grid.getAdapter() instanceof MyTeamAdapter && grid.getChildCount() > 0);
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals(lead.getString("nickname"), text(grid.getChildAt(0), R.id.name_mt));
		View pullView = main.findViewById(R.id.main_pull_refresh_view1);
		// Selecting the last row and letting the loop idle puts the grid at its bottom before the
		// upward drag that asks for more.
		grid.setSelection(9);
		idleFor(10);
		// The drag runs from y 250 up to y 20; the reverse, 20 to 250 with the grid at its top, is
		// the pull down that refreshes.
		pull(pullView, 250, 20);
		await(() -> grid.getAdapter().getCount() == 11);
		grid.setSelection(10);
		idleFor(10);
		pull(pullView, 250, 20);
		await(() -> "已经没有更多内容了".equals(ShadowToast.getTextOfLatestToast()));
		grid.setSelection(0);
		idleFor(10);
		pull(pullView, 20, 250);
		await(() -> "刷新完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10, grid.getAdapter().getCount());

		// The first cell's praise count goes to 1 with drawable sy_10d after one tap, and back to
		// 0 with sy_10 after a second tap, each only after the server's success toast.
		View first = grid.getChildAt(0);
		ImageView heart = first.findViewById(R.id.is_praise_mt);
		tapWordOn(heart, "赞");
		await(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shows(heart, R.drawable.sy_10d));
		assertEquals("1", text(first, R.id.praise_mt));
		heart.performClick();
		await(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shows(heart, R.drawable.sy_10));
		assertEquals("0", text(first, R.id.praise_mt));
	}

	@Test
	public void withoutATeamOrPicturesOrAfterLeavingTheTabSaysSo() throws Exception {
		// A user outside any team first gets the no-team toast, then the empty-pictures toast, and
		// the send button stays invisible.
		MainAty lonely = mainScreen(22.54, 114.06);
		click(lonely, R.id.find_bt);
		assertTrue(ShadowToast.showedToast("你并未加入任何队伍"));
		await(() -> "你的队伍还没有图片".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, lonely.findViewById(R.id.send_fg3_tv).getVisibility());

		// the app started anew
		((MyApplication) lonely.getApplication()).setIs_share(true);
		// With the share flag set, a fresh member of a team without pictures sees the same
		// empty-pictures toast.
		ActivityController<MainAty> controller = inTeam(otherTeam("leaving", 22.54, 114.06));
		MainAty main = controller.get();
		await(() -> "你的队伍还没有图片".equals(ShadowToast.getTextOfLatestToast()));
		click(main, R.id.team_bt);
		click(main, R.id.create_fg1_tv);
		Remember team = opened(main, Remember.class);
		// Main is paused while Remember is in front, as on a device; quitting there sets
		// is_reShowImg, and only after main resumes does the test expect the left-team toast and a
		// grid with no adapter.
		controller.pause();
		click(team, R.id.tuichu);
		await(() -> ((MyApplication) main.getApplication()).isIs_reShowImg());
		controller.resume();
		await(() -> "你已经退出了队伍".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(grid(main).getAdapter());
	}

	@Test
	public void otherTeamsPicturesPageOneTeamAtATimeAndCanBePraised() throws Exception {
		JSONObject other = otherTeam("someone else", 22.54, 114.06);
		otherPicture(other);
		MainAty main = inTeam(otherTeam("mine", 22.54, 114.06)).get();
		// The other-teams view starts with a single team, so the loop below keeps pulling up from
		// the last row until a toast appears instead of counting pages.
		click(main, R.id.otherteam_fg3_tv);
		GridView grid = grid(main);
		await(() -> grid.getAdapter() instanceof OtherTeamAdapter);
		assertEquals(1, grid.getAdapter().getCount());
		// The server's team index, asked as the other founder, gives the total number of teams;
		// the tab is expected to end with one fewer than that.
		int teams = call("team", "index", "u_id=" + other.getInt("id") + "&token=" + other.getString("token")
				+ "&lat=0&lon=0&page=1&pagesize=10").getInt("count");
		View pullView = main.findViewById(R.id.main_pull_refresh_view1);
		// Clearing toasts leaves the latest as null, so the loop runs until the first toast after
		// paging starts; its await also ends on a toast, so a pull that adds nothing still
		// returns.
		ShadowToast.reset();
		while (ShadowToast.getTextOfLatestToast() == null) {
			int shown = grid.getAdapter().getCount();
			grid.setSelection(shown - 1);
			idleFor(10);
			pull(pullView, 250, 20);
			await(() -> grid.getAdapter().getCount() > shown || ShadowToast.getTextOfLatestToast() != null);
		}
		assertEquals("已经没有更多内容了", ShadowToast.getTextOfLatestToast());
		assertEquals(teams - 1, grid.getAdapter().getCount());

		// Rows are rebuilt from the adapter for every position, since off-screen teams have no
		// child view; the last row whose team name reads "else" is kept and praised.
		View item = null;
		for (int i = 0; i < teams - 1; i++) {
			View view = grid.getAdapter().getView(i, null, grid);
			item = "else".equals(text(view, R.id.other_teamname)) ? view : item;
		}
		item.findViewById(R.id.is_praise).performClick();
		await(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(item, R.id.praise));
		assertTrue(shows((ImageView) item.findViewById(R.id.is_praise), R.drawable.sy_10d));

		// a refused call reaches its caller as a failure
		String[] answer = new String[1];
		// With a token the server refuses, the callback gets the status code and message, which
		// the lambda joins so one assertion checks both, 403 followed by 访问失败; the one-slot array
		// carries the answer out of the callback.
		new HttpTools().getOtherTeam(other.getInt("id"), "stale", 1, other.getInt("id"), (code, response, msg) -> answer[0] = code + msg);
		await(() -> answer[0] != null);
		assertEquals("403访问失败", answer[0]);
	}

	@Test
	public void aPictureShowsFullScreenFittedAndCanBeDraggedAndZoomed() throws Exception {
		JSONObject lead = otherTeam("fullscreen", 22.54, 114.06);
		otherPicture(lead);
		MainAty main = inTeam(lead).get();
		GridView grid = grid(main);
		await(() -> grid.getAdapter() instanceof MyTeamAdapter && grid.getChildCount() > 0);
		grid.getChildAt(0).findViewById(R.id.url_mt).performClick();
		// The thumbnail tap starts ShowIMG; the intent it sent is replayed into a built activity
		// so the viewer runs under the test's control.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<ShowIMG> controller = Robolectric.buildActivity(ShowIMG.class, intent).setup();
		// Window focus is given before the matrix is read, as a shown activity would receive it.
		controller.windowFocusChanged(true);
		ImageControl picture = controller.get().findViewById(R.id.show);
		float[] m = new float[9];
		picture.getImageMatrix().getValues(m);
		// Fitted means the drawable's intrinsic width times the X scale equals the screen width,
		// with no X offset; the Y offset is kept as the base for the drag check.
		int width = main.getResources().getDisplayMetrics().widthPixels;
		int picture_width = picture.getDrawable().getIntrinsicWidth();
		// the picture is fitted to the screen's width
		assertEquals(width, picture_width * m[Matrix.MSCALE_X], 1e-3);
		assertEquals(0, m[Matrix.MTRANS_X], 1e-3);
		float top = m[Matrix.MTRANS_Y];

		ShowIMG show = controller.get();
		long t = SystemClock.uptimeMillis();
		// A one-finger drag from (100,100) to (150,130) moves the picture by (50,30): X goes from
		// 0 to 50 and Y from top to top + 30.
		show.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		show.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 130, 0));
		show.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 130, 0));
		picture.getImageMatrix().getValues(m);
		assertEquals(50, m[Matrix.MTRANS_X], 1e-3);
		assertEquals(top + 30, m[Matrix.MTRANS_Y], 1e-3);

		// Pinch: pointer 1 goes down with the pointers at x 100 and 200, 100 apart, then they move
		// to 50 and 250, 200 apart; the doubled distance doubles the scale, so the scaled width
		// becomes twice the screen width.
		show.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		show.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		show.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 50, 250));
		picture.getImageMatrix().getValues(m);
		assertEquals(2 * width, picture_width * m[Matrix.MSCALE_X], 1e-3);
	}

	/**
	 * Builds a two-pointer event with ids 0 and 1, both at y 100, at x0 and x1; the remaining
	 * arguments give zero meta state, buttons, device, edge flags, source and flags, and precision
	 * 1.
	 */
	static MotionEvent twoFingers(long t, int action, float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 100;
		}
		return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Picks the album in the choice PostPic shows, ticks both pictures there and comes back. */
	static void tickBoth(ActivityController<PostPic> controller) {
		// Item 0 of the choice dialog opens the album; item 1, used later in the upload test,
		// starts the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PhotoAlbumActivity album = opened(controller.get(), PhotoAlbumActivity.class);
		// The album screen's views are reached by position: child 1 of its root layout is the
		// photo list and child 0 the button that confirms the picks and finishes the album.
		ViewGroup layout = (ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
		ListView photos = (ListView) layout.getChildAt(1);
		// Exactly the two PNGs the upload test writes to DCIM are listed.
		assertEquals(2, photos.getAdapter().getCount());
		photos.performItemClick(null, 0, 0);
		photos.performItemClick(null, 1, 1);
		layout.getChildAt(0).performClick();
		assertTrue(album.isFinishing());
		// Cycling PostPic through pause, stop and restart replays its return from the album, and
		// idling lets it take in the picks before the label is read.
		controller.pause().stop().restart();
		idleFor(10);
	}

	@Test
	public void picturesFromTheAlbumAndTheCameraAreUploadedKeptAndCleared() throws Exception {
		ActivityController<MainAty> main = inTeam(otherTeam("uploads", 22.54, 114.06));
		click(main.get(), R.id.send_fg3_tv);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// storage that can't be listed shows no history, without failing
		File his = new File("/sdcard/dance/his_img"), aside = new File("/sdcard/dance/his_img.aside");
		his.mkdirs();
		his.renameTo(aside);
		his.createNewFile();
		try {
			PostPic unlisted = Robolectric.buildActivity(PostPic.class, intent).setup().get();
			assertEquals(0, ((GridView) unlisted.findViewById(R.id.gv_his)).getAdapter().getCount());
		} finally {
			his.delete();
			aside.renameTo(his);
		}
		ActivityController<PostPic> controller = Robolectric.buildActivity(PostPic.class, intent).setup();
		PostPic post = controller.get();
		GridView history = post.findViewById(R.id.gv_his);
		// History already on storage is counted first, so the later checks add to it.
		int kept = history.getAdapter().getCount();

		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		Files.write(new File(dcim, "a.png").toPath(), png());
		Files.write(new File(dcim, "b.png").toPath(), png());
		tapWordOn(post.findViewById(R.id.choose_pic), "选图");
		tickBoth(controller);
		// The label counts queued pictures by source: 2 from the album, 0 from the camera.
		assertEquals("相册图片2,相机图片0", text(post.getWindow().getDecorView(), R.id.tishi));

		click(post, R.id.choose_pic);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries a 30 by 30 bitmap in the "data" extra, the form
		// ACTION_IMAGE_CAPTURE returns when no output file is given.
		Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// back from the camera, the album's pictures are not queued again
		controller.pause().stop().restart();
		idleFor(10);
		assertEquals("相册图片2,相机图片1", text(post.getWindow().getDecorView(), R.id.tishi));

		// Posting sends all three queued pictures, 2 + 1: the label resets, history grows by 3,
		// each history cell is 100 dp tall, and the server's my-team page lists 3 pictures.
		click(post, R.id.post);
		await(() -> "3张照片上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("点击选择图片", text(post.getWindow().getDecorView(), R.id.tishi));
		assertEquals(kept + 3, history.getAdapter().getCount());
		idleFor(10);
		assertEquals(Util.dip2px(post, 100), history.getChildAt(0).getHeight());
		String me = me();
		assertEquals(3, call("team", "my", me + "&page=1").getJSONArray("picture").length());
		// the sent pictures left the queue: posting again sends nothing
		int dialogs = ShadowDialog.getShownDialogs().size();
		click(post, R.id.post);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// a queued picture gone by the time it is sent is not counted, and the dialog still closes
		click(post, R.id.choose_pic);
		tickBoth(controller);
		// Both files are queued, then b.png is deleted, so the toast reports 1 and the server's
		// total goes from 3 to 4.
		new File(dcim, "b.png").delete();
		click(post, R.id.post);
		await(() -> "1张照片上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(4, call("team", "my", me + "&page=1").getJSONArray("picture").length());

		// Clearing history empties both the grid and the history folder on storage.
		click(post, R.id.remove_his);
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(0, new File("/sdcard/dance/his_img").listFiles().length);
		// the album's own pictures stay
		assertTrue(new File(dcim, "a.png").exists());
	}
}
