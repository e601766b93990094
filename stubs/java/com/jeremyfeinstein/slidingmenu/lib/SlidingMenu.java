// Stand-in for the SlidingMenu library's SlidingMenu view, written for this app.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the activity's content view and a menu behind it. Showing the menu moves the content
 * aside so that only the behind offset of it stays visible and the menu fills the rest, on the
 * LEFT or RIGHT side. No animation; fade is only stored.
 */
public class SlidingMenu extends FrameLayout {
	public static final int SLIDING_CONTENT = 1;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout menuHolder;
	private View content;
	private int mode = LEFT;
	private int behindOffset;
	private int touchMode = TOUCHMODE_NONE;
	private float fadeDegree;
	private boolean showing;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	private final int touchSlop;
	private float downX, downY;
	private boolean swiped;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		menuHolder = new FrameLayout(context);
		menuHolder.setVisibility(View.GONE);
		addView(menuHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Moves the activity's content view into this view, which takes its place in android.R.id.content. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = contentParent.getChildAt(0);
		if (content != null) {
			contentParent.removeView(content);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout into the menu area. */
	public void setMenu(int layoutResId) {
		menuHolder.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menuHolder, true);
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	/** The width of content that stays visible while the menu is open. */
	public void setBehindOffset(int px) {
		behindOffset = px;
		requestLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchMode = touchMode;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu() {
		if (showing) return;
		showing = true;
		menuHolder.setVisibility(View.VISIBLE);
		requestLayout();
		if (openListener != null) openListener.onOpen();
	}

	public void showContent() {
		if (!showing) return;
		showing = false;
		menuHolder.setVisibility(View.GONE);
		requestLayout();
		if (closeListener != null) closeListener.onClose();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams lp = (LayoutParams) menuHolder.getLayoutParams();
		lp.width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
		lp.gravity = (mode == LEFT ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (content != null) {
			int menuWidth = Math.max(0, getWidth() - behindOffset);
			content.setTranslationX(!showing ? 0 : (mode == LEFT ? menuWidth : -menuWidth));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		swipe(ev);
		return true;
	}

	/**
	 * A horizontal swipe in the opening direction opens the menu (fullscreen touch mode only);
	 * one in the other direction closes an open menu. Returns true once the gesture is taken.
	 */
	private boolean swipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				swiped = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				if (!swiped && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					boolean opening = (mode == LEFT) == (dx > 0);
					if (!showing && opening && touchMode == TOUCHMODE_FULLSCREEN) {
						swiped = true;
						showMenu();
					} else if (showing && !opening) {
						swiped = true;
						showContent();
					}
				}
				break;
		}
		return swiped;
	}
}
