/*
 * A ViewPager that returns false, instead of letting the exception propagate, whenever the base
 * class throws while intercepting or handling a touch event.
 */
package com.garvilin.x2img.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedViewPager extends ViewPager {

	public FixedViewPager(Context context) {
		super(context);
	}

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A false return tells the framework that the pager neither intercepts nor consumes this
		// event.
		try {
			return super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return super.onTouchEvent(event);
		} catch (Exception e) {
			return false;
		}
	}
}
