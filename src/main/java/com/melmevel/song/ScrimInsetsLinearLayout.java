package com.melmevel.song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws colored scrims inside its inset frame (like padding,
 * but only where insets are actually set).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * The linear layout's insets.
     */
    private Rect insets;

    /**
     * The linear layout's drawable.
     */
    private Drawable scrimDrawable;
    
    /**
     * The bounds of the scrim being drawn.
     */
    private Rect bounds;
    
    /**
     * Insets callback.
     */
    private InsetsCallback insetsCallback;
    
    /**
     * bounds is created before initFromAttributes and reused by every draw, so drawing allocates
     * nothing. initFromAttributes turns drawing off, and fitSystemWindows turns it back on once
     * insets exist and a drawable was found.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    	
    	// Pass to the super class.
        super(context, attrs);
        
        // Create a rectangle.
        bounds = new Rect();
        
        // Initialize the attributes.
        initFromAttributes(context, attrs, 0);
        
    }

    /**
     * This is the same as the two-argument form, but defStyle is passed through to
     * obtainStyledAttributes.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    	
    	// Pass to the super class.
        super(context, attrs, defStyle);
        
        // Create a rectangle.
        bounds = new Rect();
        
        // Initialize the attributes.
        initFromAttributes(context, attrs, defStyle);
        
    }
    
    /**
     * Initializes the attributes in the XML layout.
     * 
     * @param context
     * This control's context.
     * @param attrs
     * This control's attributes.
     * @param defStyle
     * This control's default style.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        
        // Get the styles/attributes for this instance.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        
        // Did we get the styles?
        if (a != null) {
            
            // Get the insets scrim drawable.
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            
            // Finished with obtained attributes.
            a.recycle();
            
            // Don't draw until the insets are known.
            setWillNotDraw(true);
            
        }
        
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.LinearLayout#draw(android.graphics.Canvas)
	 */
    @Override
    public void draw(Canvas canvas) {
    	
    	// Pass to the super class.
        super.draw(canvas);
        
        // Get the width and height.
        int width = getWidth();
        // Example: a 1080x1920 view with insets top 63, bottom 126, left 0 and right 0 gets a top
        // strip (0,0,1080,63), a bottom strip (0,1794,1080,1920), and zero-width side strips from
        // y 63 to 1794.
        int height = getHeight();
        
        // Are there insets and a scrim drawable?
        if (insets != null && scrimDrawable != null) {
            
            // Yes. Put out a save state on the canvas.
            int savedState = canvas.save();
            // Offsetting by the scroll position keeps the scrims fixed on screen while content
            // scrolls. The save above lets restoreToCount undo this.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            bounds.set(0, 0, width, insets.top);
            // One drawable paints all four strips, so its bounds must be set right before each
            // draw.
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom.
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left.
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips run from insets.top to height minus insets.bottom, so they do not
            // overlap the top and bottom strips.
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right.
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Pop the state.
            canvas.restoreToCount(savedState);
            
        }
        
    }
    
    /**
     * Stores the insets of the system windows.
     * 
     * @param rect
     * The input rectangle.
     * @return
     * Always true.
     */
	@Override
	protected boolean fitSystemWindows (Rect rect) {

    	// Get a copy of the rectangle, which represents insets of the nav and 
    	// status bars.
        insets = new Rect(rect);
        
        // Draw only when there is a scrim drawable.
        setWillNotDraw(scrimDrawable == null);
        
		// The super method is never called, so no padding is applied for the insets. Returning
		// true marks them as consumed.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        
        // Indicate that we updated the insets.
        return true;
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.LinearLayout#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
    	
    	// Pass to the super class.
        super.onAttachedToWindow();
        
        // Is there a scrim drawable?
        if (scrimDrawable != null) {
            
        	// Yes. Set a callback for this instance.
            scrimDrawable.setCallback(this);
            
        }
        
    }
    
    /*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.LinearLayout#onDetachedFromWindow()
	 */
    @Override
    protected void onDetachedFromWindow() {
    	
    	// Pass to the super class.
        super.onDetachedFromWindow();
        
        // Is there a scrim drawable?
        if (scrimDrawable != null) {
            
        	// Yes. Unset a callback.
            scrimDrawable.setCallback(null);
            
        }
        
    }
    
    /**
     * Insets callback interface.
     */
    public interface InsetsCallback {
    }

    /**
     * Sets the insets callback.
     *
     * @param insetsCallback 
     * The insets callback.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    	
        this.insetsCallback = insetsCallback;
        
    }

}
