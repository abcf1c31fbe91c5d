/*
 * Shows one image from the URL passed in the "url" extra and lets the user zoom and drag it
 * through ImageControl. The image is first loaded into the view through Universal Image Loader,
 * which caches it in memory and on disk and uses the error drawable while loading, on an empty URL
 * and on failure. Each window focus change hands a bitmap and the screen size to ImageControl. The
 * activity passes touch events on to ImageControl.
 */
package cn.garrovan.dance_luo.aty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import cn.garrovan.dance_luo.R;
import cn.garrovan.dance_luo.view.ImageControl;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ShowIMG extends Activity {
	private ImageControl show;
	private String url;

	/**
	 * 显示点击的图片
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_show);
		show = (ImageControl) findViewById(R.id.show);
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.error)
				.showImageForEmptyUri(R.drawable.error)
				.showImageOnFail(R.drawable.error).cacheInMemory()
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();
		ImageLoader.getInstance().displayImage(url, show, options);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, whether focus is gained or lost, so the image is set up
		// again each time.
		init();
	}

	private void init() {
		Bitmap bmp = null;
		if (show.getDrawingCache() != null) {
			// A copy is taken so the bitmap is kept apart from the view's drawing cache.
			bmp = Bitmap.createBitmap(show.getDrawingCache());
		} else {
			// With no drawing cache, the bitmap is fetched from the loader directly, which can use
			// the cache filled in onCreate.
			bmp = ImageLoader.getInstance().loadImageSync(url);
		}
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame starts below the status bar, so its top edge gives that bar's height.
		int statusBarHeight = frame.top; // 全屏需要减去此值
		int screenW = getWindowManager().getDefaultDisplay().getWidth();
		// The usable height leaves out the status bar, e.g. a 1920 display with a 75 bar gives
		// 1845.
		int screenH = getWindowManager().getDefaultDisplay().getHeight()
				- statusBarHeight;
		if (bmp != null) {
			show.imageInit(bmp, screenW, screenH, statusBarHeight,
					new ImageControl.ICustomMethod() {
						@Override
						public void customMethod(Boolean currentStatus) {
						}
					});
		} else {
			Toast.makeText(this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 事件触发消费者
	 */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking removes the pointer index, so a second finger's ACTION_POINTER_DOWN matches its
		// case.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			show.mouseDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			show.mousePointDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			show.mouseMove(event);
			break;
		case MotionEvent.ACTION_UP:
			show.mouseUp();
			break;
		}
		// Other actions, such as pointer-up and cancel, are not passed to ImageControl.
		return super.onTouchEvent(event);
	}

	long exitTime = 0;
}
