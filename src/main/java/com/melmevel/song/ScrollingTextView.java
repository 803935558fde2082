package com.melmevel.song;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A simple text view which enables scrolling by always returning true
 * for isFocused(), so the usual work-around by using requestFocus()
 * can be avoided and so scrolling will be triggered only by the
 * focus change events.
 */
public class ScrollingTextView extends TextView {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#TextView()
	 */
	public ScrollingTextView(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#TextView()
	 */
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#TextView()
	 */
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#isFocused()
	 */
	@Override
	public boolean isFocused() {
		// Force text marquee (scrolling).
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {

		// Is focus gained?
		if (focused) {
			
			// Focus loss is never passed to the super class, so TextView's own handling of losing
			// focus is skipped and the view keeps behaving as focused.
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.TextView#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
		// Is window focus gained?
		if (hasWindowFocus) {
			
			// Losing window focus is likewise withheld from the super class. Only a gain of window
			// focus reaches TextView.
			super.onWindowFocusChanged(hasWindowFocus);
			
		}
		
	}

}
