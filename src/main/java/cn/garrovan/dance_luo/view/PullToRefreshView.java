/*
 * Wraps one AdapterView in a vertical layout with a header above it and a footer below it. The
 * header's top margin moves the whole column: at minus the header height the header is hidden, at
 * 0 it is fully shown, and below minus the header height the list rises and the footer shows.
 * Interception decides when a drag belongs to this view, onTouchEvent moves the margin, and a
 * release past a threshold starts a refresh that lasts until the matching complete method is
 * called.
 */
package cn.garrovan.dance_luo.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.garrovan.dance_luo.R;

/**
 * 下拉刷新、上拉加载：在列表上方加头部、下方加尾部，通过头部的上边距把它们拉进来
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * mPullState holds one of these, or 0 when no pull is in progress.
	 */
	private static final int PULL_UP = 1, PULL_DOWN = 2;
	private int mLastMotionY;
	private int mPullState;
	/**
	 * While true, new pulls are ignored; only onHeaderRefreshComplete or onFooterRefreshComplete
	 * clears it.
	 */
	private boolean mRefreshing;
	private final int mTouchSlop;
	private View mHeaderView, mFooterView;
	/**
	 * Read from each layout's declared height, so both layouts need a fixed height for the margin
	 * arithmetic to hold.
	 */
	private int mHeaderViewHeight, mFooterViewHeight;
	private AdapterView<?> mAdapterView;
	private ImageView mHeaderImageView, mFooterImageView;
	private TextView mHeaderTextView, mHeaderUpdateTextView, mFooterTextView;
	private ProgressBar mHeaderProgressBar;
	public ProgressBar mFooterProgressBar;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// If several children are AdapterViews, the last one found is used.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderViewHeight = mHeaderView.getLayoutParams().height;
		// 头部默认藏在上方
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		params.topMargin = -mHeaderViewHeight;
		// Index 0 puts the header above the list; the footer is appended after it below.
		addView(mHeaderView, 0, params);

		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterViewHeight = mFooterView.getLayoutParams().height;
		addView(mFooterView);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture away from the list and sends it to
			// onTouchEvent.
			return isRefreshViewScroll(y - mLastMotionY);
		}
		return false;
	}

	/**
	 * 列表在第一行时向下拉，或在最后一行时向上拉，才由本控件处理
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		if (mRefreshing || mAdapterView == null
				|| Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		if (deltaY > 0 && mOnHeaderRefreshListener != null) {
			View child = mAdapterView.getChildAt(0);
			// A null first child means an empty list, which counts as being at the top.
			if (child == null || (mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop())) {
				mPullState = PULL_DOWN;
				return true;
			}
		} else if (deltaY < 0 && mOnFooterRefreshListener != null) {
			View child = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// The last item must be showing with its bottom inside the list.
			if (child == null || (mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& child.getBottom() <= mAdapterView.getHeight())) {
				mPullState = PULL_UP;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Events can arrive here without interception, for example when no child took the
			// touch, so the pull is checked again.
			if (mPullState == 0 && !isRefreshViewScroll(y - mLastMotionY)) {
				break;
			}
			// With a 60px header, a 40px finger move down takes the margin from -60 to -40, and
			// 120px reaches 0, the release point.
			int topMargin = changeHeaderTopMargin(y - mLastMotionY);
			mLastMotionY = y;
			if (mPullState == PULL_DOWN) {
				mHeaderTextView.setText(topMargin >= 0 ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			} else {
				// With a 60px header and 50px footer the release point is a margin of -110,
				// reached after a 100px finger move up.
				mFooterTextView.setText(-topMargin >= mHeaderViewHeight + mFooterViewHeight
						? R.string.pull_to_refresh_footer_release_label : R.string.pull_to_refresh_footer_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int margin = ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
			// A release short of either threshold hides the header again with no refresh.
			if (mPullState == PULL_DOWN && margin >= 0) {
				headerRefreshing();
			} else if (mPullState == PULL_UP && -margin >= mHeaderViewHeight + mFooterViewHeight) {
				footerRefreshing();
			} else {
				setHeaderTopMargin(-mHeaderViewHeight);
			}
			mPullState = 0;
			break;
		}
		return true;
	}

	/**
	 * 手指移动一半的距离，头部不会越过它藏起来时的位置
	 */
	private int changeHeaderTopMargin(int deltaY) {
		// Pull down cannot hide the header past its resting place and pull up cannot lower it, so
		// reversing direction stops there.
		int topMargin = ((LayoutParams) mHeaderView.getLayoutParams()).topMargin + deltaY / 2;
		if (mPullState == PULL_DOWN) {
			topMargin = Math.max(topMargin, -mHeaderViewHeight);
		} else {
			topMargin = Math.min(topMargin, -mHeaderViewHeight);
		}
		setHeaderTopMargin(topMargin);
		return topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	private void headerRefreshing() {
		mRefreshing = true;
		setHeaderTopMargin(0);
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
		// mPullState becomes PULL_DOWN only when this listener is set, so it is present here.
		mOnHeaderRefreshListener.onHeaderRefresh(this);
	}

	private void footerRefreshing() {
		mRefreshing = true;
		// Holds the footer fully in view while loading.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_refreshing_label);
		mOnFooterRefreshListener.onFooterRefresh(this);
	}

	/**
	 * The owner must call this when its refresh ends; until then every pull is ignored.
	 */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mHeaderUpdateTextView.setText("最近更新：" + DateFormat.format("MM-dd HH:mm", System.currentTimeMillis()));
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		// Resetting the header margin is what hides the footer again.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText(R.string.pull_to_refresh_footer_pull_label);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
