/*
 * A RelativeLayout that lets its children receive taps but takes over the gesture once the finger
 * has moved more than 5 pixels horizontally from where it went down. The down position and a
 * dragging flag are kept in protected fields. LockScreenFragment's content listener reads them to
 * continue a swipe that began over a child.
 */
package com.evdanex.skinny.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

	protected float downX;
	protected float moveX;
	protected boolean dragging;

	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomRelativeLayout(Context context) {
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			dragging = true;
			return false;
		case MotionEvent.ACTION_MOVE:
			moveX = ev.getRawX();
			// Raw screen x is used for both points, so the result does not depend on where this
			// layout sits.
			if (Math.abs(moveX - downX) > 5) {
				return true;
			} 
			return false;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return false;
		case MotionEvent.ACTION_UP:
			dragging = false;
			return false;
		}

		return false;
	}

}
