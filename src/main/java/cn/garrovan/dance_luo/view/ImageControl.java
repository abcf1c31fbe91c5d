/*
 * Shows one bitmap fitted to the screen width through an image matrix and pans or pinch-zooms it
 * as its owner passes touch events to mouseDown, mousePointDown, mouseMove and mouseUp. imageInit
 * must run first to set the bitmap, the fitted scale and the callback, which mouseUp tells whether
 * the image is zoomed past that scale.
 */
package cn.garrovan.dance_luo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 全屏看图：按屏幕宽度缩放并居中，单指拖动，双指缩放
 */
public class ImageControl extends ImageView {
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;
	private int mode = NONE;
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of the matrix when a gesture starts; each move rebuilds from it, so offsets never
	 * add up twice.
	 */
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float startDist;
	private float initScale;
	private int statusBarHeight;
	private ICustomMethod mCustomMethod;

	public ImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void imageInit(Bitmap bitmap, int screenW, int screenH, int statusBarHeight, ICustomMethod customMethod) {
		this.statusBarHeight = statusBarHeight;
		mCustomMethod = customMethod;
		setScaleType(ScaleType.MATRIX);
		setImageBitmap(bitmap);
		// 宽度撑满屏幕，竖直方向居中
		initScale = (float) screenW / bitmap.getWidth();
		matrix.setScale(initScale, initScale);
		matrix.postTranslate(0, (screenH - bitmap.getHeight() * initScale) / 2);
		setImageMatrix(matrix);
	}

	public void mouseDown(MotionEvent event) {
		savedMatrix.set(matrix);
		start.set(event.getX(), event.getY());
		mode = DRAG;
	}

	public void mousePointDown(MotionEvent event) {
		startDist = spacing(event);
		// Fingers closer than 10 pixels would make a tiny divisor for the scale ratio, so the
		// pinch is not started.
		if (startDist > 10f) {
			savedMatrix.set(matrix);
			mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2 - statusBarHeight);
			mode = ZOOM;
		}
	}

	public void mouseMove(MotionEvent event) {
		if (mode == DRAG) {
			matrix.set(savedMatrix);
			matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
		} else if (mode == ZOOM && event.getPointerCount() > 1) {
			float scale = spacing(event) / startDist;
			matrix.set(savedMatrix);
			matrix.postScale(scale, scale, mid.x, mid.y);
		}
		setImageMatrix(matrix);
	}

	public void mouseUp() {
		mode = NONE;
		float[] values = new float[9];
		matrix.getValues(values);
		if (mCustomMethod != null) {
			// True when the horizontal scale is above the fitted width scale.
			mCustomMethod.customMethod(values[Matrix.MSCALE_X] > initScale);
		}
	}

	private float spacing(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public interface ICustomMethod {
		void customMethod(Boolean currentStatus);
	}
}
